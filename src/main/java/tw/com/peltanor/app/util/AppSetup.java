/*
 * Keeps a local database copy in step with the installed package. refreshResourceFile recopies a
 * bundled raw resource when the database is missing or older than the package file, then opens it.
 * The other methods create storage folders and report network and external storage state.
 */
package tw.com.peltanor.app.util;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;

import tw.com.peltanor.app.storage.StoragePaths;

public class AppSetup {

    public void refreshResourceFile(Application application) {
        PackageManager manager = application.getPackageManager();
        // Stays 0 if the package lookup fails, so an existing database is then never judged stale.
        long date = 0;
        try
        {
            ApplicationInfo appInfo = manager.getApplicationInfo(StoragePaths.getPackageName(), 0);
            String appFile = appInfo.sourceDir;
            // The package file's modification time is the reference that the database copy is
            // compared against.
            date = new File(appFile).lastModified(); // epoch time
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        File databaseFile = new File(StoragePaths.getDatabaseFilePath());
        boolean needsRefresh = !databaseFile.exists();

        if (!needsRefresh && databaseFile.exists()) {
            // Example: a package at 2000 ms and a database at 1500 ms gives 1500 < 2000, so the
            // database is recopied; equal times keep it.
            needsRefresh = databaseFile.lastModified() < date;
        }

        if (needsRefresh) {
            File databasePath = new File(StoragePaths.getDatabasesPath());
            if (!databasePath.exists()) {
                databasePath.mkdir();
            }

            RawResourceCopier raw = new RawResourceCopier(application);
            raw.saveRawResource(StoragePaths.getMainRawId(), StoragePaths.getDatabaseFilePath());
        }

        // Runs on every path, after any copy has finished, so the file opened is the one just
        // written when a refresh happened.
        DatabaseHolder.openDatabase(StoragePaths.getDatabaseFilePath());
    }

    public void createDirectories() {
        File data = new File(StoragePaths.getDataPath());
        // The external root is created only when total external size is above zero; the folders
        // below are attempted either way.
        if (hasExternalStorage()) {
            File externalRoot = new File(StoragePaths.getExternalRootPath());
            if (!externalRoot.exists()) {
                externalRoot.mkdir();
            }
        }
        File pictures = new File(StoragePaths.getPicPath());
        // Each mkdir makes only the last folder level, and its result is not checked.
        if (!pictures.exists()) pictures.mkdir();
        File audios = new File(StoragePaths.getAudioPath());
        if (!audios.exists()) audios.mkdir();
        File temps = new File(StoragePaths.getTempPath());
        if (!temps.exists()) temps.mkdir();
        File caches = new File(StoragePaths.getCachePath());
        if (!caches.exists()) caches.mkdir();
    }

    public boolean isNetworkAvailable(Context context) {
        boolean isNetworkAvailable = false;
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            // No active network gives null info and so false; otherwise both flags must be true.
            isNetworkAvailable = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
        }
        return isNetworkAvailable;
    }

    public boolean hasExternalStorage() {
        return StorageUtil.getExternalStorageTotalMb() > 0;
    }
}
