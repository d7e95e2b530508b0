/*
 * Robolectric checks of image decoding and scaling, number and preference defaults, and the
 * pager's swipe switch. The image cases all write and read one JPEG in the cache directory and
 * then compare only pixel sizes written as WxH.
 */
package tw.com.peltanor.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import tw.com.peltanor.app.util.*;
import tw.com.peltanor.crystal.R;

@RunWith(RobolectricTestRunner.class)
public class HelpersTest {
    File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "p.jpg");

    /**
     * Overwrites the shared file with a blank w by h JPEG at quality 90. Only the size matters to
     * the checks.
     */
    void writeJpeg(int w, int h) throws Exception {
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    String size(Bitmap b) {
        return b.getWidth() + "x" + b.getHeight();
    }

    /**
     * The file goes in as a path and, when asked, also as raw bytes, so both input routes are
     * tested. The listener stores the bitmap, and PushAndIdTest.until waits until it has done so.
     */
    String decode(boolean withBytes) throws Exception {
        Bitmap[] out = new Bitmap[1];
        ImageDecoder.decode(file.getPath(), withBytes ? Files.readAllBytes(file.toPath()) : null, 768, 768, null,
                new ImageDecoder.DecodeListener() {
                    public Handler getHandler() {
                        return new Handler(Looper.getMainLooper());
                    }

                    public void onDecoded(Bitmap bitmap, Object param) {
                        out[0] = bitmap;
                    }
                });
        PushAndIdTest.until(() -> out[0] != null);
        return size(out[0]);
    }

    @Test
    public void imageDecoderSamplesAndTurnsByExif() throws Exception {
        writeJpeg(4000, 3000);
        // The expected size matches halving once. A second halving would give 1000x750, with the
        // short side below 768.
        assertEquals("2000x1500", decode(true));
        assertEquals("2000x1500", decode(false));
        ExifInterface exif = new ExifInterface(file.getPath());
        // EXIF orientation 6 means the image must turn 90 degrees clockwise, so width and height
        // swap to 1500x2000.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        assertEquals("1500x2000", decode(true));
    }

    String scale(PhotoPicker picker, int w, int h) throws Exception {
        writeJpeg(w, h);
        // The file is rewritten in place, so the bounds are read back from the same path without
        // decoding pixels.
        picker.scaleImageFile(file, null, 768, 768);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), o);
        return o.outWidth + "x" + o.outHeight;
    }

    @Test
    public void photoPickerScalesLongerSideTo768() throws Exception {
        PhotoPicker picker = new PhotoPicker(Robolectric.buildActivity(Activity.class).get());
        // The longer side goes to 768 and the ratio is kept: 3000 * 768 / 4000 = 576.
        assertEquals("768x576", scale(picker, 4000, 3000));
        assertEquals("576x768", scale(picker, 3000, 4000));
    }

    @Test
    public void intParserAndPrefStoreDefaults() {
        assertEquals(42, IntParser.parseIntOrZero(" 42 "));
        // Spaces around digits are accepted, as the 42 case shows. Text that is not a number, null
        // and empty all give 0.
        for (String s : new String[]{"x", null, ""}) assertEquals(0, IntParser.parseIntOrZero(s));
        // A missing key reads back as the string 0, not null.
        assertEquals("0", new PrefStore(RuntimeEnvironment.getApplication()).getValue("missing"));
    }

    @Test
    public void pagerSwipeSwitch() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        MyViewPager pager = main.findViewById(R.id.viewpager);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        assertTrue(pager.onTouchEvent(down));
        // With swiping off, the same down event that was consumed before is neither intercepted
        // nor consumed.
        pager.setIsSwipable(false);
        try {
            assertFalse(pager.onInterceptTouchEvent(down));
            assertFalse(pager.onTouchEvent(down));
        } finally {
            pager.setIsSwipable(true);
        }
    }
}
