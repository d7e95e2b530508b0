// Stand-in for the camera scanner view: the camera is a device, so frames come in through
// onPreviewFrame. While started and not paused, each frame is decoded with zxing; a hit goes
// once to the result handler, and frames are then ignored until n(handler) resumes the preview.
package j.a.a.b;

import android.content.Context;
import android.widget.FrameLayout;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;

import java.util.EnumMap;
import java.util.Map;

public class a extends FrameLayout {

    /** Told of each scanned code. */
    public interface b {
        void a(Result result);
    }

    private final MultiFormatReader reader = new MultiFormatReader();
    private b handler;
    private boolean started;
    private boolean paused;

    public a(Context context) {
        super(context);
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        hints.put(DecodeHintType.TRY_HARDER, Boolean.TRUE);
        reader.setHints(hints);
    }

    public void setResultHandler(b handler) {
        this.handler = handler;
    }

    /** Starts the camera, with a fresh preview. */
    public void f() {
        started = true;
        paused = false;
    }

    /** Stops the camera. */
    public void h() {
        started = false;
    }

    /** Resumes the preview after a hit, reporting to handler. */
    public void n(b handler) {
        this.handler = handler;
        paused = false;
    }

    /** The camera's part: one preview frame, in YUV (NV21) order, width by height. */
    public void onPreviewFrame(byte[] yuvData, int width, int height) {
        if (!started || paused || handler == null) {
            return;
        }
        Result result;
        try {
            PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(yuvData, width, height,
                    0, 0, width, height, false);
            result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException notFound) {
            return;
        } finally {
            reader.reset();
        }
        // Paused before the handler runs, so that it may resume at once with n.
        paused = true;
        handler.a(result);
    }
}
