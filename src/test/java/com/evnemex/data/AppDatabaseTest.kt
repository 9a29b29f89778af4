package com.evnemex.data

import android.database.sqlite.SQLiteDatabase
import com.evnemex.EvneMexApp
import com.evnemex.TestVault
import com.evnemex.extensions.glide.PhotoCryptoFile
import com.evnemex.extensions.glide.ThumbnailCryptoFile
import com.evnemex.extensions.glide.VideoCryptoFile
import com.evnemex.model.CloudStatus
import com.evnemex.model.MediaSortField
import com.evnemex.model.SortOrder
import com.evnemex.utils.AppStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class AppDatabaseTest {
    @get:Rule
    val vault = TestVault()

    @Test
    fun newDatabaseIsVersion9WithTheTwoDefaultAlbums() {
        val database = vault.awaitAlbums(2)

        // A fresh install creates the database directly at the current version 9.
        assertEquals(9, database.openHelper.readableDatabase.version)
        val albums = vault.offMain { listOf(1L, 2L).map { database.albumDao().getAlbumById(it)!! } }
        // Album 1 is the main "Photos" album, and album 2 is "My album".
        assertEquals(listOf("Photos" to true, "My album" to false), albums.map { it.name to it.isMainAlbum })
    }

    @Test
    fun version4FileMigratesTo9WithItsRows() {
        // The file is written at the app's database path before getInstance opens it.
        val file = File(AppStorage.databasePath).also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Albums (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, IsMainAlbum INTEGER NOT NULL, Album TEXT, AlbumHashedPassword BLOB, CreationDate INTEGER NOT NULL, mostRecentPicIdInAlbum INTEGER, mediaCount INTEGER NOT NULL, mostRecentVidIdInAlbum INTEGER, CloudStatus INTEGER, USN INTEGER, AlbumUUID TEXT NOT NULL DEFAULT '')")
            // %s is where Videos adds its VideoLength column; for Photos it becomes empty.
            val media = "ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CreationDate INTEGER NOT NULL, AlbumId INTEGER NOT NULL, FileName TEXT, MimeType TEXT, %s RealCreationDate INTEGER, OriginalPath TEXT, CloudStatus INTEGER, CloudDownloadUrl TEXT, CloudSessionUri TEXT, MD5Hash TEXT, USN INTEGER, progressPercentage INTEGER, FOREIGN KEY(AlbumId) REFERENCES Albums(ID) ON UPDATE NO ACTION ON DELETE CASCADE"
            db.execSQL("CREATE TABLE Photos (${media.format("")})")
            db.execSQL("CREATE INDEX my_index_pictureAlbumId ON Photos (AlbumId)")
            db.execSQL("CREATE TABLE Videos (${media.format("VideoLength INTEGER NOT NULL,")})")
            db.execSQL("CREATE INDEX my_index_videoAlbumId ON Videos (AlbumId)")
            db.execSQL("INSERT INTO Albums (ID, IsMainAlbum, Album, CreationDate, mediaCount, AlbumUUID) VALUES (1, 1, 'Photos', 1000, 0, 'uuid-1')")
            // a photo downloading when the app was updated: version 6 marks it synced
            db.execSQL("INSERT INTO Photos (ID, CreationDate, AlbumId, FileName, MimeType, CloudStatus, USN) VALUES (7, 2000, 1, 'a.jpg', 'image/jpeg', 2, 5)")
            db.execSQL("INSERT INTO Videos (ID, CreationDate, AlbumId, FileName, MimeType, VideoLength) VALUES (3, 3000, 1, 'b.mp4', 'video/mp4', 1500)")
            // Marking the file as version 4 makes Room run every migration from 4 up to 9.
            db.version = 4
        }

        // Opening the database runs the migrations.
        val database = AppDatabase.getInstance(EvneMexApp.instance)

        assertEquals(9, database.openHelper.readableDatabase.version)
        vault.offMain {
            val photo = database.photoDao().getPhotoById(7)!!
            assertEquals("a.jpg" to CloudStatus.SYNCED, photo.title to photo.cloudStatus)
            assertEquals(1500L, database.videoDao().getVideoById(3)!!.duration)
            val album = database.albumDao().getAlbumById(1)!!
            assertEquals(listOf("uuid-1", MediaSortField.DateAdded, SortOrder.Descending), listOf(album.albumUUID, album.sortField, album.sortOrder))
            // A COUNT on a missing table would throw, so a first row shows the migration created
            // BreakInAlert.
            database.query("SELECT COUNT(*) FROM BreakInAlert", null).use { assertEquals(true, it.moveToFirst()) }
        }
    }

    @Test
    fun theRealVaultsFileCreatedWhileTheFakeVaultIsOpenGetsTheDefaultAlbums() {
        val database = AppDatabase.getInstance(EvneMexApp.instance)
        // The flag is app-wide, so finally resets it even when the test fails.
        EvneMexApp.instance.isFakeVaultActive = true
        try {
            vault.awaitAlbums(2, database)
            // Exactly the two default albums are created.
            assertEquals(2, vault.offMain { database.query("SELECT COUNT(*) FROM Albums", null).use { it.moveToFirst(); it.getInt(0) } })
        } finally {
            EvneMexApp.instance.isFakeVaultActive = false
        }
    }

    @Test
    fun version1FileWithDatesInAnotherFormatMigrates() {
        // A slash-separated text date; the other version 1 test uses a dash-separated one.
        version1File("12/03/2016 10:00", thumbnail = true)

        val database = AppDatabase.getInstance(EvneMexApp.instance)

        vault.offMain {
            assertEquals("Photos", database.albumDao().getAlbumById(1)!!.name)
            // The migrated rows' titles name files that exist, starting from files named after the
            // row ids.
            assertTrue(PhotoCryptoFile(database.photoDao().getPhotoById(7)!!.title!!).exists())
            assertTrue(VideoCryptoFile(database.videoDao().getVideoById(3)!!.title!!).exists())
        }
    }

    @Test
    fun version1VideoWithoutItsThumbnailKeepsItsRow() {
        // The video's thumbnail file is missing; the row must still survive the migration.
        version1File("2016-03-12 10:00:00", thumbnail = false)

        val database = AppDatabase.getInstance(EvneMexApp.instance)

        vault.offMain { assertTrue(VideoCryptoFile(database.videoDao().getVideoById(3)!!.title!!).exists()) }
    }

    /** A first-version file: text dates, files named by row ID (photo 7, video 3 and its thumbnail). */
    private fun version1File(date: String, thumbnail: Boolean) {
        val file = File(AppStorage.databasePath).also { it.parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            db.execSQL("CREATE TABLE Albums (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, IsMainAlbum INTEGER NOT NULL, Album TEXT, CreationDate TEXT)")
            db.execSQL("CREATE TABLE Photos (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CreationDate TEXT, AlbumId INTEGER NOT NULL, MimeType TEXT)")
            db.execSQL("CREATE TABLE Videos (ID INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, CreationDate TEXT, AlbumId INTEGER NOT NULL, MimeType TEXT, VideoLength INTEGER NOT NULL)")
            db.execSQL("INSERT INTO Albums (ID, IsMainAlbum, Album, CreationDate) VALUES (1, 1, 'Photos', ?)", arrayOf(date))
            db.execSQL("INSERT INTO Photos (ID, CreationDate, AlbumId, MimeType) VALUES (7, ?, 1, 'image/jpeg')", arrayOf(date))
            db.execSQL("INSERT INTO Videos (ID, CreationDate, AlbumId, MimeType, VideoLength) VALUES (3, ?, 1, 'video/mp4', 1500)", arrayOf(date))
            db.version = 1
        }
        // Only the files' presence is checked, so ten zero bytes are enough.
        File(PhotoCryptoFile("7.jpg").getAbsolutePath()).writeBytes(ByteArray(10))
        File(VideoCryptoFile("3.mp4").getAbsolutePath()).writeBytes(ByteArray(10))
        if (thumbnail) File(ThumbnailCryptoFile("3").getAbsolutePath()).writeBytes(ByteArray(10))
    }
}
