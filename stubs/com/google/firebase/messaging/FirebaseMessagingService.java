// Stand-in for the push service's messaging service: the push service calls p(q) with each
// message and r(String) with each new token; subclasses override them.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {

    /** A push message arrived. */
    public void p(q message) {
    }

    /** The push service issued a new token. */
    public void r(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
