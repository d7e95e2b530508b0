package tw.com.peltanor.app.storage;

import android.os.Environment;

import tw.com.peltanor.app.util.AppSetup;
import tw.com.peltanor.crystal.R;

public class StoragePaths {

    public static String getDataPath() {
        return Environment.getDataDirectory().toString() + "/data/" + getPackageName() + "/";
    }

    public static String getAudioPath() {
        // With external storage the base is the external root, otherwise the app's private data
        // directory; the check runs on every call, so the path can change between calls.
        return (new AppSetup().hasExternalStorage() ? getExternalRootPath() : getDataPath()) + "audio/";
    }

    public static String getCachePath() {
        return (new AppSetup().hasExternalStorage() ? getExternalRootPath() : getDataPath()) + "cache/";
    }

    /**
     * Always under the private data directory, never external storage, so the database location
     * does not depend on external storage.
     */
    public static String getDatabasesPath() {
        return getDataPath() + "databases/";
    }

    public static String getDatabaseName() { return getPackageName() + ".db"; }

    public static int getMainRawId() {
        return R.raw.main;
    }

    public static String getDatabaseFilePath() {
        return getDatabasesPath() + getDatabaseName();
    }

    public static String getPackageName() {
        return "tw.com.peltanor.crystal";
    }

    public static String getPicPath() {
        return (new AppSetup().hasExternalStorage() ? getExternalRootPath() : getDataPath()) + "pic/";
    }

    public static String getPreferencesName() {
        return getPackageName() + ".pref";
    }

    /**
     * Returns an empty string without external storage; callers that append a subfolder would
     * then get a relative path.
     */
    public static String getExternalRootPath() {
        return new AppSetup().hasExternalStorage()
                ? Environment.getExternalStorageDirectory().toString() + "/" + getPackageName() + "/"
                : "";
    }

    public static String getTempPath() {
        return (new AppSetup().hasExternalStorage() ? getExternalRootPath() : getDataPath()) + "temp/";
    }
}
