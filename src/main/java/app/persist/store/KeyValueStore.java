/*
 * Static facade that forwards put and the typed reads to one shared KeyValueBackend. The backend
 * is created only inside saveProgramInfo, so the forwarding methods need that call first, or store
 * assigned directly, or they dereference null. storageMode stays 0 within this class, which
 * selects the SQL-backed KeyValueStorage; any other value would select ModuleKeyValueStore.
 */
package app.persist.store;

import android.content.Context;

import app.persist.module.ModuleKeyValueStore;

import com.ys.lib_persistence.keyValue.sql.KeyValueStorage;

/**
 * {
 * s = String
 * l = Long
 * i = Int
 * b = Boolean
 * f = Float
 * }
 */
public class KeyValueStore {
    /**
     * Public, so it can also be assigned from outside; every forwarding method reads it without a
     * null check.
     */
    public static KeyValueBackend store;
    private static int storageType = 0;
    private static int storageMode = 0;

    public static int getStorageType() {
        return storageType;
    }

    public static boolean put(String key, Object value) {
        return store.put(key, value);
    }

    public static int getInt(String key, int defValue) {
        return store.getInt(key, defValue);
    }

    public static long getLong(String key, long defValue) {
        return store.getLong(key, defValue);
    }

    public static String getString(String key, String defValue) {
        return store.getString(key, defValue);
    }

    /**
     * Example: Sign "main" writes "main_ProgramId", "main_Name", "main_Flag" and "main_Remark" as
     * string values. In the module backend these become keys such as "main_Name@s".
     */
    public static void saveProgramInfo(Context context, String Sign, String ProgramId, String Name, String Flag, String Remark) {
        if (store == null) {
            // The backend is created once under the class lock, and later calls reuse it along
            // with the Context it was built with.
            synchronized (KeyValueStore.class) {
                if (store == null) {
                    if (storageMode == 0) {
                        //sql
                        store = new KeyValueStorage(context);
                    } else {
                        //module
                        store = new ModuleKeyValueStore(context);
                    }
                }
            }
        }

        put(Sign + "_ProgramId", ProgramId);
        put(Sign + "_Name", Name);
        put(Sign + "_Flag", Flag);
        put(Sign + "_Remark", Remark);
    }
}
