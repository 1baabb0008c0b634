/*
 * Room DAO for the weblogevent table that inserts events, reads them oldest-first in bounded
 * batches and deletes them by id.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Dao
internal interface WebLogEventDao {
    /**
     * Ascending id order means the last row's id can be passed to deletes to drop exactly this
     * batch.
     */
    @Query("SELECT * FROM weblogevent ORDER BY ID ASC LIMIT :maxCount")
    suspend fun getAll(maxCount: Int): List<WebLogEvent>

    @Insert
    suspend fun insert(vararg events: WebLogEvent)

    /**
     * Deletes every row up to and including maxId.
     */
    @Query("DELETE FROM weblogevent where id <= :maxId")
    suspend fun deletes(maxId: Long)
}
