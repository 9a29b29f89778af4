/*
 * Implements the album data-access interface on a Room database. Each write method binds its
 * arguments into the insert adapter, the update adapter or a shared prepared statement and runs it
 * inside its own transaction. Read methods run a query and map cursor rows field by field, using
 * the converter fields for dates, cloud status and sort settings. The three summary queries return
 * LiveData that re-runs when Photos, Videos or Albums change. Each one computes, in SQL, every
 * album's media count and its newest photo and video IDs; it collects those IDs on a first pass
 * over the cursor, loads the matching PhotoItem and VideoItem rows through the two private fetch
 * helpers, and then builds AlbumAndRecentPhoto results on a second pass. setAlbumSort and
 * resetAlbumLock are suspending and hand their work to CoroutinesRoom, while the other methods
 * block the calling thread.
 */
package com.evnemex.dao;

import android.database.Cursor;

import androidx.collection.LongSparseArray;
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
import com.evnemex.data.MediaSortFieldConverter;
import com.evnemex.data.SortOrderConverter;
import com.evnemex.data.TimestampConverter;
import com.evnemex.model.Album;
import com.evnemex.model.AlbumAndRecentPhoto;
import com.evnemex.model.CloudStatus;
import com.evnemex.model.MediaSortField;
import com.evnemex.model.PhotoItem;
import com.evnemex.model.SortOrder;
import com.evnemex.model.VideoItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Holds one RoomDatabase plus the adapters, statements and converters built for it. Every field is
 * final and set during construction, so an instance is ready as soon as the constructor returns
 * and keeps the same SQL texts for its whole life.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AlbumDaoImpl implements AlbumDao {
  // The database that every query, statement and transaction in this class runs against; the
  // constructor builds each adapter and shared statement against it.
  private final RoomDatabase __db;

  // Writes a full Album row with INSERT OR REPLACE; only insertAlbum uses it.
  private final EntityInsertionAdapter<Album> __insertionAdapterOfAlbum;

  // Rewrites every column of the row whose ID equals the album's own ID; only updateAlbum uses it.
  private final EntityDeletionOrUpdateAdapter<Album> __updateAdapterOfAlbum;

  // Reusable statements, one per fixed SQL string. A caller acquires one, binds its arguments,
  // executes it and then releases it in a finally block, so the next call can reuse the same
  // compiled statement.
  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumById;

  private final SharedSQLiteStatement __preparedStmtOfDeleteAlbumByUuid;

  private final SharedSQLiteStatement __preparedStmtOfResetUsns;

  private final SharedSQLiteStatement __preparedStmtOfRenameAlbum;

  private final SharedSQLiteStatement __preparedStmtOfSetAlbumSort;

  private final SharedSQLiteStatement __preparedStmtOfSetAlbumPassword;

  // Shared by clearAlbumPassword and resetAlbumLock, which run the same SQL.
  private final SharedSQLiteStatement __preparedStmtOfClearAlbumPassword;

  private final SharedSQLiteStatement __preparedStmtOfSetAlbumCloudStatus;

  // Used by updateUsn; its SQL writes CloudStatus along with USN, so the two always change
  // together.
  private final SharedSQLiteStatement __preparedStmtOfUpdateUsn;

  // Converters used on both the bind and the read side. Dates map to and from a Long, and cloud
  // status, sort field and sort order map to and from an Integer; a null result is bound as NULL,
  // and a NULL column reaches the converter as null.
  private final TimestampConverter __timestampConverter = new TimestampConverter();

  private final Converters __converters = new Converters();

  private final MediaSortFieldConverter __mediaSortFieldConverter = new MediaSortFieldConverter();

  private final SortOrderConverter __sortOrderConverter = new SortOrderConverter();

  // Only creates the adapters and statements; each supplies its SQL through createQuery when it is
  // first used, so nothing runs against the database here.
  @SuppressWarnings("deprecation")
  public AlbumDaoImpl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAlbum = new EntityInsertionAdapter<Album>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an ID of 0 into NULL, so an Album built with ID 0 gets a fresh rowid
        // from SQLite rather than being stored as row 0. A nonzero ID that already exists replaces
        // that row because of OR REPLACE.
        return "INSERT OR REPLACE INTO `Albums` (`ID`,`AlbumUUID`,`IsMainAlbum`,`mediaCount`,`Album`,`AlbumHashedPassword`,`mostRecentPicIdInAlbum`,`mostRecentVidIdInAlbum`,`CreationDate`,`USN`,`CloudStatus`,`SortField`,`SortOrder`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Album value) {
        stmt.bindLong(1, value.getId());
        if (value.getAlbumUUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAlbumUUID());
        }
        // SQLite has no boolean type, so the flag is stored as 1 for true and 0 for false; the
        // read paths turn any nonzero value back into true.
        final int _tmp = value.isMainAlbum() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getMediaCount());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getHashedPassword() == null) {
          stmt.bindNull(6);
        } else {
          // The hash bytes are stored as a BLOB exactly as they are held on the Album.
          stmt.bindBlob(6, value.getHashedPassword());
        }
        if (value.getMostRecentPicIdInAlbum() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMostRecentPicIdInAlbum());
        }
        if (value.getMostRecentVidIdInAlbum() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMostRecentVidIdInAlbum());
        }
        // The date goes through the timestamp converter, and the column is stored as NULL whenever
        // the converter returns null.
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getCreationDate());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        if (value.getUsn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUsn());
        }
        // Cloud status, sort field and sort order each become an Integer code through their
        // converter; a null code becomes NULL in the row.
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        final Integer _tmp_3 = __mediaSortFieldConverter.toInt(value.getSortField());
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_3);
        }
        final Integer _tmp_4 = __sortOrderConverter.toInt(value.getSortOrder());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
      }
    };
    this.__updateAdapterOfAlbum = new EntityDeletionOrUpdateAdapter<Album>(__db) {
      @Override
      public String createQuery() {
        // Binds the same 13 values as the insert and then the album's ID again for the WHERE
        // clause. ID is set to the value it already has, so the row keeps its key. OR ABORT makes
        // a constraint failure stop this statement and undo its own changes.
        return "UPDATE OR ABORT `Albums` SET `ID` = ?,`AlbumUUID` = ?,`IsMainAlbum` = ?,`mediaCount` = ?,`Album` = ?,`AlbumHashedPassword` = ?,`mostRecentPicIdInAlbum` = ?,`mostRecentVidIdInAlbum` = ?,`CreationDate` = ?,`USN` = ?,`CloudStatus` = ?,`SortField` = ?,`SortOrder` = ? WHERE `ID` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Album value) {
        stmt.bindLong(1, value.getId());
        if (value.getAlbumUUID() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getAlbumUUID());
        }
        final int _tmp = value.isMainAlbum() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        stmt.bindLong(4, value.getMediaCount());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getHashedPassword() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindBlob(6, value.getHashedPassword());
        }
        if (value.getMostRecentPicIdInAlbum() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, value.getMostRecentPicIdInAlbum());
        }
        if (value.getMostRecentVidIdInAlbum() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getMostRecentVidIdInAlbum());
        }
        final Long _tmp_1 = __timestampConverter.toTimestamp(value.getCreationDate());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
        if (value.getUsn() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, value.getUsn());
        }
        final Integer _tmp_2 = __converters.toInt(value.getCloudStatus());
        if (_tmp_2 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_2);
        }
        final Integer _tmp_3 = __mediaSortFieldConverter.toInt(value.getSortField());
        if (_tmp_3 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindLong(12, _tmp_3);
        }
        final Integer _tmp_4 = __sortOrderConverter.toInt(value.getSortOrder());
        if (_tmp_4 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindLong(13, _tmp_4);
        }
        // Placeholder 14 feeds the WHERE clause. An album whose ID matches no row updates nothing
        // and raises no error.
        stmt.bindLong(14, value.getId());
      }
    };
    this.__preparedStmtOfDeleteAlbumById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Albums WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteAlbumByUuid = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Deletes every row with that UUID, so repeated UUIDs would all go in one call.
        final String _query = "DELETE FROM Albums WHERE AlbumUUID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfResetUsns = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE ALBUMS SET CloudStatus = NULL, USN = NULL";
        return _query;
      }
    };
    this.__preparedStmtOfRenameAlbum = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // This SQL matches on id while others use ID; SQLite column names are case-insensitive, so
        // both name the same column.
        final String _query = "UPDATE Albums SET Album = ?  WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAlbumSort = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Both sort columns change in one statement, so no reader sees a new field paired with an
        // old order.
        final String _query = "UPDATE Albums SET SortField = ?, SortOrder = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAlbumPassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the hash bytes and placeholder 2 the album id, matching the bind order
        // in setAlbumPassword.
        final String _query = "UPDATE Albums SET AlbumHashedPassword = ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAlbumPassword = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Albums SET AlbumHashedPassword = null WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfSetAlbumCloudStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Placeholder 1 is the converted status and placeholder 2 the album ID.
        final String _query = "UPDATE Albums SET CloudStatus = ? WHERE ID = ?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateUsn = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Storing a USN also sets CloudStatus to 0 in the same row.
        final String _query = "UPDATE Albums SET CloudStatus = 0, USN = ? WHERE ID = ?";
        return _query;
      }
    };
  }

  // Fills the given map's lists with the photos whose IDs are its keys, querying in batches
  // that stay within the bind parameter limit.
  private void __fetchRelationshipPhotosAsphotovaultModelPhotoItem(
      final LongSparseArray<ArrayList<PhotoItem>> _map) {
    // An empty map means no row in the caller's result had an ID of this kind, so no query runs.
    if (_map.isEmpty()) {
      return;
    }
    // With more keys than the bind limit, the keys are split into chunks of at most
    // MAX_BIND_PARAMETER_CNT and this method calls itself on each chunk. With a limit of 999 and
    // 2,100 keys, the chunks hold 999, 999 and 102 keys. Each chunk holds the same list objects as
    // the full map, so items added for a chunk land in the caller's lists.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<PhotoItem>> _tmpInnerMap = new LongSparseArray<ArrayList<PhotoItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        // When a chunk is full it is fetched right away, and the counter restarts at 0 for a new
        // chunk, so _tmpIndex only ever counts keys in the current chunk.
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipPhotosAsphotovaultModelPhotoItem(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<PhotoItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Keys left after the last full chunk are fetched here. If the key count divides evenly,
      // _tmpIndex is 0 and no empty query runs.
      if(_tmpIndex > 0) {
        __fetchRelationshipPhotosAsphotovaultModelPhotoItem(_tmpInnerMap);
      }
      return;
    }
    // One placeholder per key gives SQL ending in WHERE `ID` IN (?,?,?) for three keys. The keys
    // are bound from index 1 in the map's key order.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName` FROM `Photos` WHERE `ID` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
    long _item = _map.keyAt(i);
        _stmt.bindLong(_argIndex, _item);
        _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // getColumnIndex returns -1 for a missing column instead of throwing. Without the ID column
      // no row can be matched to a list, so nothing is added.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ID");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndex(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndex(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndex(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndex(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndex(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndex(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndex(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndex(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndex(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndex(_cursor, "USN");
      final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndex(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndex(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndex(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndex(_cursor, "OriginalBucketName");
      while (_cursor.moveToNext()) {
        // A row with a NULL ID can't be matched to a key and is skipped.
        if(_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Each row is added to the list stored under its own ID. A lookup that finds no list drops
        // the row.
        final ArrayList<PhotoItem> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final PhotoItem _item_1;
          final long _tmpId;
          // Each column is read only when it is present; a missing column leaves 0 for numbers and
          // null for objects.
          if (_cursorIndexOfId == -1) {
            _tmpId = 0;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Date _tmpCreationDate;
          if (_cursorIndexOfCreationDate == -1) {
            _tmpCreationDate = null;
          } else {
            // NULL is checked first so it reaches the converter as null; getLong on a NULL column
            // would give 0 instead.
            final Long _tmp;
            if(_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _tmpCreationDate = __timestampConverter.toDate(_tmp);
          }
          final Date _tmpRealCreationDate;
          if (_cursorIndexOfRealCreationDate == -1) {
            _tmpRealCreationDate = null;
          } else {
            final Long _tmp_1;
            if(_cursor.isNull(_cursorIndexOfRealCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
            }
            _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
          }
          final int _tmpAlbumId;
          if (_cursorIndexOfAlbumId == -1) {
            _tmpAlbumId = 0;
          } else {
            _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
          }
          final String _tmpFileName;
          if (_cursorIndexOfFileName == -1) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
          }
          final String _tmpOriginalPath;
          if (_cursorIndexOfOriginalPath == -1) {
            _tmpOriginalPath = null;
          } else {
            _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
          }
          final String _tmpMimeType;
          if (_cursorIndexOfMimeType == -1) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final CloudStatus _tmpCloudStatus;
          if (_cursorIndexOfCloudStatus == -1) {
            _tmpCloudStatus = null;
          } else {
            // The status code goes through the same converter that stores album cloud status, with
            // NULL kept as null.
            final Integer _tmp_2;
            if(_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            _tmpCloudStatus = __converters.fromInt(_tmp_2);
          }
          final String _tmpOriginalDisplayName;
          if (_cursorIndexOfOriginalDisplayName == -1) {
            _tmpOriginalDisplayName = null;
          } else {
            _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
          }
          final String _tmpOriginalBucketName;
          if (_cursorIndexOfOriginalBucketName == -1) {
            _tmpOriginalBucketName = null;
          } else {
            _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
          }
          // Ten values go through the constructor in its own order, which differs from the SELECT
          // order: the mime type comes before the real creation date and the original path. The
          // other five fields are set afterwards through setters.
          _item_1 = new PhotoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName);
          if (_cursorIndexOfCloudSessionUri != -1) {
            final String _tmpCloudSessionUri;
            _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
            _item_1.setCloudSessionUri(_tmpCloudSessionUri);
          }
          if (_cursorIndexOfCloudDownloadUrl != -1) {
            final String _tmpCloudDownloadUrl;
            _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
            _item_1.setCloudDownloadUrl(_tmpCloudDownloadUrl);
          }
          // USN and progress are nullable numbers, so NULL is checked before reading to keep it
          // from turning into 0.
          if (_cursorIndexOfUsn != -1) {
            final Long _tmpUsn;
            if(_cursor.isNull(_cursorIndexOfUsn)) {
              _tmpUsn = null;
            } else {
              _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
            }
            _item_1.setUsn(_tmpUsn);
          }
          if (_cursorIndexOfMd5Hash != -1) {
            final String _tmpMd5Hash;
            _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
            _item_1.setMd5Hash(_tmpMd5Hash);
          }
          if (_cursorIndexOfProgressPercentage != -1) {
            final Integer _tmpProgressPercentage;
            if(_cursor.isNull(_cursorIndexOfProgressPercentage)) {
              _tmpProgressPercentage = null;
            } else {
              _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
            }
            _item_1.setProgressPercentage(_tmpProgressPercentage);
          }
          // A list gets one item per Photos row that carries its key, since the key is matched
          // against that row's ID.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closed in finally, so the cursor is freed after a failing read and also after the early
      // return above.
      _cursor.close();
    }
  }

  // Fills the given map's lists with the videos whose IDs are its keys, querying in batches
  // that stay within the bind parameter limit.
  private void __fetchRelationshipVideosAsphotovaultModelVideoItem(
      final LongSparseArray<ArrayList<VideoItem>> _map) {
    // Like the photo helper, an empty map skips the query.
    if (_map.isEmpty()) {
      return;
    }
    // Chunks are built the same way as for photos: full chunks of MAX_BIND_PARAMETER_CNT keys are
    // fetched as they fill, then one call handles the rest.
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      LongSparseArray<ArrayList<VideoItem>> _tmpInnerMap = new LongSparseArray<ArrayList<VideoItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipVideosAsphotovaultModelVideoItem(_tmpInnerMap);
          _tmpInnerMap = new LongSparseArray<ArrayList<VideoItem>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      if(_tmpIndex > 0) {
        __fetchRelationshipVideosAsphotovaultModelVideoItem(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // VideoLength comes first in the SELECT; it is the one column this query has that the photo
    // query lacks.
    _stringBuilder.append("SELECT `VideoLength`,`ID`,`CreationDate`,`RealCreationDate`,`AlbumId`,`FileName`,`OriginalPath`,`MimeType`,`CloudStatus`,`CloudSessionUri`,`CloudDownloadUrl`,`USN`,`MD5Hash`,`progressPercentage`,`OriginalDisplayName`,`OriginalBucketName` FROM `Videos` WHERE `ID` IN (");
    final int _inputSize = _map.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (int i = 0; i < _map.size(); i++) {
    long _item = _map.keyAt(i);
        _stmt.bindLong(_argIndex, _item);
        _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // A missing ID column ends the fill with the lists left as they were.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "ID");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfVideoLength = CursorUtil.getColumnIndex(_cursor, "VideoLength");
      final int _cursorIndexOfId = CursorUtil.getColumnIndex(_cursor, "ID");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndex(_cursor, "CreationDate");
      final int _cursorIndexOfRealCreationDate = CursorUtil.getColumnIndex(_cursor, "RealCreationDate");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndex(_cursor, "AlbumId");
      final int _cursorIndexOfFileName = CursorUtil.getColumnIndex(_cursor, "FileName");
      final int _cursorIndexOfOriginalPath = CursorUtil.getColumnIndex(_cursor, "OriginalPath");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndex(_cursor, "MimeType");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndex(_cursor, "CloudStatus");
      final int _cursorIndexOfCloudSessionUri = CursorUtil.getColumnIndex(_cursor, "CloudSessionUri");
      final int _cursorIndexOfCloudDownloadUrl = CursorUtil.getColumnIndex(_cursor, "CloudDownloadUrl");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndex(_cursor, "USN");
      final int _cursorIndexOfMd5Hash = CursorUtil.getColumnIndex(_cursor, "MD5Hash");
      final int _cursorIndexOfProgressPercentage = CursorUtil.getColumnIndex(_cursor, "progressPercentage");
      final int _cursorIndexOfOriginalDisplayName = CursorUtil.getColumnIndex(_cursor, "OriginalDisplayName");
      final int _cursorIndexOfOriginalBucketName = CursorUtil.getColumnIndex(_cursor, "OriginalBucketName");
      while (_cursor.moveToNext()) {
        // Rows with a NULL ID can't be keyed and are skipped.
        if(_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        final ArrayList<VideoItem> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final VideoItem _item_1;
          final long _tmpVideoLength;
          // A missing VideoLength column gives a length of 0.
          if (_cursorIndexOfVideoLength == -1) {
            _tmpVideoLength = 0;
          } else {
            _tmpVideoLength = _cursor.getLong(_cursorIndexOfVideoLength);
          }
          final long _tmpId;
          if (_cursorIndexOfId == -1) {
            _tmpId = 0;
          } else {
            _tmpId = _cursor.getLong(_cursorIndexOfId);
          }
          final Date _tmpCreationDate;
          if (_cursorIndexOfCreationDate == -1) {
            _tmpCreationDate = null;
          } else {
            final Long _tmp;
            if(_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            _tmpCreationDate = __timestampConverter.toDate(_tmp);
          }
          final Date _tmpRealCreationDate;
          if (_cursorIndexOfRealCreationDate == -1) {
            _tmpRealCreationDate = null;
          } else {
            final Long _tmp_1;
            if(_cursor.isNull(_cursorIndexOfRealCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfRealCreationDate);
            }
            _tmpRealCreationDate = __timestampConverter.toDate(_tmp_1);
          }
          final int _tmpAlbumId;
          if (_cursorIndexOfAlbumId == -1) {
            _tmpAlbumId = 0;
          } else {
            _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
          }
          final String _tmpFileName;
          if (_cursorIndexOfFileName == -1) {
            _tmpFileName = null;
          } else {
            _tmpFileName = _cursor.getString(_cursorIndexOfFileName);
          }
          final String _tmpOriginalPath;
          if (_cursorIndexOfOriginalPath == -1) {
            _tmpOriginalPath = null;
          } else {
            _tmpOriginalPath = _cursor.getString(_cursorIndexOfOriginalPath);
          }
          final String _tmpMimeType;
          if (_cursorIndexOfMimeType == -1) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final CloudStatus _tmpCloudStatus;
          if (_cursorIndexOfCloudStatus == -1) {
            _tmpCloudStatus = null;
          } else {
            final Integer _tmp_2;
            if(_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            _tmpCloudStatus = __converters.fromInt(_tmp_2);
          }
          final String _tmpOriginalDisplayName;
          if (_cursorIndexOfOriginalDisplayName == -1) {
            _tmpOriginalDisplayName = null;
          } else {
            _tmpOriginalDisplayName = _cursor.getString(_cursorIndexOfOriginalDisplayName);
          }
          final String _tmpOriginalBucketName;
          if (_cursorIndexOfOriginalBucketName == -1) {
            _tmpOriginalBucketName = null;
          } else {
            _tmpOriginalBucketName = _cursor.getString(_cursorIndexOfOriginalBucketName);
          }
          // The same ten values as for PhotoItem, in the same order, with the video length added
          // as the eleventh argument.
          _item_1 = new VideoItem(_tmpId,_tmpCreationDate,_tmpAlbumId,_tmpFileName,_tmpMimeType,_tmpRealCreationDate,_tmpOriginalPath,_tmpCloudStatus,_tmpOriginalDisplayName,_tmpOriginalBucketName,_tmpVideoLength);
          if (_cursorIndexOfCloudSessionUri != -1) {
            final String _tmpCloudSessionUri;
            _tmpCloudSessionUri = _cursor.getString(_cursorIndexOfCloudSessionUri);
            _item_1.setCloudSessionUri(_tmpCloudSessionUri);
          }
          if (_cursorIndexOfCloudDownloadUrl != -1) {
            final String _tmpCloudDownloadUrl;
            _tmpCloudDownloadUrl = _cursor.getString(_cursorIndexOfCloudDownloadUrl);
            _item_1.setCloudDownloadUrl(_tmpCloudDownloadUrl);
          }
          // NULL USN and progress stay null instead of becoming 0.
          if (_cursorIndexOfUsn != -1) {
            final Long _tmpUsn;
            if(_cursor.isNull(_cursorIndexOfUsn)) {
              _tmpUsn = null;
            } else {
              _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
            }
            _item_1.setUsn(_tmpUsn);
          }
          if (_cursorIndexOfMd5Hash != -1) {
            final String _tmpMd5Hash;
            _tmpMd5Hash = _cursor.getString(_cursorIndexOfMd5Hash);
            _item_1.setMd5Hash(_tmpMd5Hash);
          }
          if (_cursorIndexOfProgressPercentage != -1) {
            final Integer _tmpProgressPercentage;
            if(_cursor.isNull(_cursorIndexOfProgressPercentage)) {
              _tmpProgressPercentage = null;
            } else {
              _tmpProgressPercentage = _cursor.getInt(_cursorIndexOfProgressPercentage);
            }
            _item_1.setProgressPercentage(_tmpProgressPercentage);
          }
          // The item goes into the list of the album row or rows whose newest video has this ID.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  // Returns the rowid SQLite assigned or replaced. An Album with ID 0 always gets a new rowid
  // through the nullif in the SQL.
  @Override
  public long insertAlbum(final Album album) {
    // Throws if the database is inside a transaction opened by a suspending Room call, because a
    // blocking call like this one must not use it.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfAlbum.insertAndReturnId(album);
      // Marking success before endTransaction commits the insert. If insertAndReturnId throws,
      // this line is skipped and endTransaction rolls the insert back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void updateAlbum(final Album album) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows changed, and that count isn't used, so an album with no
      // matching row passes without any sign.
      __updateAdapterOfAlbum.handle(album);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAlbumById(final long id) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction opens and released only after it
    // ends, so no other caller shares it while it holds this ID.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlbumById.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      // Deleting an ID that doesn't exist changes no rows and doesn't throw.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlbumById.release(_stmt);
    }
  }

  @Override
  public void deleteAlbumByUuid(final String uuid) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAlbumByUuid.acquire();
    int _argIndex = 1;
    // A null uuid binds NULL. "AlbumUUID = NULL" is never true in SQL, so nothing is deleted.
    if (uuid == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, uuid);
    }
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAlbumByUuid.release(_stmt);
    }
  }

  @Override
  public void resetUsns() {
    __db.assertNotSuspendingTransaction();
    // No row is removed. Every album keeps its row, and only CloudStatus
    // and USN are set to NULL across the whole table.
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetUsns.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetUsns.release(_stmt);
    }
  }

  @Override
  public void renameAlbum(final int id, final String newName) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfRenameAlbum.acquire();
    int _argIndex = 1;
    if (newName == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindString(_argIndex, newName);
    }
    // Argument indexes follow the order of the placeholders in the SQL: name first, then id.
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfRenameAlbum.release(_stmt);
    }
  }

  // Suspending: CoroutinesRoom runs the Callable with inTransaction set to true, and its Unit
  // result resumes the continuation, so the calling coroutine's thread isn't blocked.
  @Override
  public Object setAlbumSort(final int id, final MediaSortField sortField,
      final SortOrder sortOrder, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfSetAlbumSort.acquire();
        int _argIndex = 1;
        // Each value goes through its converter, and a null code is bound as NULL; passing null
        // for one of the two clears that column while the other is still set.
        final Integer _tmp = __mediaSortFieldConverter.toInt(sortField);
        if (_tmp == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp);
        }
        _argIndex = 2;
        final Integer _tmp_1 = __sortOrderConverter.toInt(sortOrder);
        if (_tmp_1 == null) {
          _stmt.bindNull(_argIndex);
        } else {
          _stmt.bindLong(_argIndex, _tmp_1);
        }
        _argIndex = 3;
        _stmt.bindLong(_argIndex, id);
        // This transaction nests inside the one CoroutinesRoom opened, so the update commits when
        // the outer transaction does.
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released after endTransaction, as in the blocking methods, so the statement is free
          // for the next caller.
          __preparedStmtOfSetAlbumSort.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public void setAlbumPassword(final int id, final byte[] hashedPassword) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAlbumPassword.acquire();
    int _argIndex = 1;
    if (hashedPassword == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindBlob(_argIndex, hashedPassword);
    }
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAlbumPassword.release(_stmt);
    }
  }

  @Override
  public void clearAlbumPassword(final int id) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAlbumPassword.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAlbumPassword.release(_stmt);
    }
  }

  @Override
  public void setAlbumCloudStatus(final long id, final CloudStatus cloudStatus) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfSetAlbumCloudStatus.acquire();
    int _argIndex = 1;
    final Integer _tmp = __converters.toInt(cloudStatus);
    if (_tmp == null) {
      _stmt.bindNull(_argIndex);
    } else {
      _stmt.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    // The ID is a long here, matching getAlbumById and deleteAlbumById.
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfSetAlbumCloudStatus.release(_stmt);
    }
  }

  @Override
  public Object resetAlbumLock(final int id, Continuation<? super Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfClearAlbumPassword.acquire();
        int _argIndex = 1;
        _stmt.bindLong(_argIndex, id);
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          __preparedStmtOfClearAlbumPassword.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public LiveData<List<AlbumAndRecentPhoto>> getNonMainAlbums() {
    // For an album with 4 photos, one of them with CloudStatus 3, and 2 videos, mediaCount is 3 +
    // 2 = 5. An album with no photos gets NULL for mostRecentPicIdInAlbum, because that subquery
    // returns no row.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND IsMainAlbum = 0 ORDER BY ID DESC";
    // The statement has no arguments and lives as long as the LiveData's Callable; it is released
    // in finalize, not after each run.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Room re-runs call() whenever any of these three tables is invalidated while the LiveData is
    // observed. Passing true makes it run on Room's transaction executor, matching the begin and
    // end pair inside call().
    return __db.getInvalidationTracker().createLiveData(new String[]{"Photos","Videos","Albums"}, true, new Callable<List<AlbumAndRecentPhoto>>() {
      @Override
      @SuppressWarnings("unchecked")
      public List<AlbumAndRecentPhoto> call() throws Exception {
        // The album query and both fetch helpers run inside one transaction, so the fetched photos
        // and videos match the IDs just computed.
        __db.beginTransaction();
        try {
          // The true flag lets DBUtil copy the rows into memory when they don't fit in one cursor
          // window, which matters because this cursor is walked twice with other queries in
          // between.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // getColumnIndexOrThrow throws if a column is missing, unlike the fetch helpers, which
            // accept missing columns.
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            // These three names also occur among the columns from *, so each _1 lookup uses the
            // same name and resolves to the same index as its earlier twin.
            final int _cursorIndexOfMediaCount_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfMostRecentPicIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            // Maps a photo or video ID to the list that will hold its fetched item; albums that
            // share a newest ID share one list.
            final LongSparseArray<ArrayList<PhotoItem>> _collectionPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionVideos = new LongSparseArray<ArrayList<VideoItem>>();
            // The first pass only collects keys: each non-NULL newest photo or video ID gets one
            // empty list, created the first time that ID is seen.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                ArrayList<PhotoItem> _tmpPhotosRelation = _collectionPhotos.get(_tmpKey);
                if (_tmpPhotosRelation == null) {
                  _tmpPhotosRelation = new ArrayList<PhotoItem>();
                  _collectionPhotos.put(_tmpKey, _tmpPhotosRelation);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                ArrayList<VideoItem> _tmpVideosRelation = _collectionVideos.get(_tmpKey_1);
                if (_tmpVideosRelation == null) {
                  _tmpVideosRelation = new ArrayList<VideoItem>();
                  _collectionVideos.put(_tmpKey_1, _tmpVideosRelation);
                }
              }
            }
            // Rewinds to before the first row, so the moveToNext at the top of the second loop
            // lands on row 0.
            _cursor.moveToPosition(-1);
            // The lists are filled with PhotoItem and VideoItem rows for the collected IDs before
            // any result is built.
            __fetchRelationshipPhotosAsphotovaultModelPhotoItem(_collectionPhotos);
            __fetchRelationshipVideosAsphotovaultModelVideoItem(_collectionVideos);
            // Presized to the row count, since each row becomes exactly one AlbumAndRecentPhoto.
            final List<AlbumAndRecentPhoto> _result = new ArrayList<AlbumAndRecentPhoto>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final AlbumAndRecentPhoto _item;
              final Album _tmpAlbum;
              // The Album is null only when every listed column of the row is NULL; any non-NULL
              // value builds one.
              if (_cursor.isNull(_cursorIndexOfId)
                      && _cursor.isNull(_cursorIndexOfAlbumUUID)
                      && _cursor.isNull(_cursorIndexOfIsMainAlbum)
                      && _cursor.isNull(_cursorIndexOfMediaCount)
                      && _cursor.isNull(_cursorIndexOfName)
                      && _cursor.isNull(_cursorIndexOfHashedPassword)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfCreationDate)
                      && _cursor.isNull(_cursorIndexOfUsn)
                      && _cursor.isNull(_cursorIndexOfCloudStatus)
                      && _cursor.isNull(_cursorIndexOfSortField)
                      && _cursor.isNull(_cursorIndexOfSortOrder)
                      && _cursor.isNull(_cursorIndexOfMediaCount_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                _tmpAlbum = null;
              } else {
                final int _tmpId;
                // ID, IsMainAlbum and mediaCount are read without a NULL check, so a NULL in any
                // of them becomes 0 or false.
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpAlbumUUID;
                if (_cursor.isNull(_cursorIndexOfAlbumUUID)) {
                  _tmpAlbumUUID = null;
                } else {
                  _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
                }
                final boolean _tmpIsMainAlbum;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
                _tmpIsMainAlbum = _tmp != 0;
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final byte[] _tmpHashedPassword;
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
                final Integer _tmpMostRecentPicIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                  _tmpMostRecentPicIdInAlbum = null;
                } else {
                  _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
                }
                final Integer _tmpMostRecentVidIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                  _tmpMostRecentVidIdInAlbum = null;
                } else {
                  _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
                }
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate;
                _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                  _tmpUsn = null;
                } else {
                  _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                final CloudStatus _tmpCloudStatus;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
                }
                _tmpCloudStatus = __converters.fromInt(_tmp_2);
                final MediaSortField _tmpSortField;
                final Integer _tmp_3;
                if (_cursor.isNull(_cursorIndexOfSortField)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
                }
                // A NULL sort field or order reaches its converter as null.
                _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
                final SortOrder _tmpSortOrder;
                final Integer _tmp_4;
                if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
                }
                _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
                _cursor.getInt(_cursorIndexOfMediaCount_1);
                if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum_1);
                }
                if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum_1);
                }
                _tmpAlbum = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              }
              // A row without a newest photo ID has no map entry, so an empty list is used instead
              // of null. An ID whose row wasn't found maps to the list made on the first pass,
              // which stays empty.
              ArrayList<PhotoItem> _tmpPhotosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                _tmpPhotosCollection = _collectionPhotos.get(_tmpKey_2);
              }
              if (_tmpPhotosCollection == null) {
                _tmpPhotosCollection = new ArrayList<PhotoItem>();
              }
              ArrayList<VideoItem> _tmpVideosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                _tmpVideosCollection = _collectionVideos.get(_tmpKey_3);
              }
              if (_tmpVideosCollection == null) {
                _tmpVideosCollection = new ArrayList<VideoItem>();
              }
              // Each result pairs the Album with the fetched items for its newest photo and video.
              _item = new AlbumAndRecentPhoto(_tmpAlbum,_tmpPhotosCollection,_tmpVideosCollection);
              _result.add(_item);
            }
            // Reached only if every read succeeded. An exception skips it, and endTransaction then
            // rolls back, which changes nothing because this transaction only reads.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the pooled statement when the Callable is garbage-collected; call() reuses it on
      // every refresh, so it can't be released there.
      @Override
      protected void finalize() {
          _statement.release();
    }
    });
  }

  @Override
  public LiveData<List<AlbumAndRecentPhoto>> getAlbumsExcept(final int albumId) {
    // Returns every non-deleted album except the one with the given ID, with the main album first
    // and then newest ID first. The counting and "most recent" columns match the ones in
    // getNonMainAlbums.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND ID != ? ORDER BY IsMainAlbum DESC, ID DESC";
    // One argument, the album to leave out. It is bound once, so the excluded ID stays the same
    // for the LiveData's whole life.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    // Built in the same two passes as getNonMainAlbums: IDs first, then the fetch helpers, then
    // one result per row. The main album stays in this list unless it is the excluded one, and
    // ORDER BY IsMainAlbum DESC puts it first.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Photos","Videos","Albums"}, true, new Callable<List<AlbumAndRecentPhoto>>() {
      @Override
      @SuppressWarnings("unchecked")
      public List<AlbumAndRecentPhoto> call() throws Exception {
        // A single transaction covers the album query and both media lookups.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            // Same-named lookups as the ones above, so they return the same indexes.
            final int _cursorIndexOfMediaCount_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfMostRecentPicIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final LongSparseArray<ArrayList<PhotoItem>> _collectionPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionVideos = new LongSparseArray<ArrayList<VideoItem>>();
            // The first pass collects distinct newest photo and video IDs into the two maps.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                ArrayList<PhotoItem> _tmpPhotosRelation = _collectionPhotos.get(_tmpKey);
                if (_tmpPhotosRelation == null) {
                  _tmpPhotosRelation = new ArrayList<PhotoItem>();
                  _collectionPhotos.put(_tmpKey, _tmpPhotosRelation);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                ArrayList<VideoItem> _tmpVideosRelation = _collectionVideos.get(_tmpKey_1);
                if (_tmpVideosRelation == null) {
                  _tmpVideosRelation = new ArrayList<VideoItem>();
                  _collectionVideos.put(_tmpKey_1, _tmpVideosRelation);
                }
              }
            }
            // Rewinds for the second pass, after the helpers have filled the lists.
            _cursor.moveToPosition(-1);
            __fetchRelationshipPhotosAsphotovaultModelPhotoItem(_collectionPhotos);
            __fetchRelationshipVideosAsphotovaultModelVideoItem(_collectionVideos);
            final List<AlbumAndRecentPhoto> _result = new ArrayList<AlbumAndRecentPhoto>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final AlbumAndRecentPhoto _item;
              final Album _tmpAlbum;
              // The Album is null only if every listed column is NULL.
              if (_cursor.isNull(_cursorIndexOfId)
                      && _cursor.isNull(_cursorIndexOfAlbumUUID)
                      && _cursor.isNull(_cursorIndexOfIsMainAlbum)
                      && _cursor.isNull(_cursorIndexOfMediaCount)
                      && _cursor.isNull(_cursorIndexOfName)
                      && _cursor.isNull(_cursorIndexOfHashedPassword)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfCreationDate)
                      && _cursor.isNull(_cursorIndexOfUsn)
                      && _cursor.isNull(_cursorIndexOfCloudStatus)
                      && _cursor.isNull(_cursorIndexOfSortField)
                      && _cursor.isNull(_cursorIndexOfSortOrder)
                      && _cursor.isNull(_cursorIndexOfMediaCount_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                _tmpAlbum = null;
              } else {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpAlbumUUID;
                if (_cursor.isNull(_cursorIndexOfAlbumUUID)) {
                  _tmpAlbumUUID = null;
                } else {
                  _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
                }
                final boolean _tmpIsMainAlbum;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
                _tmpIsMainAlbum = _tmp != 0;
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final byte[] _tmpHashedPassword;
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
                final Integer _tmpMostRecentPicIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                  _tmpMostRecentPicIdInAlbum = null;
                } else {
                  _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
                }
                final Integer _tmpMostRecentVidIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                  _tmpMostRecentVidIdInAlbum = null;
                } else {
                  _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
                }
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate;
                _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                  _tmpUsn = null;
                } else {
                  _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                final CloudStatus _tmpCloudStatus;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
                }
                _tmpCloudStatus = __converters.fromInt(_tmp_2);
                final MediaSortField _tmpSortField;
                final Integer _tmp_3;
                if (_cursor.isNull(_cursorIndexOfSortField)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
                }
                _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
                final SortOrder _tmpSortOrder;
                final Integer _tmp_4;
                if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
                }
                _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
                _cursor.getInt(_cursorIndexOfMediaCount_1);
                if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum_1);
                }
                if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum_1);
                }
                _tmpAlbum = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              }
              // Albums without a newest photo or video get empty lists rather than null.
              ArrayList<PhotoItem> _tmpPhotosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                _tmpPhotosCollection = _collectionPhotos.get(_tmpKey_2);
              }
              if (_tmpPhotosCollection == null) {
                _tmpPhotosCollection = new ArrayList<PhotoItem>();
              }
              ArrayList<VideoItem> _tmpVideosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                _tmpVideosCollection = _collectionVideos.get(_tmpKey_3);
              }
              if (_tmpVideosCollection == null) {
                _tmpVideosCollection = new ArrayList<VideoItem>();
              }
              _item = new AlbumAndRecentPhoto(_tmpAlbum,_tmpPhotosCollection,_tmpVideosCollection);
              _result.add(_item);
            }
            // Commits the read-only transaction once the list is complete.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the statement holding the bound album ID once the Callable is collected.
      @Override
      protected void finalize() {
          _statement.release();
    }
    });
  }

  @Override
  public Album getAlbumByUUID(final String albumUUID) {
    final String _sql = "SELECT * FROM Albums WHERE AlbumUUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (albumUUID == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, albumUUID);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
      final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
      final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
      final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
      final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
      final Album _result;
      // moveToFirst is false on an empty result, which gives null rather than an exception; if
      // several rows match, only the first is used.
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpAlbumUUID;
        _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
        final boolean _tmpIsMainAlbum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
        _tmpIsMainAlbum = _tmp != 0;
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        final String _tmpName;
        _tmpName = _cursor.getString(_cursorIndexOfName);
        final byte[] _tmpHashedPassword;
        _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
        final Integer _tmpMostRecentPicIdInAlbum;
        if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
          _tmpMostRecentPicIdInAlbum = null;
        } else {
          _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
        }
        final Integer _tmpMostRecentVidIdInAlbum;
        if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
          _tmpMostRecentVidIdInAlbum = null;
        } else {
          _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
        }
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpCreationDate;
        _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
        final Long _tmpUsn;
        if (_cursor.isNull(_cursorIndexOfUsn)) {
          _tmpUsn = null;
        } else {
          _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        }
        final CloudStatus _tmpCloudStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        // The status converter gets null for a NULL column.
        _tmpCloudStatus = __converters.fromInt(_tmp_2);
        final MediaSortField _tmpSortField;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfSortField)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
        }
        _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
        final SortOrder _tmpSortOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
        _result = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Blocking reads release their statement right after use, unlike the LiveData queries, which
      // keep theirs for refreshes.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public Album getAlbumById(final long albumId) {
    final String _sql = "SELECT * FROM Albums WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
      final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
      final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
      final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
      final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
      final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
      final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
      final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
      final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
      final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
      final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
      final Album _result;
      if(_cursor.moveToFirst()) {
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        final String _tmpAlbumUUID;
        // NULL text columns are kept as null here.
        if (_cursor.isNull(_cursorIndexOfAlbumUUID)) {
          _tmpAlbumUUID = null;
        } else {
          _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
        }
        final boolean _tmpIsMainAlbum;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
        _tmpIsMainAlbum = _tmp != 0;
        final int _tmpMediaCount;
        _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
        final String _tmpName;
        if (_cursor.isNull(_cursorIndexOfName)) {
          _tmpName = null;
        } else {
          _tmpName = _cursor.getString(_cursorIndexOfName);
        }
        final byte[] _tmpHashedPassword;
        // The hash BLOB is read as it is stored.
        _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
        final Integer _tmpMostRecentPicIdInAlbum;
        if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
          _tmpMostRecentPicIdInAlbum = null;
        } else {
          _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
        }
        final Integer _tmpMostRecentVidIdInAlbum;
        if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
          _tmpMostRecentVidIdInAlbum = null;
        } else {
          _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
        }
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfCreationDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
        }
        final Date _tmpCreationDate;
        _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
        final Long _tmpUsn;
        if (_cursor.isNull(_cursorIndexOfUsn)) {
          _tmpUsn = null;
        } else {
          _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
        }
        final CloudStatus _tmpCloudStatus;
        final Integer _tmp_2;
        if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
        }
        _tmpCloudStatus = __converters.fromInt(_tmp_2);
        final MediaSortField _tmpSortField;
        final Integer _tmp_3;
        if (_cursor.isNull(_cursorIndexOfSortField)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
        }
        _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
        final SortOrder _tmpSortOrder;
        final Integer _tmp_4;
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
        }
        _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
        _result = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
      } else {
        _result = null;
      }
      // Either the mapped Album or null when the ID has no row.
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<Album> observeAlbumById(final int id) {
    final String _sql = "SELECT * FROM ALBUMS WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // false runs call() on Room's query executor, and call() opens no transaction of its own,
    // since it runs a single query.
    return __db.getInvalidationTracker().createLiveData(new String[]{"ALBUMS"}, false, new Callable<Album>() {
      @Override
      public Album call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
          final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
          final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
          final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
          final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
          final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
          final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
          final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
          final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
          final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
          final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
          final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
          final Album _result;
          // An empty result emits null instead of throwing.
          if(_cursor.moveToFirst()) {
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            final String _tmpAlbumUUID;
            if (_cursor.isNull(_cursorIndexOfAlbumUUID)) {
              _tmpAlbumUUID = null;
            } else {
              _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
            }
            final boolean _tmpIsMainAlbum;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
            _tmpIsMainAlbum = _tmp != 0;
            final int _tmpMediaCount;
            _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
            final String _tmpName;
            if (_cursor.isNull(_cursorIndexOfName)) {
              _tmpName = null;
            } else {
              _tmpName = _cursor.getString(_cursorIndexOfName);
            }
            final byte[] _tmpHashedPassword;
            _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
            final Integer _tmpMostRecentPicIdInAlbum;
            if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
              _tmpMostRecentPicIdInAlbum = null;
            } else {
              _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
            }
            final Integer _tmpMostRecentVidIdInAlbum;
            if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
              _tmpMostRecentVidIdInAlbum = null;
            } else {
              _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
            }
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfCreationDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
            }
            final Date _tmpCreationDate;
            _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
            final Long _tmpUsn;
            if (_cursor.isNull(_cursorIndexOfUsn)) {
              _tmpUsn = null;
            } else {
              _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
            }
            final CloudStatus _tmpCloudStatus;
            final Integer _tmp_2;
            if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
              _tmp_2 = null;
            } else {
              _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
            }
            _tmpCloudStatus = __converters.fromInt(_tmp_2);
            final MediaSortField _tmpSortField;
            final Integer _tmp_3;
            if (_cursor.isNull(_cursorIndexOfSortField)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
            }
            _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
            final SortOrder _tmpSortOrder;
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfSortOrder)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
            }
            _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
            _result = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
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
          // Released on collection, because every refresh reuses the bound statement.
          _statement.release();
    }
    });
  }

  @Override
  public String getUuidById(final long albumId) {
    final String _sql = "SELECT albumUUID FROM Albums WHERE ID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, albumId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final String _result;
      if (_cursor.moveToFirst()) {
        if (_cursor.isNull(0)) {
          _result = null;
        } else {
          _result = _cursor.getString(0);
        }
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
  public LiveData<List<AlbumAndRecentPhoto>> getAlbumSummaries() {
    // Same as getNonMainAlbums, but the main album is included and listed first.
    final String _sql = "SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) ORDER BY IsMainAlbum DESC, ID DESC";
    // No arguments; the statement is kept until finalize.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Re-runs when Photos, Videos or Albums change, so counts and newest items follow edits to
    // media as well as to albums.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Photos","Videos","Albums"}, true, new Callable<List<AlbumAndRecentPhoto>>() {
      @Override
      @SuppressWarnings("unchecked")
      public List<AlbumAndRecentPhoto> call() throws Exception {
        // One transaction keeps the album rows and the fetched media consistent with each other.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "ID");
            final int _cursorIndexOfAlbumUUID = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumUUID");
            final int _cursorIndexOfIsMainAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "IsMainAlbum");
            final int _cursorIndexOfMediaCount = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "Album");
            final int _cursorIndexOfHashedPassword = CursorUtil.getColumnIndexOrThrow(_cursor, "AlbumHashedPassword");
            final int _cursorIndexOfMostRecentPicIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final int _cursorIndexOfCreationDate = CursorUtil.getColumnIndexOrThrow(_cursor, "CreationDate");
            final int _cursorIndexOfUsn = CursorUtil.getColumnIndexOrThrow(_cursor, "USN");
            final int _cursorIndexOfCloudStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "CloudStatus");
            final int _cursorIndexOfSortField = CursorUtil.getColumnIndexOrThrow(_cursor, "SortField");
            final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "SortOrder");
            // Same names as above, so these return the same indexes.
            final int _cursorIndexOfMediaCount_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaCount");
            final int _cursorIndexOfMostRecentPicIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentPicIdInAlbum");
            final int _cursorIndexOfMostRecentVidIdInAlbum_1 = CursorUtil.getColumnIndexOrThrow(_cursor, "mostRecentVidIdInAlbum");
            final LongSparseArray<ArrayList<PhotoItem>> _collectionPhotos = new LongSparseArray<ArrayList<PhotoItem>>();
            final LongSparseArray<ArrayList<VideoItem>> _collectionVideos = new LongSparseArray<ArrayList<VideoItem>>();
            // The first pass only gathers the distinct newest photo and video IDs.
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                ArrayList<PhotoItem> _tmpPhotosRelation = _collectionPhotos.get(_tmpKey);
                if (_tmpPhotosRelation == null) {
                  _tmpPhotosRelation = new ArrayList<PhotoItem>();
                  _collectionPhotos.put(_tmpKey, _tmpPhotosRelation);
                }
              }
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                ArrayList<VideoItem> _tmpVideosRelation = _collectionVideos.get(_tmpKey_1);
                if (_tmpVideosRelation == null) {
                  _tmpVideosRelation = new ArrayList<VideoItem>();
                  _collectionVideos.put(_tmpKey_1, _tmpVideosRelation);
                }
              }
            }
            // Rewinds before the second pass so it starts at row 0.
            _cursor.moveToPosition(-1);
            // Media lookups happen between the two cursor passes, as in the other summary queries.
            __fetchRelationshipPhotosAsphotovaultModelPhotoItem(_collectionPhotos);
            __fetchRelationshipVideosAsphotovaultModelVideoItem(_collectionVideos);
            final List<AlbumAndRecentPhoto> _result = new ArrayList<AlbumAndRecentPhoto>(_cursor.getCount());
            while(_cursor.moveToNext()) {
              final AlbumAndRecentPhoto _item;
              final Album _tmpAlbum;
              // The Album is null only when every listed column is NULL.
              if (_cursor.isNull(_cursorIndexOfId)
                      && _cursor.isNull(_cursorIndexOfAlbumUUID)
                      && _cursor.isNull(_cursorIndexOfIsMainAlbum)
                      && _cursor.isNull(_cursorIndexOfMediaCount)
                      && _cursor.isNull(_cursorIndexOfName)
                      && _cursor.isNull(_cursorIndexOfHashedPassword)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)
                      && _cursor.isNull(_cursorIndexOfCreationDate)
                      && _cursor.isNull(_cursorIndexOfUsn)
                      && _cursor.isNull(_cursorIndexOfCloudStatus)
                      && _cursor.isNull(_cursorIndexOfSortField)
                      && _cursor.isNull(_cursorIndexOfSortOrder)
                      && _cursor.isNull(_cursorIndexOfMediaCount_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)
                      && _cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                _tmpAlbum = null;
              } else {
                final int _tmpId;
                _tmpId = _cursor.getInt(_cursorIndexOfId);
                final String _tmpAlbumUUID;
                if (_cursor.isNull(_cursorIndexOfAlbumUUID)) {
                  _tmpAlbumUUID = null;
                } else {
                  _tmpAlbumUUID = _cursor.getString(_cursorIndexOfAlbumUUID);
                }
                final boolean _tmpIsMainAlbum;
                final int _tmp;
                _tmp = _cursor.getInt(_cursorIndexOfIsMainAlbum);
                _tmpIsMainAlbum = _tmp != 0;
                final int _tmpMediaCount;
                _tmpMediaCount = _cursor.getInt(_cursorIndexOfMediaCount);
                final String _tmpName;
                if (_cursor.isNull(_cursorIndexOfName)) {
                  _tmpName = null;
                } else {
                  _tmpName = _cursor.getString(_cursorIndexOfName);
                }
                final byte[] _tmpHashedPassword;
                _tmpHashedPassword = _cursor.getBlob(_cursorIndexOfHashedPassword);
                final Integer _tmpMostRecentPicIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                  _tmpMostRecentPicIdInAlbum = null;
                } else {
                  _tmpMostRecentPicIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum);
                }
                final Integer _tmpMostRecentVidIdInAlbum;
                if (_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                  _tmpMostRecentVidIdInAlbum = null;
                } else {
                  _tmpMostRecentVidIdInAlbum = _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum);
                }
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfCreationDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfCreationDate);
                }
                final Date _tmpCreationDate;
                _tmpCreationDate = __timestampConverter.toDate(_tmp_1);
                final Long _tmpUsn;
                if (_cursor.isNull(_cursorIndexOfUsn)) {
                  _tmpUsn = null;
                } else {
                  _tmpUsn = _cursor.getLong(_cursorIndexOfUsn);
                }
                final CloudStatus _tmpCloudStatus;
                final Integer _tmp_2;
                if (_cursor.isNull(_cursorIndexOfCloudStatus)) {
                  _tmp_2 = null;
                } else {
                  _tmp_2 = _cursor.getInt(_cursorIndexOfCloudStatus);
                }
                _tmpCloudStatus = __converters.fromInt(_tmp_2);
                final MediaSortField _tmpSortField;
                final Integer _tmp_3;
                if (_cursor.isNull(_cursorIndexOfSortField)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getInt(_cursorIndexOfSortField);
                }
                _tmpSortField = __mediaSortFieldConverter.fromInt(_tmp_3);
                final SortOrder _tmpSortOrder;
                final Integer _tmp_4;
                if (_cursor.isNull(_cursorIndexOfSortOrder)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getInt(_cursorIndexOfSortOrder);
                }
                _tmpSortOrder = __sortOrderConverter.fromInt(_tmp_4);
                _cursor.getInt(_cursorIndexOfMediaCount_1);
                if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentPicIdInAlbum_1);
                }
                if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum_1)) {
                  _cursor.getInt(_cursorIndexOfMostRecentVidIdInAlbum_1);
                }
                _tmpAlbum = new Album(_tmpId,_tmpAlbumUUID,_tmpIsMainAlbum,_tmpMediaCount,_tmpName,_tmpHashedPassword,_tmpMostRecentPicIdInAlbum,_tmpMostRecentVidIdInAlbum,_tmpCreationDate,_tmpUsn,_tmpCloudStatus,_tmpSortField,_tmpSortOrder);
              }
              // The shared list for this row's newest photo ID, or a new empty list when the row
              // has none.
              ArrayList<PhotoItem> _tmpPhotosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentPicIdInAlbum)) {
                final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfMostRecentPicIdInAlbum);
                _tmpPhotosCollection = _collectionPhotos.get(_tmpKey_2);
              }
              if (_tmpPhotosCollection == null) {
                _tmpPhotosCollection = new ArrayList<PhotoItem>();
              }
              ArrayList<VideoItem> _tmpVideosCollection = null;
              if (!_cursor.isNull(_cursorIndexOfMostRecentVidIdInAlbum)) {
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfMostRecentVidIdInAlbum);
                _tmpVideosCollection = _collectionVideos.get(_tmpKey_3);
              }
              if (_tmpVideosCollection == null) {
                _tmpVideosCollection = new ArrayList<VideoItem>();
              }
              _item = new AlbumAndRecentPhoto(_tmpAlbum,_tmpPhotosCollection,_tmpVideosCollection);
              _result.add(_item);
            }
            // Commits after the full list is built; nothing was written.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the statement when the Callable is garbage-collected.
      @Override
      protected void finalize() {
          _statement.release();
    }
    });
  }

  @Override
  public int getAlbumIdByUuid(final String uuid) {
    final String _sql = "SELECT ID FROM Albums WHERE AlbumUUID = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (uuid == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, uuid);
    }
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

  @Override
  public List<Integer> getAlbumIds() {
    final String _sql = "SELECT ID FROM Albums WHERE CloudStatus = 6 OR CloudStatus IS NULL";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Presized to the row count, so the list doesn't grow while rows are added.
      final List<Integer> _result = new ArrayList<Integer>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Integer _item;
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getInt(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public void updateUsn(final long albumId,
      final long usn) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateUsn.acquire();
    int _argIndex = 1;
    // Placeholder 1 is the USN and placeholder 2 the album ID, matching the SQL order.
    _stmt.bindLong(_argIndex, usn);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, albumId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateUsn.release(_stmt);
    }
  }
}
