package kr.co.sysavan.ssweblog.db

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Dao
internal interface WebLogEventDao {
    /**
     * Returns the oldest events first, at most maxCount rows.
     */
    @Query("select * from XP_eventlog order by _id limit :maxCount")
    suspend fun getAll(maxCount: Int): List<WebLogEvent>

    @Insert
    suspend fun insert(vararg events: WebLogEvent)

    /**
     * Deletes at most 90 of the oldest rows with _id strictly below maxId per call.
     */
    @Query("DELETE FROM XP_eventlog WHERE _id in (SELECT _id FROM XP_eventlog where _id < :maxId order by _id asc limit 90)")
    suspend fun deletes(maxId: Long)
}
