/*
 * Reads and writes string values in one private shared preferences file.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefStore {

    private SharedPreferences prefs;

    public String badgeCountKey = "BADGE_COUNT";

    public PrefStore(Context context) {
        prefs = context.getSharedPreferences("Lite_Database", Context.MODE_PRIVATE);
    }

    public String getValue(String key) {
        // A missing key reads as "0", so an unset badge count comes back as zero.
        return prefs.getString(key, "0");
    }

    public void putValue(String key, String value) {
        // apply updates memory at once and writes to disk in the background, without reporting
        // failure.
        prefs.edit().putString(key, value).apply();
    }

}
