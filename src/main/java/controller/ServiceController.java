/*
 * Singleton that owns the service's runtime parts. init runs once until release: it starts a
 * ServiceControl, copies a lock flag from the s_config preferences into KeyValueStore, and
 * registers a ServiceBroadCast receiver. release stops and drops those parts. Most other methods
 * forward to them and do nothing, or return false, when they are absent. The class also checks
 * whether a related app seems to be running and whether an eight-hour check interval has passed.
 */
package controller;

import android.app.ActivityManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.util.Calendar;
import java.util.List;

import app.persist.store.KeyValueStore;
import manager.broadcast.ServiceBroadCast;
import util.apk.ApkInstaller;

public class ServiceController {

    private ServiceBroadCast broadcast;
    /**
     * Guards init against running twice, and release clears it. Volatile so a change made on one
     * thread is seen on others.
     */
    private volatile boolean initialized = false;
    /**
     * Static even though the controller is a singleton. It is null before init and after release.
     */
    private static ServiceControl serviceControl;

    /**
     * Holder idiom: the instance is created when getInstance first loads this class, and class
     * loading makes that creation thread-safe.
     */
    private static class InstanceHolder {
        private static ServiceController instance = new ServiceController();
    }

    public static ServiceController getInstance() {
        return InstanceHolder.instance;
    }

    private Context context = null;

    /**
     * The receiver is unregistered with the context saved by init. If init never ran, both parts
     * are null and only the fields are reset.
     */
    public void release() {
        if (serviceControl != null) {
            serviceControl.quit();
            serviceControl = null;
        }
        if (broadcast != null) {
            context.unregisterReceiver(broadcast);
            broadcast = null;
        }
        context = null;
        initialized = false;
    }

    /**
     * Below Android M it scans running processes. From M it scans per-package usage stats for the
     * last three days, which needs usage access and also lists apps that were only used recently.
     * A name matches if it contains one of the two other listed prefixes, or contains com.ys but
     * not com.ys.service, so this app's own package is excluded. If neither scan matches, a shell
     * ps filtered by the vending package name is checked.
     */
    public boolean isTargetAppRunning() {
        String pkgName = null;
        boolean running = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> forGroundProcess = activityManager.getRunningAppProcesses();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : forGroundProcess) {
                pkgName = runningAppProcessInfo.processName;
                if (!TextUtils.isEmpty(pkgName) && (pkgName.contains("com.ye") || pkgName.contains("com.tcn")
                        || (pkgName.contains("com.ys") && !pkgName.contains("com.ys.service")))) {
                    running = true;
                    break;
                }
            }
        } else {
            UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);
            Calendar calendar = Calendar.getInstance();
            long end = calendar.getTimeInMillis();
            calendar.add(Calendar.DATE, -3);
            long start = calendar.getTimeInMillis();
            // A daily interval over three days can give several entries per package. The loop
            // stops at the first match.
            List<UsageStats> usageStatsList = usageStatsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, start, end);
            if (usageStatsList != null && !usageStatsList.isEmpty()) {
                for (UsageStats usageStats : usageStatsList) {
                    pkgName = usageStats.getPackageName();
                    if (pkgName.contains("com.ye") || pkgName.contains("com.tcn")
                            || (pkgName.contains("com.ys") && !pkgName.contains("com.ys.service"))) {
                        running = true;
                        break;
                    }
                }
            }
        }

        if (!running){
            // Any output line from this grep contains the vending package name, and that name
            // already holds one of the listed prefixes.
            String ret = ApkInstaller.execCommand("ps | grep com.tcn.vending");
            if (!TextUtils.isEmpty(ret)){
                if (ret.contains("com.ye") || ret.contains("com.tcn")
                        || (ret.contains("com.ys") && !ret.contains("com.ys.service"))){
                    running = true;
                }
            }
        }

        return running;
    }

    /**
     * Later calls return at once until release clears the flag. The flag is set before the parts
     * are built, so a second call made during setup also returns early.
     */
    public void init(Context context) {
        Log.i("Service1", "ys--init m_bInited: " + initialized);
        if (initialized) {
            return;
        }
        initialized = true;
        this.context = context;

        serviceControl = new ServiceControl(this.context,"ServiceControl");
        serviceControl.start();

        try {
            SharedPreferences preferences = this.context.getSharedPreferences("s_config",
                    Context.MODE_PRIVATE);
            // On each init, a non-empty flg value in s_config overwrites the stored
            // LockFlagNumber. An empty or missing value leaves it unchanged.
            String flag = preferences.getString("flg", "");
            if (!TextUtils.isEmpty(flag)) {
                KeyValueStore.put("LockFlagNumber", flag);
            }
        } catch (Exception ignored) {
        }

        broadcast = new ServiceBroadCast(this.context);
        broadcast.register();

    }

    /**
     * Example: with a stored check time of 0, the difference is roughly the whole epoch time, far
     * above eight hours (28,800,000 ms), so the result is true. Because of Math.abs, a stored time
     * more than eight hours in the future also counts as due.
     */
    public boolean isCheckDue() {
        long curVal = AppPrefs.getInstance().getCheckTime();
        if (Math.abs(System.currentTimeMillis() - curVal) > 8L * 3600L * 1000L) {
            //8小时提醒一次
            return true;
        }
        return false;
    }

    /**
     * Reports the unlocked state of ServiceControl, not whether the Android service is alive.
     */
    public boolean isServiceRunning() {
        if (serviceControl == null) {
            return false;
        } else {
            return serviceControl.isUnlocked();
        }
    }

    public void registerServer() {
        Log.i("YsVendIF", "ys--registerServer");

    }

    public void refreshService() {
        if (serviceControl == null) {
            return;
        }
        serviceControl.sendCpLogDelayed();
    }

    /**
     * Uses the context saved by init, and does nothing before init or after release.
     */
    public void onPermissionsResult(int requestCode, String[] permissions, String[] grantResults) {
        if (broadcast == null) {
            return;
        }
        broadcast.onPermissionsResult(context, requestCode, permissions, grantResults);
    }


    public void saveLockFlag(String lockMessage) {
        AppPrefs.getInstance().setLockFlag(lockMessage);
    }

    public void resumeService() {
        if (serviceControl == null) {
            return;
        }
        serviceControl.unlockSystem();
    }

    /**
     * Returns false without uninstalling if AppUtils reports the package as protected. Otherwise
     * it returns the result from ApkInstaller.
     */
    public boolean uninstallSilently(final String packageName) {
        Log.i("YsVendIF", "ys--uninstallDataAPPBySilent packageName\uff1a " + packageName);

        if (AppUtils.isProtectedPackage(context, packageName)) {
            return false;
        }
        return ApkInstaller.uninstallSilently(context, packageName);
    }
}
