/*
 * Room DAO over the DownloadedFile table, keyed by path, with suspending lookup, replacing insert
 * and delete.
 */
package kr.co.sysavan.sspatcher.db

import androidx.room.Dao
import androidx.room.Delete
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kr.co.sysavan.sspatcher.db.entity.DownloadedFile

@Dao
internal interface DownloadedFileDao {
    /**
     * Null when no row has the path.
     */
    @Query("SELECT * FROM DownloadedFile WHERE path = :path")
    suspend fun getByPath(path: String): DownloadedFile?

    /** A file downloaded again replaces its record. */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insert(file: DownloadedFile)

    @Delete
    suspend fun delete(file: DownloadedFile)
}
