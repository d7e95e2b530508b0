/*
 * Posts a check request with the stored push and national ids to a web service on a short-lived
 * background thread, then parses the JSON reply on the caller's thread. startServerCheck casts the
 * application context to ApplicationHelper to read those preferences, so the app must use that
 * class.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.IOException;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;

import org.json.JSONException;
import org.json.JSONObject;

public final class ServerCheck {
    public static void startServerCheck(Context context){

        final ApplicationHelper applicationHelper = (ApplicationHelper) context.getApplicationContext();
        // Created on the calling thread, so that thread needs a Looper; parseResponse later runs
        // there.
        Handler handler = new Handler();
        HandlerThread thread = new HandlerThread("net");
        // A new HandlerThread is started on each call and quits once its request is done.
        thread.start();


        new Handler(thread.getLooper()).post(() -> {
            String appId = "YOUR_APP_ID";
            String type = "check_id";
            // Blocks this background thread until the reply or an error arrives; a preference that
            // was never stored arrives here as null.
            final String result = postCheckRequest(type, appId, applicationHelper.getPreference("push_id"), applicationHelper.getPreference("national_id"));
            handler.post(() -> {
                parseResponse(result);
            });
            thread.quitSafely();

        });
    }
    private static String postCheckRequest(String type, String appId, String pushId, String nationalId){
        String result = "";
        try {
            OkHttpClient client = new OkHttpClient();
            FormBody.Builder formBodyBuilder = new FormBody.Builder();
            formBodyBuilder.add("type", type);
            formBodyBuilder.add("app_id", appId);
            formBodyBuilder.add("push_id", pushId);
            formBodyBuilder.add("national_id", nationalId);
            formBodyBuilder.add("os", "android");


            FormBody formBody = formBodyBuilder.build();

            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url("https://api.service.example/srv01/webservice/WebServ.php");
            requestBuilder.post(formBody);

            Request request = requestBuilder.build();
            try {
                // An IOException leaves result empty; any other exception, such as a null body, is
                // logged by the outer catch and the empty result is still returned.
                result = client.newCall(request).execute().body().string();
            } catch (IOException e) {
                e.printStackTrace();
            }
            Logger.debug("Get Response - FCMServerControl", result);
        } catch (Exception e) {
            Log.e("log_tag", e.toString());
        }

        return result;
    }

    private static void parseResponse(String result){
        try {
            // An empty or non-JSON result, or a reply missing state, msg or data, throws
            // JSONException, which is only printed.
            JSONObject jsonResult = new JSONObject(result);
            String state = jsonResult.getString("state");
            String message = jsonResult.getString("msg");
            String data = jsonResult.getString("data");
            if (state.equals("success")) {

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
