/*
 * Room DAO for per-event popup records keyed by eventId, with suspending lookup, insert-or-replace
 * and a full clear.
 */
package kr.co.sysavan.sspatcher.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord

@Dao
internal interface EventPopupRecordDao {
    /**
     * Null when the event has no record.
     */
    @Query("SELECT * FROM EventPopupRecord WHERE eventId = :eventId")
    suspend fun get(eventId: String): EventPopupRecord?

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    suspend fun insertOrUpdate(record: EventPopupRecord)

    @Query("DELETE FROM EventPopupRecord")
    suspend fun deleteAll()
}
