/*
 * Handles Firebase push messages and token refreshes for the app. When a token is refreshed, r
 * asks FirebaseInstanceId for a result, and sendTokenToServer registers its token with
 * ServerRegistrar on an IO thread, logging the outcome on the main thread. Incoming messages go
 * from p to handleNotificationIntent. It copies the intent's extras, updates the launcher badge
 * count kept in PrefStore, and then picks one of three outputs. A title alone becomes a system
 * notification. Info alone, or a title with content, is written to preferences for SimpleWindow,
 * and launchSimpleWindow is posted 500 ms later through the shared handler.
 */
package tw.com.peltanor.app;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.r;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.q;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import me.leolin.shortcutbadger.ShortcutBadger;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.SimpleWindow;
import tw.com.peltanor.app.util.MessageBroadcaster;
import tw.com.peltanor.app.util.ServerRegistrar;
import tw.com.peltanor.app.util.PrefStore;
import tw.com.peltanor.app.util.Logger;
import tw.com.peltanor.app.util.IntParser;
import tw.com.peltanor.crystal.R;

/**
 * FCMIntentService class
 */
public class FCMIntentService extends FirebaseMessagingService {

    /**
     * The Handler is created when the service object is constructed, so it posts to that thread's
     * looper. The delayed runnable used by the SimpleWindow branches runs there.
     */
    private Handler handler = new Handler();

    private void sendTokenToServer(r result) {
        // The registration Single runs registerToken on an IO thread and logs success or error on
        // the main thread. The debug log after it runs at once, before registration completes.
        String token = result.a();
        Single.fromCallable(()-> registerToken(token))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe( success -> Logger.debug("FCMIntentService send to server ", "Success? " + success),
                        error -> Logger.debug("FCMIntentService send to server ", "Error " + error));
        Logger.debug("FCMIntentService onSuccess", token);
    }

    private void launchSimpleWindow(){
        m.a.a.c_2.d0(getApplicationContext(), SimpleWindow.class, 0);
    }

    /**
     * One Runnable instance is created with the service and reused for every delayed launch, so
     * each post schedules the same launchSimpleWindow call.
     */
    private Runnable runnable = this::launchSimpleWindow;

    private void handleNotificationIntent(Intent intent){
        Logger.debug("GCM Intent", intent);
        if (intent.getExtras() != null) {
            for (String key : intent.getExtras().keySet()) {
                Object value = intent.getExtras().get(key);
                Logger.debug("GCM Extras " + key, value);
            }
        }
        // Each extra that is present is copied into a new String. A missing extra leaves its
        // variable null, which the TextUtils.isEmpty checks below treat as empty.
        String gcm_title = null;
        String gcm_imagesurl = null;
        String gcm_link = null;
        String gcm_sound = null;
        String gcm_reurl = null;
        String gcm_content = null;
        String gcm_info = null;
        String gcm_receiver = null;
        String gcm_badge = null;

        if (intent.getStringExtra("title") != null) {
            gcm_title = new StringBuilder(intent.getStringExtra("title").length()).append(intent.getStringExtra("title")).toString();
        }
        if (intent.getStringExtra("imagesurl") != null) {
            gcm_imagesurl = new StringBuilder(intent.getStringExtra("imagesurl").length()).append(intent.getStringExtra("imagesurl")).toString();
        }
        if (intent.getStringExtra("link") != null) {
            gcm_link = new StringBuilder(intent.getStringExtra("link").length()).append(intent.getStringExtra("link")).toString();
        }
        if (intent.getStringExtra("sound") != null) {
            gcm_sound = new StringBuilder(intent.getStringExtra("sound").length()).append(intent.getStringExtra("sound")).toString();
        }
        if (intent.getStringExtra("reurl") != null) {
            gcm_reurl = new StringBuilder(intent.getStringExtra("reurl").length()).append(intent.getStringExtra("reurl")).toString();
        }
        if (intent.getStringExtra("content") != null) {
            gcm_content = new StringBuilder(intent.getStringExtra("content").length()).append(intent.getStringExtra("content")).toString();
        }
        if (intent.getStringExtra("info") != null) {
            gcm_info = new StringBuilder(intent.getStringExtra("info").length()).append(intent.getStringExtra("info")).toString();
        }
        if (intent.getStringExtra("receiver") != null) {
            gcm_receiver = new StringBuilder(intent.getStringExtra("receiver").length()).append(intent.getStringExtra("receiver")).toString();
        }
        if (intent.getStringExtra("badge") != null) {
            // badge replaces the stored count outright. For example, "7" is stored as "7" and 7 is
            // applied to the launcher icon.
            gcm_badge = new StringBuilder(intent.getStringExtra("badge").length()).append(intent.getStringExtra("badge")).toString();
            PrefStore prefStore = new PrefStore(FCMIntentService.this);
            prefStore.putValue(prefStore.badgeCountKey,gcm_badge);

            ShortcutBadger.applyCount(this, IntParser.parseIntOrZero(gcm_badge));
        }

        // Add BadgeCount to the stored badge count
        if (intent.getStringExtra("BadgeCount") != null) {
            String gcm_badgeCount = new StringBuilder(intent.getStringExtra("BadgeCount").length()).append(intent.getStringExtra("BadgeCount")).toString();
            PrefStore prefStore = new PrefStore(FCMIntentService.this);
            // BadgeCount is added to whatever count is stored, including a badge value written
            // just above. For example, a stored "3" plus BadgeCount "2" is saved as "5" and 5 is
            // applied. A message carrying badge "4" and BadgeCount "1" ends at 5.
            int tempBadge = IntParser.parseIntOrZero(prefStore.getValue(prefStore.badgeCountKey));
            tempBadge += IntParser.parseIntOrZero(gcm_badgeCount);
            prefStore.putValue(prefStore.badgeCountKey, tempBadge+"");

            ShortcutBadger.applyCount(this, tempBadge);
        }

        // The branches depend on which of title, content and info are non-empty. A title without
        // content makes a system notification. No title and no content but some info goes to
        // SimpleWindow with the info. Title and content together go to SimpleWindow with both.
        // Content without a title matches none of the branches and shows nothing.
        if (TextUtils.isEmpty(gcm_content) && !TextUtils.isEmpty(gcm_title)) {
            Logger.debug("GCM Intent Service","1");
            String app_name = getString(R.string.app_name);
            long when = System.currentTimeMillis();
            NotificationManager notificationManager = (NotificationManager)
                    getSystemService(Context.NOTIFICATION_SERVICE);
            try {
                NotificationCompat.Builder notification = null;
                Bitmap bmpUrl = null;
                // Channel "001" is created with low importance and no sound. Creating an existing
                // channel again does not change its importance. Below Android O, the channel id
                // passed to the builder is ignored.
                if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationChannel channel = new NotificationChannel("001",
                            "Portal",
                            NotificationManager.IMPORTANCE_LOW);
                    channel.setDescription("Portal notification");
                    channel.setSound(null, null);

                    // Register the channel with the system; you notification will not see it
                    // until you do so.
                    notificationManager.createNotificationChannel(channel);
                }

                if (!TextUtils.isEmpty(gcm_imagesurl)) {
                    notification = new NotificationCompat.Builder(this, "001");
                    notification.setSmallIcon(R.drawable.icon_notification);
                    notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                    notification.setColor(Color.parseColor("#6699FF"));
                    NotificationCompat.BigPictureStyle bigPictureStyle = new NotificationCompat.BigPictureStyle();
                    // downloadBitmap blocks the current thread for up to its connect and read
                    // timeouts, and may return null. That null is passed on to bigPicture as it
                    // is.
                    bmpUrl = downloadBitmap(gcm_imagesurl);
                    bigPictureStyle.bigPicture(bmpUrl);
                    bigPictureStyle.setBigContentTitle(app_name);
                    bigPictureStyle.setSummaryText(decodeText(gcm_title));
                    notification.setStyle(bigPictureStyle);
                } else {
                    notification = new NotificationCompat.Builder(this, "001");
                    notification.setSmallIcon(R.drawable.icon_notification);
                    notification.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
                    notification.setColor(Color.parseColor("#6699FF"));
                    notification.setContentTitle(app_name);
                    notification.setContentText(decodeText(gcm_title));
                }
                notification.setWhen(when);
                Intent notifyIntent = new Intent(this, MainActivity.class);

                // Pass the link on to MainActivity
                if (!TextUtils.isEmpty(gcm_link)) {
                    // The link travels both ways: as an extra for MainActivity when the
                    // notification is tapped, and through an immediate broadcast. The broadcast is
                    // sent at once, before the user taps anything.
                    notifyIntent.putExtra("link", gcm_link);

                    // Broadcast the link
                    MessageBroadcaster.broadcastMessage(this, gcm_link);
                }

                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // The current time in milliseconds, cut to its low 32 bits, serves as both the
                // notification id and the PendingIntent request code. Each message therefore gets
                // its own notification and intent, unless two arrive in the same millisecond. In
                // that case FLAG_UPDATE_CURRENT replaces the earlier intent's extras and notify
                // replaces the earlier notification.
                int instID = (int) when;
                PendingIntent pendingIntent = PendingIntent
                        .getActivity(this, instID, notifyIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                notification.setAutoCancel(true);
                // A default notification sound is requested only when the sound extra is exactly
                // "1". Any other value, or none, leaves the builder silent.
                if (gcm_sound != null)
                    if (gcm_sound.equals("1")) {
                        notification.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                    }
                notification.setContentIntent(pendingIntent);
                notificationManager.notify(instID, notification.build());
            } catch (Exception e) {
                // Any failure while building or posting is printed, and no notification appears
                // for this message.
                e.printStackTrace();
            }

        } else if (TextUtils.isEmpty(gcm_content) && TextUtils.isEmpty(gcm_title)
                && !TextUtils.isEmpty(gcm_info)) {
            try {
                // The preferences are written before SimpleWindow is started, so it can read the
                // title, the decoded info and the sound flag. The sound flag may be null when the
                // message had no sound extra.
                Logger.debug("GCM Intent Service","2");
                // inject contents into SimpleWindow
                String app_name = getString(R.string.app_name);
                ApplicationHelper appHp = (ApplicationHelper) getApplicationContext();
                appHp.setPreference("notification_title", app_name);
                appHp.setPreference("notification_context", decodeText(gcm_info));
                appHp.setPreference("notification_sound", gcm_sound);

                // m.a.a.c_2.e is called with SimpleWindow now, and 500 ms later the shared
                // runnable calls launchSimpleWindow.
                m.a.a.c_2.e(this, SimpleWindow.class);

                handler.postDelayed(runnable, 500);

            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (!TextUtils.isEmpty(gcm_content) && !TextUtils.isEmpty(gcm_title)) {
            try {
                Logger.debug("GCM Intent Service", "3");
                // inject contents into SimpleWindow
                String msg_title = gcm_title + "\n" + gcm_content;
                String app_name = getString(R.string.app_name);
                ApplicationHelper appHp = (ApplicationHelper) getApplicationContext();
                appHp.setPreference("notification_title", app_name);
                appHp.setPreference("notification_context", decodeText(msg_title));
                appHp.setPreference("notification_sound", gcm_sound);

                m.a.a.c_2.e(this, SimpleWindow.class);

                handler.postDelayed(runnable, 500);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * URL-decodes pushed text. Text that is not valid URL encoding, such as a bare percent sign,
     * is shown as it came.
     */
    private static String decodeText(String text) throws UnsupportedEncodingException {
        // For example, "Hello%20World" and "Hello+World" both decode to "Hello World".
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    /**
     * A URL that cannot be parsed throws MalformedURLException, an IOException, so null is
     * returned. BitmapFactory also gives null when the bytes are not a decodable image. The
     * finally block disconnects on both success and failure.
     */
    public static Bitmap downloadBitmap(String url) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoInput(true);
            // A server that stops answering fails after the timeouts, and the connection is
            // closed afterwards. A 4xx or 5xx reply throws an IOException and returns null.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            connection.connect();
            return BitmapFactory.decodeStream(connection.getInputStream());
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) connection.disconnect();
        }
        return null;
    }

    /**
     * Register pushToken.
     */
    private Boolean registerToken(String pushToken){
        String appKey = "YOUR_APP_KEY";
        // Runs on the IO thread chosen in sendTokenToServer, and returns ServerRegistrar's result
        // as the Boolean that gets logged.
        return ServerRegistrar.register(getApplicationContext(), pushToken, appKey);
    }

    @Override
    public void p(q message){
        // The Intent taken from the message carries the extras that handleNotificationIntent reads
        // by key.
        handleNotificationIntent(message.a());
    }

    @Override
    @SuppressLint("CheckResult")
    public void r(String token) {
        super.r(token);
        // The token sent to the server comes from the FirebaseInstanceId result, not from the
        // token parameter. If that task fails, no success listener fires and nothing is sent.
        FirebaseInstanceId.l().m().addOnSuccessListener(result -> sendTokenToServer(result));
    }
}
