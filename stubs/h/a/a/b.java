/*
 * Stand-in for h.a.a.b, the outside typed key-value library class that ModuleDatabase extends
 * and that no package registry serves. A small SQLite-backed store with only the members
 * ModuleKeyValueStore calls: puts m (boolean), k (long), j (int), l (String), i (float); gets
 * r (int), t (long), w (String), p (boolean); b tells whether a key is stored.
 */
package h.a.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class b {
    private final SQLiteOpenHelper helper;

    public b(Context context, String name, int version) {
        helper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE kv (key TEXT PRIMARY KEY, value)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                db.execSQL("DROP TABLE IF EXISTS kv");
                onCreate(db);
            }
        };
    }

    private boolean put(String key, ContentValues values) {
        values.put("key", key);
        return helper.getWritableDatabase().insertWithOnConflict("kv", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1;
    }

    private Cursor find(String key) {
        return helper.getReadableDatabase().query("kv", new String[]{"value"}, "key = ?", new String[]{key}, null, null, null);
    }

    public boolean m(String key, boolean value) {
        return j(key, value ? 1 : 0);
    }

    public boolean k(String key, long value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        return put(key, values);
    }

    public boolean j(String key, int value) {
        return k(key, value);
    }

    public boolean l(String key, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        return put(key, values);
    }

    public boolean i(String key, float value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        return put(key, values);
    }

    public int r(String key, int defValue) {
        return (int) t(key, defValue);
    }

    public long t(String key, long defValue) {
        try (Cursor cursor = find(key)) {
            return cursor.moveToFirst() ? cursor.getLong(0) : defValue;
        }
    }

    public String w(String key, String defValue) {
        try (Cursor cursor = find(key)) {
            return cursor.moveToFirst() ? cursor.getString(0) : defValue;
        }
    }

    public boolean p(String key, boolean defValue) {
        return t(key, defValue ? 1 : 0) != 0;
    }

    public boolean b(String key) {
        try (Cursor cursor = find(key)) {
            return cursor.moveToFirst();
        }
    }
}
