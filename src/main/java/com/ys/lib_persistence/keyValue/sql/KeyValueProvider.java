/*
 * Serves KeyValueDatabase rows through a ContentProvider. Query and insert split the path into
 * table and key, pick the KeyValueDao method for that table, and wrap the answer in a MatrixCursor
 * or a row URI. The DAO is looked up from the context on each call, so the authority string is the
 * only state kept between calls.
 */
package com.ys.lib_persistence.keyValue.sql;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.ys.lib_persistence.keyValue.sql.dao.KeyValueDao;
import com.ys.lib_persistence.keyValue.sql.entity.BytesEntry;
import com.ys.lib_persistence.keyValue.sql.entity.FloatEntry;
import com.ys.lib_persistence.keyValue.sql.entity.IntEntry;
import com.ys.lib_persistence.keyValue.sql.entity.KeyValueEntry;
import com.ys.lib_persistence.keyValue.sql.entity.LongEntry;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;

import java.util.Arrays;
import java.util.List;

/**
 * Shares KeyValueDatabase with other packages. Paths are "<table>/<key>": a query answers one row
 * (type, value) with SqlSharedPreferences' type codes, or type -1 when the key is absent;
 * "kv_all/keys@all" answers every (key, value); "kv_all/<bare key>" the first typed value found.
 * Booleans (kv_bool) are kv_int rows under key@b. An insert answers "<table>/<rowId>".
 */
public class KeyValueProvider extends ContentProvider {
  private static final String AUTHORITY = "com.ys.service.sql";
  private static final String[] TABLES = {"kv_str", "kv_int", "kv_bool", "kv_byte", "kv_float", "kv_long"};
  private static final String[] SUFFIXES = {"@s", "@i", "@b", "@bt", "@f", "@l"};
  /**
   * Only getBaseUri reads this. setAuthority changes it, while getContentUri keeps the fixed
   * AUTHORITY.
   */
  private static volatile String authority = AUTHORITY;

  public static Uri getContentUri() {
    return Uri.parse("content://" + AUTHORITY);
  }

  public static Uri getBaseUri() {
    return Uri.parse("content://" + authority);
  }

  public static void setAuthority(String newAuthority) {
    authority = newAuthority;
  }

  private KeyValueDao dao() {
    return KeyValueDatabase.getInstance(getContext()).keyValueDao();
  }

  @Override
  public boolean onCreate() {
    // Nothing is opened here; the database is reached on first use through dao().
    return true;
  }

  // Type codes as SqlSharedPreferences reads them; null when the key is absent
  private Object[] readRow(String table, String key) {
    KeyValueDao dao = dao();
    switch (table) {
      case "kv_str":
        return dao.countStringKey(key) > 0 ? new Object[]{0, dao.readString(key)} : null;
      case "kv_int":
        return dao.countIntKey(key) > 0 ? new Object[]{1, dao.readInt(key)} : null;
      case "kv_bool":
        // Booleans share the kv_int table; only type code 2 tells them apart from ints.
        return dao.countIntKey(key) > 0 ? new Object[]{2, dao.readInt(key)} : null;
      case "kv_byte":
        return dao.countBytesKey(key) > 0 ? new Object[]{3, dao.readBytes(key)} : null;
      case "kv_float":
        return dao.countFloatKey(key) > 0 ? new Object[]{4, dao.readFloat(key)} : null;
      case "kv_long":
        return dao.countLongKey(key) > 0 ? new Object[]{5, dao.readLong(key)} : null;
    }
    return null;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    // The path needs at least two segments, table then key; with fewer, get throws
    // IndexOutOfBoundsException.
    List<String> segments = uri.getPathSegments();
    String table = segments.get(0);
    String key = segments.get(1);
    if ("kv_all".equals(table) && "keys@all".equals(key)) {
      MatrixCursor cursor = new MatrixCursor(new String[]{"key", "value"});
      KeyValueDao dao = dao();
      // Keys come back as stored, suffix included, and kv_int also holds the key@b boolean rows,
      // so booleans appear here with their int value.
      for (List<? extends KeyValueEntry<?>> entries : Arrays.asList(dao.listStrings(), dao.listInts(),
          dao.listLongs(), dao.listFloats(), dao.listBytes())) {
        for (KeyValueEntry<?> entry : entries) {
          cursor.addRow(new Object[]{entry.key, entry.value});
        }
      }
      return cursor;
    }
    Object[] row = null;
    if ("kv_all".equals(table)) {
      // Tries each suffixed key in TABLES order and stops at the first hit: with volume@i and
      // volume@l both stored, kv_all/volume answers type 1 from kv_int.
      for (int i = 0; i < TABLES.length && row == null; i++) {
        row = readRow(TABLES[i], key + SUFFIXES[i]);
      }
    } else {
      row = readRow(table, key);
    }
    MatrixCursor cursor = new MatrixCursor(new String[]{"type", "value"});
    // An absent key still yields one row, type -1 with a null value, so a caller can always move
    // to a first row.
    cursor.addRow(row != null ? row : new Object[]{-1, null});
    return cursor;
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    List<String> segments = uri.getPathSegments();
    String table = segments.get(0);
    String key = segments.get(1);
    KeyValueDao dao = dao();
    long id;
    switch (table) {
      case "kv_str":
        // The value is read from ContentValues under the same key that the path names.
        id = dao.insertString(new StringEntry(key, values.getAsString(key)));
        break;
      case "kv_int":
      case "kv_bool":
        id = dao.insertInt(new IntEntry(key, values.getAsInteger(key)));
        break;
      case "kv_byte":
        id = dao.insertBytes(new BytesEntry(key, values.getAsByteArray(key)));
        break;
      case "kv_float":
        id = dao.insertFloat(new FloatEntry(key, values.getAsFloat(key)));
        break;
      case "kv_long":
        id = dao.insertLong(new LongEntry(key, values.getAsLong(key)));
        break;
      default:
        return null;
    }
    return uri.buildUpon().path(table).appendPath(String.valueOf(id)).build();
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return 0;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
