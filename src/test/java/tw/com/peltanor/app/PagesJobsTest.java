/*
 * Robolectric tests follow whole flows through MainActivity and its pages. These cover picking or
 * taking a photo through the page bridge, scaling, confirming and uploading it to a local
 * MockWebServer, and scanning codes with QRCodeActivity and QrCodeFragment. They also cover the
 * tutorial, the appointment form, the buttons of the more page and the line page. Helpers let the
 * main looper run, poll for work that finishes on other threads, open overlays through
 * switchFragment with a class, and read back a WebView's last URL or the resource a drawable came
 * from.
 */
package tw.com.peltanor.app;

import static android.app.Activity.RESULT_OK;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.graphics.*;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.os.*;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.view.*;
import android.webkit.WebView;
import android.widget.*;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.google.zxing.qrcode.QRCodeWriter;
import java.io.*;
import java.lang.reflect.*;
import java.time.Duration;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import okhttp3.mockwebserver.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.*;
import tw.com.peltanor.app.util.ApplicationHelper;
import tw.com.peltanor.crystal.R;

@RunWith(RobolectricTestRunner.class)
public class PagesJobsTest {
    ApplicationHelper app = (ApplicationHelper) RuntimeEnvironment.getApplication();
    /**
     * A fresh server for each test, shut down in stop. Only the photo test enqueues a response.
     */
    MockWebServer server = new MockWebServer();

    @After
    public void stop() throws Exception {
        server.shutdown();
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static void await(BooleanSupplier done) throws Exception {
        // Polls up to 500 times, 10 ms apart, about five seconds in all, and runs the main looper
        // each time so posts from other threads are handled. The condition must hold at the end.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(0);
        }
        assertTrue(done.getAsBoolean());
    }

    static MainActivity main() {
        MainActivity m = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Two seconds of looper time let startup's delayed steps finish before the test uses the
        // activity.
        idle(2000);
        return m;
    }

    static Fragment top(MainActivity m) {
        // Runs pending work first so the latest fragment transaction is committed before the
        // lookup.
        idle(0);
        return m.getSupportFragmentManager().findFragmentById(R.id.continer);
    }

    static Fragment overlay(MainActivity m, Class<?> c) {
        m.switchFragment(c, null);
        return top(m);
    }

    static String url(View v) {
        return shadowOf((WebView) v.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    static int res(android.graphics.drawable.Drawable d) {
        // The resource id the drawable was created from, so images can be compared by resource.
        return shadowOf(d).getCreatedFromResId();
    }

    static void jpeg(File f, int w, int h) throws Exception {
        try (OutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    static void size(String path, int w, int h) {
        Bitmap b = BitmapFactory.decodeFile(path);
        assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
    }

    static AlertDialog dialogAfter(AlertDialog old) throws Exception {
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != old);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent ask(MainActivity m, Object bridge, String method, String up) throws Exception {
        Method call = bridge.getClass().getMethod(method, String.class);
        // PageBridge is private, so its public methods still need setAccessible before invoke.
        call.setAccessible(true);
        call.invoke(bridge, up);
        // Takes from the shadow's queue the intent that the bridge call started.
        return shadowOf(m).getNextStartedActivity();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void pagePhotoIsScaledConfirmedUploadedAndPageReloads() throws Exception {
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "cam";
        camera.activityInfo.name = "cam.A";
        // The capture intent is given an activity to resolve to, so the take-photo path has a
        // camera app.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        server.enqueue(new MockResponse());
        MainActivity m = main();
        app.setPreference("push_id", "tok");
        View page = m.findViewById(R.id.webview);
        String pageUrl = url(page);
        Object bridge = shadowOf((WebView) page).getJavascriptInterface("App");
        // The query ends with a parameter that has no value, to check how each parameter becomes a
        // form field.
        String up = server.url("/up.php?uid=7&k=v&flag").toString();

        Intent pick = ask(m, bridge, "pickImage", up);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        File source = new File(app.getCacheDir(), "src.jpg");
        jpeg(source, 1500, 2000);
        // The pick result comes back as a FileProvider content URI, as a picker app would return
        // it.
        shadowOf(m).receiveResult(pick, RESULT_OK, new Intent().setData(
                FileProvider.getUriForFile(m, "tw.com.peltanor.crystal.provider", source)));
        AlertDialog dialog = dialogAfter(null);
        // The 1500x2000 pick is fitted into the 768 box, 768 * 1500 / 2000 = 576, before the
        // confirm dialog is declined.
        size(m.helper.photoPath, 576, 768);
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        Intent take = ask(m, bridge, "takePhoto", up);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.getAction());
        File photo = new File(m.helper.photoPath);
        // The test writes the camera output itself at the path the helper chose, then returns
        // RESULT_OK without data.
        jpeg(photo, 2000, 1500);
        shadowOf(m).receiveResult(take, RESULT_OK, null);
        dialogAfter(dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        // Confirming scales the 2000x1500 photo in place to 768x576 before it is sent.
        size(photo.getPath(), 768, 576);
        RecordedRequest request = server.takeRequest(5, TimeUnit.SECONDS);
        // The query stays on the request line, and each parameter also becomes a multipart field
        // with its own Content-Length, 0 for the bare flag.
        assertEquals("/up.php?uid=7&k=v&flag", request.getPath());
        assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
        String body = request.getBody().readUtf8();
        assertTrue(body.contains("name=\"image\"; filename=\"img_"));
        assertTrue(body.contains("Content-Type: image/jpeg\r\nContent-Length: " + photo.length() + "\r\n"));
        assertTrue(body.contains("name=\"uid\"\r\nContent-Length: 1\r\n\r\n7\r\n"));
        assertTrue(body.contains("name=\"k\"\r\nContent-Length: 1\r\n\r\nv\r\n"));
        assertTrue(body.contains("name=\"flag\"\r\nContent-Length: 0\r\n\r\n\r\n"));
        // MainActivity's private handler is read by reflection. A pending message with what 0
        // means the page reload has not run yet.
        Field field = MainActivity.class.getDeclaredField("handler");
        field.setAccessible(true);
        Handler handler = (Handler) field.get(m);
        await(() -> handler.hasMessages(0));
        // Until that message runs the page keeps its URL. Within 500 ms it reloads with appToken
        // added.
        assertEquals(pageUrl, url(page));
        idle(500);
        assertEquals(pageUrl + "?appToken=tok", url(page));

        while (shadowOf(m).getNextStartedActivityForResult() != null) ;
        // attachFile starts the same pick action as pickImage, under requestAttachFile.
        assertEquals(Intent.ACTION_PICK, ask(m, bridge, "attachFile", up).getAction());
        assertEquals(MainActivity.requestAttachFile, shadowOf(m).getNextStartedActivityForResult().requestCode);
    }

    // The camera is a device: once the scanner has opened it and laid out its finder, a square
    // NV21 preview frame with the code in its middle goes to the scanner as the camera would.
    static void frame(View scanner, BitMatrix code) throws Exception {
        await(() -> ((ViewGroup) scanner).getChildCount() > 0);
        idle(100);
        // s is the scanner's shorter side, used as a square preview size. The code is centred by
        // offsets (s - w) / 2 and (s - h) / 2.
        int s = Math.min(scanner.getWidth(), scanner.getHeight());
        int w = code.getWidth(), h = code.getHeight(), left = (s - w) / 2, top = (s - h) / 2;
        // NV21 holds an s by s luminance plane followed by a quarter-size chroma plane, giving s *
        // s * 3 / 2 bytes. Only luminance is written: 255 for white, 0 for black.
        byte[] nv21 = new byte[s * s * 3 / 2];
        Arrays.fill(nv21, (byte) 255);
        // Pixel i of the code is column i % w of row i / w. With w = 100, i = 250 is column 50 of
        // row 2.
        for (int i = 0; i < w * h; i++) if (code.get(i % w, i / w)) nv21[(top + i / w) * s + left + i % w] = 0;
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        // The preview size matches the frame, so the scanner reads it as s by s.
        parameters.setPreviewSize(s, s);
        camera.setParameters(parameters);
        ((Camera.PreviewCallback) scanner).onPreviewFrame(nv21, camera);
        idle(0);
    }

    @Test
    public void qrScanReturnsUrlThatMainOpensAndFragmentOpensPortalWithToken() throws Exception {
        ShadowCamera.addCameraInfo(0, new Camera.CameraInfo()); // a back camera, turned 0 degrees
        MainActivity m = main();
        Object bridge = shadowOf((WebView) m.findViewById(R.id.webview)).getJavascriptInterface("App");
        bridge.getClass().getMethod("scanQrCode", String.class, String.class).invoke(bridge, "qr", "base.example/q?c=");
        ShadowActivity.IntentForResult scan = shadowOf(m).getNextStartedActivityForResult();
        assertEquals(MainActivity.requestQrCode, scan.requestCode);
        Intent start = scan.intent;
        QRCodeActivity qr = Robolectric.buildActivity(QRCodeActivity.class, start).setup().get();
        View scanner = shadowOf(qr).getContentView();
        // A Code 128 barcode is rejected: the scanner shows its error toast and stays open.
        frame(scanner, new Code128Writer().encode("X1", BarcodeFormat.CODE_128, 120, 40));
        assertEquals(qr.getString(R.string.qrcode_error), ShadowToast.getTextOfLatestToast());
        assertFalse(qr.isFinishing());
        // A QR code finishes the scanner with RESULT_OK and the URL built from base and text.
        frame(scanner, new QRCodeWriter().encode("abc", BarcodeFormat.QR_CODE, 100, 100));
        assertTrue(qr.isFinishing());
        assertEquals(RESULT_OK, shadowOf(qr).getResultCode());
        Intent result = shadowOf(qr).getResultIntent();
        assertEquals("https://base.example/q?c=abc", result.getStringExtra(MainActivity.qrCodeUrlKey));

        // A scanned page on another host opens without the app's token.
        app.setPreference("push_id", "tok");
        m.onActivityResult(MainActivity.requestQrCode, RESULT_OK, result);
        assertEquals("https://base.example/q?c=abc", url(top(m).getView()));

        // QrCodeFragment scans in place. A portal URL that already has a query gets the token
        // appended with an ampersand.
        Fragment f = overlay(m, QrCodeFragment.class);
        frame(f.getView(), new QRCodeWriter().encode("https://portal.example/a.php?x=1", BarcodeFormat.QR_CODE, 100, 100));
        assertEquals("https://portal.example/a.php?x=1&appToken=tok", url(top(m).getView()));
    }

    static void dots(Activity t, int filled) {
        ViewGroup dots = t.findViewById(R.id.dots_zone);
        // There are five dots, and only the current page's dot is filled.
        assertEquals(5, dots.getChildCount());
        for (int i = 0; i < 5; i++)
            assertEquals(i == filled ? R.drawable.dot_filled : R.drawable.dot_empty,
                    res(((ImageView) dots.getChildAt(i)).getDrawable()));
    }

    @Test
    public void tutorialShowsPagesWithDotsAndCloseAndSkipFinish() {
        // Close and skip must each finish the tutorial, each tried on a fresh activity.
        for (int button : new int[] {R.id.close_btn, R.id.skip_btn}) {
            Activity t = Robolectric.buildActivity(AppTutorialActivity.class).setup().get();
            idle(0);
            assertEquals("http://shop.example/app/link.php", url(t.findViewById(R.id.pager)));
            dots(t, 0);
            ((ViewPager) t.findViewById(R.id.pager)).setCurrentItem(3);
            dots(t, 3);
            t.findViewById(button).performClick();
            assertTrue(t.isFinishing());
        }
    }

    /**
     * Sets the four fields when values are given, then returns their texts joined. An empty result
     * means all four are clear.
     */
    static String form(View v, String... values) {
        int[] ids = {R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5};
        String text = "";
        for (int i = 0; i < 4; i++) {
            EditText field = v.findViewById(ids[i]);
            if (values.length > 0) field.setText(values[i]);
            text += field.getText();
        }
        return text;
    }

    @Test
    public void appointmentBecomesCalendarInsertAMissingFieldToastsClearEmpties() {
        MainActivity m = main();
        View v = overlay(m, AppointmentsFragment.class).getView();
        form(v, "Amy", "2026/12/24", "09:30", "note");
        v.findViewById(R.id.button1).performClick();
        // A complete form starts a calendar insert and is cleared.
        assertEquals("", form(v));
        Intent insert = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals(Events.CONTENT_URI, insert.getData());
        assertTrue(insert.getStringExtra(Events.TITLE).endsWith(": Amy"));
        // GregorianCalendar counts months from 0, so 11 is December. The event ends one hour,
        // 3600000 ms, after it begins.
        long begin = new GregorianCalendar(2026, 11, 24, 9, 30).getTimeInMillis();
        assertEquals(begin, insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
        assertEquals(begin + 3600000, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0));

        // An empty time field makes the submit fail with a toast. Nothing starts, the other fields
        // keep their text, and the clear button then empties them.
        form(v, "Amy", "2026/12/24", "", "note");
        v.findViewById(R.id.button1).performClick();
        assertEquals(m.getString(R.string.err_ipnut1), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(m).getNextStartedActivity());
        assertEquals("Amy2026/12/24note", form(v));
        v.findViewById(R.id.button2).performClick();
        assertEquals("", form(v));
    }

    static void touch(View v, int action, int image) {
        v.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        assertEquals(image, res(((ImageView) v).getDrawable()));
    }

    @Test
    public void moreMenuButtonsOpenTheirPagesOnTouch() {
        String p = "https://portal.example/app/";
        Object[][] buttons = {
            {R.id.intro_doctor, R.drawable.btn_intro_doctor, p + "member.php"},
            {R.id.imageButton6, R.drawable.btn_intro_clinic, p + "about.php"},
            {R.id.imageButton7, R.drawable.btn_contact_us, p + "line.php"},
            {R.id.ImageButton8, R.drawable.btn_share, ShareFragment.class},
            {R.id.ImageButton9, R.drawable.btn_facebook, "https://m.facebook.com/"},
            {R.id.imageButton10, R.drawable.btn_link, "http://www.partner-site.example/index.php"},
            {R.id.imageButton11, R.drawable.btn_mall, "http://tw.mall.yahoo.com/store/example-store"},
            {R.id.imageButton12, R.drawable.btn_share, ShareFragment.class},
            {R.id.ImageButton13, R.drawable.btn_inquiry, p + "inquiry.php"},
            {R.id.ImageButton14, R.drawable.btn_cancel_register, p + "cancel.php"},
            {R.id.imageButton15, R.drawable.btn_appointments, AppointmentsFragment.class}};
        MainActivity m = main();
        for (Object[] b : buttons) {
            // A fresh MoreFragment overlay is opened for each button, since the previous tap
            // replaced it with another page.
            View button = overlay(m, MoreFragment.class).getView().findViewById((Integer) b[0]);
            shadowOf(m).clearNextStartedActivities();
            // The pressed image is looked up by name: the normal drawable's entry name followed by
            // _pressed.
            int pressed = app.getResources().getIdentifier(app.getResources().getResourceEntryName(
                    (Integer) b[1]) + "_pressed", "drawable", app.getPackageName());
            int pages = m.getSupportFragmentManager().getBackStackEntryCount();
            // The pressed image shows while the finger is down; one tap opens one page.
            touch(button, MotionEvent.ACTION_DOWN, pressed);
            touch(button, MotionEvent.ACTION_UP, (Integer) b[1]);
            Fragment page = top(m);
            // One tap adds exactly one back stack entry.
            assertEquals(pages + 1, m.getSupportFragmentManager().getBackStackEntryCount());
            if (b[2] instanceof String) assertEquals(b[2], url(page.getView()));
            else assertEquals(b[2], page.getClass());
            // Share pages also start a chooser.
            if (b[2] == ShareFragment.class)
                assertEquals(Intent.ACTION_CHOOSER, shadowOf(m).getNextStartedActivity().getAction());
        }
    }

    @Test
    public void lineButtonOpensLinePageInBrowserAndOfflineShowsBackground() throws Exception {
        MainActivity m = main();
        View v = overlay(m, LineFragment.class).getView();
        // While online, the line page has no background.
        assertNull(v.getBackground());
        v.findViewById(R.id.btn_nav_to_dest).performClick();
        // The test polls for the browser intent, since it need not start at once.
        await(() -> shadowOf(m).peekNextStartedActivity() != null);
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("http://portal.example/app/line.php", view.getDataString());

        // Offline, a newly opened line page shows the inquiry background instead.
        shadowOf((ConnectivityManager) m.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals(R.drawable.bg_inquiry, res(overlay(m, LineFragment.class).getView().getBackground()));
    }
}
