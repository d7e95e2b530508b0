/*
 * Drives the app's push and national-ID paths under Robolectric and checks what they leave behind:
 * stored preferences, toasts, requests recorded by a local mock web server, notifications,
 * broadcasts and started services. Helper methods open the ID form on a fresh main activity, type
 * and submit an ID, and hand push extras to the messaging service's message callback. Tests share
 * the application object and its shadow, whose broadcast list and started-service queue are read
 * in order. The server field is set only by tests that need network replies and is shut down after
 * each test.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.q;
import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import m.a.a.c_2;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import tw.com.peltanor.app.util.*;
import tw.com.peltanor.crystal.R;

@RunWith(RobolectricTestRunner.class)
public class PushAndIdTest {
    /**
     * The application under test, cast to the app's helper type so tests can read and write its
     * preferences directly.
     */
    ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
    /**
     * Records the broadcasts and service starts made by the code under test; getNextStartedService
     * consumes entries, so reads of it depend on order.
     */
    ShadowApplication sa = shadowOf(app);
    /**
     * Stays null unless a test starts a server; stop shuts it down only in that case.
     */
    MockWebServer server;

    @After
    public void stop() throws Exception {
        if (server != null) server.shutdown();
    }

    /**
     * Waits for work that finishes later: each of up to 500 rounds runs pending main-looper tasks
     * and sleeps 10 ms, so the wait is bounded near five seconds plus looper time. The final
     * assertion fails the test if the condition never held.
     */
    static void until(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /**
     * Sets up a main activity, swaps the ID fragment into the container and idles the main looper
     * so the fragment's view exists before it is looked up; the visibility check keeps a hidden
     * form from being returned.
     */
    View idnoForm() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.switchFragment(IdnoFragment.class, null);
        shadowOf(Looper.getMainLooper()).idle();
        View v = main.getSupportFragmentManager().findFragmentById(R.id.continer).getView();
        assertEquals(View.VISIBLE, v.findViewById(R.id.idnoLinearLayout).getVisibility());
        return v;
    }

    /**
     * Types id into the form and taps its button; a toast of 0 skips the toast check, for submits
     * whose outcome is checked another way.
     */
    void submit(View form, String id, int toast) {
        ((EditText) form.findViewById(R.id.idnoEditText)).setText(id);
        form.findViewById(R.id.button1).performClick();
        if (toast != 0) assertEquals(app.getString(toast), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Extras come as key/value pairs, so an odd count fails on the missing value. The pairs become
     * one Intent, wrapped as a push message and given to a newly created messaging service's p
     * callback.
     */
    void push(String... extras) {
        Intent i = new Intent();
        for (int k = 0; k < extras.length; k += 2) i.putExtra(extras[k], extras[k + 1]);
        Robolectric.buildService(FCMIntentService.class).create().get().p(new q(i));
    }

    @Test
    public void validIdIsStoredSentAndOpensPortal() throws Exception {
        // The server is running before the first submit, so the request count proves that nothing
        // was sent while no push id was stored.
        server = LocalServers.startHttps();
        // Before the push id is registered, the ID is kept and nothing is sent.
        submit(idnoForm(), "A123456789", 0);
        assertEquals("A123456789", app.getPreference("national_id"));
        assertEquals(0, server.getRequestCount());

        // Clearing the stored ID and setting a push id moves submit onto the sending path; the
        // empty response lets the update request succeed.
        app.setPreference("national_id", null);
        app.setPreference("push_id", "P1");
        server.enqueue(new MockResponse());
        View form = idnoForm();
        submit(form, "A123456789", 0);
        // takeRequest returns null after five seconds without a request, so a missing request
        // fails at the next line.
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/push/update", r.getPath());
        assertEquals("pushid=P1&appid=YOUR_APP_KEY&nationalid=A123456789&devicetype=android",
                r.getBody().readUtf8());
        assertEquals("A123456789", app.getPreference("national_id"));
        // The ID must not appear in any log message.
        for (ShadowLog.LogItem log : ShadowLog.getLogs()) assertFalse(log.msg.contains("A123456789"));
        // After a successful update the form's web view is expected to load the portal page.
        assertEquals("https://portal.example/app/on_link.php",
                shadowOf((WebView) form.findViewById(R.id.homeWebView)).getLastLoadedUrl());
    }

    @Test
    public void badIdEmptyFieldAndOfflineToast() {
        View form = idnoForm();
        // A123456788 differs from the accepted A123456789 only in its last character, and
        // A12345678 below is one character short; both must give the same message, while the empty
        // field gives another.
        submit(form, "A123456788", R.string.err_ipnut_idno_2);
        submit(form, "", R.string.err_ipnut_idno_1);
        submit(form, "A12345678", R.string.err_ipnut_idno_2);
        // With no active network even the valid ID fails with the network message, and no ID is
        // stored.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        submit(form, "A123456789", R.string.err_network);
        assertNull(app.getPreference("national_id"));
    }

    @Test
    public void mainActivityWithNationalIdChecksServer() throws Exception {
        // With both ID and push id stored, just setting up the main activity is expected to post a
        // check_id request to the web service.
        app.setPreference("national_id", "A123456789");
        app.setPreference("push_id", "P1");
        server = LocalServers.startHttps();
        server.enqueue(new MockResponse().setBody("{\"state\":\"success\",\"msg\":\"\",\"data\":\"\"}"));
        Robolectric.buildActivity(MainActivity.class).setup();
        RecordedRequest r = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("/srv01/webservice/WebServ.php", r.getPath());
        assertEquals("type=check_id&app_id=YOUR_APP_ID&push_id=P1&national_id=A123456789&os=android",
                r.getBody().readUtf8());
    }

    @Test
    public void titleMakesNotificationWithPictureAndLink() throws Exception {
        NotificationManager m = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        ShadowNotificationManager nm = shadowOf(m);
        // A title alone gives a notification titled with the app name, with the pushed title as
        // its text, and no broadcast.
        push("title", "Hello");
        Notification n = nm.getAllNotifications().get(0);
        assertEquals(app.getString(R.string.app_name), n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Hello", n.extras.getString(Notification.EXTRA_TEXT));
        assertTrue(sa.getBroadcastIntents().isEmpty());

        // Cleared so that get(0) below reads the second notification.
        m.cancelAll();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 40x30 PNG served over plain HTTP; the notification's big picture must come back with
        // those sizes, which shows the image was fetched and decoded.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server = new MockWebServer();
        server.enqueue(new MockResponse().setBody(new Buffer().write(png.toByteArray())));
        push("title", "Pic", "imagesurl", server.url("/p.png").toString(), "link", "http://l.example/");
        n = nm.getAllNotifications().get(0);
        Bitmap picture = n.extras.getParcelable(Notification.EXTRA_PICTURE);
        assertEquals(40, picture.getWidth());
        assertEquals(30, picture.getHeight());
        assertEquals("http://l.example/", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("link"));
        // A push with a link also sends a display-message broadcast carrying the link; it is the
        // first broadcast, since the first push sent none.
        Intent b = sa.getBroadcastIntents().get(0);
        assertEquals("tw.com.peltanor.app.DISPLAY_MESSAGE", b.getAction());
        assertEquals("http://l.example/", b.getStringExtra("message"));
    }

    /**
     * Checks the path a text push takes to the floating window: the title and text are stored as
     * preferences and a close-all request is started at once. Only after 500 ms of main-looper
     * time does the request to show window 0 of SimpleWindow follow; comparing toUri strings
     * compares the action, component and id extra.
     */
    void expectWindow(String text) {
        assertEquals(app.getString(R.string.app_name), app.getPreference("notification_title"));
        assertEquals(text, app.getPreference("notification_context"));
        assertEquals("m.a.a.CLOSE_ALL", sa.getNextStartedService().getAction());
        // Nothing else may be started before the delay has passed.
        assertNull(sa.getNextStartedService());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(c_2.l(app, SimpleWindow.class, 0).toUri(0), sa.getNextStartedService().toUri(0));
    }

    @Test
    public void infoOrTitleWithContentShowFloatingWindow() {
        // Content without a title or info starts nothing and stores nothing.
        push("content", "alone");
        assertNull(sa.getNextStartedService());
        assertNull(app.getPreference("notification_context"));
        push("info", "Hi");
        expectWindow("Hi");
        // Title and content are joined by a newline: T and C are stored as T, a newline, then C.
        push("title", "T", "content", "C");
        expectWindow("T\nC");
        // Text with a bare percent sign is not URL encoding and is shown as it came.
        push("info", "50% off");
        expectWindow("50% off");
        push("title", "T", "content", "100%");
        expectWindow("T\n100%");
    }

    @Test
    public void badgeSetsAndBadgeCountAdds() {
        PrefStore store = new PrefStore(app);
        // badge sets the count and BadgeCount adds to it, so 3 then 2 gives 5. In the last push
        // the non-numeric badge still leaves 4, the BadgeCount value, rather than 5 + 4.
        push("badge", "3");
        assertEquals("3", store.getValue(store.badgeCountKey));
        push("BadgeCount", "2");
        assertEquals("5", store.getValue(store.badgeCountKey));
        push("badge", "x", "BadgeCount", "4");
        assertEquals("4", store.getValue(store.badgeCountKey));
    }

    @Test
    public void newTokenIsRegisteredAndFailuresRetryFiveTimes() throws Exception {
        server = LocalServers.startHttps();
        server.enqueue(new MockResponse());
        // Fixes the device id so the register request body below is known in advance.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "dev1");
        // Hands the service a new token; the push id that is registered and stored is expected to
        // be the install id, not the token string.
        Robolectric.buildService(FCMIntentService.class).create().get().r("token");
        List<Intent> sent = sa.getBroadcastIntents();
        // The broadcast may arrive later, so the test polls for it rather than reading the list at
        // once.
        until(() -> !sent.isEmpty());
        String id = FirebaseInstanceId.l().g();
        assertEquals(app.getString(R.string.server_registered), sent.get(0).getStringExtra("message"));
        assertEquals(id, app.getPreference("push_id"));
        RecordedRequest r = server.takeRequest();
        assertEquals("/push/register", r.getPath());
        assertEquals("pushid=" + id + "&appid=YOUR_APP_KEY&deviceid=dev1&devicetype=android", r.getBody().readUtf8());

        // The count of 6 includes the earlier successful register, so the failing register makes
        // five attempts and one queued reply stays unused. The error message reports 5, and the
        // earlier push id stays stored.
        for (int i = 0; i < 6; i++) server.enqueue(new MockResponse().setResponseCode(500));
        assertFalse(ServerRegistrar.register(app, "other", "k"));
        assertEquals(6, server.getRequestCount());
        assertEquals(app.getString(R.string.server_register_error, 5), sent.get(1).getStringExtra("message"));
        assertEquals(id, app.getPreference("push_id"));
    }

    @Test
    public void simpleWindowShowsStoredTextAndCloses() {
        app.setPreference("notification_title", "T");
        app.setPreference("notification_context", "C");
        // Showing window 0 puts its show intent on the started-service queue, and that intent is
        // fed to a real SimpleWindow service.
        c_2.d0(app, SimpleWindow.class, 0);
        SimpleWindow w = Robolectric.buildService(SimpleWindow.class, sa.getNextStartedService())
                .create().startCommand(0, 1).get();
        // The shadow of the service's window manager tracks the views that were added as windows.
        ShadowWindowManagerImpl wm = Shadow.extract(w.getSystemService(Context.WINDOW_SERVICE));
        View v = wm.getViews().get(0);
        assertEquals("T", ((TextView) v.findViewById(R.id.title)).getText().toString());
        assertEquals("C", ((TextView) v.findViewById(R.id.contentTextView)).getText().toString());
        Notification n = shadowOf(w).getLastForegroundNotification();
        assertEquals("T", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("C", n.extras.getString(Notification.EXTRA_TEXT));
        // Tapping the close icon is expected to remove the window.
        v.findViewById(R.id.close_icon).performClick();
        assertTrue(wm.getViews().isEmpty());
    }
}
