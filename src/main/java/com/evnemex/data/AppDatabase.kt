/*
 * Defines the Room database for albums, photos, videos and break-in alerts, and hands out one
 * cached instance per database file. getInstance reads isFakeVaultActive on each call and returns
 * the instance for databasePath or for secondDatabasePath, building it with every migration and
 * DefaultAlbumsCallback when none is cached. When Room creates a new file, the callback seeds two
 * albums on a background thread through that cached instance. Older files are upgraded step by
 * step from version 1 to 9. The first step rebuilds all three tables and renames the encrypted
 * media files to random UUID names.
 */
package com.evnemex.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evnemex.EvneMexApp
import com.evnemex.dao.AlbumDao
import com.evnemex.dao.BreakInAlertDao
import com.evnemex.dao.PhotoDao
import com.evnemex.dao.VideoDao
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.Album
import com.evnemex.model.BreakInAlert
import com.evnemex.model.MediaSortField
import com.evnemex.model.PhotoItem
import com.evnemex.model.SortOrder
import com.evnemex.model.VideoItem
import com.evnemex.secret.calculator.R
import com.evnemex.utils.AppStorage
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors

/**
 * The version must equal the end version of the last migration in addMigrations. A file at any
 * older version is stepped forward one migration at a time. With exportSchema false, no schema
 * file is written for these versions.
 */
@Database(
    entities = [Album::class, PhotoItem::class, VideoItem::class, BreakInAlert::class],
    version = 9,
    exportSchema = false
)
/**
 * Converters turn CloudStatus into its Int code and back. As a result, DAO parameters typed
 * CloudStatus bind as the same integers that the raw SQL compares against literals such as 0 and
 * 3.
 */
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    /**
     * Room generates these four accessors. Each DAO runs against the instance it came from, so the
     * file it touches depends on which instance getInstance returned.
     */
    abstract fun albumDao(): AlbumDao
    abstract fun photoDao(): PhotoDao
    abstract fun videoDao(): VideoDao
    abstract fun breakInAlertDao(): BreakInAlertDao

    companion object {
        @Volatile
        private var secondInstance: AppDatabase? = null
        @Volatile
        private var mainInstance: AppDatabase? = null

        /**
         * While isFakeVaultActive is set, callers get the database at secondDatabasePath; otherwise
         * they get the one at databasePath.
         */
        @Synchronized
        fun getInstance(context: Context): AppDatabase {
            // The flag is read on every call, so flipping it changes what later callers get. Any
            // AppDatabase or DAO already held keeps pointing at its own file. Example: with the
            // flag true, the instance for secondDatabasePath is returned, and it is built on the
            // first such call only.
            if (EvneMexApp.instance.isFakeVaultActive) {
                // ?: builds only when nothing is cached. also stores the new instance before
                // returning it, which is what lets the creation callback find it later.
                return secondInstance ?: buildDatabase(context, AppStorage.secondDatabasePath).also { secondInstance = it }
            } else {
                return mainInstance ?: buildDatabase(context, AppStorage.databasePath).also { mainInstance = it }
            }
        }

        /**
         * Drops only the cached main-file instance and does not call close on it. secondInstance
         * stays cached, and the next getInstance with the flag off builds a fresh main instance.
         */
        fun clear() {
            mainInstance = null
        }

        /**
         * getInstance holds the same lock around its check and the build, so only one instance is
         * built and cached for each file.
         */
        private fun buildDatabase(context: Context, databaseName: String): AppDatabase {
            // This is the companion's monitor, the same lock that @Synchronized takes on
            // getInstance, so the re-entry from getInstance does not block.
            return synchronized(this) {
                // The application context is passed, so the cached database holds no Activity
                // context from the caller.
                Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    databaseName
                ).apply {
                    // Room picks migrations by their start and end versions, not by list order. If
                    // any single step were missing, opening a file at an older version would fail
                    // instead of upgrading.
                    addMigrations(
                        migration1To2,
                        migration2To3,
                        migration3To4,
                        migration4To5,
                        migration5To6,
                        migration6To7,
                        migration7To8,
                        migration8To9
                    )
                    // Room calls the callback's onCreate only when it makes a brand new file, not
                    // when it opens or migrates an existing one, so upgraded files are never
                    // seeded.
                    addCallback(
                        DefaultAlbumsCallback(
                            context,
                            databaseName
                        )
                    )
                }.build()
            }
        }

        /**
         * Keeps the path it was built for, so onCreate can tell which cached instance belongs to
         * the new file.
         */
        class DefaultAlbumsCallback(
            private val context: Context,
            private val databaseName: String
        ) : RoomDatabase.Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)

                // Runs on a separate thread so the inserts do not run inside onCreate, and the
                // cached instance of the file being created has been stored.
                Executors.newSingleThreadExecutor().execute {
                    // The preference file and key are read here as plain strings, so they must
                    // match wherever the private cloud setting is saved. A key that was never
                    // saved reads as false, and seeding then happens.
                    val prefs = context.getSharedPreferences(
                        "AppPreferences",
                        Context.MODE_PRIVATE
                    )

                    val isCloudEnabled = prefs.getBoolean(
                        "KEY_PRIVATE_CLOUD_ENABLED",
                        false
                    )

                    // The file being created decides, not the current flag: the second file is the
                    // fake vault's.
                    val isSecondDatabase = databaseName == AppStorage.secondDatabasePath
                    // If that field is still null when this runs, the ?. calls below do nothing
                    // and no album is inserted.
                    val database = if (isSecondDatabase) secondInstance else mainInstance

                    // Seeding is skipped when the private cloud is enabled and this is not the
                    // fake vault's file.
                    if (!isCloudEnabled || isSecondDatabase) {
                        // The main album takes its name from the localized string resource,
                        // whereas migration2To3 writes the fixed text 'Photos' into upgraded
                        // files.
                        val photosAlbum = Album(
                            isMainAlbum = true,
                            name = context.getString(R.string.photos),
                            creationDate = Date()
                        )

                        // The two inserts run as separate statements on the executor thread,
                        // outside any transaction. With REPLACE, a key clash overwrites the row
                        // instead of failing.
                        database?.albumDao()?.insertAlbum(photosAlbum)

                        // Add a secondary album
                        val myAlbum = Album(
                            isMainAlbum = false,
                            name = context.getString(R.string.my_album),
                            creationDate = Date()
                        )

                        // The secondary album has isMainAlbum false, so on a fresh file it is the
                        // one getNonMainAlbums returns.
                        database?.albumDao()?.insertAlbum(myAlbum)                    }

                }
            }
        }

        /**
         * Rebuilds Albums, Photos and Videos in that order. For each table it creates the new
         * table, copies rows one by one through ContentValues, drops the old table and renames the
         * new one. Albums comes first so that the new Photos and Videos tables declare foreign
         * keys to the rebuilt Albums. Text creation dates become epoch milliseconds, and each
         * photo and video file is renamed from its numeric ID to a random UUID name.
         */
        private val migration1To2: Migration = object : Migration(1, 2) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // mostRecentPicIdInAlbum and mediaCount are real columns here. mediaCount is NOT
                // NULL, which is why a 0 is put explicitly for every copied row.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `AlbumsNew` " +
                            "(`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            " `IsMainAlbum` INTEGER NOT NULL, " +
                            "`Album` TEXT, " +
                            "`AlbumHashedPassword` BLOB, " +
                            "`CreationDate` INTEGER NOT NULL, " +
                            "`mostRecentPicIdInAlbum` INTEGER, " +
                            "`mediaCount` INTEGER NOT NULL)"
                )
                var cursor: Cursor? = null
                try {
                    cursor = database.query("SELECT * FROM Albums")
                    // An empty Albums table skips the loop, yet the old table is still dropped and
                    // the empty new one renamed into place.
                    if (cursor!!.moveToFirst()) {
                        do {
                            // The old table must have a CreationDate column: getColumnIndex gives
                            // -1 when it is absent, and getString then fails.
                            val creationDateStr: String? =
                                cursor.getString(cursor.getColumnIndex("CreationDate"))
                            val creationDate: Long
                            if (creationDateStr == null) {
                                // Default to the current time if no CreationDate is available
                                val defaultDate = Date()
                                creationDate = defaultDate.time
                            } else {
                                // Try parsing the date from the old format to the new format
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

                                // SimpleDateFormat parses in the device's default time zone and is
                                // lenient by default, so the stored millis depend on the zone in
                                // effect at migration time.
                                var date: Date? = null
                                try {
                                    date = sdf.parse(creationDateStr)
                                } catch (e: ParseException) {
                                    // A parse failure is reported to Crashlytics and the migration
                                    // carries on.
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }

                                // A date in another format falls back to the current time too.
                                creationDate = (date ?: Date()).time
                            }

                            val values = ContentValues()
                            // Every other column is copied under its own name, with the value read
                            // as its SQLite type. IDs therefore carry over unchanged, and the
                            // photos' AlbumId values still point at the right albums.
                            val columnNames = cursor.columnNames
                            for (i in columnNames.indices) {
                                if (cursor.getColumnName(i) == "CreationDate") {
                                    values.put("CreationDate", creationDate)
                                } else if (cursor.getColumnName(i) == "AlbumPassword") {
                                    // The old AlbumPassword bytes move unchanged into the renamed
                                    // AlbumHashedPassword column.
                                    values.put(
                                        "AlbumHashedPassword",
                                        cursor.getBlob(i)
                                    )
                                } else {
                                    when (cursor.getType(i)) {
                                        Cursor.FIELD_TYPE_NULL -> values.putNull(
                                            columnNames[i]
                                        )

                                        Cursor.FIELD_TYPE_INTEGER -> values.put(
                                            columnNames[i], cursor.getLong(i)
                                        )

                                        Cursor.FIELD_TYPE_FLOAT -> values.put(
                                            columnNames[i], cursor.getDouble(i)
                                        )

                                        Cursor.FIELD_TYPE_STRING -> values.put(
                                            columnNames[i],
                                            cursor.getString(i)
                                        )

                                        Cursor.FIELD_TYPE_BLOB -> values.put(
                                            columnNames[i], cursor.getBlob(i)
                                        )
                                    }
                                }
                            }
                            values.put("mediaCount", 0)
                            // Rows are inserted with their original ID. CONFLICT_FAIL makes a
                            // constraint clash an error rather than a silent skip.
                            database.insert("AlbumsNew", SQLiteDatabase.CONFLICT_FAIL, values)
                        } while (cursor.moveToNext())
                    }
                } finally { // Make sure to close the cursor
                    cursor?.close()
                }
                // The old table is dropped only after every row has been copied. The rename then
                // gives the new table the name that the DAOs and the later foreign keys use.
                database.execSQL("DROP TABLE Albums")
                database.execSQL("ALTER TABLE AlbumsNew RENAME TO Albums")
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `PhotosNew` " +
                            "( `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                            "`CreationDate` INTEGER NOT NULL," +
                            " `AlbumId` INTEGER NOT NULL, " +
                            "`FileName` TEXT, " +
                            "`MimeType` TEXT," +
                            " FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) " +
                            "ON UPDATE NO ACTION ON DELETE CASCADE )"
                )

                var cursor1: Cursor? = null
                try {
                    // Query for the Photos table
                    cursor1 = database.query("SELECT * FROM Photos")
                    if (cursor1!!.moveToFirst()) {
                        do {
                            val creationDateStr: String? =
                                cursor1.getString(cursor1.getColumnIndex("CreationDate"))
                            val creationDate: Long
                            if (creationDateStr == null) {
                                // Default to the current time if no CreationDate is available
                                val defaultDate = Date()
                                creationDate = defaultDate.time
                            } else {
                                // Try parsing the date from the old format to the new format
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

                                var date: Date? = null
                                try {
                                    date = sdf.parse(creationDateStr)
                                } catch (e: ParseException) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }

                                // A date in another format falls back to the current time too.
                                creationDate = (date ?: Date()).time
                            }

                            val values = ContentValues()
                            val columnNames = cursor1.columnNames

                            for (i in columnNames.indices) {
                                if (cursor1.getColumnName(i) == "CreationDate") {
                                    values.put("CreationDate", creationDate)
                                } else if (cursor1.getColumnName(i) == "ID") {
                                    // The file is found by the old naming scheme, its ID plus
                                    // .jpg, and renamed to a random UUID plus .jpg. Example: ID 42
                                    // means the file 42.jpg becomes <uuid>.jpg, and that new name
                                    // is stored in FileName.
                                    val oldImageName =
                                        cursor1.getInt(i).toString() + ".jpg"
                                    val photoFile = PhotoCryptoFile(oldImageName)
                                    val newFileName = UUID.randomUUID()
                                        .toString() + ".jpg"


                                    if (photoFile.rename(newFileName)) {
                                        values.put("FileName", newFileName)
                                        values.put("ID", cursor1.getInt(i))
                                    } else {
                                        // break leaves only the column loop, not the row loop. The
                                        // remaining columns of this row are not read and ID is
                                        // never put, so the check before the insert skips this row
                                        // and the loop moves on to the next.
                                        break  // Exit the loop without inserting data if renaming fails
                                    }

                                } else {
                                    // Handle other columns based on their types
                                    when (cursor1.getType(i)) {
                                        Cursor.FIELD_TYPE_NULL -> values.putNull(
                                            columnNames[i]
                                        )

                                        Cursor.FIELD_TYPE_INTEGER -> values.put(
                                            columnNames[i], cursor1.getLong(i)
                                        )

                                        Cursor.FIELD_TYPE_FLOAT -> values.put(
                                            columnNames[i], cursor1.getDouble(i)
                                        )

                                        Cursor.FIELD_TYPE_STRING -> values.put(
                                            columnNames[i],
                                            cursor1.getString(i)
                                        )

                                        Cursor.FIELD_TYPE_BLOB -> values.put(
                                            columnNames[i], cursor1.getBlob(i)
                                        )
                                    }
                                }
                            }

                            // Insert the data into the new PhotosNew table
                            if (values.get("ID") != null) {
                                // Only rows whose file was renamed carry an ID, so only those
                                // reach PhotosNew. A row whose rename failed is not copied and no
                                // longer exists once Photos is dropped, while its file keeps the
                                // old name.
                                database.insert("PhotosNew", SQLiteDatabase.CONFLICT_FAIL, values)
                            }

                        } while (cursor1.moveToNext())
                    }
                } finally {
                    cursor1?.close()
                }

                // Now drop the old Photos table and rename PhotosNew to Photos
                database.execSQL("DROP TABLE Photos")
                database.execSQL("ALTER TABLE PhotosNew RENAME TO Photos")
                // Room compares the migrated tables, indices included, with the entities when it
                // opens the file, so this index name and column must match what PhotoItem
                // declares.
                database.execSQL("CREATE  INDEX `my_index_pictureAlbumId` ON `Photos` (`AlbumId`)")


                // VideoLength is NOT NULL with no default, so each old Videos row must carry a
                // VideoLength value for its insert to succeed.
                database.execSQL(
                    "CREATE TABLE IF NOT EXISTS `VideosNew` " +
                            "(`ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                            " `CreationDate` INTEGER NOT NULL, " +
                            "`AlbumId` INTEGER NOT NULL," +
                            " `FileName` TEXT, " +
                            "`MimeType` TEXT," +
                            " `VideoLength` INTEGER NOT NULL," +
                            " FOREIGN KEY(`AlbumId`) REFERENCES `Albums`(`ID`) ON UPDATE NO ACTION ON DELETE CASCADE )"
                )

                var cursor2: Cursor? = null
                try {
                    cursor2 = database.query("SELECT * FROM Videos")
                    if (cursor2!!.moveToFirst()) {
                        do {
                            val creationDateStr: String? =
                                cursor2.getString(cursor2.getColumnIndex("CreationDate"))
                            val creationDate: Long
                            if (creationDateStr == null) {
                                // Default to the current time if no CreationDate is available
                                val defaultDate = Date()
                                creationDate = defaultDate.time
                            } else {
                                // Try parsing the date from the old format to the new format
                                val sdf = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)

                                var date: Date? = null
                                try {
                                    date = sdf.parse(creationDateStr)
                                } catch (e: ParseException) {
                                    FirebaseCrashlytics.getInstance().recordException(e)
                                }

                                // A date in another format falls back to the current time too.
                                creationDate = (date ?: Date()).time
                            }
                            val values = ContentValues()
                            val columnNames = cursor2.columnNames

                            for (i in columnNames.indices) {
                                if (cursor2.getColumnName(i) == "CreationDate") {
                                    values.put("CreationDate", creationDate)
                                } else if (cursor2.getColumnName(i) == "ID") {
                                    // The scheme matches the photos but uses .mp4. Example: ID 7
                                    // means the file 7.mp4 becomes <uuid>.mp4, and the thumbnail
                                    // named 7 becomes <uuid>.mp4.jpg.
                                    val oldVideoName =
                                        cursor2.getInt(i).toString() + ".mp4"
                                    val videoFile = VideoCryptoFile(oldVideoName)

                                    val newFileName = (
                                            UUID.randomUUID()
                                                .toString() + ".mp4"
                                            )


                                    // The video must rename; its thumbnail follows it, and a
                                    // missing thumbnail does not drop the row of a renamed video.
                                    if (videoFile.rename(newFileName)) {
                                        ThumbnailCryptoFile(
                                            cursor2.getInt(i).toString()
                                        ).rename(
                                            "$newFileName.jpg"
                                        )
                                        values.put("FileName", newFileName)
                                        values.put("ID", cursor2.getInt(i))
                                    } else {
                                        // As with photos, this leaves only the column loop, and
                                        // the row is skipped at the ID check below.
                                        break
                                    }
                                } else {
                                    when (cursor2.getType(i)) {
                                        Cursor.FIELD_TYPE_NULL -> values.putNull(
                                            columnNames[i]
                                        )

                                        Cursor.FIELD_TYPE_INTEGER -> values.put(
                                            columnNames[i], cursor2.getLong(i)
                                        )

                                        Cursor.FIELD_TYPE_FLOAT -> values.put(
                                            columnNames[i], cursor2.getDouble(i)
                                        )

                                        Cursor.FIELD_TYPE_STRING -> values.put(
                                            columnNames[i],
                                            cursor2.getString(i)
                                        )

                                        Cursor.FIELD_TYPE_BLOB -> values.put(
                                            columnNames[i], cursor2.getBlob(i)
                                        )
                                    }
                                }
                            }
                            if (values.get("ID") != null) {
                                database.insert("VideosNew", SQLiteDatabase.CONFLICT_FAIL, values)
                            }
                        } while (cursor2.moveToNext())
                    }
                } finally {
                    cursor2?.close()
                }

                // Now drop the old Videos table and rename VideosNew to Videos
                database.execSQL("DROP TABLE Videos")
                // After the rename, Videos holds a UUID FileName for every copied row, matching
                // the renamed files.
                database.execSQL("ALTER TABLE VideosNew RENAME TO Videos")
                // Like the photo index, this name must match what VideoItem declares for Room's
                // schema check.
                database.execSQL("CREATE INDEX `my_index_videoAlbumId` ON `Videos` (`AlbumId`)")
            }
        }

        /**
         * Adds nullable columns, which SQLite allows on existing rows without a default, so old
         * rows read NULL for the new fields.
         */
        private val migration2To3: Migration = object : Migration(2, 3) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Photos ADD COLUMN RealCreationDate INTEGER")
                db.execSQL("ALTER TABLE Photos ADD COLUMN OriginalPath TEXT")
                db.execSQL("ALTER TABLE Videos ADD COLUMN RealCreationDate INTEGER")
                db.execSQL("ALTER TABLE Videos ADD COLUMN OriginalPath TEXT")
                // Main album names in upgraded files are overwritten with the fixed text 'Photos',
                // whatever they were before.
                db.execSQL("UPDATE Albums SET Album = 'Photos' WHERE IsMainAlbum=1")
                // Only the video column is added here, since mostRecentPicIdInAlbum already exists
                // from migration1To2.
                db.execSQL("ALTER TABLE Albums ADD COLUMN mostRecentVidIdInAlbum INTEGER")
            }
        }

        /**
         * All cloud columns start as NULL on existing rows. The DAOs count CloudStatus IS NULL as
         * pending until a status is written.
         */
        private val migration3To4: Migration = object : Migration(3, 4) {
            override fun migrate(db: SupportSQLiteDatabase) {
                db.execSQL("ALTER TABLE Photos ADD COLUMN CloudStatus INTEGER")
                db.execSQL("ALTER TABLE Photos ADD COLUMN CloudDownloadUrl TEXT")
                db.execSQL("ALTER TABLE Photos ADD COLUMN CloudSessionUri TEXT")
                db.execSQL("ALTER TABLE Photos ADD COLUMN MD5Hash TEXT")
                db.execSQL("ALTER TABLE Photos ADD COLUMN USN INTEGER")
                db.execSQL("ALTER TABLE Photos ADD COLUMN progressPercentage INTEGER")
                db.execSQL("ALTER TABLE Videos ADD COLUMN CloudStatus INTEGER")
                db.execSQL("ALTER TABLE Videos ADD COLUMN CloudDownloadUrl TEXT")
                db.execSQL("ALTER TABLE Videos ADD COLUMN CloudSessionUri TEXT")
                db.execSQL("ALTER TABLE Videos ADD COLUMN MD5Hash TEXT")
                db.execSQL("ALTER TABLE Videos ADD COLUMN USN INTEGER")
                db.execSQL("ALTER TABLE Videos ADD COLUMN progressPercentage INTEGER")
                db.execSQL("ALTER TABLE Albums ADD COLUMN CloudStatus INTEGER")
                db.execSQL("ALTER TABLE Albums ADD COLUMN USN INTEGER")
                // SQLite requires a default for a NOT NULL column added by ALTER TABLE. The loop
                // below then replaces that default in every existing row.
                db.execSQL("ALTER TABLE Albums ADD COLUMN AlbumUUID TEXT NOT NULL DEFAULT ''")
                // use closes the cursor even if an UPDATE throws.
                db.query("SELECT ID FROM Albums").use { cursor ->
                    if (cursor.moveToFirst()) {
                        do {
                            val newUuid =
                                UUID.randomUUID()
                                    .toString()
                            // Each row gets its own random UUID spliced into the SQL text. UUID
                            // strings hold only hex digits and dashes, so the quotes are enough.
                            // The ID read as text is spliced unquoted, so it compares as a number.
                            db.execSQL(
                                "UPDATE Albums SET AlbumUUID = '" + newUuid + "' WHERE ID = " + cursor.getString(
                                    0
                                )
                            )
                        } while (cursor.moveToNext())
                    }
                }
            }
        }

        /**
         * Existing albums get the defaults DateAdded and Descending by their codes. The codes are
         * read from the enums when the migration runs and written into the SQL as literals.
         */
        private val migration4To5: Migration = object : Migration(4, 5) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add the SortField column with default value = MediaSortField.DateAdded.code
                db.execSQL(
                    "ALTER TABLE Albums ADD COLUMN SortField INTEGER NOT NULL DEFAULT ${MediaSortField.DateAdded.code}"
                )

                // Add the SortOrder column with default value = SortOrder.Descending.code
                db.execSQL(
                    "ALTER TABLE Albums ADD COLUMN SortOrder INTEGER NOT NULL DEFAULT ${SortOrder.Descending.code}"
                )
            }
        }

        private val migration5To6: Migration = object : Migration(5, 6) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Only Photos is changed: rows in status 2 that already have a USN become 0, the
                // SYNCED code. Rows in status 2 with no USN stay as they are.
                db.execSQL("UPDATE Photos SET CloudStatus=0 WHERE CloudStatus = 2 AND USN IS NOT NULL")
            }
        }

        /**
         * No statement runs here, but the object must still be registered: without a step from 6
         * to 7, Room could not open a version 6 file at version 9.
         */
        private val migration6To7: Migration = object : Migration(6, 7) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // No schema changes in this version
            }
        }

        /**
         * These are nullable columns, so existing rows keep NULL for both names.
         */
        private val migration7To8: Migration = object : Migration(7, 8) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Add new columns to Photos table
                db.execSQL("ALTER TABLE Photos ADD COLUMN OriginalDisplayName TEXT")
                db.execSQL("ALTER TABLE Photos ADD COLUMN OriginalBucketName TEXT")
                // Add new columns to Videos table
                db.execSQL("ALTER TABLE Videos ADD COLUMN OriginalDisplayName TEXT")
                db.execSQL("ALTER TABLE Videos ADD COLUMN OriginalBucketName TEXT")
            }
        }

        /**
         * Column names, types and nullability must match the BreakInAlert entity, since Room
         * checks the table after migrating. IF NOT EXISTS lets this run even when the table is
         * already there.
         */
        private val migration8To9: Migration = object : Migration(8, 9) {
            override fun migrate(db: SupportSQLiteDatabase) {
                // Create BreakInAlert table
                db.execSQL(
                    """
                    CREATE TABLE IF NOT EXISTS `BreakInAlert` (
                        `ID` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL,
                        `CreationDate` INTEGER NOT NULL,
                        `FileName` TEXT NOT NULL,
                        `IncorrectPin` INTEGER NOT NULL,
                        `LockType` INTEGER NOT NULL,
                        `Resolved` INTEGER NOT NULL
                    )
                """.trimIndent()
                )
            }
        }
    }
}
