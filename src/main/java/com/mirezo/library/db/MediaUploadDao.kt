/*
 * Room data access for MediaUploadInfo rows in the UploadInfo table; every method suspends, so
 * callers run them from coroutines.
 */
package com.mirezo.library.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.mirezo.library.net.response.MediaUploadInfo

@Dao
interface MediaUploadDao {

    /**
     * REPLACE swaps any row with a conflicting key for the new one, and the returned Long is the
     * inserted row id.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrReplace(mediaUploadInfo: MediaUploadInfo): Long

    @Delete
    suspend fun delete(mediaUploadInfo: MediaUploadInfo)

    /**
     * Returns null when no row matches; with several matches Room returns the first row.
     */
    @Query("select * from UploadInfo where destDir ==:destDir")
    suspend fun queryByDestDir(destDir: String): MediaUploadInfo?

    @Query("select * from UploadInfo")
    suspend fun queryAll(): List<MediaUploadInfo>
}
