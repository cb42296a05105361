/*
 * On application start, it logs a version string and gives the application context to the AppPrefs
 * singleton. It then records program details in KeyValueStore and ignores any exception that call
 * throws.
 */
package com.ys.service;

import android.app.Application;
import android.content.Context;
import android.util.Log;

import controller.AppPrefs;
import app.persist.store.KeyValueStore;

public class YsApplication extends Application {

    private Context context = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i("YsApplication", "YsApplication VERSION_NAME: YsServiceUlk_v1.0.54");
        context = getApplicationContext();
        // This must come before any AppPrefs method that reads or writes SharedPreferences,
        // because each of those uses this context.
        AppPrefs.getInstance().setContext(context);

        try {
            KeyValueStore.saveProgramInfo(context, context.getPackageName(),
                    "PYS01",
                    "YsServiceUlk",
                    "RELEASE",
                    "--");
        } catch (Exception e) {
        }
    }

}
