/*
 * Registers a push id with a remote push service and updates the device record there, both as form
 * posts sent with OkHttp. Each method posts once, then retries at once until it gets HTTP 200 or
 * has made five posts. register records the id and broadcasts the outcome; updateDevice does
 * neither. execute() blocks the calling thread, so callers must not be on Android's main thread.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.util.Random;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import tw.com.peltanor.crystal.R;

public final class ServerRegistrar {
    private static final Random random;

    static {
        random = new Random();
    }
    public static boolean register(final Context context, final String pushID, String appID) {

    	    String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        Logger.debug("GCM register regId ", pushID);

	      final OkHttpClient client = new OkHttpClient();
		  final FormBody requestBody = new FormBody.Builder()
				  .add("pushid", pushID)
				  .add("appid",appID)
				  .add("deviceid",androidId)
				  .add("devicetype","android")
				  .build(); 
		  final Request request = new Request.Builder()
				  .url("https://srv02.pushhost.example/push/register")
				  .post(requestBody)
				  .build();
		  // Starts at 404, so a first post that throws counts as a failure; a later throw keeps
		  // the previous attempt's code.
		  int statusCode = 404;
		  
	    	    try (Response response = client.newCall(request).execute()) {
	    			statusCode = response.code();
	    		} catch (IOException e) { 
	    			e.printStackTrace();
	    		}
		  Logger.debug("Get Response - register",statusCode); 
	    	    
	    	    // Trace: for i from 1 to 4 the loop checks the code and then reposts, giving posts
	    	    // two to five. At i = 5 it only checks the fifth result, so at most five posts are
	    	    // made, with no pause between them.
	    	    for (int i = 1; i <= 5; i++) {
	    	    if (statusCode == 200) {
                    // Requires the Application object to be an ApplicationHelper, or this cast
                    // throws.
                    final ApplicationHelper applicationHelper = (ApplicationHelper) context.getApplicationContext();
                    // The id is stored only after a 200, so a failed registration leaves any
                    // previous push_id in place.
                    applicationHelper.setPreference("push_id", pushID);
                    MessageBroadcaster.broadcastMessage(context, context.getString(R.string.server_registered));
	    	    	return true;
	    	    }
	    	    
	      		if (i == 5) {
	      			// The error message is formatted with the attempt count, 5.
	      			MessageBroadcaster.broadcastMessage(context, context.getString(R.string.server_register_error, 5));
	      			break;
	      		}

	    	    try (Response response = client.newCall(request).execute()) {
	    			statusCode = response.code();
	    		} catch (IOException e) { 
	    			e.printStackTrace();
	    		}
	    	    
	    	    }
	    	    
	    	return false;
	    
    }
    /**
     * Same form post and retry count as register, but the result is only logged and never returned
     * or stored. A failure after five tries is silent. Without a registered push id there is no
     * device to update, so nothing is sent.
     */
    public static void updateDevice(final Context context, final String pushID, final String appID , final String nationalID) {
	      if (pushID == null) return;
       Log.i("debug","update device (appId = "+appID+")");
	      final OkHttpClient client = new OkHttpClient();
		  final FormBody requestBody = new FormBody.Builder()
				  .add("pushid", pushID)
				  .add("appid",appID)
				  .add("nationalid",nationalID)
				  .add("devicetype","android")
				  .build(); 
		  final Request request = new Request.Builder()
				  .url("https://srv02.pushhost.example/push/update")
				  .post(requestBody)
				  .build();
		  
		  // Same 404 starting value as in register, with the same effect when the first post
		  // throws.
		  int statusCode = 404;
		  
	    	    try (Response response = client.newCall(request).execute()) {
	    			statusCode = response.code();
	    		} catch (IOException e) { 
	    			e.printStackTrace();
	    		}
		  Logger.debug("Get Response - update", statusCode);
	    	    
	      		for (int i = 1; i <= 5; i++) {
			    	    if (statusCode == 200) {
			    	    	
			    	    	break;
			    	    }
			    	    
			      		if (i == 5) {

			      			break;
			      		}

			    	    try (Response response = client.newCall(request).execute()) {
			    			statusCode = response.code();
			    		} catch (IOException e) { 
			    			e.printStackTrace();
			    		}
			    	    
			    }

    }

}
