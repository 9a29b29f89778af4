/*
 * Stores and loads PhotoItem objects in the Photos table through Room and SQLite, implementing
 * PhotoDao. The constructor builds one whole-row insert adapter, one whole-row update adapter and
 * nine single-purpose SQL statements. Each write binds its values and runs inside a begin /
 * setTransactionSuccessful / end transaction, so a throw leaves the table unchanged. Reads map
 * cursor rows back into PhotoItem through the same two converters the writers use for dates and
 * CloudStatus. Four methods return LiveData that re-queries whenever the Photos table changes, and
 * updatePhotoFileName is exposed as a Kotlin suspend call.
 */
package com.evnemex.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.evnemex.data.Converters;
import com.evnemex.data.TimestampConverter;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.PhotoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * All state is the database handle, two converters, and adapters and statements created once in
 * the constructor. No photo data is cached, so every read goes to the database. Blocking methods
 * check that they are not inside a suspending Room transaction. The LiveData methods return at
 * once and run their query later, on Room's executor.
 */
public final class PhotoDaoImpl implements PhotoDao {
  /**
   * Database that every statement compiles against. Its transaction calls give each write
   * all-or-nothing behaviour, and its invalidation tracker drives the LiveData queries.
   */
  private final RoomDatabase __db;

  /**
   * Writes a whole PhotoItem as one Photos row. Its bind order must match the fifteen column names
   * listed in its INSERT text.
   */
  private final EntityInsertionAdapter<PhotoItem> __insertionAdapterOfPhotoItem;

  /**
   * Turns Date into a Long timestamp for binding and back into Date when CreationDate and
   * RealCreationDate are read. Readers and writers share this instance, so a round trip uses one
   * encoding.
   */
  private final TimestampConverter __timestampConverter = new TimestampConverter();

  /**
   * Converts CloudStatus to and from the Integer kept in the CloudStatus column, both for
   * whole-row writes and in updateCloudStatus. The literal status numbers in the SQL filters below
   * must agree with whatever this converter produces.
   */
  private final Converters __converters = new Converters();

  /**
   * Rewrites every column of the row whose ID equals the item's ID. The ID is bound twice: once as
   * a SET value and once for WHERE.
   */
  private final EntityDeletionOrUpdateAdapter<PhotoItem> __updateAdapterOfPhotoItem;

  /**
   * Each SharedSQLiteStatement field holds one fixed SQL text that is compiled on first acquire
   * and then reused. Every caller releases the statement in finally, so the cached copy is free
   * again for the next call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeletePhoto;

  /**
   * Its SQL has no WHERE clause, so it clears the cloud columns of every row at once.
   * progressPercentage and the local file columns keep their values.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearCloudInfo;

  /**
   * Sets a new status and in the same statement resets progressPercentage and CloudSessionUri to
   * NULL.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudStatus;

  /**
   * Writes status 0 together with download URL, USN and MD5, and clears both session URI and
   * progress.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudInfo;

  /**
   * Sets status 0, USN and MD5, but leaves CloudDownloadUrl, CloudSessionUri and
   * progressPercentage untouched.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudSession;

  /**
   * The narrowest of the writes that set status 0: only CloudStatus and USN change.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateUsn;

  /**
   * Changes CloudSessionUri alone; status and progress keep their values.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudSessionUri;

  /**
   * Stores progress alone. NULL is allowed here and is also what the status statements write.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudProgress;

  /**
   * Used only by the suspending updatePhotoFileName. FileName is the column that holds the
   * PhotoItem title.
   */
  private final SharedSQLiteStatement __preparedStmtOfUpdatePhotoFileName;

  /**
   * Only builds the adapters and statements. Each SQL text is compiled on its first acquire, not
   * here.
   */
  public PhotoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfPhotoItem = new EntityInsertionAdapter<PhotoItem>(__db) {
      @Override
      public String createQuery() {
        // nullif sends an ID of 0 to SQLite as NULL rather than 0, and insertAndReturnId then
        // reports the row ID SQLite actually used. OR REPLACE deletes any row that conflicts on a
        // unique key before inserting. For example, inserting an item with ID 12 when row 12
        // exists replaces row 12 wholesale.
        return "INSERT OR REPLACE INTO `Photos` (`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoItem value) {
        // The raw ID is bound unchanged; the nullif in the SQL, not this code, turns 0 into NULL.
        statement.bindLong(1, value.getId());
        // The added date goes to CreationDate. If the converter returns null, the column gets SQL
        // NULL.
        final Long _tmp = __timestampConverter.toTimestamp(value.getAddedDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        // The item's original creation date is stored in RealCreationDate.
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getOriginalDateCreated());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        // AlbumId has no NULL branch and is always written as a number.
        statement.bindLong(4, value.getAlbumId());
        // The title is stored in FileName and the path in OriginalPath. The read methods map these
        // columns back the same way.
        if (value.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getTitle());
        }
        if (value.getPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPath());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getMimeType());
        }
        // A null converter result writes SQL NULL, which getPendingPhotoIds and
        // getPendingPhotoCountLive both treat as pending.
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        if (value.getCloudSessionUri() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getCloudSessionUri());
        }
        if (value.getCloudDownloadUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getCloudDownloadUrl());
        }
        // USN and progress are boxed. A null one binds NULL instead of being unboxed.
        if (value.getUsn() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, value.getUsn());
        }
        if (value.getMd5Hash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getMd5Hash());
        }
        if (value.getProgressPercentage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getProgressPercentage());
        }
        if (value.getOriginalDisplayName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, value.getOriginalDisplayName());
        }
        if (value.getOriginalBucketName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getOriginalBucketName());
        }
      }
    };
    this.__updateAdapterOfPhotoItem = new EntityDeletionOrUpdateAdapter<PhotoItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation throw and undo this statement. updatePhoto then
        // skips setTransactionSuccessful, and endTransaction rolls back. Setting ID to the value
        // it is matched on leaves the key unchanged.
        return "UPDATE OR ABORT `Photos` SET `ID` = ?,`CreationDate` = ?,`RealCreationDate` = ?,`AlbumId` = ?,`FileName` = ?,`OriginalPath` = ?,`MimeType` = ?,`CloudStatus` = ?,`CloudSessionUri` = ?,`CloudDownloadUrl` = ?,`USN` = ?,`MD5Hash` = ?,`progressPercentage` = ?,`OriginalDisplayName` = ?,`OriginalBucketName` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, PhotoItem value) {
        // Parameters 1 to 15 mirror the insert binding exactly; parameter 16 is the WHERE key.
        statement.bindLong(1, value.getId());
        final Long _tmp = __timestampConverter.toTimestamp(value.getAddedDate());
        if (_tmp == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp);
        }
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getOriginalDateCreated());
        if (_tmp_1 == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp_1);
        }
        statement.bindLong(4, value.getAlbumId());
        if (value.getTitle() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, value.getTitle());
        }
        if (value.getPath() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getPath());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getMimeType());
        }
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, _tmp_2);
        }
        if (value.getCloudSessionUri() == null) {
          statement.bindNull(9);
        } else {
          statement.bindString(9, value.getCloudSessionUri());
        }
        if (value.getCloudDownloadUrl() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getCloudDownloadUrl());
        }
        if (value.getUsn() == null) {
          statement.bindNull(11);
        } else {
          statement.bindLong(11, value.getUsn());
        }
        if (value.getMd5Hash() == null) {
          statement.bindNull(12);
        } else {
          statement.bindString(12, value.getMd5Hash());
        }
        if (value.getProgressPercentage() == null) {
          statement.bindNull(13);
        } else {
          statement.bindLong(13, value.getProgressPercentage());
        }
        if (value.getOriginalDisplayName() == null) {
          statement.bindNull(14);
        } else {
          statement.bindString(14, value.getOriginalDisplayName());
        }
        if (value.getOriginalBucketName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getOriginalBucketName());
        }
        // WHERE uses the same ID as the SET, so this update cannot move a row to a new ID. An item
        // with no matching row changes nothing.
        statement.bindLong(16, value.getId());
      }
    };
    this.__preparedStmtOfDeletePhoto = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Photos WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearCloudInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Leaves FileName, OriginalPath and the dates alone, so only the cloud side of each row is
        // reset.
        final String _query = "UPDATE Photos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The status is the only bound value besides the ID; the two NULL assignments are fixed in
        // the SQL.
        final String _query = "UPDATE Photos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // CloudStatus = 0 is literal here, so this statement always lands the row at status 0
        // whatever it held before.
        final String _query = "UPDATE Photos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = ?, USN = ?, MD5Hash = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudSession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ?, MD5Hash = ? WHERE ID =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUsn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudSessionUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET CloudSessionUri = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET progressPercentage = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdatePhotoFileName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Photos SET FileName=? WHERE ID=?";
        return _query;
      }
    };
  }

  /**
   * Runs the insert in its own transaction and returns the new row ID. If binding or the insert
   * throws, setTransactionSuccessful is skipped and endTransaction rolls the row back.
   */
  @Override
  public long insert(PhotoItem photo) {
    // Fails fast when the calling thread holds a suspending Room transaction. Each blocking method
    // here makes this check first.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // insertAndReturnId acquires the adapter's statement, fills it through bind above, executes
      // it and releases it again.
      final long _result = __insertionAdapterOfPhotoItem.insertAndReturnId(photo);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Matches on the item's ID. An item whose ID is not in the table changes nothing and raises no
   * error.
   */
  @Override
  public void updatePhoto(PhotoItem photo) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed; that count is not passed on to the caller.
      __updateAdapterOfPhotoItem.handle(photo);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void movePhotosToAlbum(long albumId, List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("UPDATE Photos SET albumId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("  WHERE ID in (");
    // An empty list gives IN (), which SQLite accepts and which matches no row.
    final int _inputSize = ids.size();
    // One placeholder per photo ID
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    // Parameter 1 is the album, so ID binding starts at 2.
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, albumId);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null entry binds NULL, and ID IN (…, NULL) never matches on that entry, so the other IDs
      // are still moved.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The statement is compiled and bound before the transaction begins. A failure while building
    // it therefore throws before any transaction is opened.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deletePhotoById(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeletePhoto.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeletePhoto.release(_stmt);
    }
  }

  @Override
  public void clearCloudInfo() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearCloudInfo.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearCloudInfo.release(_stmt);
    }
  }

  @Override
  public void updatePhotoCloudInfo(long id, final String downloadUrl, final long usn,
      final String md5) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudInfo.acquire();
    int _argIndex = 1;
    // A null URL or MD5 is stored as NULL; USN is a primitive and is always written.
    if (downloadUrl == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, downloadUrl);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 3;
    if (md5 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, md5);
    }
    _argIndex = 4;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudInfo.release(_stmt);
    }
  }

  @Override
  public void updatePhotoCloudSession(long id, final long usn, final String md5) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudSession.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 2;
    if (md5 == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, md5);
    }
    _argIndex = 3;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudSession.release(_stmt);
    }
  }

  @Override
  public void updateCloudStatus(long id, CloudStatus status) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudStatus.acquire();
    int _argIndex = 1;
    // The same converter the whole-row writers use, so this column value matches what insert would
    // store for that status.
    final Integer _tmp = __converters.toInt(status);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudStatus.release(_stmt);
    }
  }

  @Override
  public void updatePhotoCloudSessionUri(long id, final String sessionUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudSessionUri.acquire();
    int _argIndex = 1;
    if (sessionUri == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, sessionUri);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudSessionUri.release(_stmt);
    }
  }

  @Override
  public void updatePhotoCloudProgress(long id, final Integer progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudProgress.acquire();
    int _argIndex = 1;
    if (progress == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, progress);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateCloudProgress.release(_stmt);
    }
  }

  @Override
  public void updatePhotoUsn(long id, final long usn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUsn.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUsn.release(_stmt);
    }
  }

  @Override
  public List<PhotoItem> getPhotosByAlbum(int albumId) {
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    // Takes a pooled query object sized for one argument; the release in finally returns it to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    __db.assertNotSuspendingTransaction();
    // Runs the query without copying the cursor and without a cancellation signal.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column indexes are looked up by name once, before the loop. getColumnIndexOrThrow throws
      // if SELECT * lacks one of these columns.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      // The list is presized to the cursor's row count.
      final List<PhotoItem> _result = new ArrayList<PhotoItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final PhotoItem _item;
        // ID and AlbumId are read with no null check. The other numeric columns test isNull first,
        // so a NULL stays null instead of being read as 0.
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpCreationDate = __timestampConverter.toDate(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpOriginalPath;
        _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        // A NULL column reaches the converter as a null Integer, and the resulting CloudStatus is
        // whatever the converter returns for null.
        final CloudStatus _tmpCloudStatus = __converters.fromInt(_tmp_2);
        final String _tmpOriginalDisplayName;
        _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        final String _tmpOriginalBucketName;
        _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        // The constructor takes ten values in its own order: ID, CreationDate, AlbumId, FileName,
        // MimeType, RealCreationDate, OriginalPath, CloudStatus, display name, bucket name. The
        // five remaining cloud fields are set afterwards through setters.
        _item = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        _item.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        _item.setCloudDownloadUrl(_tmpDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _item.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        _item.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _item.setProgressPercentage(_tmpProgressPercentage);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoItem getPhotoByFileName(String fileName) {
    final String _sql = "SELECT * FROM Photos WHERE FileName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      final PhotoItem _result;
      // moveToFirst is false on an empty result, which leads to the null return.
      if (_cursor.moveToFirst()) {
        final PhotoItem _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpCreationDate = __timestampConverter.toDate(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpOriginalPath;
        _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        final CloudStatus _tmpCloudStatus = __converters.fromInt(_tmp_2);
        final String _tmpOriginalDisplayName;
        _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        final String _tmpOriginalBucketName;
        _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        _item = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        _item.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        _item.setCloudDownloadUrl(_tmpDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _item.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        _item.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _item.setProgressPercentage(_tmpProgressPercentage);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public PhotoItem getPhotoById(long id) {
    final String _sql = "SELECT * FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
      final PhotoItem _result;
      if (_cursor.moveToFirst()) {
        final PhotoItem _item;
        final long _tmpId = _cursor.getLong(_cursorIndexOfId);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpCreationDate = __timestampConverter.toDate(_tmp);
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
        }
        final Date _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
        final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        final String _tmpFileName;
        _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
        final String _tmpOriginalPath;
        _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
        final String _tmpMimeType;
        _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        final CloudStatus _tmpCloudStatus = __converters.fromInt(_tmp_2);
        final String _tmpOriginalDisplayName;
        _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
        final String _tmpOriginalBucketName;
        _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
        _item = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
        final String _tmpCloudSessionUri;
        _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        _item.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        _item.setCloudDownloadUrl(_tmpDownloadUrl);
        final Long _tmpUSN;
        if (_cursor.isNull(_cursorIndexOfUSN)) {
          _tmpUSN = null;
        } else {
          _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
        }
        _item.setUsn(_tmpUSN);
        final String _tmpMD5Hash;
        _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
        _item.setMd5Hash(_tmpMD5Hash);
        final Integer _tmpProgressPercentage;
        if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
          _tmpProgressPercentage = null;
        } else {
          _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
        }
        _item.setProgressPercentage(_tmpProgressPercentage);
        _result = _item;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<PhotoItem>> getPhotosByAlbumLive(int albumId) {
    final String _sql = "SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    // The query object is acquired once and shared by every re-run, so it is not released after a
    // run. finalize releases it when the Callable is collected.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    // Only Photos is watched, so a write to another table does not trigger a reload. The false
    // argument means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<List<PhotoItem>>() {
      @Override
      public List<PhotoItem> call() throws Exception {
        // This runs on Room's executor rather than the caller's thread, which is why it has no
        // assertNotSuspendingTransaction check.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "RealCreationDate");
          final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumId");
          final int _cursorIndexOfFileName = CursorUtil.getColumnIndexOrThrow(_cursor, "FileName");
          final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalPath");
          final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "MimeType");
          final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
          final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudSessionUri");
          final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudDownloadUrl");
          final int _cursorIndexOfUSN = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
          final int _cursorIndexOfMD5Hash = CursorUtil.getColumnIndexOrThrow(_cursor, "MD5Hash");
          final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndexOrThrow(_cursor, "progressPercentage");
          final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalDisplayName");
          final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndexOrThrow(_cursor, "OriginalBucketName");
          final List<PhotoItem> _result = new ArrayList<PhotoItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final PhotoItem _item;
            final long _tmpId = _cursor.getLong(_cursorIndexOfId);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            final Date _tmpCreationDate = __timestampConverter.toDate(_tmp);
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfRealCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
            }
            final Date _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
            final int _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
            final String _tmpFileName;
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
            final String _tmpOriginalPath;
            _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
            final String _tmpMimeType;
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            final CloudStatus _tmpCloudStatus = __converters.fromInt(_tmp_2);
            final String _tmpOriginalDisplayName;
            _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
            final String _tmpOriginalBucketName;
            _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
            _item = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
            final String _tmpCloudSessionUri;
            _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
            _item.setCloudSessionUri(_tmpCloudSessionUri);
            final String _tmpDownloadUrl;
            _tmpDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
            _item.setCloudDownloadUrl(_tmpDownloadUrl);
            final Long _tmpUSN;
            if (_cursor.isNull(_cursorIndexOfUSN)) {
              _tmpUSN = null;
            } else {
              _tmpUSN = _cursor.getLong(_cursorIndexOfUSN);
            }
            _item.setUsn(_tmpUSN);
            final String _tmpMD5Hash;
            _tmpMD5Hash = _cursor.getString(_cursorIndexOfMD5Hash);
            _item.setMd5Hash(_tmpMD5Hash);
            final Integer _tmpProgressPercentage;
            if (_cursor.isNull(_cursorIndexOfProgressPercentage)) {
              _tmpProgressPercentage = null;
            } else {
              _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
            }
            _item.setProgressPercentage(_tmpProgressPercentage);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed after each run; the statement stays bound for the next one.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> getPendingPhotoCountLive() {
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)";
    // No arguments, so the query object is acquired with zero bind slots.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) without GROUP BY returns exactly one non-NULL row, so the value emitted is
          // the count: 0 when nothing matches.
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> getPhotoCountLive() {
    final String _sql = "SELECT COUNT(*) FROM Photos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> getPhotoUploadCountLive() {
    final String _sql = "SELECT COUNT(*) FROM Photos WHERE CloudStatus = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Photos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          if (_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public int getPhotoAlbumId(long photoId) {
    final String _sql = "SELECT AlbumId FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, photoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns the ID back only when a photo with that ID exists, otherwise null
  @Override
  public Long findPhotoId(long photoId) {
    final String _sql = "SELECT ID FROM Photos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, photoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
      // For an unknown ID, moveToFirst is false and the result is null.
      if (_cursor.moveToFirst()) {
        final Long _tmp;
        if (_cursor.isNull(0)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(0);
        }
        _result = _tmp;
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Object updatePhotoFileName(final long photoId, final String fileName,
      Continuation<? super Unit> p2) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // The shared statement is acquired and released inside the Callable, so both happen on the
        // thread that executes it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdatePhotoFileName.acquire();
        int _argIndex = 1;
        // A null fileName writes NULL into FileName, after which getPhotoByFileName can no longer
        // find the row by name.
        if (fileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fileName);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, photoId);
        // The rename has its own transaction, so a failed update is rolled back and the statement
        // is still released in finally.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdatePhotoFileName.release(_stmt);
        }
      }
    }, p2);
  }

  @Override
  public List<Long> getPendingPhotoIds() {
    final String _sql = "SELECT ID FROM Photos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // The list is presized to the row count.
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
        // A NULL ID would be kept as a null entry, so the list size equals the number of rows
        // returned.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
