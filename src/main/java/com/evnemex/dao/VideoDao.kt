/*
 * Reads and writes the Videos table with the same queries as the photo DAO. That covers album
 * listings that hide rows with CloudStatus 3, live totals, synced (0) and pending counts, lookups
 * by ID and file name, and the per-row updates for cloud upload state. SQL compares raw status
 * codes while Kotlin parameters go through Converters, so both must use the same codes.
 * resetUploadStatus sets code 10 back to NULL, which every pending query counts.
 */
package com.evnemex.dao

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Update
import com.evnemex.model.CloudStatus
import com.evnemex.model.VideoItem

@Dao
interface VideoDao {

    @Query("SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = :albumId")
    fun getVideosByAlbum(albumId: Int): List<VideoItem>

    /**
     * Counts every row, including those with CloudStatus 3 that the album lists hide.
     */
    @Query("SELECT COUNT(*) FROM Videos")
    fun getVideoCountLive(): LiveData<Int>

    @Query("SELECT * FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus != 3) AND AlbumId = :albumId")
    fun getVideosByAlbumLive(albumId: Int): LiveData<List<VideoItem>>


    @Query("SELECT COUNT(*) FROM Videos WHERE CloudStatus = 0")
    fun getVideoUploadCountLive(): LiveData<Int>

    /**
     * Includes code 10, which getPendingVideoIds leaves out. A video with code 10 counts here but
     * is not among getPendingVideoIds until resetUploadStatus sets it back to NULL.
     */
    @Query("SELECT COUNT(*) FROM Videos WHERE (CloudStatus IS NULL OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus = 6 OR CloudStatus = 10)")
    fun getPendingVideoCountLive(): LiveData<Int>

    @Query("SELECT * FROM Videos WHERE ID = :id")
    fun getVideoById(id: Long): VideoItem?

    @Query("SELECT * FROM Videos WHERE FileName = :fileName")
    fun getVideoByFileName(fileName: String): VideoItem?

    @Query("SELECT AlbumId FROM Videos WHERE ID = :videoId")
    fun getVideoAlbumId(videoId: Long): Int

    /**
     * Gives null when no row has this ID, so it serves as an existence check.
     */
    @Query("SELECT ID FROM Videos WHERE ID = :videoId")
    fun findVideoId(videoId: Long): Long?

    @Query("SELECT ID FROM Videos WHERE CloudStatus = 6 OR CloudStatus = 1 OR CloudStatus = 4 OR CloudStatus IS NULL")
    fun getPendingVideoIds(): List<Long>

    /**
     * Returns the new row ID, and a key clash replaces the existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(video: VideoItem): Long

    @Update
    fun updateVideo(video: VideoItem)

    /**
     * An empty list gives IN (), which matches no row.
     */
    @Query("UPDATE Videos SET albumId = :albumId WHERE ID in (:ids)")
    fun moveVideosToAlbum(albumId: Long, ids: List<Long>)

    @Query("DELETE FROM Videos WHERE ID = :id")
    fun deleteVideoById(id: Long)

    /**
     * Every status change also clears progress and session URI, and passing null clears the status
     * itself.
     */
    @Query("UPDATE Videos SET progressPercentage = NULL, CloudSessionUri = NULL, CloudStatus = :status WHERE ID = :id")
    fun updateCloudStatus(id: Long, status: CloudStatus?)

    /**
     * Unlike updateVideoCloudSession, this also stores the download URL and clears the session URI
     * and progress.
     */
    @Query("UPDATE Videos SET CloudStatus = 0, CloudSessionUri = NULL, progressPercentage = NULL, CloudDownloadUrl = :downloadUrl, USN = :usn, MD5Hash = :md5 WHERE ID = :id")
    fun updateVideoCloudInfo(id: Long, downloadUrl: String?, usn: Long, md5: String?)

    @Query("UPDATE Videos SET CloudStatus = 0, USN = :usn, MD5Hash = :md5 WHERE ID = :id")
    fun updateVideoCloudSession(id: Long, usn: Long, md5: String?)

    @Query("UPDATE Videos SET CloudSessionUri = :sessionUri WHERE ID = :id")
    fun updateVideoCloudSessionUri(id: Long, sessionUri: String?)

    @Query("UPDATE Videos SET progressPercentage = :progress WHERE ID = :id")
    fun updateVideoCloudProgress(id: Long, progress: Int?)

    /**
     * Leaves the hash, URL and session URI as they are.
     */
    @Query("UPDATE Videos SET CloudStatus = 0, USN = :usn WHERE ID = :id")
    fun updateVideoUsn(id: Long, usn: Long)

    @Query("UPDATE Videos SET FileName = :fileName WHERE ID = :id")
    suspend fun updateVideoFileName(id: Long, fileName: String)

    /**
     * Touches every row, since there is no WHERE clause.
     */
    @Query("""UPDATE Videos SET CloudStatus = NULL, CloudSessionUri = NULL, CloudDownloadUrl = NULL, USN = NULL, MD5Hash = NULL""")
    fun clearCloudInfo()

    /**
     * Videos once refused as too large (CloudStatus 10) become pending again.
     */
    @Query("""UPDATE Videos SET CloudStatus = NULL WHERE CloudStatus = 10""")
    fun resetUploadStatus()

}
