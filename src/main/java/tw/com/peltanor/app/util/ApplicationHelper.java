/*
 * Application subclass that, at process start, opens the app's private preferences file, prepares
 * storage directories and refreshes a resource file through AppSetup. It then offers string get
 * and set helpers over those preferences.
 */
package tw.com.peltanor.app.util;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import tw.com.peltanor.app.storage.StoragePaths;

public class ApplicationHelper extends Application{

    public SharedPreferences preferences;

    public void setPreference(String name, String value) {
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(name, value);
        editor.apply();
    }

    public String getPreference(String name) {
        Log.d("debug", "app getPreferencesVariable");
        // Returns null when the key was never stored.
        return preferences.getString(name, null);
    }

    @Override
    public void onCreate() {
        // Assigned first, since the preferences field stays null until here and both preference
        // helpers would fail before it.
        preferences = getSharedPreferences(StoragePaths.getPreferencesName(), MODE_PRIVATE);
        AppSetup setup = new AppSetup();
        setup.createDirectories();
        setup.refreshResourceFile(this);

        super.onCreate();
    }

    @Override
    public void onTerminate() {
        DatabaseHolder.closeDatabase();
        super.onTerminate();
    }
}
