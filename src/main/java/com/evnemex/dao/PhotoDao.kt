package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem

/**
 * Room data access for the Photos table, covering album membership, cloud status and cloud sync
 * fields.
 */
@Dao
interface PhotoDao {

    /**
     * Takes an Int album ID, while updatePhotoAlbum and deletePhotos take a Long.
     */
    @Query("SELECT * FROM Photos WHERE AlbumId=:albumId")
    fun getPhotosByAlbum(albumId: Int): List<PhotoItem>

    @Query("SELECT ID FROM Photos")
    fun getPhotoIds(): List<Long>

    /**
     * The LiveData re-emits whenever the Photos table changes.
     */
    @Query("SELECT COUNT(*) FROM Photos")
    fun getPhotoCountLive(): LiveData<Int>
    @Query("SELECT * FROM Photos WHERE AlbumId=:albumId")
    fun getPhotosByAlbumLive(albumId: Int): LiveData<List<PhotoItem>>


    /**
     * Counts rows with the raw CloudStatus code 1; these codes must stay in step with
     * CloudStatus.fromCode.
     */
    @Query("SELECT COUNT(*) FROM Photos WHERE CloudStatus = 1")
    fun getPhotoUploadCountLive(): LiveData<Int>

    /**
     * Counts rows with the raw CloudStatus code 4.
     */
    @Query("SELECT COUNT(*) FROM Photos WHERE CloudStatus = 4")
    fun getPhotoDownloadCountLive(): LiveData<Int>

    /**
     * The declared return type is a non-null Int, so a missing row or a NULL status cannot come
     * back as null.
     */
    @Query("SELECT CloudStatus FROM PHOTOS where ID = :id")
    fun getPhotoCloudStatus(id : Long): Int

    @Query("SELECT * FROM Photos WHERE ID = :id")
    fun getPhotoById(id: Long): PhotoItem?

    @Query("SELECT * FROM Photos WHERE FileName = :fileName")
    fun getPhotoByFileName(fileName: String): PhotoItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertPhoto(photo: PhotoItem): Long

    /**
     * Passing null stores NULL, which clears the cloud status.
     */
    @Query("UPDATE Photos SET CloudStatus = :status WHERE ID = :id")
    fun updatePhotoCloudStatus(id: Long, status: Int?)

    /**
     * Writes the same CloudStatus column as updatePhotoCloudStatus, but through the enum
     * converter.
     */
    @Query("UPDATE Photos SET CloudStatus = :type WHERE ID = :id")
    fun updatePhotoMediaType(id: Long,type : CloudStatus)

    /**
     * Stores the hash, download URL and USN together in one statement.
     */
    @Query("UPDATE Photos SET MD5Hash = :hash, CloudDownloadUrl = :downloadUrl, USN = :usn WHERE ID = :id")
    fun updatePhotoCloudInfo(id: Long, downloadUrl: String, usn: Long, hash: String)

    /**
     * Keeps upload progress and the session URI in one row so an upload can be picked up again
     * later.
     */
    @Query("UPDATE Photos SET progressPercentage = :progress, CloudSessionUri = :sessionUri WHERE ID = :id")
    fun updatePhotoCloudSession(id: Long, progress: Long, sessionUri: String)

    @Query("UPDATE Photos SET FileName = :fileName WHERE ID = :id")
    fun updatePhotoFileName(id: Long, fileName: String)

    @Query("UPDATE Photos SET AlbumID = :albumId WHERE ID = :id")
    fun updatePhotoAlbum(id: Long, albumId: Long)

    /**
     * Matches the row by its primary key only.
     */
    @Delete
    fun deletePhoto(photo: PhotoItem)

    @Query("DELETE FROM Photos WHERE ID = :id")
    fun deletePhotoById(id: Long)

    /**
     * Keeps only the listed IDs within the album; every other photo in that album is deleted.
     */
    @Query("DELETE FROM Photos WHERE AlbumID = :albumId AND ID NOT IN (:ids)")
    fun deletePhotos(albumId: Long, ids: List<Long>)

    @Query("""DELETE FROM Photos""")
    fun deleteAllPhotos()

    /**
     * Returns null when the row is missing or its USN is NULL.
     */
    @Query("""SELECT USN FROM Photos where ID = :id""")
    fun getPhotoUsn(id : Long) :Long?

    @Query("""UPDATE Photos SET USN = :value where ID = :id""")
    suspend fun updatePhotoUsn(id : Long,value: String)
}
