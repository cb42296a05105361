/*
 * Singleton that reads and writes app settings. Check timestamps live in the s_checkTime
 * preferences file; the update package, customer type and unlock-server flag live in s_config; the
 * lock flag goes through KeyValueStore. Each SharedPreferences method uses the context field, so
 * setContext must run first or these methods throw a NullPointerException. The lock-flag methods
 * do not use the context and swallow store exceptions.
 */
package controller;

import android.content.Context;
import android.content.SharedPreferences;

public class AppPrefs {

    /**
     * Created lazily inside the synchronized getInstance.
     */
    private static AppPrefs instance = null;
    /**
     * Public and null until setContext assigns it.
     */
    public Context context = null;

    public static synchronized AppPrefs getInstance() {
        if (instance == null) {
            instance = new AppPrefs();
        }
        return instance;
    }

    /**
     * Returns 0 if no check time has been saved. ServiceController.isCheckDue then treats a check
     * as due.
     */
    public long getCheckTime() {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        return preferences.getLong("checkTime", 0);
    }

    /**
     * s_checkTime holds three separate timestamps, each defaulting to 0.
     */
    public long getUpdateCheckTime() {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        return preferences.getLong("CheckUpdateLastTime", 0);
    }

  public long getServiceUpdateCheckTime() {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        return preferences.getLong("CheckUpdateServiceLastTime", 0);
    }

    /**
     * Any store exception gives the empty string, the same result as a missing key.
     */
    public String getLockFlag() {
        String NewStr = "";
        try {
            NewStr = app.persist.store.KeyValueStore.getString("LockFlagNumber", "");
        } catch (Exception ignored) {
        }
        return NewStr;
    }


    public String getUpdatePackage() {
        SharedPreferences preferences = context.getSharedPreferences("s_config", Context.MODE_PRIVATE);
        return preferences.getString("ueptpakge", "");
    }

    public String getCustomerType() {
        SharedPreferences preferences = context.getSharedPreferences("s_config", Context.MODE_PRIVATE);
        return preferences.getString("UnlCustomerType", "");
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Defaults to false when the flag has never been stored.
     */
    public boolean isUseUnlockServer() {
        SharedPreferences preferences = context.getSharedPreferences("s_config", Context.MODE_PRIVATE);
        return preferences.getBoolean("UseUnLockServer", false);
    }


    public void setCheckTime(long newVal) {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("checkTime", newVal);
        // commit saves synchronously, so the value is stored by the time this method returns.
        editor.commit();
    }

    public void setUpdateCheckTime(long newVal) {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("CheckUpdateLastTime", newVal);
        editor.commit();
    }

   public void setServiceUpdateCheckTime(long newVal) {
        SharedPreferences preferences = context.getSharedPreferences("s_checkTime", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("CheckUpdateServiceLastTime", newVal);
        editor.commit();
    }

    /**
     * Failures are dropped, so the caller cannot tell whether the flag was stored.
     * ServiceController.init also writes this key directly.
     */
    public void setLockFlag(String newVal) {
        try {
            app.persist.store.KeyValueStore.put("LockFlagNumber", newVal);
        } catch (Exception ignored) {
        }
    }

    public void setUseUnlockServer(boolean newVal) {
        SharedPreferences preferences = context.getSharedPreferences("s_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        //1.写入内容
        editor.putBoolean("UseUnLockServer", newVal);

        //2.提交保存
        editor.commit();
    }

    public void setUpdatePackage(String newVal) {
        //写
        SharedPreferences preferences = context.getSharedPreferences("s_config", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("ueptpakge", newVal);

        //2.提交保存
        editor.commit();
    }

}
