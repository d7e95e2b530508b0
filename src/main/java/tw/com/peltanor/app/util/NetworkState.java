/*
 * Takes a one-time snapshot, at construction, of whether an active network is both connected and
 * available. getConnected returns that snapshot and never rechecks.
 */
package tw.com.peltanor.app.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkState {
    /**
     * Set in both constructor branches, so unboxing in getConnected never meets null.
     */
    private Boolean connected;

    public NetworkState(Context context) {
        ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (connMgr != null) {
            NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
            connected = networkInfo != null && networkInfo.isConnected() && networkInfo.isAvailable();
        } else {
            connected = false;
        }
    }

    public boolean getConnected() {
        return connected;
    }
}
