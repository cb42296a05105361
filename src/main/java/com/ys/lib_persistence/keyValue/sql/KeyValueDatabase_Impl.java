/*
 * Concrete Room database behind KeyValueDatabase that stores float, int, string, blob and long
 * values in five tables, one row per key. Room calls createOpenHelper with the builder's
 * configuration. The RoomOpenHelper delegate there creates the tables on a new file, drops them on
 * destructive migration, and checks each table's live shape against the expected one on open.
 * onOpen stores the opened handle and starts change tracking before any user callback runs.
 * keyValueDao hands out one shared DAO per database, and clearAllTables empties every table inside
 * one transaction.
 */
package com.ys.lib_persistence.keyValue.sql;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.ys.lib_persistence.keyValue.sql.dao.KeyValueDao;
import com.ys.lib_persistence.keyValue.sql.dao.KeyValueDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class KeyValueDatabase_Impl extends KeyValueDatabase {
  // Cached DAO. It is volatile so the unlocked read in keyValueDao sees a fully built instance
  // once another thread has published it.
  private volatile KeyValueDao keyValueDaoImpl;

  @Override
  public KeyValueDao keyValueDao() {
    // Fast path with no lock. The second null check inside the synchronized block stops two racing
    // threads from each building their own DAO.
    if (keyValueDaoImpl != null) {
      return keyValueDaoImpl;
    } else {
      synchronized(this) {
        if(keyValueDaoImpl == null) {
          keyValueDaoImpl = new KeyValueDaoImpl(this);
        }
        return keyValueDaoImpl;
      }
    }
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No shadow tables or views exist, so both maps are empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these five table names are watched for change notifications; a new table must be listed
    // here too, or its writes will not invalidate observers.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "kv_float","kv_int","kv_str","kv_byte","kv_long");
  }

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(1) is schema version 1. Of the two strings after the delegate, the first equals the
    // identity hash written into room_master_table in createAllTables, so the two must change
    // together.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // Every table has an autoincrement id, a non-null key and a nullable value. The unique
        // index on key allows at most one row per key within each table, though the same key may
        // appear in several tables.
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_float` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` REAL)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_float_key` ON `kv_float` (`key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_int` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_int_key` ON `kv_int` (`key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_str` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` TEXT)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_str_key` ON `kv_str` (`key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_byte` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` BLOB)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_byte_key` ON `kv_byte` (`key`)");
        db.execSQL("CREATE TABLE IF NOT EXISTS `kv_long` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `key` TEXT NOT NULL, `value` INTEGER)");
        db.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_kv_long_key` ON `kv_long` (`key`)");
        // Row 42 of room_master_table holds the identity hash that Room reads on later opens to
        // tell whether the stored schema matches this code.
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '2cd7b2a8acc9fe197d5b410f270384fc')");
      }

      // Used for destructive migration, which the builder in KeyValueDatabase enables for
      // upgrades, from version 1 and on downgrade, so a version mismatch erases every stored
      // value.
      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `kv_float`");
        db.execSQL("DROP TABLE IF EXISTS `kv_int`");
        db.execSQL("DROP TABLE IF EXISTS `kv_str`");
        db.execSQL("DROP TABLE IF EXISTS `kv_byte`");
        db.execSQL("DROP TABLE IF EXISTS `kv_long`");
        // Callbacks are told only after all five drops have run.
        if (KeyValueDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KeyValueDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KeyValueDatabase_Impl.this.mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase db) {
        // Forwards first-time creation to registered callbacks, such as the logging one added in
        // buildDatabase.
        if (KeyValueDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KeyValueDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KeyValueDatabase_Impl.this.mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The db is stored and internalInitInvalidationTracker is called before the callbacks run, so the callbacks see this db
        // already in place.
        KeyValueDatabase_Impl.this.mDatabase = db;
        KeyValueDatabase_Impl.this.internalInitInvalidationTracker(db);
        if (KeyValueDatabase_Impl.this.mCallbacks != null) {
          for (int _i = 0, _size = KeyValueDatabase_Impl.this.mCallbacks.size(); _i < _size; _i++) {
            KeyValueDatabase_Impl.this.mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Removes full-text-search sync triggers before a migration runs. None of the five tables
        // created above declares any.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        // Expected columns as (name, type, notNull, primaryKeyPosition, default, createdFrom). For
        // example, id is INTEGER, not null and primary-key position 1, while value has notNull
        // false to match the nullable column in the CREATE statement.
        final HashMap<String, TableInfo.Column> _columnsKv_float = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_float.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv_float.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsKv_float.put("value", new TableInfo.Column("value", "REAL", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_float = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_float = new HashSet<TableInfo.Index>(1);
        _indicesKv_float.add(new TableInfo.Index("index_kv_float_key", true, Arrays.asList("key")));
        final TableInfo _infoKv_float = new TableInfo("kv_float", _columnsKv_float, _foreignKeysKv_float, _indicesKv_float);
        // Reads the table's actual columns and indices from the open file for comparison.
        final TableInfo _existingKv_float = TableInfo.read(db, "kv_float");
        // The first mismatching table ends validation. The result carries its expected and found
        // layout, and Room treats it as a failed open. Tables are checked in the order float, int,
        // str, byte, long.
        if (!_infoKv_float.equals(_existingKv_float)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_float(com.ys.lib_persistence.keyValue.sql.entity.KV_Float).\n"
                  + " Expected:\n" + _infoKv_float + "\n"
                  + " Found:\n" + _existingKv_float);
        }
        final HashMap<String, TableInfo.Column> _columnsKv_int = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_int.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv_int.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsKv_int.put("value", new TableInfo.Column("value", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_int = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_int = new HashSet<TableInfo.Index>(1);
        _indicesKv_int.add(new TableInfo.Index("index_kv_int_key", true, Arrays.asList("key")));
        final TableInfo _infoKv_int = new TableInfo("kv_int", _columnsKv_int, _foreignKeysKv_int, _indicesKv_int);
        final TableInfo _existingKv_int = TableInfo.read(db, "kv_int");
        if (!_infoKv_int.equals(_existingKv_int)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_int(com.ys.lib_persistence.keyValue.sql.entity.KV_INT).\n"
                  + " Expected:\n" + _infoKv_int + "\n"
                  + " Found:\n" + _existingKv_int);
        }
        final HashMap<String, TableInfo.Column> _columnsKv_str = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_str.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv_str.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsKv_str.put("value", new TableInfo.Column("value", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_str = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_str = new HashSet<TableInfo.Index>(1);
        _indicesKv_str.add(new TableInfo.Index("index_kv_str_key", true, Arrays.asList("key")));
        final TableInfo _infoKv_str = new TableInfo("kv_str", _columnsKv_str, _foreignKeysKv_str, _indicesKv_str);
        final TableInfo _existingKv_str = TableInfo.read(db, "kv_str");
        if (!_infoKv_str.equals(_existingKv_str)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_str(com.ys.lib_persistence.keyValue.sql.entity.KV_String).\n"
                  + " Expected:\n" + _infoKv_str + "\n"
                  + " Found:\n" + _existingKv_str);
        }
        final HashMap<String, TableInfo.Column> _columnsKv_byte = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_byte.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv_byte.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsKv_byte.put("value", new TableInfo.Column("value", "BLOB", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_byte = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_byte = new HashSet<TableInfo.Index>(1);
        _indicesKv_byte.add(new TableInfo.Index("index_kv_byte_key", true, Arrays.asList("key")));
        final TableInfo _infoKv_byte = new TableInfo("kv_byte", _columnsKv_byte, _foreignKeysKv_byte, _indicesKv_byte);
        final TableInfo _existingKv_byte = TableInfo.read(db, "kv_byte");
        if (!_infoKv_byte.equals(_existingKv_byte)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_byte(com.ys.lib_persistence.keyValue.sql.entity.KV_Byte).\n"
                  + " Expected:\n" + _infoKv_byte + "\n"
                  + " Found:\n" + _existingKv_byte);
        }
        // kv_long stores its value as INTEGER just like kv_int, so these two tables differ only by
        // name.
        final HashMap<String, TableInfo.Column> _columnsKv_long = new HashMap<String, TableInfo.Column>(3);
        _columnsKv_long.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsKv_long.put("key", new TableInfo.Column("key", "TEXT", true, 0, null, 1));
        _columnsKv_long.put("value", new TableInfo.Column("value", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysKv_long = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesKv_long = new HashSet<TableInfo.Index>(1);
        _indicesKv_long.add(new TableInfo.Index("index_kv_long_key", true, Arrays.asList("key")));
        final TableInfo _infoKv_long = new TableInfo("kv_long", _columnsKv_long, _foreignKeysKv_long, _indicesKv_long);
        final TableInfo _existingKv_long = TableInfo.read(db, "kv_long");
        if (!_infoKv_long.equals(_existingKv_long)) {
          return new RoomOpenHelper.ValidationResult(false, "kv_long(com.ys.lib_persistence.keyValue.sql.entity.KV_Long).\n"
                  + " Expected:\n" + _infoKv_long + "\n"
                  + " Found:\n" + _existingKv_long);
        }
        // Reached only when all five tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "2cd7b2a8acc9fe197d5b410f270384fc", "e316e8457020ee47afa06445a7a63169");
    // The name comes from buildDatabase: either the plain file name or the full path under
    // external storage.
    final SupportSQLiteOpenHelper.Configuration.Builder builder = SupportSQLiteOpenHelper.Configuration.builder(configuration.context);
    builder.name(configuration.name);
    builder.callback(_openCallback);
    // The RoomOpenHelper becomes the SQLite open callback, so creation, migration and validation
    // happen when the file is first opened.
    return configuration.sqliteOpenHelperFactory.create(builder.build());
  }

  @Override
  public void clearAllTables() {
    // Checks the calling thread through Room's rule before touching the file.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The five deletes share one transaction. If any statement throws, the finally block ends
      // the transaction without success, so no table is left half cleared.
      super.beginTransaction();
      // DELETE removes rows but keeps the tables, their indices and SQLite's AUTOINCREMENT
      // counters, so new ids continue past the old ones.
      _db.execSQL("DELETE FROM `kv_float`");
      _db.execSQL("DELETE FROM `kv_int`");
      _db.execSQL("DELETE FROM `kv_str`");
      _db.execSQL("DELETE FROM `kv_byte`");
      _db.execSQL("DELETE FROM `kv_long`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps the DAO class to whatever converter list KeyValueDaoImpl reports, so Room can check
    // that those converters were supplied.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(KeyValueDao.class, KeyValueDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }
}
