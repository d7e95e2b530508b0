/*
 * Copies a raw app resource byte for byte into a file, reading it through the stored context's
 * resources.
 */
package tw.com.peltanor.app.util;

import android.app.Activity;
import android.app.Application;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class RawResourceCopier {

    private Activity activity;
    private Application application;

    public RawResourceCopier(Application application) {
        this.application = application;
    }
    public void saveRawResource(int resourceId, String outputFileName) {
        InputStream in = (activity != null ? activity.getBaseContext().getResources() : application.getBaseContext().getResources()).openRawResource(resourceId);

        // Both streams close even on error. The output file is created or truncated, and its
        // folder must already exist.
        try (InputStream input = in; FileOutputStream out = new FileOutputStream(outputFileName)) {
            byte[] buff = new byte[8192];
            int read;
            // Copies in 8192-byte chunks until read returns -1: a 20,000-byte resource is written
            // as 8192, 8192 and 3616 bytes.
            while ((read = input.read(buff)) > 0) {
                out.write(buff, 0, read);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
