/*
 * Sends and answers one app-wide action. onPermissionsResult packs a request code and name–value
 * pairs into an ACTION broadcast. A registered instance reads PackageName, ServiceName,
 * ActivityName and ActionStart from such broadcasts to launch a component of another package.
 */
package manager.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

/**
 * Carries a permission result (the request code and each name with its value) as a broadcast.
 * Registered, it starts the named service, or else the named activity, of the named package
 * when ActionStart is "1".
 */
public class ServiceBroadCast extends BroadcastReceiver {
    public static final String ACTION = "com.ys.service.action.PERMISSIONS_RESULT";

    private final Context context;

    public ServiceBroadCast(Context context) {
        this.context = context;
    }

    public void register() {
        context.registerReceiver(this, new IntentFilter(ACTION));
    }

    /**
     * Sends with the context passed in, not the stored one. Pairs stop at the shorter array, so
     * three names with two values give two extras.
     */
    public void onPermissionsResult(Context context, int requestCode, String[] names, String[] values) {
        Intent intent = new Intent(ACTION);
        intent.putExtra("requestCode", requestCode);
        for (int i = 0; i < names.length && i < values.length; i++) {
            intent.putExtra(names[i], values[i]);
        }
        context.sendBroadcast(intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("PackageName");
        String serviceName = intent.getStringExtra("ServiceName");
        String activityName = intent.getStringExtra("ActivityName");
        Log.i("ServiceBroadCast", "ys--onReceive requestCode: " + intent.getIntExtra("requestCode", -1)
                + " packageName: " + packageName);
        // Anything but exactly "1" in ActionStart, or no package, ends here without starting
        // anything.
        if (!"1".equals(intent.getStringExtra("ActionStart")) || TextUtils.isEmpty(packageName)) {
            return;
        }
        Intent start = new Intent();
        if (!TextUtils.isEmpty(serviceName)) {
            start.setClassName(packageName, serviceName);
            // From Android 8.0 on, services started from the background must be started as
            // foreground services.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(start);
            } else {
                context.startService(start);
            }
        } else if (!TextUtils.isEmpty(activityName)) {
            start.setClassName(packageName, activityName);
            // Needed to start an activity from a non-activity context such as this receiver's.
            start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(start);
        }
    }
}
