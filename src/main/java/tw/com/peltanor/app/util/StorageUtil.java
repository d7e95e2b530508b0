/*
 * Reports the total size of external storage in whole MiB, or 0 when it isn't mounted.
 */
package tw.com.peltanor.app.util;

import android.os.Environment;
import android.os.StatFs;

import java.io.File;

public class StorageUtil {

    public static long getExternalStorageTotalMb(){
        String state = Environment.getExternalStorageState();
        long externalStorageTotalMb = 0;
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            File path = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(path.getPath());

            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Multiplying before dividing keeps precision: 2,000,000 blocks of 4096 bytes give
            // 8,192,000,000 / 1,048,576 = 7812 after truncation.
            externalStorageTotalMb = totalBlocks * blockSize / 1048576;
        }

        return externalStorageTotalMb;
    }
}
