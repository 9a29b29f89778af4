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
import com.evnemex.model.VideoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Room DAO for the Videos table: PhotoDaoImpl's twin, with the VideoLength column first.
 */
public final class VideoDaoImpl implements VideoDao {
  private final RoomDatabase __db;

  /**
   * Writes whole rows. The column list and the bind indexes below must stay in the same order,
   * with VideoLength at index 1 and ID at index 2.
   */
  private final EntityInsertionAdapter<VideoItem> __insertionAdapterOfVideoItem;

  /**
   * Turns the Date fields into the Long values kept in CreationDate and RealCreationDate, and back
   * again when reading.
   */
  private final TimestampConverter __timestampConverter = new TimestampConverter();

  /**
   * Maps CloudStatus to the integer stored in the CloudStatus column and back. The raw numbers in
   * the queries below compare against that integer.
   */
  private final Converters __converters = new Converters();

  private final EntityDeletionOrUpdateAdapter<VideoItem> __updateAdapterOfVideoItem;

  /**
   * Each shared statement holds one compiled statement that acquire lends out. Every method hands
   * it back with release in finally so the next call can reuse it.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteVideo;

  private final SharedSQLiteStatement __preparedStmtOfClearCloudInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudInfo;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudSession;

  private final SharedSQLiteStatement __preparedStmtOfUpdateUsn;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudSessionUri;

  private final SharedSQLiteStatement __preparedStmtOfUpdateCloudProgress;

  private final SharedSQLiteStatement __preparedStmtOfUpdateVideoFileName;

  private final SharedSQLiteStatement __preparedStmtOfResetUploadStatus;

  /**
   * Only the adapters and shared statements are set up here; each query is compiled when its
   * statement is first used.
   */
  public VideoDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoItem = new EntityInsertionAdapter<VideoItem>(__db) {
      @Override
      public String createQuery() {
        // An ID of 0 is turned into NULL by nullif, so a new item gets its key from the table. Any
        // other ID replaces the existing row with that ID through OR REPLACE.
        return "INSERT OR REPLACE INTO `Videos` (`VideoLength`,`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VideoItem value) {
        // VideoLength comes first in the column list, so the duration takes index 1 and the ID
        // index 2.
        statement.bindLong(1, value.getDuration());
        // The ID is bound as it is; the nullif in the query is what makes 0 mean a new row.
        statement.bindLong(2, value.getId());
        final Long _tmp = __timestampConverter.toTimestamp(value.getAddedDate());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getOriginalDateCreated());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        // AlbumId is always bound as a number, never as NULL.
        statement.bindLong(5, value.getAlbumId());
        if (value.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getTitle());
        }
        if (value.getPath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getPath());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getMimeType());
        }
        // A status the converter maps to null is stored as NULL. The album queries keep such rows,
        // and the pending queries count them.
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        if (value.getCloudSessionUri() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getCloudSessionUri());
        }
        if (value.getCloudDownloadUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getCloudDownloadUrl());
        }
        // A null USN is stored as NULL, which keeps it apart from a USN of 0.
        if (value.getUsn() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, value.getUsn());
        }
        if (value.getMd5Hash() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getMd5Hash());
        }
        if (value.getProgressPercentage() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getProgressPercentage());
        }
        if (value.getOriginalDisplayName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getOriginalDisplayName());
        }
        if (value.getOriginalBucketName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.getOriginalBucketName());
        }
      }
    };
    this.__updateAdapterOfVideoItem = new EntityDeletionOrUpdateAdapter<VideoItem>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint failure throw and undo this statement rather than replace
        // some other row.
        return "UPDATE OR ABORT `Videos` SET `VideoLength` = ?,`ID` = ?,`CreationDate` = ?,`RealCreationDate` = ?,`AlbumId` = ?,`FileName` = ?,`OriginalPath` = ?,`MimeType` = ?,`CloudStatus` = ?,`CloudSessionUri` = ?,`CloudDownloadUrl` = ?,`USN` = ?,`MD5Hash` = ?,`progressPercentage` = ?,`OriginalDisplayName` = ?,`OriginalBucketName` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, VideoItem value) {
        // Same bind order as the insert. Index 17 repeats the ID for the WHERE clause.
        statement.bindLong(1, value.getDuration());
        statement.bindLong(2, value.getId());
        final Long _tmp = __timestampConverter.toTimestamp(value.getAddedDate());
        if (_tmp == null) {
          statement.bindNull(3);
        } else {
          statement.bindLong(3, _tmp);
        }
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getOriginalDateCreated());
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        statement.bindLong(5, value.getAlbumId());
        if (value.getTitle() == null) {
          statement.bindNull(6);
        } else {
          statement.bindString(6, value.getTitle());
        }
        if (value.getPath() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, value.getPath());
        }
        if (value.getMimeType() == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, value.getMimeType());
        }
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, _tmp_2);
        }
        if (value.getCloudSessionUri() == null) {
          statement.bindNull(10);
        } else {
          statement.bindString(10, value.getCloudSessionUri());
        }
        if (value.getCloudDownloadUrl() == null) {
          statement.bindNull(11);
        } else {
          statement.bindString(11, value.getCloudDownloadUrl());
        }
        if (value.getUsn() == null) {
          statement.bindNull(12);
        } else {
          statement.bindLong(12, value.getUsn());
        }
        if (value.getMd5Hash() == null) {
          statement.bindNull(13);
        } else {
          statement.bindString(13, value.getMd5Hash());
        }
        if (value.getProgressPercentage() == null) {
          statement.bindNull(14);
        } else {
          statement.bindLong(14, value.getProgressPercentage());
        }
        if (value.getOriginalDisplayName() == null) {
          statement.bindNull(15);
        } else {
          statement.bindString(15, value.getOriginalDisplayName());
        }
        if (value.getOriginalBucketName() == null) {
          statement.bindNull(16);
        } else {
          statement.bindString(16, value.getOriginalBucketName());
        }
        // The WHERE uses the item's own ID. An item whose ID has no row updates nothing, and no
        // row is inserted.
        statement.bindLong(17, value.getId());
      }
    };
    this.__preparedStmtOfDeleteVideo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Videos WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearCloudInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // There is no WHERE clause, so this clears the cloud fields of every video at once.
        // progressPercentage is left as it is.
        final String _query = "UPDATE Videos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Setting a status also drops the progress and the session URI, so no row keeps those from
        // its earlier state.
        final String _query = "UPDATE Videos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudInfo = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This writes status 0, the value getVideoUploadCountLive counts. Session URI and progress
        // are dropped in the same statement, so the row never holds status 0 with a leftover
        // session.
        final String _query = "UPDATE Videos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = ?, USN = ?, MD5Hash = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudSession = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Like the cloud-info update, but CloudDownloadUrl, CloudSessionUri and progressPercentage
        // keep their values.
        final String _query = "UPDATE Videos SET CloudStatus = 0, USN = ?, MD5Hash = ? WHERE ID =?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUsn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This sets status 0 as well, so a USN-only update also makes the row count in
        // getVideoUploadCountLive.
        final String _query = "UPDATE Videos SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudSessionUri = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Videos SET CloudSessionUri = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateCloudProgress = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Videos SET progressPercentage = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateVideoFileName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Videos SET FileName=? WHERE ID=?";
        return _query;
      }
    };
    this.__preparedStmtOfResetUploadStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only rows at status 10 change. Once they are NULL, getPendingVideoIds returns them
        // again.
        final String _query = "UPDATE Videos SET CloudStatus = NULL WHERE CloudStatus = 10";
        return _query;
      }
    };
  }

  @Override
  public long insert(VideoItem video) {
    // Blocking DAO calls may not run inside a suspending Room transaction; this throws if the
    // caller is inside one.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the rowid of the written row; for a replaced row that is the ID that was passed
      // in.
      final long _result = __insertionAdapterOfVideoItem.insertAndReturnId(video);
      // Only a transaction marked successful is committed by endTransaction. An exception before
      // this line skips the mark, so the write is rolled back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateVideo(VideoItem video) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle reports how many rows changed, but that count is dropped here, so a missing row
      // raises no error.
      __updateAdapterOfVideoItem.handle(video);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void moveVideosToAlbum(long albumId, List<Long> ids) {
    __db.assertNotSuspendingTransaction();
    // The statement is compiled fresh on each call, because the number of placeholders follows the
    // size of ids. For example, ids [4, 9, 12] give "UPDATE Videos SET albumId = ?  WHERE ID in
    // (?,?,?)", with albumId at index 1 and the ids at indexes 2 to 4.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // SQLite column names are case-insensitive, so albumId here writes the AlbumId column.
    _stringBuilder.append("UPDATE Videos SET albumId = ");
    _stringBuilder.append("?");
    _stringBuilder.append("  WHERE ID in (");
    final int _inputSize = ids.size();
    // An empty list leaves "IN ()", which SQLite accepts and which matches no row. Each id takes
    // one bound variable, so the list size is bounded by SQLite's variable limit.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, albumId);
    _argIndex = 2;
    for (Long _item : ids) {
      // A null entry is bound as NULL. ID IN (NULL) is never true, so that entry moves nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The transaction begins only after every value is bound, so a failed bind leaves no
    // transaction open.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteVideoById(long id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVideo.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // A missing id deletes nothing and raises no error.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteVideo.release(_stmt);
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
  public void resetUploadStatus() {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetUploadStatus.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetUploadStatus.release(_stmt);
    }
  }

  @Override
  public void updateVideoCloudInfo(long id, final String downloadUrl, final long usn,
      final String md5) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudInfo.acquire();
    int _argIndex = 1;
    // A null URL or MD5 is stored as NULL, while the USN is a primitive long and always bound.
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
  public void updateVideoCloudSession(long id, final long usn, final String md5) {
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
    // A status the converter maps to null is written as NULL.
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
  public void updateVideoCloudSessionUri(long id, final String sessionUri) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudSessionUri.acquire();
    int _argIndex = 1;
    // A null URI clears the stored session.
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
  public void updateVideoCloudProgress(long id, final Integer progress) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateCloudProgress.acquire();
    int _argIndex = 1;
    // A null progress clears the stored value.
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
  public void updateVideoUsn(long id, final long usn) {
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
  public List<VideoItem> getVideosByAlbum(int albumId) {
    // NULL has to be tested on its own. For a NULL status, CloudStatus != 3 yields NULL, so
    // without the IS NULL test every row with no status would drop out of the album.
    final String _sql = "SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are looked up by name, so the column order of SELECT * does not matter. A missing
      // column throws here.
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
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
      // The list is sized from the row count up front. An album with no rows gives an empty list,
      // never null.
      final List<VideoItem> _result = new ArrayList<VideoItem>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final VideoItem _item;
        final long _tmpVideoLength = _cursor.getLong(_cursorIndexOfVideoLength);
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
        // The constructor takes only part of the row. Cloud session URI, download URL, USN, MD5
        // and progress are set afterwards through setters.
        _item = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpVideoLength);
        final String _tmpCloudSessionUri;
        _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
        _item.setCloudSessionUri(_tmpCloudSessionUri);
        final String _tmpDownloadUrl;
        _tmpDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
        _item.setCloudDownloadUrl(_tmpDownloadUrl);
        final Long _tmpUSN;
        // The isNull check keeps an unset USN as null rather than reading a number.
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
      // The cursor is closed and the query returned to Room's pool on both a normal return and an
      // exception.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public VideoItem getVideoByFileName(String fileName) {
    // With several matching rows, the first row the cursor yields is returned; there is no ORDER
    // BY. With none, the result is null.
    final String _sql = "SELECT * FROM Videos WHERE FileName = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null name binds NULL. FileName = NULL matches no row, so the result is then null.
    if (fileName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, fileName);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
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
      final VideoItem _result;
      if (_cursor.moveToFirst()) {
        final VideoItem _item;
        final long _tmpVideoLength = _cursor.getLong(_cursorIndexOfVideoLength);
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
        _item = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpVideoLength);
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
  public VideoItem getVideoById(long id) {
    // Returns null when no row has this id.
    final String _sql = "SELECT * FROM Videos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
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
      final VideoItem _result;
      if (_cursor.moveToFirst()) {
        final VideoItem _item;
        final long _tmpVideoLength = _cursor.getLong(_cursorIndexOfVideoLength);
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
        _item = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpVideoLength);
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
  public LiveData<List<VideoItem>> getVideosByAlbumLive(int albumId) {
    // Same filter as getVideosByAlbum. It is rerun each time the Videos table changes while the
    // LiveData is observed.
    final String _sql = "SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    // Only the Videos table is watched, and false runs the query outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Videos"}, false, new Callable<List<VideoItem>>() {
      @Override
      public List<VideoItem> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndexOrThrow(_cursor, "VideoLength");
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
          final List<VideoItem> _result = new ArrayList<VideoItem>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final VideoItem _item;
        final long _tmpVideoLength = _cursor.getLong(_cursorIndexOfVideoLength);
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
            _item = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpVideoLength);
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
          // Only the cursor is closed here, because the statement must survive for the next rerun.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is bound once and reused for every rerun of the query. It can only be
        // released when the callable itself is collected, not after each run.
        _statement.release();
      }
    });
  }

  @Override
  public LiveData<Integer> getPendingVideoCountLive() {
    // NULL is listed apart for the same reason as in the album query. Unlike getPendingVideoIds,
    // this count also takes rows at status 10.
    final String _sql = "SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Videos"}, false, new Callable<Integer>() {
      @Override
      public Integer call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Integer _result;
          // COUNT(*) always yields one non-null row, so the null branches do not occur for this
          // query.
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
  public LiveData<Integer> getVideoCountLive() {
    // Counts every row, including the status 3 rows that the album lists leave out.
    final String _sql = "SELECT COUNT(*) FROM Videos";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Videos"}, false, new Callable<Integer>() {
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
  public LiveData<Integer> getVideoUploadCountLive() {
    // Counts rows at status 0, which updateVideoCloudInfo, updateVideoCloudSession and
    // updateVideoUsn all write.
    final String _sql = "SELECT COUNT(*) FROM Videos WHERE CloudStatus = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Videos"}, false, new Callable<Integer>() {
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
  public int getVideoAlbumId(long videoId) {
    final String _sql = "SELECT AlbumId FROM Videos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // Returns 0 when no video has this id.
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

  @Override
  public Long findVideoId(long videoId) {
    // Acts as an existence check: it returns videoId back when the row exists and null when it
    // does not.
    final String _sql = "SELECT ID FROM Videos WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, videoId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final Long _result;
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
  public Object updateVideoFileName(final long videoId, final String fileName,
      Continuation<? super Unit> p2) {
    // A suspending call. Room runs the callable through its coroutine executor, true marks it as a
    // transactional write, and p2 resumes the caller with Unit.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateVideoFileName.acquire();
        int _argIndex = 1;
        if (fileName == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindString(_argIndex, fileName);
        }
        _argIndex = 2;
        _stmt.bindLong(_argIndex, videoId);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfUpdateVideoFileName.release(_stmt);
        }
      }
    }, p2);
  }

  @Override
  public List<Long> getPendingVideoIds() {
    // Unlike getPendingVideoCountLive, status 10 is left out here. resetUploadStatus turns those
    // rows to NULL, and after that they show up in this list.
    final String _sql = "SELECT ID FROM Videos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final Long _item;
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
