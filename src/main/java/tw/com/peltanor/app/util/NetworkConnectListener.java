/*
 * Shows a short network error toast for each connectivity broadcast that finds the device
 * disconnected. The receiver is registered in onCreate and unregistered in onDestroy, so it lives
 * exactly as long as the service. onBind returns a plain Binder that offers no calls, so binding
 * only creates the service and holds it.
 */
package tw.com.peltanor.app.util;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.IBinder;
import android.widget.Toast;

import tw.com.peltanor.crystal.R;

/**
 * Bound by MainActivity; while it runs it tells the user when the network is gone.
 */
public class NetworkConnectListener extends Service {

    private final BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!new NetworkState(context).getConnected()) {
                Toast.makeText(context, R.string.err_network, Toast.LENGTH_SHORT).show();
            }
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new Binder();
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }
}
