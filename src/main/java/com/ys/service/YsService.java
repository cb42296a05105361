/*
 * Long-lived Android service. On creation it installs a process-wide crash handler and initialises
 * ServiceController, and on destruction it releases the controller. On Android O and later, every
 * start command posts a foreground notification on a high-importance channel. Binding is not
 * supported.
 */
package com.ys.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import controller.ServiceController;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

public class YsService extends Service {


    /**
     * Set once in onCreate. The same object becomes the default handler for every thread in the
     * process.
     */
    private Thread.UncaughtExceptionHandler exceptionHandler = null;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind, so the service can only be started.
        return null;
    }


    @Override
    public void onCreate() {
        super.onCreate();


        // This replaces the process-wide default handler, so an uncaught error on any thread ends
        // up here. It logs the stack trace, stops this service and passes the error on to the
        // handler it replaced.
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        exceptionHandler = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Writer info = new StringWriter();
                PrintWriter printWriter = new PrintWriter(info);
                e.printStackTrace(printWriter);
                String crashLog = info.toString();
                // The service is stopped before the error is logged and passed on, because the
                // earlier handler may end the process.
                YsService.this.stopSelf();
                Log.i("YsService", "ys--YsService uncaughtException exception: " + crashLog);
                // Chaining keeps the platform's normal crash behaviour. With no earlier handler,
                // the error is only logged.
                if (previousHandler != null) {
                    previousHandler.uncaughtException(t, e);
                }
            }
        };
        Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);

        Log.i("YsService", "ys--YsService onCreate");
        // Passes the application context, which outlives this service instance.
        ServiceController.getInstance().init(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        Log.i("YsService", "ys--YsService onDestroy");
        // Release clears the controller's init flag, so a later onCreate can initialise it again.
        ServiceController.getInstance().release();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("YsService", "ys--onStartCommand flags: " + flags);
        // Notification channels exist only from Android O. A service started with
        // startForegroundService, as the boot receiver does, must call startForeground soon after
        // starting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundNotification();
        }
        return super.onStartCommand(intent, START_STICKY, startId);
    }

    /**
     * Runs on every start command. Creating a channel with an ID that already exists does not add
     * a second channel.
     */
    private void startForegroundNotification() {
        String CHANNEL_ID = "YsService";
        String CHANNEL_NAME = CHANNEL_ID;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel notificationChannel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_HIGH);
        notificationChannel.setDescription(CHANNEL_NAME);
        notificationChannel.enableLights(true);
        notificationChannel.setLightColor(Color.RED);
        notificationChannel.enableVibration(true);
        // Durations in milliseconds that alternate between waiting and vibrating, starting with a
        // 100 ms wait.
        notificationChannel.setVibrationPattern(new long[]{100L, 200L, 300L, 400L, 500L, 400L, 300L, 200L, 400L});

        notificationManager.createNotificationChannel(notificationChannel);
        /**
         * 创建通知，这里只设置必要的几个参数
         */

        Notification notification = new Notification.Builder(this)
                .setContentTitle(CHANNEL_NAME)
                .setContentText("You've received new messages.")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setChannelId(CHANNEL_ID)
                .build();
        // The ID 1 is fixed, so repeated start commands replace the same notification instead of
        // adding new ones.
        startForeground(1, notification);

    }
}
