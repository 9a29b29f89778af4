package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.evnemex.model.CloudStatus
import com.evnemex.model.VideoItem

/**
 * Room data access for the Videos table, mirroring PhotoDao.
 */
@Dao
interface VideoDao {

    /**
     * Takes an Int album ID, while updateVideoAlbum and deleteVideos take a Long.
     */
    @Query("SELECT * FROM Videos WHERE AlbumId=:albumId")
    fun getVideosByAlbum(albumId: Int): List<VideoItem>

    @Query("SELECT ID FROM Videos")
    fun getVideoIds(): List<Long>

    /**
     * The LiveData re-emits whenever the Videos table changes.
     */
    @Query("SELECT COUNT(*) FROM Videos")
    fun getVideoCountLive(): LiveData<Int>

    @Query("SELECT * FROM Videos WHERE AlbumId=:albumId")
    fun getVideosByAlbumLive(albumId: Int): LiveData<List<VideoItem>>


    /**
     * Counts rows with the raw CloudStatus code 1.
     */
    @Query("SELECT COUNT(*) FROM Videos WHERE CloudStatus = 1")
    fun getVideoUploadCountLive(): LiveData<Int>

    /**
     * Counts rows with the raw CloudStatus code 4.
     */
    @Query("SELECT COUNT(*) FROM Videos WHERE CloudStatus = 4")
    fun getVideoDownloadCountLive(): LiveData<Int>

    /**
     * The declared return type is a non-null Int, so a missing row or a NULL status cannot come
     * back as null.
     */
    @Query("SELECT CloudStatus FROM Videos WHERE ID = :id")
    fun getVideoCloudStatus(id: Long): Int

    /**
     * Returns null when no video has this ID.
     */
    @Query("SELECT * FROM Videos WHERE ID = :id")
    fun getVideoById(id: Long): VideoItem?

    @Query("SELECT * FROM Videos WHERE FileName = :fileName")
    fun getVideoByFileName(fileName: String): VideoItem?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insertVideo(video: VideoItem): Long

    /**
     * Matches the row by its primary key only.
     */
    @Delete
    fun deleteVideo(video: VideoItem)

    @Query("DELETE FROM Videos WHERE ID = :id")
    fun deleteVideoById(id: Long)

    /**
     * Keeps only the listed IDs within the album; every other video in that album is deleted.
     */
    @Query("DELETE FROM Videos WHERE AlbumID = :albumId AND ID NOT IN (:ids)")
    fun deleteVideos(albumId: Long, ids: List<Long>)

    /**
     * Passing null stores NULL, which clears the cloud status.
     */
    @Query("UPDATE Videos SET CloudStatus = :status WHERE ID = :id")
    fun updateVideoCloudStatus(id: Long, status: Int?)

    /**
     * Writes the same column as updateVideoCloudStatus, but through the enum converter.
     */
    @Query("UPDATE Videos SET CloudStatus = :type WHERE ID = :id")
    fun updateVideoMediaType(id: Long, type: CloudStatus)

    /**
     * Stores the hash, download URL and USN together in one statement.
     */
    @Query("UPDATE Videos SET MD5Hash = :hash, CloudDownloadUrl = :downloadUrl, USN = :usn WHERE ID = :id")
    fun updateVideoCloudInfo(id: Long, downloadUrl: String, usn: Long, hash: String)

    /**
     * Keeps upload progress and the session URI in one row so an upload can be picked up again
     * later.
     */
    @Query("UPDATE Videos SET progressPercentage = :progress, CloudSessionUri = :sessionUri WHERE ID = :id")
    fun updateVideoCloudSession(id: Long, progress: Long, sessionUri: String)

    @Query("UPDATE Videos SET FileName = :fileName WHERE ID = :id")
    fun updateVideoFileName(id: Long, fileName: String)

    @Query("UPDATE Videos SET AlbumID = :albumId WHERE ID = :id")
    fun updateVideoAlbum(id: Long, albumId: Long)

    @Query("""DELETE FROM Videos""")
    fun deleteAllVideos()

    /**
     * Clears status 2 to NULL on every video at once.
     */
    @Query("""UPDATE Videos set CloudStatus = NULL Where CloudStatus = 2""")
    fun resetVideoSync()


    /**
     * Returns null when the row is missing or its USN is NULL.
     */
    @Query("""SELECT USN FROM Videos where ID = :id""")
    fun getVideoUsn(id : Long) :Long?

}
