package com.ys.service;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.startup.AppInitializer;
import androidx.work.impl.WorkManagerImpl;

import com.ys.lib_persistence.keyValue.sql.KeyValueDatabase;
import com.ys.lib_persistence.keyValue.sql.KeyValueProvider;

import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import app.download.DownloadManager;
import app.persist.store.KeyValueStore;
import app.update.UpdateController;
import app.update.control.UpdateControl;
import app.update.tcn.TcnUpdateManager;
import controller.ServiceController;

/**
 * The host's part in tests: what Android does at process start and between processes.
 */
public final class Host {

    /** Android creates the app's providers at process start; androidx.startup's starts WorkManager. */
    public static void startProviders(Context context) {
        context.getContentResolver().acquireContentProviderClient("com.ys.service.androidx-startup").close();
    }

    /** Waits up to 15 s for the condition, letting the main looper run meanwhile. */
    public static void await(Callable<Boolean> condition) throws Exception {
        long end = System.nanoTime() + 15_000_000_000L;
        while (!condition.call()) {
            if (System.nanoTime() > end) {
                fail("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /** The next service start the app asked for of that class, past the others (Room binds its own). */
    public static Intent startedService(Application app, Class<?> type) {
        Intent intent;
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (intent != null && !intent.getComponent().getClassName().equals(type.getName()));
        return intent;
    }

    /** Whether the app logged the text under the tag. */
    public static boolean logged(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.contains(text));
    }

    /** Each test is a new process: the singletons of the last one are dropped. */
    public static void newProcess() throws Exception {
        ServiceController.getInstance().release();
        KeyValueStore.store = null;
        KeyValueDatabase database = (KeyValueDatabase) setStatic(KeyValueDatabase.class, "instance");
        if (database != null) {
            database.close();
        }
        KeyValueProvider.setAuthority(KeyValueProvider.getContentUri().getAuthority());
        for (Class<?> type : new Class<?>[]{UpdateControl.class, TcnUpdateManager.class, UpdateController.class, DownloadManager.class}) {
            setStatic(type, "instance");
        }
        setStatic(WorkManagerImpl.class, "sDefaultInstance");
        setStatic(WorkManagerImpl.class, "sDelegatedInstance");
        setStatic(AppInitializer.class, "sInstance");
    }

    private static Object setStatic(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        Object old = field.get(null);
        field.set(null, null);
        return old;
    }
}
