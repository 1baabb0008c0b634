/*
 * Implements the Room database that holds a single WebLogEvent table at schema version 1. Room
 * calls createOpenHelper to set up a RoomOpenHelper whose delegate creates, drops, validates and
 * opens the schema, and passes each lifecycle event on to any registered callbacks.
 * createInvalidationTracker lets Room notice writes to WebLogEvent. webLogEventDao hands out one
 * shared DAO, built lazily against this database, and clearAllTables empties the table and then
 * compacts the file.
 */
package kr.co.sysavan.ssweblog.db;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebLogDatabase_Impl extends WebLogDatabase {
  // Volatile so that a DAO published by one thread in webLogEventDao is seen fully constructed by
  // threads that read it without taking the lock.
  private volatile WebLogEventDao _webLogEventDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version, which RoomOpenHelper compares with the
    // stored version to choose between create, migrate and open. The two hash strings after the
    // delegate are also passed to RoomOpenHelper.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS `WebLogEvent` (`event_json` TEXT NOT NULL, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Row 42 of the master table records the identity hash. The same string is passed to
        // RoomOpenHelper below, which checks it on open to detect a stored schema that differs
        // from this code.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '217838cb27a0abeb68556abca1943ace')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `WebLogEvent`");
        // After the table is gone, each registered callback is told that its data was discarded by
        // a destructive migration.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is set and the invalidation tracker is initialised before user callbacks run,
        // so a callback that queries or observes tables already has a working database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      protected RoomOpenHelper.ValidationResult onValidateSchema(
          @NonNull final SupportSQLiteDatabase db) {
        // Expected schema: event_json is a non-null TEXT column outside the primary key (position
        // 0), and id is a non-null INTEGER that is the first primary-key column (position 1).
        // There are no foreign keys or indices.
        final HashMap<String, TableInfo.Column> _columnsWebLogEvent = new HashMap<String, TableInfo.Column>(2);
        _columnsWebLogEvent.put("event_json", new TableInfo.Column("event_json", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWebLogEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWebLogEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWebLogEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWebLogEvent = new TableInfo("WebLogEvent", _columnsWebLogEvent, _foreignKeysWebLogEvent, _indicesWebLogEvent);
        final TableInfo _existingWebLogEvent = TableInfo.read(db, "WebLogEvent");
        // Any difference between the expected table and the one read from disk, including a
        // missing table, produces a failed result whose message shows both descriptions.
        if (!_infoWebLogEvent.equals(_existingWebLogEvent)) {
          return new RoomOpenHelper.ValidationResult(false, "WebLogEvent(kr.co.sysavan.ssweblog.db.entity.WebLogEvent).\n"
                  + " Expected:\n" + _infoWebLogEvent + "\n"
                  + " Found:\n" + _existingWebLogEvent);
        }
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "217838cb27a0abeb68556abca1943ace", "5c06d0e64e4b571b41291d76a9f395db");
    // The helper is built from the app context, the configured file name and the callback above.
    // The factory in the configuration decides which SQLite implementation backs it.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so the tracker watches only WebLogEvent.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "WebLogEvent");
  }

  @Override
  public void clearAllTables() {
    // Throws when called on the main thread, because the delete and the VACUUM below block on
    // disk.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `WebLogEvent`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // A full WAL checkpoint moves logged pages into the main file so that VACUUM can reclaim
      // freed space. The cursor is closed at once because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when this call is nested in an
      // outer transaction that is still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WebLogEventDao.class, WebLogEventDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = Arrays.asList(new Migration[0]);
    return _autoMigrations;
  }

  @Override
  public WebLogEventDao webLogEventDao() {
    // Double-checked locking: the unlocked read returns the cached DAO quickly, and the second
    // check under the lock stops two threads from each building one.
    if (_webLogEventDao != null) {
      return _webLogEventDao;
    } else {
      synchronized(this) {
        if(_webLogEventDao == null) {
          _webLogEventDao = new WebLogEventDao_Impl(this);
        }
        return _webLogEventDao;
      }
    }
  }
}
