package com.ys.service;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start, not a test: Robolectric hosts the app as Android would. The application is created
 * with its providers, BOOT_COMPLETED is delivered, and the YsService that the receiver asks for is
 * created and started; its worker runs the first check. A later start of YsService (the restart
 * after a self update) is delivered too. It ends 20 s after the start, or 3 s after the last restart.
 */
@RunWith(RobolectricTestRunner.class)
public class YsStart {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host.startProviders(app);
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent[] started = {null};
        Host.await(() -> (started[0] = Host.startedService(app, YsService.class)) != null);
        ServiceController<YsService> service = Robolectric.buildService(YsService.class, started[0]).create().startCommand(0, 1);
        long end = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent restart = Host.startedService(app, YsService.class);
            if (restart != null) {
                service.withIntent(restart).startCommand(0, 2);
                end = System.currentTimeMillis() + 3_000;
            }
            Thread.sleep(100);
        }
        service.destroy();
    }
}
