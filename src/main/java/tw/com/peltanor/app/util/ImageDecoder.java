/*
 * Decodes an image from a byte array or a file path into a bitmap on one shared background thread,
 * then hands the result to a listener on the listener's own Handler. decode only queues a
 * DecodeRunnable. The runnable reads the bounds, picks a power-of-two sample factor, decodes the
 * pixels, applies the EXIF orientation and posts its callback. The bitmap is null in the callback
 * when the source can't be opened.
 */
package tw.com.peltanor.app.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImageDecoder {

    /**
     * A single worker, so decodes run one at a time in submission order.
     */
    static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void decode(String path, byte[] bytes, int reqWidth, int reqHeight, Object param, DecodeListener listener) {
        executor.execute(new DecodeRunnable(path, bytes, reqWidth, reqHeight, param, listener));
    }

    /**
     * The Handler returned by getHandler decides which thread onDecoded runs on.
     */
    public interface DecodeListener {
        Handler getHandler();
        void onDecoded(Bitmap bitmap, Object param);
    }

    static class DecodeRunnable implements Runnable {

        File file;
        byte[] data;
        int reqWidth, reqHeight;
        Object tag;
        Bitmap bitmap;
        DecodeListener listener;
        boolean rotate = false; //是否旋轉
        boolean reverseRotation = false; //是否往反方向旋轉


        /**
         * Reads the bitmap field when it runs, so it delivers whatever the worker stored before
         * posting, or null on an early exit.
         */
        Runnable callback = new Runnable() {
            @Override
            public void run() {
                listener.onDecoded(bitmap, tag);
            }
        };
        String path;

        public DecodeRunnable(String path, byte[] data, int reqWidth, int reqHeight, Object tag, DecodeListener listener) {
            this.path = path;
            this.data = data;
            // Bytes win over the path: a file is used only when no data is given, while the path
            // is still kept for reading EXIF.
            if (data == null && path != null) this.file = new File(path);
            this.reqWidth = reqWidth;
            this.reqHeight = reqHeight;
            this.tag = tag;
            this.listener = listener;
        }

        @Override
        public void run() {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            FileInputStream is;
            // Read only the image bounds first
            if (file != null){
                try {
                    is = new FileInputStream(file);
                }catch (FileNotFoundException e){
                    listener.getHandler().post(callback);
                    return;
                }
                BitmapFactory.decodeStream(is, null, options);
                try {
                    is.close();
                }catch (IOException e){
                }
            }else if(data != null){
                BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }else {
                listener.getHandler().post(callback);
                return;
            }
            // Halves both sides while both halves stay at least the request. For 4000x3000 and
            // 768x768, 2000x1500 passes but 1000x750 fails on height, so the factor is 2 and
            // neither side drops below the request.
            int height = options.outHeight, width = options.outWidth;
            int factor = 1;
            while (height / 2 >= reqHeight && width / 2 >= reqWidth) {
                height /= 2;
                width /= 2;
                factor *= 2;
            }
            // A fresh Options object, so inJustDecodeBounds is off and this pass returns pixels.
            options = new BitmapFactory.Options();
            options.inSampleSize = factor;
            if (file != null){
                try {
                    is = new FileInputStream(file);
                }catch (FileNotFoundException e){
                    listener.getHandler().post(callback);
                    return;
                }
                bitmap = BitmapFactory.decodeStream(is, null, options);
                try {
                    is.close();
                }catch (IOException e){
                }
            }else if(data != null){
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length, options);
            }
            // Rotate by a fixed 90 degrees when requested
            if (this.rotate){
                Matrix matrix = new Matrix();
                matrix.postRotate(reverseRotation ? -90: 90);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }

            // Apply the EXIF orientation of the image
            try{
                Logger.debug("DecodeRunnable bitmap width", bitmap.getWidth());
                Logger.debug("DecodeRunnable bitmap height", bitmap.getHeight());
                // EXIF is read from the path even when the bitmap came from bytes; if this or any
                // later step throws, the bitmap is kept as decoded.
                ExifInterface exif = new ExifInterface(this.path);
                int degrees = 0;

                int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 1);

                // Orientation values 3, 6 and 8 map to 180, 90 and 270 degrees; any other value
                // leaves 0.
                switch (orientation) {
                    case 3:
                        degrees = 180;
                        break;
                    case 6:
                        degrees = 90;
                        break;
                    case 8:
                        degrees = 270;
                        break;
                }

                Logger.debug("DecodeRunnable", orientation);



                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            }catch (Exception e){
                Logger.debug("DecodeRunnable Exception", e);
            }

            listener.getHandler().post(callback);
        }
    }
}
