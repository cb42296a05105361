/*
 * Adapts SqlSharedPreferences to the KeyValueBackend interface; the constructor configures the
 * provider authority before it builds the store. put retries a failing store write up to two more
 * times, after 20 ms and then 50 ms sleeps. Each typed read returns the caller's default if the
 * store is missing or throws.
 */
package com.ys.lib_persistence.keyValue.sql;

import android.content.Context;
import android.os.SystemClock;
import android.text.TextUtils;

import app.persist.PersistLog;
import app.persist.authority.ProviderAuthority;
import app.persist.store.KeyValueBackend;

public class KeyValueStorage implements KeyValueBackend {
  private final String TAG = KeyValueStorage.class.getSimpleName();

  private SqlSharedPreferences store = null;

  public KeyValueStorage(Context context) {
    initialize(context);
  }

  @Override
  public boolean put(String key, Object value) {
    if (store == null) {
      return false;
    }
    // Empty or null keys are rejected before any store call, so a bare type suffix such as "@i" is
    // never written.
    if (TextUtils.isEmpty(key)) {
      return false;
    }
    boolean result = false;
    try {
       result = store.putValue(key, value);
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "存储异常:" + e);
      SystemClock.sleep(20);
      try {
        result = store.putValue(key, value);
      } catch (Exception e1) {
        // The third attempt is outside any try, so an exception from it reaches the caller.
        SystemClock.sleep(50);
        PersistLog.logPersistence(TAG, "存储异常第二次:" + e1);
        result = store.putValue(key, value);
      }
    }
    return result;
  }

  public void initialize(Context context) {
    ProviderAuthority.configureAuthority(context);
    store = new SqlSharedPreferences(context);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    if (store == null) {
      return defaultValue;
    }
    try {
      return store.getInt(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public long getLong(String key, long defaultValue) {
    if (store == null) {
      return defaultValue;
    }
    try {
      return store.getLong(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }

  @Override
  public String getString(String key, String defaultValue) {
    if (store == null) {
      return defaultValue;
    }
    try {
      return store.getString(key, defaultValue);
    } catch (Exception e) {
      return defaultValue;
    }
  }
}
