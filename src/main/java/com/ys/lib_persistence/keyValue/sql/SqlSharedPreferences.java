/*
 * Provides a read-oriented SharedPreferences view over typed key-value tables, in which every
 * stored key carries a type suffix ("@s", "@i", "@b", "@bt", "@f", "@l"). Each operation takes one
 * of two paths chosen by isDirectDao: direct DAO calls against the local database, or
 * ContentResolver inserts and queries on URIs of the form base/<type segment>/<suffixed key> built
 * from KeyValueProvider's base URI. Writes enter only through putValue, which adds the suffix
 * itself, so callers pass plain keys both to it and to the getters. Editor, string sets and change
 * listeners do nothing.
 */
package com.ys.lib_persistence.keyValue.sql;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import app.persist.PersistLog;
import app.persist.authority.ProviderAuthority;
import com.ys.lib_persistence.keyValue.sql.dao.KeyValueDao;
import com.ys.lib_persistence.keyValue.sql.entity.BytesEntry;
import com.ys.lib_persistence.keyValue.sql.entity.FloatEntry;
import com.ys.lib_persistence.keyValue.sql.entity.IntEntry;
import com.ys.lib_persistence.keyValue.sql.entity.KeyValueEntry;
import com.ys.lib_persistence.keyValue.sql.entity.LongEntry;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;
import com.ys.lib_persistence.keyValue.sql.util.AppInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SqlSharedPreferences implements SharedPreferences {
  private static final String TAG = SqlSharedPreferences.class.getSimpleName();
  private final Context context;
  private final KeyValueDao dao;
  /**
   * Holds null until a lookup reaches a verdict; true selects the DAO path and false the provider
   * path. A lookup that ends in an exception or finds no ".sql" in the authority is not stored, so
   * the next call checks again.
   */
  private Boolean directCache = null;

  public SqlSharedPreferences(Context context) {
    this.context = context;
    // The same DAO serves the direct path and also supplies the stored authority string that
    // isDirectDao reads.
    this.dao = KeyValueDatabase.getInstance(context).keyValueDao();
  }

  // Maps the type suffix of a key to the provider path segment
  private String getValueTypeSuffix(String key){
      if(TextUtils.isEmpty(key)){
          return null;
      }
      // A key matches at most one of these tests because each suffix is distinct at the end of the
      // key. For example, "volume@i" maps to "kv_int", and "volume" maps to "unknownType".
      if(key.endsWith("@s")){
         return "kv_str";
      }
      if(key.endsWith("@i")){
          return "kv_int";
      }
      if(key.endsWith("@b")){
          return "kv_bool";
      }

      if(key.endsWith("@bt")){
          return "kv_byte";
      }
      if(key.endsWith("@f")){
          return "kv_float";
      }
      if(key.endsWith("@l")){
          return "kv_long";
      }
      return "unknownType";
  }

  /**
   * The type code comes from the cursor's "type" column: 0 is string, 1 is int, 2 is boolean, 3 is
   * blob, 4 is float and 5 is long. For example, type 2 with a stored 0 yields Boolean.FALSE. Any
   * other code is logged and gives null, so callers that unbox the result need a known type.
   */
  private Object readCursorValue(Cursor cursor, int type, int valueIndex) {
    if (cursor == null) {
      return null;
    }
    switch (type) {
      case 0:
        return cursor.getString(valueIndex);

      case 1:
        return cursor.getInt(valueIndex);

      case 2:
        return cursor.getInt(valueIndex) != 0;

      case 3:
        return cursor.getBlob(valueIndex);

      case 4:
        return cursor.getFloat(valueIndex);

      case 5:
        return cursor.getLong(valueIndex);
    }
    PersistLog.logPersistence(TAG, " 未知类型：" + type);
    return null;
  }

  private boolean insertValues(Uri uri, ContentValues values) {
     if(values==null){
       return false;
     }
    try {
      Uri id = context.getContentResolver().insert(uri, values);
      // Success means the returned URI's second path segment parses to a positive number. For
      // example, ".../kv_int/42" has the segments ["kv_int", "42"] and so returns true. A null
      // URI, a non-numeric segment or a provider failure lands in the catch, which logs every
      // value and returns false.
      return Integer.parseInt(id.getPathSegments().get(1)) > 0;
    } catch (Exception e) {
      Iterator<String> iterator = values.keySet().iterator();
      while (iterator.hasNext()) {
        String key = iterator.next();
        PersistLog.logPersistence(TAG, key + "  插入错误：" + values.get(key) + "  " + e);
      }
    }
    return false;
  }

  // Uses the DAO directly when no provider resolves or the provider belongs to this package
  private boolean isDirectDao() {
    if (directCache != null) {
      return directCache;
    }
    try {
      // The provider authority is stored in this same database under "KVAuthority@s".
      String authority = dao.readString("KVAuthority@s");
      if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
        // When nothing resolves, the authority is configured again and then re-read once before
        // the DAO path is chosen for good.
        ProviderAuthority.configureAuthority(context);
        authority = dao.readString("KVAuthority@s");
        if (context.getPackageManager().resolveContentProvider(authority, 0) == null) {
          directCache = true;
          return true;
        }
        // The package name is whatever comes before the last ".sql". For example, "pkg.name.sql"
        // gives "pkg.name", and the DAO is used directly only when that name equals this app's
        // package.
        int endPoint = authority.lastIndexOf(".sql");
        if (endPoint == -1) {
          return false;
        }
        String packName = authority.substring(0, endPoint);
        return directCache = packName.equals(AppInfo.getPackageName(context));
      } else {
        int endPoint = authority.lastIndexOf(".sql");
        if (endPoint == -1) {
          return false;
        }
        String packName = authority.substring(0, endPoint);
        return directCache = packName.equals(AppInfo.getPackageName(context));
      }
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "isDirectDao异常:" + e);
    }

    return false;
  }

  /**
   * Returns null rather than throwing. Callers must close any cursor they get back.
   */
  private Cursor queryCursor(Uri uri, String[] column) {
    try {
      return context.getContentResolver().query(uri, column, null, null, null);
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, " 查询异常：" + e);
    }
    return null;
  }

  private Map<String, Object> queryAll() {
    Map<String, Object> map = new HashMap<>();
    String column[] = new String[]{"key", "value"};
    // The "kv_all" segment together with "keys@all" asks the provider for every row of every type
    // at once.
    Uri uri = KeyValueProvider.getBaseUri()
        .buildUpon()
        .appendPath("kv_all")
        .appendPath("keys@all")
        .build();
    Log.e(TAG, "queryAll");
    Cursor cursor = queryCursor(uri, column);
    try {
      if (cursor == null) {
        return map;
      }
      if (!cursor.moveToFirst()) {
        return map;
      }
      int keyIndex = cursor.getColumnIndexOrThrow("key");
      int valueIndex = cursor.getColumnIndexOrThrow("value");
      do {
        String key = cursor.getString(keyIndex);
        // The suffix runs from the first '@'. A key such as "a@b@i" therefore yields "@b@i",
        // matches no branch and is skipped; a key with no '@' is skipped too, and the do-while
        // still moves on to the next row.
        int index = key.indexOf("@");
        if (index == -1) {
          continue;
        }
        String type = key.substring(index);
        if (type.equals("@b")) {
          boolean value = cursor.getInt(valueIndex) == 1;
          map.put(key, value);
        }

        if (type.equals("@bt")) {
          byte[] value = cursor.getBlob(valueIndex);
          map.put(key, value);
        }
        if (type.equals("@f")) {
          float value = cursor.getFloat(valueIndex);
          map.put(key, value);
        }
        if (type.equals("@i")) {
          int value = cursor.getInt(valueIndex);
          map.put(key, value);
        }

        if (type.equals("@l")) {
          long value = cursor.getLong(valueIndex);
          map.put(key, value);
        }
        if (type.equals("@s")) {
          String value = cursor.getString(valueIndex);
          map.put(key, value);
        }
      } while (cursor.moveToNext());
    } catch (Exception e) {
      // An error part-way through the rows returns the entries read so far.
      PersistLog.logPersistence(TAG, "queryAll e：" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return map;
  }

  private Object querySingle(String key, Object defaultValue) {
    if (TextUtils.isEmpty(key)) {
      return defaultValue;
    }

    // The URI targets one table through the type segment from the key's suffix; the provider
    // reports a missing key as type -1.
    String[] column = new String[]{"type", "value"};
    String valueType = getValueTypeSuffix(key);
    Uri uri = KeyValueProvider.getBaseUri()
            .buildUpon()
            .appendPath(valueType)
            .appendPath(key)
            .build();

    Cursor cursor = queryCursor(uri, column);
    try {
      if (cursor == null) {
        return defaultValue;
      }
      if (!cursor.moveToFirst()) {
        return defaultValue;
      }

      int typeIndex = cursor.getColumnIndexOrThrow("type");

      int type = cursor.getInt(typeIndex);
      if (type == -1) {
        return defaultValue;
      }
      int valueIndex = cursor.getColumnIndexOrThrow("value");

      return readCursorValue(cursor, type, valueIndex);
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "querySingle e：" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return defaultValue;
  }

  @Override
  public Map<String, ?> getAll() {
    // Booleans are stored in the int table, so they come back here as IntEntry values under "@b"
    // keys rather than as Boolean objects. Map keys keep their suffixes.
    if (isDirectDao()) {

      Map<String, Object> map = new HashMap<>();
      List<BytesEntry> bytes = dao.listBytes();
      List<FloatEntry> floats = dao.listFloats();
      List<IntEntry> ints = dao.listInts();
      List<LongEntry> longs = dao.listLongs();
      List<StringEntry> strings = dao.listStrings();
      List<KeyValueEntry> entries = new ArrayList<>();
      if (bytes != null) {
        entries.addAll(bytes);
      }
      if (floats != null) {
        entries.addAll(floats);
      }

      if (ints != null) {
        entries.addAll(ints);
      }

      if (longs != null) {
        entries.addAll(longs);
      }
      if (strings != null) {
        entries.addAll(strings);
      }

      for (KeyValueEntry entry : entries) {
        map.put(entry.key, entry.value);
      }
      return map;
    }
    return queryAll();
  }

  /**
   * The runtime type of value picks the suffix and the table. For example, putValue("volume", 5)
   * writes "volume@i" either as an IntEntry or through base/kv_int/volume@i. A value of any other
   * type, including null, matches no branch and returns false.
   */
  public boolean putValue(String key, Object value) {
    try {
      if (value instanceof Boolean) {
        Boolean obj = (Boolean) value;
        key = key + "@b";
        if (isDirectDao()) {
          // Booleans are saved as 1 or 0 in the int table; getBoolean reads them back as true only
          // for 1.
          IntEntry entry = new IntEntry(key, obj ? 1 : 0);
          return dao.insertInt(entry) > 0;
        }
        ContentValues values = new ContentValues();
        // On the provider path the single ContentValues entry uses the suffixed key as its column
        // name and carries the value.
        values.put(key, obj? 1: 0);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }
      if (value instanceof Long) {
        Long obj = (Long) value;
        key = key + "@l";
        if (isDirectDao()) {
          LongEntry entry = new LongEntry(key, obj);
          return dao.insertLong(entry) > 0;
        }
        ContentValues values = new ContentValues();
        values.put(key, obj);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }

      if (value instanceof Integer) {
        Integer obj = (Integer) value;
        key = key + "@i";
        if (isDirectDao()) {
          IntEntry entry = new IntEntry(key, obj);
          return dao.insertInt(entry) > 0;
        }
        ContentValues values = new ContentValues();
        values.put(key, obj);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }

      if (value instanceof String) {
        String obj = (String) value;
        key = key + "@s";
        if (isDirectDao()) {
          StringEntry entry = new StringEntry(key, obj);
          return dao.insertString(entry) > 0;
        }
        ContentValues values = new ContentValues();
        values.put(key, obj);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }

      if (value instanceof Float) {
        Float obj = (Float) value;
        key = key + "@f";
        if (isDirectDao()) {
          FloatEntry entry = new FloatEntry(key, obj);
          return dao.insertFloat(entry) > 0;
        }
        ContentValues values = new ContentValues();
        values.put(key, obj);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }

      if (value instanceof byte[]) {
        byte[] obj = (byte[]) value;
        key = key + "@bt";
        if (isDirectDao()) {
          BytesEntry entry = new BytesEntry(key, obj);
          return dao.insertBytes(entry) > 0;
        }
        ContentValues values = new ContentValues();
        values.put(key, obj);
        return insertValues(KeyValueProvider.getBaseUri().buildUpon().appendPath(getValueTypeSuffix(key)).appendPath(key).build(), values);
      }
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "e：" + e + " key:" + key + " value:" + value);
    }
    return false;
  }

  /**
   * The provider path returns the boxed value from querySingle. The direct path counts rows first
   * so that a missing key yields defaultValue rather than whatever the DAO would return for an
   * absent row.
   */
  @Override
  public boolean getBoolean(String key, boolean defaultValue) {
    if (dao == null) {
      return defaultValue;
    }
    if (!isDirectDao()) {
      key += "@b";
      return (boolean) querySingle(key, defaultValue);
    }

    if (!key.endsWith("@b")) {
      key = key + "@b";
    }
    boolean result = dao.countIntKey(key) == 0;

    if (result) {
      return defaultValue;
    }
    // Any stored number other than 1, including 2 or -1, reads as false.
    return dao.readInt(key) == 1;
  }

  @Override
  public float getFloat(String key, float defaultValue) {
    if (dao == null) {
      return defaultValue;
    }
    if (!isDirectDao()) {
      key = key + "@f";
      return (float) querySingle(key, defaultValue);
    }
    if (!key.endsWith("@f")) {
      key = key + "@f";
    }
    // A zero count means the key is absent and the default is returned; the same check-then-read
    // pattern is used by getInt and getLong.
    boolean result = dao.countFloatKey(key) == 0;
    if (result) {
      return defaultValue;
    }
    return dao.readFloat(key);
  }

  @Override
  public int getInt(String key, int defaultValue) {
    if (dao == null) {
      return defaultValue;
    }
    if (!isDirectDao()) {
      key = key + "@i";
      return (int) querySingle(key, defaultValue);
    }
    if (!key.endsWith("@i")) {
      key = key + "@i";
    }
    boolean result = dao.countIntKey(key) == 0;
    if (result) {
      return defaultValue;
    }
    return dao.readInt(key);
  }

  @Override
  public long getLong(String key, long defaultValue) {
    if (dao == null) {
      return defaultValue;
    }
    if (!isDirectDao()) {
      key = key + "@l";
      return (long) querySingle(key, defaultValue);
    }
    if (!key.endsWith("@l")) {
      key = key + "@l";
    }
    boolean result = dao.countLongKey(key) == 0;
    if (result) {
      return defaultValue;
    }
    return dao.readLong(key);
  }

  @Override
  public String getString(String key, String defaultValue) {
    if (dao == null) {
      return defaultValue;
    }
    if (!isDirectDao()) {
      key = key + "@s";
      return (String) querySingle(key, defaultValue);
    }
    try {
      if (!key.endsWith("@s")) {
        key = key + "@s";
      }
      boolean isNull = dao.countStringKey(key) == 0;
      if (!isNull) {
        String value = dao.readString(key);
        // The alternative lookup below runs when the default is null or equals the stored string;
        // otherwise the stored string is returned as is.
        boolean result = defaultValue == null || defaultValue.equals(value);
        if (!result) {
          return dao.readString(key);
        }
        // The stored string equals the default: prefer a value kept under another type and store it as string
        String tempKey = key;
        if (key.contains("@")) {
          String parts[] = key.split("@");
          // The base name is the text before the first '@', so "name@s" becomes "name" and the
          // sibling keys are "name@i", "name@b" and "name@l".
          tempKey = parts[0];
        }
        boolean isIntNull = dao.countIntKey(tempKey + "@i") == 0;

        if (!isIntNull) {
          // Found values are written back as the "@s" string, which replaces the stored one. For
          // example, if "name@s" is "0", the default is "0" and "name@i" holds 7, the call returns
          // "7" and "name@s" becomes "7"; a boolean would migrate as "1" or "0".
          int it = dao.readInt(tempKey + "@i");
          String va = it + "";

          PersistLog.logPersistence(TAG, "整型value:" + va);

          StringEntry ety = new StringEntry(tempKey + "@s", va);
          dao.insertString(ety);
          return va;
        } else {
          boolean isBooleanNull = dao.countIntKey(tempKey + "@b") == 0;

          if (!isBooleanNull) {
            int bo = dao.readInt(tempKey + "@b");
            String va = bo + "";
            PersistLog.logPersistence(TAG, "布尔Value:" + va);

            StringEntry ety = new StringEntry(tempKey + "@s", va);
            dao.insertString(ety);
            return va;
          } else {
            boolean isLongNull = dao.countLongKey(tempKey + "@l") == 0;

            if (!isLongNull) {
              String lon = dao.readLong(tempKey + "@l") + "";
              PersistLog.logPersistence(TAG, "long Value:" + lon);

              StringEntry ety = new StringEntry(tempKey + "@s", lon);
              dao.insertString(ety);
              return lon;
            }
          }
        }
        if (!key.endsWith("@s")) {
          key = key + "@s";
        }
        return dao.readString(key);
      }

      // With no string row at all, only the int and then the boolean sibling are tried before the
      // default; the long sibling is checked only in the branch above.
      String tempKey = key;
      if (key.contains("@")) {
        String parts[] = key.split("@");
        tempKey = parts[0];
      }
      boolean isIntNull = dao.countIntKey(tempKey + "@i") == 0;
      if (!isIntNull) {
        int it = dao.readInt(tempKey + "@i");
        String va = it + "";
        StringEntry ety = new StringEntry(tempKey + "@s", va);
        dao.insertString(ety);
        return va;
      }
      boolean isBooleanNull = dao.countIntKey(tempKey + "@b") == 0;
      if (!isBooleanNull) {
        int it = dao.readInt(tempKey + "@b");
        String va = it + "";
        StringEntry ety = new StringEntry(tempKey + "@s", va);
        dao.insertString(ety);
        return va;
      }
      return defaultValue;
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "getString Exception e " + e);
    }
    return defaultValue;
  }

  @Override
  public Set<String> getStringSet(String key, Set<String> defaultValues) {
    // Logs and returns null whatever defaultValues is.
    PersistLog.logPersistence(TAG, "不支持StringSet类型");
    // not support
    return null;
  }

  /**
   * Writes cannot go through an Editor here; callers use putValue instead.
   */
  @Override
  public Editor edit() {
    // no support
    return null;
  }

  @Override
  public boolean contains(String key) {
    if (dao == null) {
      return false;
    }
    // The key must be unsuffixed, and each table is counted under its own suffix. The int table is
    // counted twice because it holds both "@b" and "@i" keys; for example, a key stored only as
    // "volume@i" gives a total of 1 and returns true.
    if (isDirectDao()) {
      int b=dao.countIntKey(key + "@b");
      int bt=dao.countBytesKey(key + "@bt");
      int s=dao.countStringKey(key + "@s");
      int l=dao.countLongKey(key + "@l");
      int f=dao.countFloatKey(key + "@f");
      int i=dao.countIntKey(key + "@i");

      return b+bt+s+l+f+i > 0;
    }
    String[] column = new String[]{"type", "value"};
    // On the provider path the "kv_all" segment lets the provider search every type for the plain
    // key, and a type of -1 means it is absent.
    Uri uri = KeyValueProvider.getBaseUri()
            .buildUpon()
            .appendPath("kv_all")
            .appendPath(key)
            .build();
    Cursor cursor = queryCursor(uri, column);
    try {
      if (cursor == null) {
        return false;
      }
      if (!cursor.moveToFirst()) {
        return false;
      }

      int typeIndex = cursor.getColumnIndexOrThrow("type");

      int type = cursor.getInt(typeIndex);
      if (type == -1) {
        return false;
      }
      return true;
    } catch (Exception e) {
      PersistLog.logPersistence(TAG, "contains e：" + e);
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }

    return false;
  }

  /**
   * Listeners are ignored, so no change made through this class is ever reported to them.
   */
  @Override
  public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
    // not support
  }

  @Override
  public void unregisterOnSharedPreferenceChangeListener(
      OnSharedPreferenceChangeListener listener) {
    // not support
  }
}
