/*
 * Gives Room the concrete schema, the open-time checks and the DAO objects for PatcherDatabase.
 * createOpenHelper plugs a RoomOpenHelper delegate into the configured SQLite helper factory. The
 * delegate creates both tables on first creation, stores the connection and starts invalidation
 * tracking on each open, and checks that the stored DownloadedFile and EventPopupRecord tables
 * match the entities. createInvalidationTracker watches those same two tables, and clearAllTables
 * empties them together. Each DAO getter creates its implementation once per database object and
 * then reuses it.
 */
package kr.co.sysavan.sspatcher.db;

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

/**
 * Room implementation of PatcherDatabase: the tables DownloadedFile and EventPopupRecord, at
 * schema version 1.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class PatcherDatabase_Impl extends PatcherDatabase {
  // Written once, under the lock in downloadedFileDao; volatile so that threads on the unlocked
  // path see the fully built object.
  private volatile DownloadedFileDao _downloadedFileDao;

  private volatile EventPopupRecordDao _eventPopupRecordDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // The 1 given to the delegate is the schema version. The first string passed after the
    // delegate must equal the hash that createAllTables writes into room_master_table, and
    // RoomOpenHelper compares the stored hash with it on later opens.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // path is the primary key, so there is at most one row per file path; every column is NOT
        // NULL, matching the non-null Kotlin properties.
        db.execSQL("CREATE TABLE IF NOT EXISTS `DownloadedFile` (`path` TEXT NOT NULL, `size` INTEGER NOT NULL, `checkSum` TEXT NOT NULL, PRIMARY KEY(`path`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS `EventPopupRecord` (`eventId` TEXT NOT NULL, `exposedCount` INTEGER NOT NULL, `okClickCount` INTEGER NOT NULL, `lastExposedTime` INTEGER NOT NULL, PRIMARY KEY(`eventId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE with a fixed id keeps room_master_table at a single row, however often
        // this runs.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '6a0d6c302c25630c267f5691c0d70226')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Runs when Room falls back to a destructive migration; registered callbacks are then told
        // that the data was dropped.
        db.execSQL("DROP TABLE IF EXISTS `DownloadedFile`");
        db.execSQL("DROP TABLE IF EXISTS `EventPopupRecord`");
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      protected void onCreate(@NonNull final SupportSQLiteDatabase db) {
        // Runs only when the database file is first created, after createAllTables, so callbacks
        // can seed the empty tables.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // The connection is stored and the tracker set up on it before user callbacks run, so
        // those callbacks already see a tracked database.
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
        // Expected columns, built from the entities: true means NOT NULL, and the number is the
        // column's place in the primary key (1 for path, 0 for the rest).
        final HashMap<String, TableInfo.Column> _columnsDownloadedFile = new HashMap<String, TableInfo.Column>(3);
        _columnsDownloadedFile.put("path", new TableInfo.Column("path", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedFile.put("size", new TableInfo.Column("size", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsDownloadedFile.put("checkSum", new TableInfo.Column("checkSum", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoDownloadedFile = new TableInfo("DownloadedFile", _columnsDownloadedFile, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        // TableInfo.read takes the columns, foreign keys and indices from the file itself, and
        // equals compares all of them. An extra, missing or retyped column fails the open, and the
        // message shows both sides.
        final TableInfo _existingDownloadedFile = TableInfo.read(db, "DownloadedFile");
        if (!_infoDownloadedFile.equals(_existingDownloadedFile)) {
          return new RoomOpenHelper.ValidationResult(false, "DownloadedFile(kr.co.sysavan.sspatcher.db.entity.DownloadedFile).\n"
                  + " Expected:\n" + _infoDownloadedFile + "\n"
                  + " Found:\n" + _existingDownloadedFile);
        }
        final HashMap<String, TableInfo.Column> _columnsEventPopupRecord = new HashMap<String, TableInfo.Column>(4);
        _columnsEventPopupRecord.put("eventId", new TableInfo.Column("eventId", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPopupRecord.put("exposedCount", new TableInfo.Column("exposedCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPopupRecord.put("okClickCount", new TableInfo.Column("okClickCount", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsEventPopupRecord.put("lastExposedTime", new TableInfo.Column("lastExposedTime", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final TableInfo _infoEventPopupRecord = new TableInfo("EventPopupRecord", _columnsEventPopupRecord, new HashSet<TableInfo.ForeignKey>(0), new HashSet<TableInfo.Index>(0));
        final TableInfo _existingEventPopupRecord = TableInfo.read(db, "EventPopupRecord");
        if (!_infoEventPopupRecord.equals(_existingEventPopupRecord)) {
          return new RoomOpenHelper.ValidationResult(false, "EventPopupRecord(kr.co.sysavan.sspatcher.db.entity.EventPopupRecord).\n"
                  + " Expected:\n" + _infoEventPopupRecord + "\n"
                  + " Found:\n" + _existingEventPopupRecord);
        }
        // Both tables matched, so the open goes ahead.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "6a0d6c302c25630c267f5691c0d70226", "fe92f836e086b34ccd65c919927964a1");
    // The name comes from the builder's DATABASE_NAME; the factory is the framework SQLite one
    // unless the builder was given another.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so both maps are empty, and observers are keyed
    // only on the two entity tables.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "DownloadedFile","EventPopupRecord");
  }

  @Override
  public void clearAllTables() {
    // RoomDatabase rejects this call on the main thread unless the builder allowed main-thread
    // queries.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // Both DELETEs share one transaction, so either both tables end up empty or neither does.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `DownloadedFile`");
      _db.execSQL("DELETE FROM `EventPopupRecord`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, a full WAL checkpoint writes the deletes into the main file so
      // that VACUUM can shrink it. VACUUM is skipped while an outer transaction is still open,
      // because SQLite refuses to vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Maps each DAO to the type converters its implementation asks for.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(DownloadedFileDao.class, DownloadedFileDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(EventPopupRecordDao.class, EventPopupRecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // No auto-migration specs and no auto-migrations, as the schema has only version 1.
    return new HashSet<Class<? extends AutoMigrationSpec>>();
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(
      @NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    return Arrays.asList(new Migration[0]);
  }

  @Override
  public DownloadedFileDao downloadedFileDao() {
    // Double-checked locking: the unlocked read serves the cached DAO. Only the first callers take
    // the lock, and the second check stops two of them from each creating one.
    if (_downloadedFileDao != null) {
      return _downloadedFileDao;
    } else {
      synchronized(this) {
        if(_downloadedFileDao == null) {
          _downloadedFileDao = new DownloadedFileDao_Impl(this);
        }
        return _downloadedFileDao;
      }
    }
  }

  @Override
  public EventPopupRecordDao eventPopupRecordDao() {
    // Same lazy, once-per-database pattern as downloadedFileDao.
    if (_eventPopupRecordDao != null) {
      return _eventPopupRecordDao;
    } else {
      synchronized(this) {
        if(_eventPopupRecordDao == null) {
          _eventPopupRecordDao = new EventPopupRecordDao_Impl(this);
        }
        return _eventPopupRecordDao;
      }
    }
  }
}
