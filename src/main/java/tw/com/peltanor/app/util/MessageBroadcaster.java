/*
 * Sends the given text as the "message" extra of a broadcast with a fixed action, for any receiver
 * registered to that action.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.Intent;

public final class MessageBroadcaster {

    public static void broadcastMessage(Context context, String message){
        // notify the UI
        Intent intent = new Intent("tw.com.peltanor.app.DISPLAY_MESSAGE");
        intent.putExtra("message", message);
        context.sendBroadcast(intent);
    }
}
