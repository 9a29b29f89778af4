package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evnemex.model.CloudStatus
import com.evnemex.model.PhotoItem

/**
 * Room data access for the Photos table, covering album membership, cloud status and cloud sync
 * fields.
 */
@Dao
interface PhotoDao {

    /**
     * Photos waiting for deletion in the cloud (CloudStatus 3) are left out.
     */
    @Query("SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = :albumId")
    fun getPhotosByAlbum(albumId: Int): List<PhotoItem>

    /**
     * The LiveData re-emits whenever the Photos table changes.
     */
    @Query("SELECT COUNT(*) FROM Photos")
    fun getPhotoCountLive(): LiveData<Int>
    @Query("SELECT * FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = :albumId")
    fun getPhotosByAlbumLive(albumId: Int): LiveData<List<PhotoItem>>


    /**
     * Counts rows with the raw CloudStatus code 0 (SYNCED); these codes must stay in step with
     * CloudStatus.fromCode.
     */
    @Query("SELECT COUNT(*) FROM Photos WHERE CloudStatus = 0")
    fun getPhotoUploadCountLive(): LiveData<Int>

    /**
     * Counts the photos not backed up yet: no status, or 1, 4, 6 or 10.
     */
    @Query("SELECT COUNT(*) FROM Photos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)")
    fun getPendingPhotoCountLive(): LiveData<Int>

    @Query("SELECT * FROM Photos WHERE ID = :id")
    fun getPhotoById(id: Long): PhotoItem?

    @Query("SELECT * FROM Photos WHERE FileName = :fileName")
    fun getPhotoByFileName(fileName: String): PhotoItem?

    @Query("SELECT AlbumId FROM Photos WHERE ID = :photoId")
    fun getPhotoAlbumId(photoId: Long): Int

    @Query("SELECT ID FROM Photos WHERE ID = :photoId")
    fun findPhotoId(photoId: Long): Long?

    @Query("SELECT ID FROM Photos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL")
    fun getPendingPhotoIds(): List<Long>

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(photo: PhotoItem): Long

    @Update
    fun updatePhoto(photo: PhotoItem)

    @Query("UPDATE Photos SET albumId = :albumId WHERE ID in (:ids)")
    fun movePhotosToAlbum(albumId: Long, ids: List<Long>)

    /**
     * Passing null stores NULL, which clears the cloud status; progress and session URI are
     * cleared too.
     */
    @Query("UPDATE Photos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = :status WHERE ID = :id")
    fun updateCloudStatus(id: Long, status: CloudStatus?)

    /**
     * Stores the download URL, USN and hash together in one statement, as SYNCED.
     */
    @Query("UPDATE Photos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = :downloadUrl, USN = :usn, MD5Hash = :md5 WHERE ID = :id")
    fun updatePhotoCloudInfo(id: Long, downloadUrl: String?, usn: Long, md5: String?)

    /**
     * Marks the photo SYNCED with the given USN and hash.
     */
    @Query("UPDATE Photos SET CloudStatus = 0, USN = :usn, MD5Hash = :md5 WHERE ID = :id")
    fun updatePhotoCloudSession(id: Long, usn: Long, md5: String?)

    @Query("UPDATE Photos SET CloudSessionUri = :sessionUri WHERE ID = :id")
    fun updatePhotoCloudSessionUri(id: Long, sessionUri: String?)

    @Query("UPDATE Photos SET progressPercentage = :progress WHERE ID = :id")
    fun updatePhotoCloudProgress(id: Long, progress: Int?)

    @Query("UPDATE Photos SET CloudStatus = 0, USN = :usn WHERE ID = :id")
    fun updatePhotoUsn(id: Long, usn: Long)

    @Query("UPDATE Photos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL")
    fun clearCloudInfo()

    @Query("UPDATE Photos SET FileName = :fileName WHERE ID = :id")
    suspend fun updatePhotoFileName(id: Long, fileName: String)

    @Query("DELETE FROM Photos WHERE ID = :id")
    fun deletePhotoById(id: Long)
}
