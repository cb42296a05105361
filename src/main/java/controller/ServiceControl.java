/*
 * Runs on its own looper. Once the looper is ready, it initializes UpdateControl with an executor
 * bound to this thread's handler, makes sure the daily WorkManager job exists, and posts the first
 * update check. The check message reposts itself every ten minutes whether or not a check was due,
 * so checks go on for the life of the thread. Other threads reach it only through the handler and
 * the volatile unlocked flag.
 */
package controller;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.ys.work.DailyWorker;

import app.log.Logger;
import app.update.control.UpdateControl;
import app.update.control.UpdateExecutor;
import app.update.tcn.TcnUpdateManager;

/**
 * The service's worker thread. It hands UpdateControl its context and executor, starts the daily
 * work chain once, and checks for updates when ServiceController says a check is due. It starts
 * locked; only unlockSystem unlocks it.
 */
public class ServiceControl extends HandlerThread {
    private static final int MSG_CHECK = 1;
    private static final int MSG_CP_LOG = 2;
    /**
     * Ten minutes: 10 × 60 × 1000 = 600,000 ms.
     */
    private static final long CHECK_INTERVAL = 10L * 60L * 1000L;
    private static final long CP_LOG_DELAY = 1000L;

    private final Context context;
    private Handler handler = null;
    private volatile boolean unlocked = false;
    private int checkCount = 0;

    public ServiceControl(Context context, String name) {
        super(name);
        this.context = context;
    }

    /**
     * Synchronized so that the handler is made only once. getLooper() blocks until the looper is
     * prepared, and returns null if the thread has not been started.
     */
    private synchronized Handler getHandler() {
        if (handler == null) {
            handler = new Handler(getLooper(), this::handleMessage);
        }
        return handler;
    }

    @Override
    protected void onLooperPrepared() {
        UpdateControl.getInstance().init(context, new UpdateExecutor(context, getHandler()));
        startDailyWork();
        getHandler().sendEmptyMessage(MSG_CHECK);
    }

    private boolean handleMessage(Message msg) {
        switch (msg.what) {
            case MSG_CHECK:
                checkUpdate();
                getHandler().sendEmptyMessageDelayed(MSG_CHECK, CHECK_INTERVAL);
                break;
            case MSG_CP_LOG:
                Logger.getInstance().log("YsService", "ServiceControl", "sendCpLogDelayed",
                        "lockFlag: " + AppPrefs.getInstance().getLockFlag() + " unlocked: " + unlocked);
                break;
            case TcnUpdateManager.MSG_INSTALL_RESULT:
                Log.i("ServiceControl", "ys--install result arg1: " + msg.arg1 + " url: " + msg.obj);
                break;
        }
        // Returning true marks every message as handled here.
        return true;
    }

    /**
     * Tries are counted until one gets through, so that UpdateControl forces the third.
     */
    private void checkUpdate() {
        boolean due = ServiceController.getInstance().isCheckDue();
        Log.i("ServiceControl", "ys--checkUpdate due: " + due + " checkCount: " + checkCount);
        if (!due) {
            return;
        }
        // The check time is stamped before the check runs, so it is recorded even when the check
        // fails.
        AppPrefs.getInstance().setCheckTime(System.currentTimeMillis());
        checkCount++;
        // A true answer resets the count. After two false answers checkCount is 2, so the next due
        // check passes 3.
        if (UpdateControl.getInstance().checkUpdate(checkCount)) {
            checkCount = 0;
        }
    }

    /**
     * Runs DailyWorker now unless its chain is already pending; each run enqueues the next.
     */
    private void startDailyWork() {
        try {
            WorkManager workManager = WorkManager.getInstance(context);
            // get() blocks this thread until WorkManager answers; any tagged job still enqueued,
            // blocked or running means the chain already exists.
            for (WorkInfo info : workManager.getWorkInfosByTag("DailyWorker").get()) {
                if (!info.getState().isFinished()) {
                    return;
                }
            }
            workManager.enqueue(new OneTimeWorkRequest.Builder(DailyWorker.class).addTag("DailyWorker").build());
        } catch (Exception e) {
            Log.e("ServiceControl", "ys--startDailyWork e: " + e);
        }
    }

    public boolean isUnlocked() {
        return unlocked;
    }

    public void unlockSystem() {
        unlocked = true;
    }

    public void sendCpLogDelayed() {
        getHandler().sendEmptyMessageDelayed(MSG_CP_LOG, CP_LOG_DELAY);
    }
}
