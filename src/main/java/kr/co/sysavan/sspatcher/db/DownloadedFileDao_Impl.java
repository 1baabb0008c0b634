/*
 * Implements the downloaded-file DAO on a RoomDatabase: two statement adapters are built once in
 * the constructor, and each method runs its SQL through CoroutinesRoom.execute, so it suspends
 * until done. Writes run in a transaction that commits only if the adapter call returns. The read
 * binds the path, maps at most the first row, and frees the cursor and the query in a finally.
 */
package kr.co.sysavan.sspatcher.db;

import android.database.Cursor;
import android.os.CancellationSignal;
import androidx.annotation.NonNull;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kr.co.sysavan.sspatcher.db.entity.DownloadedFile;

/**
 * Room DAO for the records of downloaded files: read by path, insert (replacing), delete.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class DownloadedFileDao_Impl implements DownloadedFileDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<DownloadedFile> __insertionAdapterOfDownloadedFile;

  private final EntityDeletionOrUpdateAdapter<DownloadedFile> __deletionAdapterOfDownloadedFile;

  public DownloadedFileDao_Impl(@NonNull final RoomDatabase __db) {
    this.__db = __db;
    // Binds path, size and checksum in column order; with OR REPLACE, inserting ("a.txt", 10, x)
    // and then ("a.txt", 12, y) leaves one row holding 12 and y.
    this.__insertionAdapterOfDownloadedFile = new EntityInsertionAdapter<DownloadedFile>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "INSERT OR REPLACE INTO `DownloadedFile` (`path`,`size`,`checkSum`) VALUES (?,?,?)";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadedFile entity) {
        statement.bindString(1, entity.getPath());
        statement.bindLong(2, entity.getSize());
        statement.bindString(3, entity.getCheckSum());
      }
    };
    // Delete matches on path alone, so the size and checksum of the entity passed in are not used.
    this.__deletionAdapterOfDownloadedFile = new EntityDeletionOrUpdateAdapter<DownloadedFile>(__db) {
      @Override
      @NonNull
      public String createQuery() {
        return "DELETE FROM `DownloadedFile` WHERE `path` = ?";
      }

      @Override
      public void bind(@NonNull final SupportSQLiteStatement statement,
          @NonNull final DownloadedFile entity) {
        statement.bindString(1, entity.getPath());
      }
    };
  }

  @Override
  public Object insert(final DownloadedFile file, final Continuation<? super Unit> $completion) {
    // The flag true tells Room the callable runs inside a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          __insertionAdapterOfDownloadedFile.insert(file);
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
  public Object delete(final DownloadedFile file, final Continuation<? super Unit> $completion) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      @NonNull
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle deletes the row with the entity's path; a path with no row deletes nothing.
          __deletionAdapterOfDownloadedFile.handle(file);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, $completion);
  }

  @Override
  public Object getByPath(final String path,
      final Continuation<? super DownloadedFile> $completion) {
    final String _sql = "SELECT * FROM DownloadedFile WHERE path = ?";
    // acquire takes a query with one bind slot from Room's pool, and the release in the finally
    // returns it.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    _statement.bindString(1, path);
    // The cancellation signal lets a cancelled caller stop the query.
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<DownloadedFile>() {
      @Override
      public DownloadedFile call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column indices are looked up by name, and a missing column throws.
          final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
          final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
          final int _cursorIndexOfCheckSum = CursorUtil.getColumnIndexOrThrow(_cursor, "checkSum");
          // Only the first row is read; an empty result gives null.
          if (_cursor.moveToFirst()) {
            return new DownloadedFile(_cursor.getString(_cursorIndexOfPath),
                _cursor.getLong(_cursorIndexOfSize), _cursor.getString(_cursorIndexOfCheckSum));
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
