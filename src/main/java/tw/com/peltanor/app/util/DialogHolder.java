/*
 * Holds one static progress dialog shared by all callers, who can ask whether it is set and
 * dismiss it.
 */
package tw.com.peltanor.app.util;

import android.app.ProgressDialog;

public class DialogHolder {
    private static ProgressDialog progressDialog = null;

    public static boolean isDialogNull() {
        return progressDialog == null;
    }

    public static void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    public static void init() {

    }
}
