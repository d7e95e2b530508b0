/*
 * Checks startup end to end, from stored files to the main screen. The bundled database must
 * already be copied and open read-only, and the picture folder must exist, before the launcher
 * intent is resolved. The launcher activity is then run, and the activity it starts is set up in
 * turn. The splash screen moves on only after its permission result is delivered by hand, and the
 * main screen's pager and titles are checked last.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tw.com.peltanor.app.storage.StoragePaths;
import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.app.util.MyViewPager;
import tw.com.peltanor.crystal.R;

/**
 * Starts the app as a launcher would (README: mvn -q test -Dtest=StartAppTest): the manifest's
 * launcher activity, then the main screen that it opens, printing what that screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest {

    @Test
    public void launcherStartsTheAppAndOpensTheMainScreen() throws Exception {
        ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
        File database = new File(StoragePaths.getDatabaseFilePath());
        // A missing file also fails here, since File.length gives 0 for it; opening the file
        // read-only and closing it checks that it is a readable SQLite database.
        assertTrue("bundled database copied", database.length() > 0);
        SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READONLY).close();
        assertTrue(new File(StoragePaths.getPicPath()).isDirectory());

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        // Resolving through the package manager tests the manifest's launcher entry instead of
        // naming the class up front.
        ResolveInfo launcher = app.getPackageManager().queryIntentActivities(launch, 0).get(0);
        Class<? extends Activity> launcherClass =
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        assertEquals(FCMActivity.class, launcherClass);

        Activity splash = Robolectric.buildActivity(launcherClass, launch).setup().get();
        // Runs a second of main-looper time so that the splash screen's delayed work can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The system answers the permission request that the splash screen makes.
        splash.onRequestPermissionsResult(500, new String[0], new int[0]);
        // The splash screen is expected to start MainActivity; its intent is reused below so the
        // main screen starts with the same extras.
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());

        // Built from the captured intent, so the main screen starts as the splash screen asked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        MyViewPager pager = main.findViewById(R.id.viewpager);
        WebView page = main.findViewById(R.id.webview);
        System.out.println("Main screen: " + pager.getAdapter().getCount() + " tabs, titles ["
                + ((TextView) main.findViewById(R.id.titleTextView1)).getText() + "|"
                + ((TextView) main.findViewById(R.id.titleTextView2)).getText() + "|"
                + ((TextView) main.findViewById(R.id.titleTextView3)).getText() + "], page "
                + shadowOf(page).getLastLoadedUrl());
        // The pager must have ten pages, and the second title view must hold title_1.
        assertEquals(10, pager.getAdapter().getCount());
        assertEquals(main.getString(R.string.title_1),
                ((TextView) main.findViewById(R.id.titleTextView2)).getText().toString());
    }
}
