/*
 * Implements the key-value backend over a ModuleDatabase, encoding each value's type as a suffix
 * on its key: @b, @l, @i, @s or @f. put picks the suffix from the value's runtime type. getInt and
 * getLong append their suffix unless the key already ends with it. getString, when no distinct
 * string comes back, tries the @i, @b and @l entries under the same base key. It converts the
 * first hit to text, copies it to the @s key and returns it.
 */
package app.persist.module;

import android.content.Context;

import app.persist.PersistLog;
import app.persist.store.KeyValueBackend;

public class ModuleKeyValueStore implements KeyValueBackend {
    /**
     * Passed as the methodName to PersistLog, so it appears in the className slot of each log
     * line.
     */
    public static final String TAG = "a";

    public ModuleKeyValueStore(Context context) {
        this.initDatabase(context);
    }

    public ModuleDatabase database;

    /**
     * Creates the database only while this instance has none; the class-wide lock is held during
     * creation, and the other methods assume the field is non-null.
     */
    public void initDatabase(Context context) {
        if (database == null) {
            synchronized (ModuleKeyValueStore.class) {
                if (database == null) {
                    database = new ModuleDatabase(context);
                }
            }
        }
    }

    @Override
    public boolean put(String key, Object value) {
        // Example: put("vol", 5) writes under "vol@i". A Double, a null value or any other type
        // matches no branch and returns false without writing.
        String splitter = "@";
        String stored;
        if (value instanceof Boolean) {
            boolean nValue = (boolean) value;
            stored = key + splitter + "b";
            return database.m(stored, nValue);
        } else if (value instanceof Long) {
            long nValue = (long) value;
            stored = key + splitter + "l";
            return database.k(stored, nValue);
        } else if (value instanceof Integer) {
            int nValue = (int) value;
            stored = key + splitter + "i";
            return database.j(stored, nValue);
        } else if (value instanceof String) {
            String nValue = (String) value;
            stored = key + splitter + "s";
            return database.l(stored, nValue);
        } else if (value instanceof Float) {
            float nValue = (float) value;
            stored = key + splitter + "f";
            return database.i(stored, nValue);
        }
        return false;
    }

    @Override
    public int getInt(String key, int defValue) {
        // Example: getInt("count", 0) reads "count@i", and a key already ending in "@i" is used as
        // is.
        String stored = key.endsWith("@i") ? key : key + "@i";
        return database.r(stored, defValue);
    }

    @Override
    public long getLong(String key, long defValue) {
        String stored = key.endsWith("@l") ? key : key + "@l";
        return database.t(stored, defValue);
    }

    @Override
    public String getString(String key, String defValue) {
        String stored;

        // From here on, key always ends with "@s".
        key = key.endsWith("@s") ? key : key + "@s";
        if (database.b(key)) {
            stored = database.w(key, defValue);
            // The fallback runs when defValue is null or the read equals defValue; with defValue
            // "x" and a stored "x" it also triggers.
            if (defValue == null || defValue.equals(stored)) {
                String temp = key;
                // The base key is everything before the first "@". Example: "a@b" became "a@b@s"
                // above and becomes "a" here.
                if (temp.contains("@"))
                    temp = temp.substring(0, temp.indexOf("@"));
                // Probe order is @i, @b, then @l, with -10000, false and -10000L as the read
                // defaults. The first hit is turned into text by concatenation and written to the
                // @s key, so the next call finds a real string.
                if (database.b(temp + "@i")) {
                    String nValue = database.r(temp + "@i", -10000) + "";
                    PersistLog.logPersistence(TAG, "整型value:" + nValue);
                    database.l(temp + "@s", nValue);
                    return nValue;
                } else if (database.b(temp + "@b")) {
                    String nValue = database.p(temp + "@b", false) + "";
                    PersistLog.logPersistence(TAG, "布尔Value:" + nValue);
                    database.l(temp + "@s", nValue);
                    return nValue;
                } else if (database.b(temp + "@l")) {
                    String nValue = database.t(temp + "@l", -10000L) + "";
                    PersistLog.logPersistence(TAG, "long Value:" + nValue);
                    database.l(temp + "@s", nValue);
                    return nValue;
                }
                // With no hit, key becomes the bare base key and the next step re-adds "@s"; for
                // "a@b@s" the final read therefore uses "a@s", not the original key.
                key = temp;
            }
            stored = key.endsWith("@s") ? key : key + "@s";
            return database.w(stored, defValue);
        } else {
            // This branch probes only @i and @b, not @l.
            String temp = key;
            // Same base-key derivation as above.
            if (temp.contains("@"))
                temp = temp.substring(0, temp.indexOf("@"));
            if (database.b(temp + "@i")) {
                stored = database.r(temp + "@i", -10000) + "";
                database.l(temp + "@s", stored);
                return stored;
            }
            // A @b hit replaces defValue with its text and copies it to the @s key; without a hit,
            // the caller's defValue is returned unchanged.
            if (database.b(temp + "@b")) {
                defValue = database.p(temp + "@b", false) + "";
                database.l(temp + "@s", defValue);
            }
            return defValue;
        }
    }
}
