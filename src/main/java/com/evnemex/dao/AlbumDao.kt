/*
 * Reads and writes the Albums table through Room. Three list queries share one projection: every
 * album column plus mediaCount, the number of the album's photo and video rows whose CloudStatus
 * is not 3, and the IDs of its newest photo and newest video by CreationDate. They differ only in
 * which albums they keep and in their order. The rest are single-row reads and updates by ID or
 * AlbumUUID, covering the password, name, sort and cloud sync fields.
 */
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

@Dao
interface AlbumDao {

    /**
     * Room reruns this LiveData query whenever Albums, Photos or Videos change. Example: 5 photos,
     * one with CloudStatus 3, plus 2 videos give mediaCount 6. The newest-ID subqueries do not
     * filter on CloudStatus, so that status 3 photo can still be mostRecentPicIdInAlbum.
     */
    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Transaction
    @Query("SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND IsMainAlbum = 0 ORDER BY ID DESC")
    /**
     * Albums other than the main one, newest ID first.
     */
    fun getNonMainAlbums(): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * Returns every album except the one with the given ID, the main album first.
     */
    @Transaction
    @Query("SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND ID != :albumId ORDER BY IsMainAlbum DESC, ID DESC")
    fun getAlbumsExcept(albumId: Int): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * Returns the new row ID. With REPLACE, a row that clashes on a key is replaced instead of the
     * insert failing.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertAlbum(album: Album): Long

    /**
     * The Photos and Videos tables built by migration1To2 reference Albums with ON DELETE CASCADE,
     * so their rows for this album are declared to go with it.
     */
    @Query("DELETE FROM Albums where ID = :id")
    fun deleteAlbumById(id: Long)

    /**
     * Null when no album has this ID.
     */
    @Query("SELECT albumUUID FROM Albums WHERE ID = :id")
    fun getUuidById(id: Long): String?

    @Update
    fun updateAlbum(album: Album)

    /**
     * A null password stores NULL, which has the same result as clearAlbumPassword.
     */
    @Query("UPDATE Albums SET AlbumHashedPassword =:password WHERE ID=:id")
    fun setAlbumPassword(id: Int, password: ByteArray?)

    /**
     * resetAlbumLock runs this same statement as a suspend function.
     */
    @Query("UPDATE Albums SET AlbumHashedPassword = null WHERE id = :id")
    fun clearAlbumPassword(id: Int)

    /**
     * IsMainAlbum DESC puts the main album (1) before the others (0), and higher IDs come first
     * after that. Only albums with CloudStatus 3 are left out.
     */
    @Suppress("AndroidUnresolvedRoomSqlReference")
    @Transaction
    @Query("SELECT *, (SELECT (SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Photos.AlbumId = Albums.ID) + (SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND Videos.AlbumId = Albums.ID)) AS mediaCount, (SELECT Photos.ID FROM Photos WHERE Photos.AlbumId = Albums.ID ORDER BY Photos.CreationDate DESC LIMIT 1) AS mostRecentPicIdInAlbum, (SELECT Videos.ID FROM Videos WHERE Videos.AlbumId = Albums.ID ORDER BY Videos.CreationDate DESC LIMIT 1) AS mostRecentVidIdInAlbum FROM Albums WHERE (CloudStatus IS NULL OR CloudStatus != 3) ORDER BY IsMainAlbum DESC, ID DESC")
    fun getAlbumSummaries(): LiveData<List<AlbumAndRecentPhoto>>

    /**
     * A blocking single-row read that gives null when the ID is absent.
     */
    @Query("SELECT * FROM Albums WHERE ID = :id")
    fun getAlbumById(id: Long): Album?

    @Query("SELECT * FROM Albums WHERE ID = :id")
    fun observeAlbumById(id: Int): LiveData<Album>

    /**
     * Marks the album synced (code 0) with the given USN in one statement.
     */
    @Query("UPDATE Albums SET CloudStatus = 0, USN = :usn WHERE ID = :albumId")
    fun updateUsn(albumId: Long, usn: Long)

    /**
     * There is no WHERE clause, so every album loses its status and USN at once.
     */
    @Query("UPDATE ALBUMS SET CloudStatus = NULL, USN = NULL")
    fun resetUsns()

    /**
     * NULL is included, which covers albums just reset by resetUsns.
     */
    @Query("SELECT ID FROM Albums WHERE CloudStatus = 6 OR CloudStatus IS NULL")
    fun getAlbumIds(): List<Int>

    /**
     * Matches on AlbumUUID, not on the display name kept in the Album column, and gives the
     * album's ID (0 when none matches).
     */
    @Query("SELECT ID FROM Albums WHERE AlbumUUID = :uuid")
    fun getAlbumIdByUuid(uuid: String): Int

    /**
     * Looks the album up by AlbumUUID; null when none matches.
     */
    @Query("SELECT * FROM Albums WHERE AlbumUUID = :albumUUID")
    fun getAlbumByUUID(albumUUID: String): Album?

    @Query("UPDATE Albums Set Album =:rename where ID = :id")
    fun renameAlbum(id: Int,rename:String)

    /**
     * Like getAlbumIdByUuid and getAlbumByUUID, this matches the AlbumUUID.
     */
    @Query("DELETE FROM Albums WHERE AlbumUUID = :uuid")
    fun deleteAlbumByUuid(uuid: String)

    /**
     * The status is bound as its code through Converters.toInt.
     */
    @Query("UPDATE Albums SET CloudStatus = :status WHERE ID = :id")
    fun setAlbumCloudStatus(id: Long, status: CloudStatus)

    /**
     * Resets the album lock: clears the password of the album with this ID.
     */
    @Query("UPDATE Albums SET AlbumHashedPassword = null WHERE id = :id")
    suspend fun resetAlbumLock(id: Int)

    /**
     * Writes the sort settings for one album and returns nothing.
     */
    @Query("UPDATE Albums SET SortField = :sortField, SortOrder = :sortOrder WHERE ID = :id")
    suspend fun setAlbumSort(id: Int, sortField: MediaSortField, sortOrder: SortOrder)
}
