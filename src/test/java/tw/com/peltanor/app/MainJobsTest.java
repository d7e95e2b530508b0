/*
 * Robolectric tests of the splash screen, MainActivity's tabs, overlays and push links, and the
 * network listener. Delayed steps are reached by advancing the main looper by explicit times. The
 * splash asks for its permission between 900 and 1000 ms, and a push link loads between 1400 and
 * 1500 ms after start. Going offline means clearing the active network in the connectivity shadow.
 * Checks then read the latest dialog, the next started activity or service, or the last URL a
 * WebView loaded.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import tw.com.peltanor.app.pager.IconPagerAdapter;
import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.app.util.NetworkConnectListener;
import tw.com.peltanor.crystal.R;

@RunWith(RobolectricTestRunner.class)
public class MainJobsTest {
    /**
     * The cast holds only because Robolectric builds the application class named in the manifest.
     */
    final ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();

    void offline() {
        // With no active network, the code under test sees no connection, which the dialog and
        // toast checks rely on.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
    }

    static void idle(long ms) {
        // Runs tasks on the main looper that fall due within the given time. idle(0) runs only
        // what is due now.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static AlertDialog dialog() {
        // Returns the latest dialog created in the test, or null if there is none. Tests compare
        // identity to detect a new one.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /** Clicks retry while offline: a new network dialog must show. */
    void retryShowsAgain() {
        AlertDialog d = dialog();
        assertEquals(app.getString(R.string.err_network), shadowOf(d).getMessage());
        // Retrying while still offline must build a second dialog rather than reshow the first,
        // hence assertNotSame.
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertNotSame(d, dialog());
        assertTrue(dialog().isShowing());
    }

    static String last(WebView w) {
        return shadowOf(w).getLastLoadedUrl();
    }

    static MainActivity main(Intent i) {
        // setup runs create through resume. idle(0) then runs what startup posted.
        MainActivity m = Robolectric.buildActivity(MainActivity.class, i).setup().get();
        idle(0);
        return m;
    }

    static MyViewPager pager(MainActivity m) {
        return m.findViewById(R.id.viewpager);
    }

    static WebView web(MainActivity m, int page) {
        // The page's fragment must already have its view, or getView returns null here.
        return ((IconPagerAdapter) pager(m).getAdapter()).getItem(page).getView().findViewById(R.id.webview);
    }

    static Activity splash() {
        return Robolectric.buildActivity(FCMActivity.class).setup().get();
    }

    static ComponentName next(Activity a) {
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getComponent();
    }

    @Test
    public void splashOfflineRetryShowsDialogAgain() {
        // While offline the splash stays on its dialog. After retry and two more seconds, no
        // activity has started.
        offline();
        Activity s = splash();
        retryShowsAgain();
        idle(2000);
        assertNull(next(s));
    }

    @Test
    public void splashOnlineRequestsPermissionChecksPlayServicesAndOpensMain() {
        Activity s = splash();
        // At 900 ms nothing has been requested yet. By 1000 ms the splash asks for READ_CONTACTS
        // with request code 500.
        idle(900);
        assertNull(shadowOf(s).getLastRequestedPermission());
        idle(100);
        PermissionsRequest r = shadowOf(s).getLastRequestedPermission();
        assertEquals(500, r.requestCode);
        assertArrayEquals(new String[] {Manifest.permission.READ_CONTACTS}, r.requestedPermissions);
        assertNull(next(s)); // the permission request, no activity yet
        // An answer with empty arrays, as for a cancelled request, still lets the splash continue
        // to MainActivity.
        s.onRequestPermissionsResult(500, new String[0], new int[0]);
        assertTrue(dialog().isShowing()); // Play services error dialog for code 9
        assertEquals(new ComponentName(app, MainActivity.class), next(s));

        // Once CAMERA is granted, a new splash asks for nothing and opens MainActivity within 1000
        // ms.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        s = splash();
        idle(1000);
        assertNull(shadowOf(s).getLastRequestedPermission());
        assertEquals(new ComponentName(app, MainActivity.class), next(s));
    }

    @Test
    public void tabsPageChangeReselectAndBack() {
        MainActivity m = main(new Intent());
        MyViewPager p = pager(m);
        assertEquals(10, p.getAdapter().getCount());
        // Page 1 is shown first so that page 2's fragment and WebView exist beside it. A foreign
        // URL then proves that switching to page 2 reloads its own address.
        p.setCurrentItem(1);
        WebView w = web(m, 2);
        w.loadUrl("http://other.example/");
        p.setCurrentItem(2);
        String own = "https://app.clinic-host.example/app/on_link.php";
        assertEquals(own, last(w));
        // With page 2 current, the three title views hold titles 2, 3 and 4.
        int[] ids = {R.id.titleTextView1, R.id.titleTextView2, R.id.titleTextView3};
        int[] titles = {R.string.title_2, R.string.title_3, R.string.title_4};
        for (int i = 0; i < 3; i++)
            assertEquals(m.getString(titles[i]), ((TextView) m.findViewById(ids[i])).getText().toString());

        w.loadUrl("http://other.example/");
        ((ViewGroup) ((ViewGroup) m.findViewById(R.id.indicator)).getChildAt(0)).getChildAt(2).performClick();
        assertEquals(own, last(w));
        assertTrue(shadowOf(w).wasClearHistoryCalled());

        // Back steps inside the WebView while it can, with no dialog. Only when it cannot does the
        // exit question appear.
        shadowOf(w).setCanGoBack(true);
        m.onBackPressed();
        assertEquals(1, shadowOf(w).getGoBackInvocations());
        assertNull(dialog());
        shadowOf(w).setCanGoBack(false);
        m.onBackPressed();
        assertEquals(m.getString(R.string.exit_msg2), shadowOf(dialog()).getMessage());
    }

    @Test
    public void sharePageOpensChooserAndPagerReturns() {
        MainActivity m = main(new Intent());
        MyViewPager p = pager(m);
        // Page 8 is the share page. Reaching it starts a send chooser, and the pager returns to
        // page 7.
        p.setCurrentItem(7);
        p.setCurrentItem(8);
        idle(0);
        Intent c = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, c.getAction());
        Intent send = c.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals(7, p.getCurrentItem());
    }

    @Test
    public void pushLinkLoadsWebLinksOnly() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("link", "http://push.example/a")).setup();
        idle(1400);
        WebView w = web(c.get(), 0);
        assertEquals("https://app.clinic-host.example/app/index.php", last(w));
        idle(100);
        assertEquals("http://push.example/a", last(w));
        // Later intents load web links at once. ftp and javascript links are ignored, and the page
        // keeps the last web link.
        c.newIntent(new Intent().putExtra("link", "https://push.example/b"));
        assertEquals("https://push.example/b", last(w));
        c.newIntent(new Intent().putExtra("link", "ftp://x"));
        c.newIntent(new Intent().putExtra("link", "javascript:alert(1)"));
        assertEquals("https://push.example/b", last(w));
    }

    @Test
    public void overlayShowsWebPageWithTokenOrFragmentClass() {
        MainActivity m = main(new Intent());
        // With a null class, the URL shows in a WebView inside the now visible container.
        m.switchFragment(null, "https://portal.example/a");
        idle(0);
        assertEquals(View.VISIBLE, m.container.getVisibility());
        assertEquals("https://portal.example/a", last(m.container.findViewById(R.id.webview)));
        // Once push_id is stored, an https overlay URL gets it as appToken. appendAppToken leaves
        // alone a URL that already carries one.
        app.setPreference("push_id", "tok");
        m.switchFragment(null, "https://portal.example/b");
        idle(0);
        assertEquals("https://portal.example/b?appToken=tok", last(m.container.findViewById(R.id.webview)));
        assertEquals("https://portal.example/b?appToken=tok", m.appendAppToken("https://portal.example/b?appToken=tok"));
        // The token goes only to the app's own hosts, and never over plain http.
        assertEquals("http://portal.example/b", m.appendAppToken("http://portal.example/b"));
        // With a class and no URL, the container holds an instance of that class.
        m.switchFragment(InfoFragment.class, null);
        idle(0);
        assertTrue(m.getSupportFragmentManager().findFragmentById(R.id.continer) instanceof InfoFragment);
    }

    @Test
    public void networkListenerBoundToastsOfflineAndMainDialogRetries() {
        MainActivity m = main(new Intent());
        // MainActivity's bind shows up as the next started service. The test creates the service
        // from that intent so that its receiver is registered.
        Intent bound = shadowOf(app).getNextStartedService();
        assertEquals(NetworkConnectListener.class.getName(), bound.getComponent().getClassName());
        Robolectric.buildService(NetworkConnectListener.class, bound).create();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        // While online the broadcast shows no toast. Offline, the same broadcast shows the network
        // error.
        assertNull(ShadowToast.getTextOfLatestToast());
        offline();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(0);
        assertEquals(app.getString(R.string.err_network), ShadowToast.getTextOfLatestToast());
        // The activity's network dialog also builds a new dialog on each retry.
        m.showNetworkError();
        retryShowsAgain();
    }
}
