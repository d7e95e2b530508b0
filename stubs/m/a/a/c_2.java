// Stand-in for the floating-window library's window service: a foreground service that shows
// windows (by id) over other apps, with one notification, and closes them again. Subclasses
// fill each window and give its size, flags and notification texts.
package m.a.a;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.LinkedHashMap;
import java.util.Map;

import m.a.a.g.k_2;

public abstract class c_2 extends Service {
    private static final String ACTION_SHOW = "m.a.a.SHOW";
    private static final String ACTION_CLOSE_ALL = "m.a.a.CLOSE_ALL";
    private static final String EXTRA_ID = "m.a.a.ID";
    private static final String CHANNEL_ID = "floating_windows";

    /** A window's id and size. */
    public static class d_2 {
        public final int id;
        public final int width;
        public final int height;

        public d_2(int id, int width, int height) {
            this.id = id;
            this.width = width;
            this.height = height;
        }
    }

    private final Map<Integer, k_2> windows = new LinkedHashMap<>();

    /** Shows window id of the given window class. */
    public static void d0(Context context, Class<? extends c_2> cls, int id) {
        Intent intent = l(context, cls, id);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /** Closes all windows of the given window class. */
    public static void e(Context context, Class<? extends c_2> cls) {
        Intent intent = new Intent(context, cls).setAction(ACTION_CLOSE_ALL);
        try {
            context.startService(intent);
        } catch (IllegalStateException notRunning) {
            // Not allowed to start from the background: the service is not in the foreground,
            // so it shows no windows.
        }
    }

    /** The intent that shows window id of the given window class. */
    public static Intent l(Context context, Class<? extends c_2> cls, int id) {
        return new Intent(context, cls).setAction(ACTION_SHOW).putExtra(EXTRA_ID, id);
    }

    /** Fills window id's frame. */
    public abstract void f(int id, FrameLayout frame);

    /** The size of window id. */
    public abstract d_2 x(int id, k_2 window);

    /** The notification's title. */
    public abstract String i();

    /** The notification's text for window id. */
    public abstract String A(int id);

    /** The notification's icon. */
    public abstract int h();

    /** The intent the notification for window id sends to this service. */
    public abstract Intent z(int id);

    /** The flags of window id. */
    public int p(int id) {
        return 0;
    }

    /** The sound of window id, or null for none. */
    public String B(int id) {
        return null;
    }

    /** Closes this service's windows. */
    @SuppressWarnings("deprecation")
    public void d() {
        removeWindows();
        stopForeground(true);
        stopSelf();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_SHOW.equals(intent.getAction())) {
            show(intent.getIntExtra(EXTRA_ID, 0));
        } else if (intent != null && ACTION_CLOSE_ALL.equals(intent.getAction())) {
            d();
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        removeWindows();
        super.onDestroy();
    }

    private void removeWindows() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        for (k_2 window : windows.values()) {
            wm.removeView(window);
        }
        windows.clear();
    }

    @SuppressWarnings("deprecation")
    private void show(int id) {
        if (windows.containsKey(id)) {
            return;
        }
        k_2 window = new k_2(this, id, p(id));
        // f first: the texts below may rely on views that f made.
        f(id, window);
        d_2 size = x(id, window);
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(size.width, size.height,
                type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT);
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).addView(window, params);
        windows.put(id, window);

        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Windows",
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
        }
        PendingIntent pending = PendingIntent.getService(this, id, z(id),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification notification = builder
                .setContentTitle(i())
                .setContentText(A(id))
                .setSmallIcon(h())
                .setContentIntent(pending)
                .build();
        // A foreground notification's id must not be 0.
        startForeground(id + 1, notification);
    }
}
