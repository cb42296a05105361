/*
 * Implements KeyValueDao with hand-built SQL on the Room database. Each typed method names its
 * table and passes a column reader to shared helpers for insert, update, read, list, count and
 * delete. Every table has key and value columns: read takes column 0 as the value, while list
 * takes the key then the value. Counts and deletes that span the whole store loop over the five
 * tables in TABLES.
 */
package com.ys.lib_persistence.keyValue.sql.dao;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.sqlite.db.SimpleSQLiteQuery;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.ys.lib_persistence.keyValue.sql.entity.BytesEntry;
import com.ys.lib_persistence.keyValue.sql.entity.FloatEntry;
import com.ys.lib_persistence.keyValue.sql.entity.IntEntry;
import com.ys.lib_persistence.keyValue.sql.entity.KeyValueEntry;
import com.ys.lib_persistence.keyValue.sql.entity.LongEntry;
import com.ys.lib_persistence.keyValue.sql.entity.StringEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * KeyValueDao over the five tables that KeyValueDatabase_Impl creates. Booleans are IntEntry rows
 * under key@b. An insert replaces the row that has the same key (unique index on key).
 */
public final class KeyValueDaoImpl implements KeyValueDao {
  /**
   * These five tables are the whole store; booleans live in kv_int, so clearAll, deleteOne,
   * deletePrefix and countAll reach them too.
   */
  private static final String[] TABLES = {"kv_str", "kv_int", "kv_long", "kv_float", "kv_byte"};

  private final RoomDatabase __db;

  /**
   * Turns the cursor's current row into a value; which columns it reads depends on the query that
   * made the cursor.
   */
  private interface Row<T> {
    T read(Cursor cursor);
  }

  public KeyValueDaoImpl(RoomDatabase __db) {
    this.__db = __db;
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Binds args to the ? marks in order and returns how many rows the UPDATE or DELETE changed.
   */
  private int execute(String sql, Object... args) {
    SupportSQLiteStatement stmt = __db.compileStatement(sql);
    SimpleSQLiteQuery.bind(stmt, args);
    return stmt.executeUpdateDelete();
  }

  private long insert(String table, KeyValueEntry<?> entry) {
    // The table name is spliced into the text because SQL binds only values. Returns the new row
    // id, or -1 when the insert fails.
    SupportSQLiteStatement stmt = __db.compileStatement("INSERT OR REPLACE INTO `" + table + "` (`key`,`value`) VALUES (?,?)");
    SimpleSQLiteQuery.bind(stmt, new Object[]{entry.key, entry.value});
    return stmt.executeInsert();
  }

  /**
   * Counts only the entries whose insert gave a positive row id, so a failed insert (-1) is left
   * out of the total.
   */
  private int insertAll(String table, KeyValueEntry<?>... entries) {
    int count = 0;
    for (KeyValueEntry<?> entry : entries) {
      if (insert(table, entry) > 0) {
        count++;
      }
    }
    return count;
  }

  /**
   * The value binds before the key to match the statement's marks. A key with no row adds 0 and,
   * unlike insert, creates nothing.
   */
  private int updateAll(String table, KeyValueEntry<?>... entries) {
    int count = 0;
    for (KeyValueEntry<?> entry : entries) {
      count += execute("UPDATE `" + table + "` SET `value` = ? WHERE `key` = ?", entry.value, entry.key);
    }
    return count;
  }

  /**
   * Returns absent both for a missing key and for a NULL value, so readInt gives 0 for either.
   * KeyValueProvider checks countIntKey first to tell those apart from a stored 0.
   */
  private <T> T read(String table, String key, T absent, Row<T> row) {
    try (Cursor cursor = __db.query("SELECT `value` FROM `" + table + "` WHERE `key` = ?", new Object[]{key})) {
      return cursor.moveToFirst() && !cursor.isNull(0) ? row.read(cursor) : absent;
    }
  }

  /**
   * There is no ORDER BY, so rows come in whatever order SQLite returns them.
   */
  private <T> List<T> list(String table, Row<T> row) {
    List<T> result = new ArrayList<>();
    try (Cursor cursor = __db.query("SELECT `key`, `value` FROM `" + table + "`", null)) {
      while (cursor.moveToNext()) {
        result.add(row.read(cursor));
      }
    }
    return result;
  }

  /**
   * where is appended as is: an empty string counts the whole table, and " WHERE `key` = ?" counts
   * the rows for one key.
   */
  private int count(String table, String where, Object... args) {
    try (Cursor cursor = __db.query("SELECT COUNT(*) FROM `" + table + "`" + where, args)) {
      return cursor.moveToFirst() ? cursor.getInt(0) : 0;
    }
  }

  /**
   * Runs the same DELETE on each of the five tables and sums the rows removed.
   */
  private int deleteWhere(String where, Object... args) {
    int count = 0;
    for (String table : TABLES) {
      count += execute("DELETE FROM `" + table + "`" + where, args);
    }
    return count;
  }

  @Override
  public long insertString(StringEntry entry) {
    return insert("kv_str", entry);
  }

  @Override
  public int insertStrings(StringEntry... entries) {
    return insertAll("kv_str", entries);
  }

  @Override
  public int updateStrings(StringEntry... entries) {
    return updateAll("kv_str", entries);
  }

  @Override
  public long insertInt(IntEntry intEntry) {
    return insert("kv_int", intEntry);
  }

  @Override
  public int insertInts(IntEntry... entries) {
    return insertAll("kv_int", entries);
  }

  @Override
  public int updateInts(IntEntry... entries) {
    return updateAll("kv_int", entries);
  }

  @Override
  public long insertFloat(FloatEntry floatEntry) {
    return insert("kv_float", floatEntry);
  }

  @Override
  public int insertFloats(FloatEntry... entries) {
    return insertAll("kv_float", entries);
  }

  @Override
  public int updateFloats(FloatEntry... entries) {
    return updateAll("kv_float", entries);
  }

  @Override
  public long insertLong(LongEntry entry) {
    return insert("kv_long", entry);
  }

  @Override
  public int insertLongs(LongEntry... entries) {
    return insertAll("kv_long", entries);
  }

  @Override
  public int updateLongs(LongEntry... entries) {
    return updateAll("kv_long", entries);
  }

  @Override
  public long insertBytes(BytesEntry entry) {
    return insert("kv_byte", entry);
  }

  @Override
  public int insertBytesAll(BytesEntry... entries) {
    return insertAll("kv_byte", entries);
  }

  @Override
  public int updateBytes(BytesEntry... entries) {
    return updateAll("kv_byte", entries);
  }

  @Override
  public byte[] readBytes(String key) {
    return read("kv_byte", key, null, c -> c.getBlob(0));
  }

  @Override
  public long readLong(String key) {
    return read("kv_long", key, 0L, c -> c.getLong(0));
  }

  @Override
  public float readFloat(String key) {
    return read("kv_float", key, 0f, c -> c.getFloat(0));
  }

  @Override
  public String readString(String key) {
    return read("kv_str", key, null, c -> c.getString(0));
  }

  @Override
  public int readInt(String key) {
    return read("kv_int", key, 0, c -> c.getInt(0));
  }

  @Override
  public int countAll() {
    int count = 0;
    for (String table : TABLES) {
      count += count(table, "");
    }
    return count;
  }

  @Override
  public int countStrings() {
    return count("kv_str", "");
  }

  @Override
  public int countLongs() {
    return count("kv_long", "");
  }

  /**
   * Same as countAll: the row total across the five tables.
   */
  @Override
  public int countAllRecords() {
    return countAll();
  }

  @Override
  public int countIntKey(String key) {
    return count("kv_int", " WHERE `key` = ?", key);
  }

  @Override
  public int countFloatKey(String key) {
    return count("kv_float", " WHERE `key` = ?", key);
  }

  @Override
  public int countLongKey(String key) {
    return count("kv_long", " WHERE `key` = ?", key);
  }

  @Override
  public int countStringKey(String key) {
    return count("kv_str", " WHERE `key` = ?", key);
  }

  @Override
  public int countBytesKey(String key) {
    return count("kv_byte", " WHERE `key` = ?", key);
  }

  @Override
  public List<StringEntry> listStrings() {
    return list("kv_str", c -> new StringEntry(c.getString(0), c.getString(1)));
  }

  @Override
  public List<IntEntry> listInts() {
    // A NULL value becomes a null Integer rather than 0, unlike readInt.
    return list("kv_int", c -> new IntEntry(c.getString(0), c.isNull(1) ? null : c.getInt(1)));
  }

  @Override
  public List<FloatEntry> listFloats() {
    return list("kv_float", c -> new FloatEntry(c.getString(0), c.isNull(1) ? null : c.getFloat(1)));
  }

  @Override
  public List<LongEntry> listLongs() {
    return list("kv_long", c -> new LongEntry(c.getString(0), c.isNull(1) ? null : c.getLong(1)));
  }

  @Override
  public List<BytesEntry> listBytes() {
    return list("kv_byte", c -> new BytesEntry(c.getString(0), c.getBlob(1)));
  }

  @Override
  public int clearAll() {
    return deleteWhere("");
  }

  @Override
  public int deleteStringKey(String key) {
    return execute("DELETE FROM `kv_str` WHERE `key` = ?", key);
  }

  @Override
  public int deleteIntKey(String key) {
    return execute("DELETE FROM `kv_int` WHERE `key` = ?", key);
  }

  @Override
  public int deleteFloatKey(String key) {
    return execute("DELETE FROM `kv_float` WHERE `key` = ?", key);
  }

  @Override
  public int deleteLongKey(String key) {
    return execute("DELETE FROM `kv_long` WHERE `key` = ?", key);
  }

  @Override
  public int deleteBytesKey(String key) {
    return execute("DELETE FROM `kv_byte` WHERE `key` = ?", key);
  }

  @Override
  public int deleteOne(String key) {
    // Deletes the exact key from all five tables and returns the total removed.
    return deleteWhere(" WHERE `key` = ?", key);
  }

  @Override
  public int deletePrefix(String prefix) {
    // Matches keys whose first length(prefix) characters equal the prefix, in every table: prefix
    // "net." removes net.ip@s and net.port@i but not my.net.ip@s.
    return deleteWhere(" WHERE substr(`key`, 1, length(?)) = ?", prefix, prefix);
  }
}
