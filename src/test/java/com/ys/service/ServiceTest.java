/*
 * Drives the service side under Robolectric: the boot receiver, YsService's start in the
 * foreground, and the ServiceController singleton. The controller runs a worker thread named
 * ServiceControl and decides whether an update check is due. It also schedules a daily WorkManager
 * chain and handles uninstalls, permission results and usage-based app detection. Tests call
 * controller.init(app) and then observe the effects through started-service intents, log lines,
 * stored values and WorkManager state, polling with Host.await where work happens on other
 * threads. Host.newProcess in teardown releases the controller and drops the singletons.
 */
package com.ys.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.List;

import app.persist.store.KeyValueStore;
import controller.AppPrefs;
import controller.BootBroadcastReceiver;
import controller.ServiceController;
import manager.broadcast.ServiceBroadCast;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same singleton is returned across tests; the teardown's release is what resets it
     * between them.
     */
    private final ServiceController controller = ServiceController.getInstance();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    /**
     * Counts live threads named ServiceControl, the controller's worker, so a test can check that
     * exactly one runs and later that none remain.
     */
    private static long workerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().equals("ServiceControl") && t.isAlive()).count();
    }

    @Test
    public void bootStartsTheServiceAndStoresTheRebootTime() {
        // The receiver is invoked directly; it must ask for YsService and store the reboot time.
        new BootBroadcastReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertNotNull(Host.startedService(app, YsService.class));
        assertTrue(KeyValueStore.getLong("LastRebootTime", 0) > 0);
    }

    @Test
    public void serviceRunsItsWorkerLockedInTheForeground() throws Exception {
        // Starts the androidx.startup provider so WorkManager is initialised before the service
        // schedules work.
        Host.startProviders(app);
        // A check stamped just now is not due, so the worker's first pass logs "due: false"
        // instead of running update checks.
        AppPrefs.getInstance().setCheckTime(System.currentTimeMillis());
        // The "flg" value in s_config is expected to be copied into the store as LockFlagNumber
        // when the service starts.
        app.getSharedPreferences("s_config", Context.MODE_PRIVATE).edit().putString("flg", "FLAG00000001").commit();

        org.robolectric.android.controller.ServiceController<YsService> service = Robolectric.buildService(YsService.class).create().startCommand(0, 1);
        Notification notification = shadowOf(service.get()).getLastForegroundNotification();
        assertEquals("YsService", notification.getChannelId());
        assertEquals(R.mipmap.ic_launcher, notification.getSmallIcon().getResId());
        assertEquals("FLAG00000001", KeyValueStore.getString("LockFlagNumber", ""));
        // After both the service start and this init, only one worker thread exists.
        controller.init(app);
        assertEquals(1, workerThreads());
        // The controller is not running until resumeService is called.
        assertFalse(controller.isServiceRunning());
        controller.resumeService();
        assertTrue(controller.isServiceRunning());

        // One daily chain: the first start runs DailyWorker, which enqueues the next; a second start adds none.
        WorkManager workManager = WorkManager.getInstance(app);
        // Waits for one DailyWorker run to have succeeded and for its successor to be enqueued.
        Host.await(() -> dailyWork(workManager).stream().anyMatch(w -> w.getState() == WorkInfo.State.ENQUEUED)
                && dailyWork(workManager).stream().anyMatch(w -> w.getState() == WorkInfo.State.SUCCEEDED));
        // release then init stands in for a second start: only one ServiceBroadCast receiver is
        // registered afterwards, and the daily work still totals two entries.
        controller.release();
        controller.init(app);
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(r -> r.broadcastReceiver instanceof ServiceBroadCast).count());
        Host.await(() -> Host.logged("ServiceControl", "ys--checkUpdate due: false"));
        // A short pause so that any extra daily work enqueued by the second start would show up
        // before counting.
        Thread.sleep(200);
        assertEquals(2, dailyWork(workManager).size());

        // Destroying the service must end the worker thread and leave the controller not running.
        service.destroy();
        Host.await(() -> workerThreads() == 0);
        assertFalse(controller.isServiceRunning());
    }

    @Test
    public void crashIsPassedOnToTheHandlerItReplaced() {
        // The default handler is process-wide, so the original is restored in finally even if an
        // assertion fails.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> passedOn = new java.util.ArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn.add(e));
        try {
            // Creating the service installs its own default handler, which must pass the crash on
            // to the one it replaced.
            Robolectric.buildService(YsService.class).create();
            RuntimeException crash = new RuntimeException("crash");
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertEquals(List.of(crash), passedOn);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    /**
     * WorkManager answers with a future; a blocking get is used, and any failure is turned into an
     * AssertionError.
     */
    private static List<WorkInfo> dailyWork(WorkManager workManager) {
        try {
            return workManager.getWorkInfosByTag("DailyWorker").get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void dueCheckStampsTheTimeAndRunsTheUpdateChecks() throws Exception {
        // The package name is appended as the last segment after update.xml; no check time is set
        // beforehand, so a check is due.
        AppPrefs.getInstance().setUpdatePackage("http://updates.example:4103/Android/Tcn/update.xml/com.tcn.vending");
        controller.init(app);
        Host.await(() -> Host.logged("UpdateAliControl", "ys--checkUpdate"));
        // Each update component logs its check; TcnUpdateControl reports the first attempt as
        // checkCount 1.
        assertTrue(Host.logged("TcnUpdateControl", "checkUpdate checkCount 1"));
        assertTrue(Host.logged("UpdateManager", "ys--checkUpdate"));
        assertTrue(Host.logged("UpdateTcnControl", "ys--checkUpdate urlAndPackgeName"));
        assertTrue(AppPrefs.getInstance().getCheckTime() > 0);
        assertFalse(controller.isCheckDue());
    }

    @Test
    public void checkNotDueLeavesUpdatesAlone() throws Exception {
        // A check one second ago is not due: no Tcn check may be logged, and the stored stamp must
        // stay unchanged.
        AppPrefs.getInstance().setCheckTime(System.currentTimeMillis() - 1000);
        long stamped = AppPrefs.getInstance().getCheckTime();
        controller.init(app);
        Host.await(() -> Host.logged("ServiceControl", "ys--checkUpdate due: false"));
        assertFalse(Host.logged("TcnUpdateControl", "checkUpdate"));
        assertEquals(stamped, AppPrefs.getInstance().getCheckTime());
    }

    @Test
    public void uninstallRefusesTheOwnPackage() {
        controller.init(app);
        // The service's own package is refused; any other package name returns true here.
        assertFalse(controller.uninstallSilently("com.ys.service"));
        assertTrue(controller.uninstallSilently("com.tcn.vending"));
    }

    @Test
    public void permissionsResultBroadcastStartsTheNamedService() throws Exception {
        controller.init(app);
        // Keys and values are passed as parallel arrays naming this package and YsService, with
        // ActionStart "1", and the controller must start that service.
        controller.onPermissionsResult(2, new String[]{"PackageName", "ServiceName", "ActivityName", "ActionStart"},
                new String[]{"com.ys.service", "com.ys.service.YsService", "", "1"});
        Host.await(() -> Host.startedService(app, YsService.class) != null);
    }

    @Test
    public void targetAppCountsWhenUsedLately() {
        controller.init(app);
        // Without usage stats the target package counts as not running; a daily stat used within
        // the last second makes it count as running.
        assertFalse(controller.isTargetAppRunning());
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) app.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addUsageStats(UsageStatsManager.INTERVAL_DAILY, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.tcn.vending").setFirstTimeStamp(System.currentTimeMillis() - 1000)
                .setLastTimeStamp(System.currentTimeMillis()).build());
        assertTrue(controller.isTargetAppRunning());
    }

    @Test
    public void refreshLogsTheLockState() throws Exception {
        controller.init(app);
        controller.refreshService();
        Host.await(() -> {
            // Advances the main looper two seconds per poll so that the delayed log is posted;
            // with no flag set, the logged lockFlag is empty and unlocked is false.
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
            return Host.logged("YsService", "ServiceControl sendCpLogDelayed lockFlag:  unlocked: false");
        });
    }
}
