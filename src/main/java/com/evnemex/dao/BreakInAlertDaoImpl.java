/*
 * Stores, deletes and lists BreakInAlert rows through the shared Room database. Writes go through
 * two adapters built in the constructor: an insert that replaces any row with the same ID, and a
 * delete keyed only by ID. Each write runs in its own transaction on Room's coroutine executor and
 * resumes the caller's Continuation with Unit. The read side is a LiveData list, newest first,
 * that reruns whenever the BreakInAlert table changes. Dates and lock types pass through the same
 * two converters on both paths, so each converter pair must map a value back to what it stored.
 */
package com.evnemex.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnemex.data.LockTypeConverter;
import com.evnemex.data.TimestampConverter;
import com.evnemex.model.BreakInAlert;
import com.evnemex.model.LockType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings({"unchecked", "deprecation"})
public final class BreakInAlertDaoImpl implements BreakInAlertDao {
  // Shared by both adapters, both write transactions and the LiveData query, so all of them see
  // the same connection and invalidation tracker.
  private final RoomDatabase database;

  private final EntityInsertionAdapter<BreakInAlert> insertionAdapter;

  private final TimestampConverter dateConverter = new TimestampConverter();

  private final LockTypeConverter lockTypeConverter = new LockTypeConverter();

  private final EntityDeletionOrUpdateAdapter<BreakInAlert> deletionAdapter;

  public BreakInAlertDaoImpl(RoomDatabase __db) {
    this.database = __db;
    // Bind indexes 1 to 6 follow the column order in the INSERT text, so a column added there must
    // be bound at the matching index here.
    this.insertionAdapter = new EntityInsertionAdapter<BreakInAlert>(__db) {
      @Override
      public String createQuery() {
        // An ID of 0 is stored as NULL so that SQLite assigns a new one.
        return "INSERT OR REPLACE INTO `BreakInAlert` (`ID`,`CreationDate`,`FileName`,`IncorrectPin`,`LockType`,`Resolved`) VALUES (nullif(?, 0),?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BreakInAlert entity) {
        // A nonzero ID makes INSERT OR REPLACE remove the existing row with that ID and write this
        // one in its place; for example, ID 7 overwrites row 7, while ID 0 becomes NULL and gets a
        // new ID.
        statement.bindLong(1, entity.getId());
        final Long _tmp;
        _tmp = dateConverter.toTimestamp(entity.getCreationDate());
        if (_tmp == null) {
          // CreationDate is NOT NULL in the schema, so a null from the converter makes the insert
          // fail with a constraint error.
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        // FileName is also NOT NULL in the schema, so binding null fails the insert (the column
        // has no default for REPLACE to use).
        if (entity.getFileName() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getFileName());
        }
        statement.bindLong(4, entity.getIncorrectPin());
        final Integer _tmp_1;
        _tmp_1 = lockTypeConverter.toInt(entity.getLockType());
        if (_tmp_1 == null) {
          statement.bindNull(5);
        } else {
          statement.bindLong(5, _tmp_1);
        }
        final int _tmp_2;
        // Stored as 1 or 0; the read path turns any nonzero value back into true.
        _tmp_2 = entity.getResolved() ? 1 : 0;
        statement.bindLong(6, _tmp_2);
      }
    };
    // Only the ID is bound, so the other fields of the passed alert do not affect which row is
    // removed; an ID that matches no row deletes nothing and does not throw.
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<BreakInAlert>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `BreakInAlert` WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BreakInAlert entity) {
        statement.bindLong(1, entity.getId());
      }
    };
  }

  @Override
  public Object deleteBreakInAlert(final BreakInAlert alert,
      final Continuation<? super Unit> continuation) {
    // The true flag asks Room to run the callable in a transaction, off the calling thread, and
    // the suspended caller resumes with its result.
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // If handle throws, setTransactionSuccessful is skipped, so endTransaction rolls the
        // delete back before the exception reaches the caller.
        database.beginTransaction();
        try {
          deletionAdapter.handle(alert);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object insertBreakInAlert(final BreakInAlert alert, final Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(database, true, new Callable<Unit>() {
      @Override
      public Unit call() {
        // Same commit-or-roll-back order as the delete: a failed insert, such as a null FileName,
        // leaves the table unchanged.
        database.beginTransaction();
        try {
          insertionAdapter.insert(alert);
          database.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          database.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<BreakInAlert>> getBreakInAlerts() {
    final String _sql = "SELECT * FROM BreakInAlert ORDER BY CreationDate DESC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The tracker watches only the BreakInAlert table and calls the callable again after each
    // change to it, so inserts and deletes made through this class refresh observers.
    return database.getInvalidationTracker().createLiveData(new String[] {"BreakInAlert"}, false, new Callable<List<BreakInAlert>>() {
      @Override
      public List<BreakInAlert> call() {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          // Indexes are looked up by name on every run because SELECT * gives no fixed order; a
          // missing column throws instead of reading the wrong field.
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
          final int _cursorIndexOfIncorrectPin = CursorUtil.getColumnIndexOrThrow(_cursor, "IncorrectPin");
          final int _cursorIndexOfLockType = CursorUtil.getColumnIndexOrThrow(_cursor, "LockType");
          final int _cursorIndexOfResolved = CursorUtil.getColumnIndexOrThrow(_cursor, "Resolved");
          final List<BreakInAlert> _result = new ArrayList<BreakInAlert>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final BreakInAlert _item;
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final Date _tmpCreationDate;
            final Long _tmp;
            // getLong would give 0 for a NULL column, so nullness is checked first and the
            // converter receives null instead.
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _tmpCreationDate = dateConverter.toDate(_tmp);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final int _tmpIncorrectPin;
            _tmpIncorrectPin = _cursor.getInt(_cursorIndexOfIncorrectPin);
            final LockType _tmpLockType;
            final Integer _tmp_1;
            if (_cursor.isNull(_cursorIndexOfLockType)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getInt(_cursorIndexOfLockType);
            }
            _tmpLockType = lockTypeConverter.fromInt(_tmp_1);
            final boolean _tmpResolved;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfResolved);
            _tmpResolved = _tmp_2 != 0;
            _item = new BreakInAlert(_tmpId,_tmpCreationDate,_tmpFileName,_tmpIncorrectPin,_tmpLockType,_tmpResolved);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The same query object is reused on every rerun, so it is released only when the callable
      // itself is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
