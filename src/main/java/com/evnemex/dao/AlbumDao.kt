package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update
import com.evnemex.model.Album
import com.evnemex.model.AlbumAndRecentPhoto
import com.evnemex.model.CloudStatus
import com.evnemex.model.MediaSortField
import com.evnemex.model.SortOrder

/**
 * Room data access for the Albums table, with live album lists that carry per-album photo and
 * video counts.
 */
@Dao
interface AlbumDao {

    /**
     * The counts come from correlated subqueries, so they match the Photos and Videos rows even
     * when the stored mediaCount column lags behind.
     */
    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Transaction
    @Query("""
        SELECT 
            a.ID, 
            a.IsMainAlbum, 
            com.evnemex.model.Album, 
            a.AlbumHashedPassword,
            a.CreationDate, 
            a.mostRecentPicIdInAlbum, 
            a.mostRecentVidIdInAlbum,
            a.mediaCount,
            (SELECT COUNT(*) FROM Photos p WHERE p.AlbumID = a.ID) AS photoCount,
            (SELECT COUNT(*) FROM Videos v WHERE v.AlbumID = a.ID) AS videoCount
        FROM Albums a
        ORDER BY a.CreationDate DESC
    """)
    /**
     * Albums are ordered newest first by CreationDate, which is stored as epoch milliseconds since
     * the version 2 migration.
     */
    fun getAllAlbums(): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * Returns every album whose IsMainAlbum differs from the given value, so passing 1 leaves out
     * the main album.
     */
    @Transaction
    @Query("SELECT * FROM Albums where IsMainAlbum != :type")
    fun getAlbumsByType(type: Int): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * REPLACE deletes any row with the same ID before inserting, so inserting an album that
     * already exists swaps out the whole row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAlbum(album: Album): Long

    @Query("DELETE FROM Albums where ID = :id")
    fun deleteAlbum(id: Long)

    @Query("DELETE FROM Albums where ID = :id")
    fun deleteAlbumById(id: Int)

    /**
     * The declared return type is non-null, so a missing ID cannot yield a null value here.
     */
    @Query("SELECT AlbumHashedPassword FROM Albums WHERE ID= :id")
    fun getAlbumPassword(id: Long): String

    @Update
    fun updateAlbum(album: Album)

    /**
     * The password column is a BLOB, which is why the value is bound as a ByteArray rather than a
     * String.
     */
    @Query("UPDATE Albums SET AlbumHashedPassword =:password WHERE ID=:id")
    fun setAlbumPassword(id: Int, password: ByteArray)

    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Transaction
    @Query("""
        SELECT 
            a.ID, 
            a.IsMainAlbum, 
            com.evnemex.model.Album, 
            a.AlbumHashedPassword,
            a.CreationDate, 
            a.mostRecentPicIdInAlbum, 
            a.mostRecentVidIdInAlbum,
            a.mediaCount,
            (SELECT COUNT(*) FROM Photos p WHERE p.AlbumID = a.ID) AS photoCount,
            (SELECT COUNT(*) FROM Videos v WHERE v.AlbumID = a.ID) AS videoCount
        FROM Albums a
        ORDER BY a.CreationDate DESC
    """)
    fun getAlbumSummaries(): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * Returns null when no album has this ID.
     */
    @Query("SELECT * FROM Albums WHERE ID = :id")
    fun getAlbumById(id: Long): Album?

    @Query("SELECT * FROM Albums WHERE ID = :id")
    fun observeAlbumById(id: Int): LiveData<Album?>

    @Query("UPDATE Albums SET mostRecentPicIdInAlbum = :imageId WHERE ID = :albumId")
    fun updateMostRecentPicId(albumId: Long, imageId: Long)

    @Query("DELETE FROM Albums")
    fun deleteAllAlbums()

    @Query("SELECT ID FROM Albums")
    fun getAlbumIds(): List<Int>

    /**
     * Matches on AlbumUUID, not on the display name kept in the Album column.
     */
    @Query("SELECT Count(AlbumUUID) FROM Albums where AlbumUUID = :name")
    fun countAlbumsByName(name: String): Int

    /**
     * Looks the album up by AlbumUUID, and the declared return type is non-null.
     */
    @Query("SELECT * FROM Albums where AlbumUUID = :name")
    fun getAlbumByName(name: String): Album

    @Query("UPDATE Albums Set Album =:rename where ID = :id")
    fun renameAlbum(id: Int,rename:String)

    /**
     * Unlike countAlbumsByName and getAlbumByName, this matches the display name in the Album
     * column.
     */
    @Query("DELETE FROM Albums where Album = :name")
    fun deleteAlbumByName(name: String)

    @Query("UPDATE Albums SET CloudStatus = :type WHERE ID = :id")
    fun setAlbumType(id: Long, type: CloudStatus)

    /**
     * CloudStatus 2 is compared as a raw code here, and only albums with that status and a USN
     * above the given value are deleted.
     */
    @Query("DELETE FROM Albums WHERE CloudStatus = 2 AND USN > :usn")
    suspend fun deleteByUsnGreaterThanZero(usn: Int)

    /**
     * Despite the name, this writes the sort settings for one album and returns nothing.
     */
    @Query("UPDATE Albums SET SortField = :sortField, SortOrder = :sortOrder WHERE ID = :id")
    suspend fun getAlbumsSorted(id: Int, sortField: MediaSortField, sortOrder: SortOrder)
}
