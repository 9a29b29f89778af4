/*
 * Defines the SQLite schema for photos, videos, albums and break-in alerts, checks a stored
 * database against it, and hands out one DAO per table kind. createOpenHelper wires a
 * RoomOpenHelper delegate whose callbacks create or drop the four tables, turn on foreign keys
 * when a connection opens, and compare each table with its expected layout.
 * createInvalidationTracker names the tables whose changes wake LiveData queries such as the
 * break-in alert list. The DAO getters create each implementation on first use and then return
 * that same instance, locking on the database object.
 */
package com.evnemex.data;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.evnemex.dao.AlbumDaoImpl;
import com.evnemex.dao.BreakInAlertDaoImpl;
import com.evnemex.dao.PhotoDaoImpl;
import com.evnemex.dao.VideoDao;
import com.evnemex.dao.VideoDaoImpl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Volatile so that an implementation written inside the synchronized block is seen in full by a
  // later unlocked read in the getter.
  private volatile com.evnemex.dao.AlbumDao albumDao;

  private volatile com.evnemex.dao.PhotoDao photoDao;

  private volatile VideoDao videoDao;

  private volatile com.evnemex.dao.BreakInAlertDao breakInAlertDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
    // The version passed here and the two hash strings passed after the delegate let the helper
    // tell whether a stored database matches this schema or needs migration.
    final RoomOpenHelper _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(9) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Deleting an album deletes its photos through ON DELETE CASCADE, but only on connections
        // where onOpen has enabled foreign keys.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Photos` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        // Lets cascade deletes and lookups by AlbumId find matching photos without scanning the
        // whole table.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `my_index_pictureAlbumId` ON `Photos` (`AlbumId`)");
        // Same columns and album foreign key as Photos, with VideoLength added as a NOT NULL
        // column.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Videos` (`VideoLength` INTEGER NOT NULL, `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `RealCreationDate` INTEGER, `AlbumId` INTEGER NOT NULL, `FileName` TEXT, `OriginalPath` TEXT, `MimeType` TEXT, `CloudStatus` INTEGER, `CloudSessionUri` TEXT, `CloudDownloadUrl` TEXT, `USN` INTEGER, `MD5Hash` TEXT, `progressPercentage` INTEGER, `OriginalDisplayName` TEXT, `OriginalBucketName` TEXT, FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `my_index_videoAlbumId` ON `Videos` (`AlbumId`)");
        // Albums is created after the tables that reference it; SQLite accepts this because
        // foreign keys are checked when rows are written, not when tables are created.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Albums` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `AlbumUUID` TEXT NOT NULL, `IsMainAlbum` INTEGER NOT NULL, `mediaCount` INTEGER NOT NULL, `Album` TEXT, `AlbumHashedPassword` BLOB, `mostRecentPicIdInAlbum` INTEGER, `mostRecentVidIdInAlbum` INTEGER, `CreationDate` INTEGER NOT NULL, `USN` INTEGER, `CloudStatus` INTEGER, `SortField` INTEGER NOT NULL, `SortOrder` INTEGER NOT NULL)");
        // Every column here is NOT NULL and there is no foreign key, so alerts are independent of
        // albums and survive album deletion.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `BreakInAlert` (`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `CreationDate` INTEGER NOT NULL, `FileName` TEXT NOT NULL, `IncorrectPin` INTEGER NOT NULL, `LockType` INTEGER NOT NULL, `Resolved` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // Records the identity hash that is compared on later opens; it must equal the hash passed
        // to the helper below.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'dd675ebc6c109d3a7c2bca163a4c218b')");
      }

      // Used when the helper rebuilds the database instead of migrating it; all four tables and
      // their data are lost before the callbacks are told.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `Photos`");
        _db.execSQL("DROP TABLE IF EXISTS `Videos`");
        _db.execSQL("DROP TABLE IF EXISTS `Albums`");
        _db.execSQL("DROP TABLE IF EXISTS `BreakInAlert`");
        // The callback list is null when none were registered, so each loop is guarded.
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // Stored before the tracker is set up, so the database is usable by the tracker and by the
        // callbacks that follow.
        mDatabase = _db;
        // SQLite leaves foreign key enforcement off on each new connection, so without this the
        // CASCADE deletes from Albums to Photos and Videos would not happen.
        _db.execSQL("PRAGMA foreign_keys = ON");
        // Prepares change tracking on this connection so that LiveData queries learn when any of
        // the four tables is written.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          final int _size = mCallbacks.size();
          for (int _i = 0; _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Compares the schema expected by the entities with the one found in the database.
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        // Each table is checked in turn, Photos, Videos, Albums, then BreakInAlert, and the first
        // mismatch returns a failed result naming that table with both layouts. In each Column the
        // arguments after the name and type are the NOT NULL flag, the primary key position (1 for
        // the sole key column, 0 for others) and the default value.
        final HashMap<String, TableInfo.Column> _columnsPhotos = new HashMap<String, TableInfo.Column>(15);
        _columnsPhotos.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsPhotos.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("RealCreationDate", new TableInfo.Column("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsPhotos.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalPath", new TableInfo.Column("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("CloudSessionUri", new TableInfo.Column("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("CloudDownloadUrl", new TableInfo.Column("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("progressPercentage", new TableInfo.Column("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsPhotos.put("OriginalDisplayName", new TableInfo.Column("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsPhotos.put("OriginalBucketName", new TableInfo.Column("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysPhotos = new HashSet<TableInfo.ForeignKey>(1);
        // The arguments are the referenced table, the delete action, the update action, the local
        // columns and the referenced columns; they must match the FOREIGN KEY clause in the CREATE
        // statement.
        _foreignKeysPhotos.add(new TableInfo.ForeignKey("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<TableInfo.Index> _indicesPhotos = new HashSet<TableInfo.Index>(1);
        _indicesPhotos.add(new TableInfo.Index("my_index_pictureAlbumId", false, Arrays.asList("AlbumId")));
        final TableInfo _infoPhotos = new TableInfo("Photos", _columnsPhotos, _foreignKeysPhotos, _indicesPhotos);
        final TableInfo _existingPhotos = TableInfo.read(_db, "Photos");
        // The comparison covers columns, foreign keys and indices, so changing the CREATE text
        // without changing the expected layout here makes opening fail.
        if (!_infoPhotos.equals(_existingPhotos)) {
          return new RoomOpenHelper.ValidationResult(false, "Photos(com.evnemex.model.PhotoItem).\n"
                  + " Expected:\n" + _infoPhotos + "\n"
                  + " Found:\n" + _existingPhotos);
        }
        // Sixteen columns: the fifteen of Photos plus VideoLength, with the same album foreign key
        // and a separate AlbumId index.
        final HashMap<String, TableInfo.Column> _columnsVideos = new HashMap<String, TableInfo.Column>(16);
        _columnsVideos.put("VideoLength", new TableInfo.Column("VideoLength", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsVideos.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("RealCreationDate", new TableInfo.Column("RealCreationDate", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("AlbumId", new TableInfo.Column("AlbumId", "INTEGER", true, 0, null, 1));
        _columnsVideos.put("FileName", new TableInfo.Column("FileName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalPath", new TableInfo.Column("OriginalPath", "TEXT", false, 0, null, 1));
        _columnsVideos.put("MimeType", new TableInfo.Column("MimeType", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("CloudSessionUri", new TableInfo.Column("CloudSessionUri", "TEXT", false, 0, null, 1));
        _columnsVideos.put("CloudDownloadUrl", new TableInfo.Column("CloudDownloadUrl", "TEXT", false, 0, null, 1));
        _columnsVideos.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("MD5Hash", new TableInfo.Column("MD5Hash", "TEXT", false, 0, null, 1));
        _columnsVideos.put("progressPercentage", new TableInfo.Column("progressPercentage", "INTEGER", false, 0, null, 1));
        _columnsVideos.put("OriginalDisplayName", new TableInfo.Column("OriginalDisplayName", "TEXT", false, 0, null, 1));
        _columnsVideos.put("OriginalBucketName", new TableInfo.Column("OriginalBucketName", "TEXT", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysVideos = new HashSet<TableInfo.ForeignKey>(1);
        _foreignKeysVideos.add(new TableInfo.ForeignKey("Albums", "CASCADE", "NO ACTION", Arrays.asList("AlbumId"), Arrays.asList("ID")));
        final HashSet<TableInfo.Index> _indicesVideos = new HashSet<TableInfo.Index>(1);
        _indicesVideos.add(new TableInfo.Index("my_index_videoAlbumId", false, Arrays.asList("AlbumId")));
        final TableInfo _infoVideos = new TableInfo("Videos", _columnsVideos, _foreignKeysVideos, _indicesVideos);
        final TableInfo _existingVideos = TableInfo.read(_db, "Videos");
        if (!_infoVideos.equals(_existingVideos)) {
          return new RoomOpenHelper.ValidationResult(false, "Videos(com.evnemex.model.VideoItem).\n"
                  + " Expected:\n" + _infoVideos + "\n"
                  + " Found:\n" + _existingVideos);
        }
        final HashMap<String, TableInfo.Column> _columnsAlbums = new HashMap<String, TableInfo.Column>(13);
        _columnsAlbums.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsAlbums.put("AlbumUUID", new TableInfo.Column("AlbumUUID", "TEXT", true, 0, null, 1));
        _columnsAlbums.put("IsMainAlbum", new TableInfo.Column("IsMainAlbum", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("mediaCount", new TableInfo.Column("mediaCount", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("Album", new TableInfo.Column("Album", "TEXT", false, 0, null, 1));
        _columnsAlbums.put("AlbumHashedPassword", new TableInfo.Column("AlbumHashedPassword", "BLOB", false, 0, null, 1));
        _columnsAlbums.put("mostRecentPicIdInAlbum", new TableInfo.Column("mostRecentPicIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("mostRecentVidIdInAlbum", new TableInfo.Column("mostRecentVidIdInAlbum", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("USN", new TableInfo.Column("USN", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("CloudStatus", new TableInfo.Column("CloudStatus", "INTEGER", false, 0, null, 1));
        _columnsAlbums.put("SortField", new TableInfo.Column("SortField", "INTEGER", true, 0, null, 1));
        _columnsAlbums.put("SortOrder", new TableInfo.Column("SortOrder", "INTEGER", true, 0, null, 1));
        // Albums has no foreign keys or indices, and these empty sets must still equal what is
        // read from the database.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAlbums = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAlbums = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAlbums = new TableInfo("Albums", _columnsAlbums, _foreignKeysAlbums, _indicesAlbums);
        final TableInfo _existingAlbums = TableInfo.read(_db, "Albums");
        if (!_infoAlbums.equals(_existingAlbums)) {
          return new RoomOpenHelper.ValidationResult(false, "Albums(com.evnemex.model.Album).\n"
                  + " Expected:\n" + _infoAlbums + "\n"
                  + " Found:\n" + _existingAlbums);
        }
        final HashMap<String, TableInfo.Column> _columnsBreakInAlert = new HashMap<String, TableInfo.Column>(6);
        _columnsBreakInAlert.put("ID", new TableInfo.Column("ID", "INTEGER", true, 1, null, 1));
        _columnsBreakInAlert.put("CreationDate", new TableInfo.Column("CreationDate", "INTEGER", true, 0, null, 1));
        // Marked NOT NULL here, unlike FileName in Photos and Videos, to match the BreakInAlert
        // CREATE statement.
        _columnsBreakInAlert.put("FileName", new TableInfo.Column("FileName", "TEXT", true, 0, null, 1));
        _columnsBreakInAlert.put("IncorrectPin", new TableInfo.Column("IncorrectPin", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("LockType", new TableInfo.Column("LockType", "INTEGER", true, 0, null, 1));
        _columnsBreakInAlert.put("Resolved", new TableInfo.Column("Resolved", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeysBreakInAlert = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesBreakInAlert = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoBreakInAlert = new TableInfo("BreakInAlert", _columnsBreakInAlert, _foreignKeysBreakInAlert, _indicesBreakInAlert);
        final TableInfo _existingBreakInAlert = TableInfo.read(_db, "BreakInAlert");
        if (!_infoBreakInAlert.equals(_existingBreakInAlert)) {
          return new RoomOpenHelper.ValidationResult(false, "BreakInAlert(com.evnemex.model.BreakInAlert).\n"
                  + " Expected:\n" + _infoBreakInAlert + "\n"
                  + " Found:\n" + _existingBreakInAlert);
        }
        // Reached only when all four tables match their expected layouts.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "dd675ebc6c109d3a7c2bca163a4c218b", "5d0c332260e41489676d06c6aeda5cbc");
    // The helper gets the file name from the Room configuration and the callback above, and the
    // configured factory builds the actual SQLite helper from it.
    final SupportSQLiteOpenHelper.Configuration.Builder _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context);
    _sqliteConfig.name(config.name);
    _sqliteConfig.callback(_openCallback);
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig.build());
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // No full-text shadow tables or views exist in this schema, so both maps stay empty.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "Photos","Videos","Albums","BreakInAlert");
  }

  @Override
  public void clearAllTables() {
    // Runs the deletes on the writable database and fails fast when called from the main thread.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      // Foreign key checks wait until commit, so deleting Albums while rows still refer to it
      // cannot fail partway through the transaction.
      _db.execSQL("PRAGMA defer_foreign_keys = TRUE");
      _db.execSQL("DELETE FROM `Photos`");
      _db.execSQL("DELETE FROM `Videos`");
      _db.execSQL("DELETE FROM `Albums`");
      _db.execSQL("DELETE FROM `BreakInAlert`");
      super.setTransactionSuccessful();
    } finally {
      // The transaction ends first so the WAL checkpoint can write the cleared pages back to the
      // main file.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped while an outer transaction is
      // still open on this connection.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public com.evnemex.dao.PhotoDao photoDao() {
    // Fast path without locking; the second null check inside the lock stops two threads that both
    // saw null from each creating an instance.
    if (photoDao != null) {
      return photoDao;
    } else {
      synchronized(this) {
        if(photoDao == null) {
          photoDao = new PhotoDaoImpl(this);
        }
        return photoDao;
      }
    }
  }

  @Override
  public com.evnemex.dao.AlbumDao albumDao() {
    // Same check, lock, recheck order as photoDao, so every caller gets one shared AlbumDaoImpl.
    if (albumDao != null) {
      return albumDao;
    } else {
      synchronized(this) {
        if(albumDao == null) {
          albumDao = new AlbumDaoImpl(this);
        }
        return albumDao;
      }
    }
  }

  @Override
  public VideoDao videoDao() {
    // Same lazy single-instance pattern, here for the video DAO.
    if (videoDao != null) {
      return videoDao;
    } else {
      synchronized(this) {
        if(videoDao == null) {
          videoDao = new VideoDaoImpl(this);
        }
        return videoDao;
      }
    }
  }

  @Override
  public com.evnemex.dao.BreakInAlertDao breakInAlertDao() {
    // Returns the single BreakInAlertDaoImpl, whose adapters and converters are then shared by all
    // callers.
    if (breakInAlertDao != null) {
      return breakInAlertDao;
    } else {
      synchronized(this) {
        if(breakInAlertDao == null) {
          breakInAlertDao = new BreakInAlertDaoImpl(this);
        }
        return breakInAlertDao;
      }
    }
  }
}
