package kr.co.sysavan.sspatcher.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * How often an event popup was shown and OK'd, and when it was last shown (ms).
 */
@Entity
data class EventPopupRecord(
        @PrimaryKey val eventId: String,
        val exposedCount: Long = 0,
        val okClickCount: Long = 0,
        val lastExposedTime: Long = 0
)
