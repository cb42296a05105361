/*
 * On a boot-completed broadcast, starts YsService and stores the current time under LastRebootTime
 * in KeyValueStore. Any other action is only logged.
 */
package controller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import com.ys.service.YsService;

import app.persist.store.KeyValueStore;

public class BootBroadcastReceiver extends BroadcastReceiver {

    private Context appContext = null;
    private Intent serviceIntent = null ;


    @Override
    public void onReceive(Context context, Intent intent) {


        // With a null context the receiver does nothing, not even log.
        if (context == null) {
            return;
        }
        String action = intent.getAction();
        Log.i("BootBroadcastReceiver", "onReceive getAction: " + action);
        appContext = context.getApplicationContext();
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
            serviceIntent = new Intent(appContext, YsService.class);
            // From Android O, starting a service from the background needs startForegroundService.
            // YsService therefore calls startForeground in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
                appContext.startForegroundService(serviceIntent);
            }else{
                appContext.startService(serviceIntent);
            }

            //更新重启时间
            try {
                // Stored as milliseconds since the epoch. Failures are swallowed so they do not
                // escape onReceive.
                KeyValueStore.put("LastRebootTime",System.currentTimeMillis());
            }catch (Exception e){
            }
        }
    }


}
