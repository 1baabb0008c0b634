/*
 * Implements the event popup DAO on a RoomDatabase: the constructor builds one insertion adapter
 * and one shared delete-all statement, and each method runs through CoroutinesRoom.execute, so it
 * suspends until done. The insert and the clear each run in a transaction that commits only if its
 * statement returns. The read binds the event id, maps at most the first row into a record, and
 * closes the cursor and releases the query in a finally, even on failure.
 */
package kr.co.sysavan.sspatcher.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord;

/**
 * Room DAO for the event popup records: read by event id, insert or replace, delete all.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class EventPopupRecordDao_Impl implements EventPopupRecordDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<EventPopupRecord> __insertionAdapterOfEventPopupRecord;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public EventPopupRecordDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds the id, then the exposure count, the OK click count and the last exposure time, in
    // column order; with OR REPLACE, writing ("e1", 3, 1, t) over ("e1", 2, 1, s) leaves one row
    // for e1 holding 3 and t.
    this.__insertionAdapterOfEventPopupRecord = new EntityInsertionAdapter<EventPopupRecord>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `EventPopupRecord` (`eventId`,`exposedCount`,`okClickCount`,`lastExposedTime`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final EventPopupRecord entity) {
        statement.bindString(1, entity.getEventId());
        statement.bindLong(2, entity.getExposedCount());
        statement.bindLong(3, entity.getOkClickCount());
        statement.bindLong(4, entity.getLastExposedTime());
      }
    };
    // The delete-all statement is compiled once and shared; each use acquires it and releases it
    // afterwards.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM EventPopupRecord";
      }
    };
  }

  @Override
  public Object insertOrUpdate(final EventPopupRecord record,
      final Continuation<? super Unit> $completion) {
    // The flag true tells Room the callable runs inside a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfEventPopupRecord.insert(record);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          // endTransaction in the finally rolls back when the insert throws, because
          // setTransactionSuccessful was never reached.
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deleteAll(final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // The statement is acquired before the transaction and released in the finally only after
        // it has ended.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          // Removes every row; the returned count is not used.
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object get(final String eventId,
      final Continuation<? super EventPopupRecord> $completion) {
    final String _sql = "SELECT * FROM EventPopupRecord WHERE eventId = ?";
    // acquire takes a query with one bind slot from Room's pool, and the release in the finally
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, eventId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<EventPopupRecord>() {
      @Override
      public EventPopupRecord call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name, and a missing column throws.
          final int _cursorIndexOfEventId = CursorUtil.getColumnIndexOrThrow(_cursor, "eventId");
          final int _cursorIndexOfExposedCount = CursorUtil.getColumnIndexOrThrow(_cursor, "exposedCount");
          final int _cursorIndexOfOkClickCount = CursorUtil.getColumnIndexOrThrow(_cursor, "okClickCount");
          final int _cursorIndexOfLastExposedTime = CursorUtil.getColumnIndexOrThrow(_cursor, "lastExposedTime");
          // Only the first row is read, its values passed to the constructor in column order; an
          // empty result gives null.
          if (_cursor.moveToFirst()) {
            return new EventPopupRecord(_cursor.getString(_cursorIndexOfEventId),
                _cursor.getLong(_cursorIndexOfExposedCount), _cursor.getLong(_cursorIndexOfOkClickCount),
                _cursor.getLong(_cursorIndexOfLastExposedTime));
          }
          return null;
        } finally {
          _cursor.close();
          _statement.release();
        }
      }
    }, $completion);
  }

  // No type converters are needed: every column is a plain string or long.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
