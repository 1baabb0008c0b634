/*
 * Implements WebLogEventDao as suspend functions over the WebLogEvent table. insert stores a batch
 * of events, getAll reads the oldest rows up to a limit, and deletes removes every row up to a
 * given id. Together they let a caller read a batch and then trim it by the last id seen. Each
 * call goes through CoroutinesRoom.execute, writes run inside a transaction, and each method
 * returns the Kotlin suspend-call result object.
 */
package kr.co.sysavan.ssweblog.db;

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

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

import kr.co.sysavan.ssweblog.db.entity.WebLogEvent;

@SuppressWarnings({"unchecked", "deprecation"})
public final class WebLogEventDao_Impl implements WebLogEventDao {
  private final RoomDatabase __db;

  // Compiles the insert once per DAO and binds each entity's fields into it.
  private final EntityInsertionAdapter<WebLogEvent> __insertionAdapterOfWebLogEvent;

  private final SharedSQLiteStatement __preparedStmtOfDeletes;

  public WebLogEventDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWebLogEvent = new EntityInsertionAdapter<WebLogEvent>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite assigns the next autoincrement id. For
        // example, an entity with id 0 gets a fresh id, while id 7 is stored as 7; if 7 already
        // exists, OR ABORT fails the statement.
        return "INSERT OR ABORT INTO `WebLogEvent` (`event_json`,`id`) VALUES (?,nullif(?, 0))";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final WebLogEvent entity) {
        if (entity.getEventJson() == null) {
          // A null eventJson is bound as NULL, which the NOT NULL column rejects with a constraint
          // error.
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.getEventJson());
        }
        statement.bindLong(2, entity.getId());
      }
    };
    // acquire hands out a reused compiled statement, so every use must be paired with release.
    this.__preparedStmtOfDeletes = new SharedSQLiteStatement(__db) {
      @Override
      @NonNull
      public String createQuery() {
        // SQLite matches table names without regard to case, so weblogevent refers to WebLogEvent.
        // With maxId 10, rows with ids up to and including 10 are removed.
        final String _query = "DELETE FROM weblogevent where id <= ?";
        return _query;
      }
    };
  }

  @Override
  public Object insert(final WebLogEvent[] events, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        // All events go in one transaction, so one failing row rolls back the whole array.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWebLogEvent.insert(events);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object deletes(final long maxId, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeletes.acquire();
        _stmt.bindLong(1, maxId);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // The statement is released only after endTransaction, so it is not handed out again
          // while still in use.
          __preparedStmtOfDeletes.release(_stmt);
        }
      }
    }, $completion);
  }

  @Override
  public Object getAll(final int count, final Continuation<? super List<WebLogEvent>> $completion) {
    // Rows come back oldest id first. A count of 0 gives an empty list, and in SQLite a negative
    // LIMIT means no limit.
    final String _sql = "SELECT * FROM weblogevent ORDER BY ID ASC LIMIT ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, count);
    // The signal lets Room cancel the running query when the calling coroutine is cancelled.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<List<WebLogEvent>>() {
      @Override
      @NonNull
      public List<WebLogEvent> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up once instead of on every row, and the lookup throws if
          // a column is absent.
          final int _cursorIndexOfEventJson = CursorUtil.getColumnIndexOrThrow(_cursor, "event_json");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<WebLogEvent> _result = new ArrayList<WebLogEvent>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final WebLogEvent _item;
            final String _tmpEventJson;
            if (_cursor.isNull(_cursorIndexOfEventJson)) {
              _tmpEventJson = null;
            } else {
              _tmpEventJson = _cursor.getString(_cursorIndexOfEventJson);
            }
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item = new WebLogEvent(_tmpEventJson,_tmpId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
          // The pooled query object goes back to Room only after the cursor is closed.
          _statement.release();
        }
      }
    }, $completion);
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
