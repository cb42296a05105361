/*
 * Robolectric tests that call the app's device helpers directly and check what they leave behind:
 * the WorkManager job DailyWorker enqueues, files written under the storage root, the device id
 * file, the package manager's answers through the shell, and Android log entries.
 * Host.newProcess() runs after each test.
 */
package com.ys.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkSpec;

import com.ys.work.DailyWorker;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import androidx.work.Data;
import app.log.Logger;
import app.persist.PersistLog;
import app.shell.GpioController;
import controller.AppUtils;
import controller.DeviceIdHelper;
import util.apk.ApkInstaller;

@RunWith(RobolectricTestRunner.class)
public class DeviceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() throws Exception {
        Host.newProcess();
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }

    @Test
    public void dailyWorkerEnqueuesTheNextRunAtFive() throws Exception {
        Host.startProviders(app);
        WorkManagerImpl workManager = WorkManagerImpl.getInstance(app);
        // The parameters are built by hand so that doWork can be called directly, with no run
        // attempts and no progress or foreground updaters.
        WorkerParameters parameters = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, Runnable::run, workManager.getWorkTaskExecutor(),
                workManager.getConfiguration().getWorkerFactory(), null, null);
        assertEquals(ListenableWorker.Result.success(), new DailyWorker(app, parameters).doWork());

        Calendar five = Calendar.getInstance();
        five.set(Calendar.HOUR_OF_DAY, 5);
        five.set(Calendar.MINUTE, 0);
        five.set(Calendar.SECOND, 0);
        // The target is the next 05:00. At 14:00 it moves to tomorrow, a delay of 15 hours
        // (54,000,000 ms); at 04:00 it stays today, a delay of one hour.
        if (five.before(Calendar.getInstance())) {
            five.add(Calendar.HOUR_OF_DAY, 24);
        }
        // The milliseconds left over from now stay well inside the 60-second tolerance below.
        long expected = five.getTimeInMillis() - System.currentTimeMillis();
        // Waits until exactly one job carries the tag.
        Host.await(() -> workManager.getWorkInfosByTag("DailyWorker").get().size() == 1);
        // The work database is queried on another thread through CompletableFuture, not on the
        // test thread.
        WorkSpec[] specs = CompletableFuture.supplyAsync(() -> workManager.getWorkDatabase().workSpecDao()
                .getWorkSpecs(workManager.getWorkDatabase().workTagDao().getWorkSpecIdsWithTag("DailyWorker"))).get();
        assertEquals(1, specs.length);
        assertTrue(Math.abs(specs[0].initialDelay - expected) < 60_000);
    }

    @Test
    public void gpioWritesOnlyWhatExists() throws Exception {
        // A GPIO with no matching entry is not written and reports false.
        assertFalse(GpioController.writeProcHigh("ys_no_such_gpio"));
        File value = new File(AppUtils.getStoragePath(), "value");
        assertTrue(GpioController.writeFile(value.getPath(), "0x01\n"));
        assertEquals("0x01\n", read(value));
    }

    @Test
    public void deviceIdIsSavedAsMd5() throws Exception {
        File dir = new File(AppUtils.getStoragePath());
        // Without READ_PHONE_STATE the helper returns an empty string and creates no file.
        assertEquals("", DeviceIdHelper.saveDeviceId(app, dir.getPath(), "devid"));
        assertFalse(new File(dir, "devid").exists());

        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // With the permission granted and a device id set on the shadow TelephonyManager, the file
        // holds exactly the expected 32 hex characters.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("860000000000001");
        DeviceIdHelper.saveDeviceId(app, dir.getPath(), "devid");
        assertEquals("40bab137c0b007a222fa3fa1782c5ea7", read(new File(dir, "devid")));
    }

    @Test
    public void installerAnswersWhatThePackageManagerSays() throws Exception {
        File apk = new File(AppUtils.getStoragePath(), "a.apk");
        Files.write(apk.toPath(), "apk".getBytes());
        assertTrue(ApkInstaller.install(0, app, apk.getPath(), null, null));
        // The same call for a path with no file must not report Success.
        assertFalse(ApkInstaller.install(0, app, apk.getPath() + ".missing", null, null));
        // execCommand ends each printed line with a newline, so one echo gives shell followed by a
        // newline.
        assertEquals("shell\n", ApkInstaller.execCommand("echo shell"));
    }

    @Test
    public void loggerWritesToTheAndroidLog() {
        Logger.getInstance().log("YsTag", "Cls", "method", "text");
        PersistLog.logPersistence("Store", "saved");
        // Logger joins class, method and text with spaces under the given tag; PersistLog logs
        // under lib_persistence with "log" between its two arguments.
        assertEquals("Cls method text", ShadowLog.getLogsForTag("YsTag").get(0).msg);
        assertEquals("Store log saved", ShadowLog.getLogsForTag("lib_persistence").get(0).msg);
    }
}
