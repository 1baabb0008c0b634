/*
 * Declares the Room row type for the WebLogEvent table, each row holding one event as a JSON
 * string.
 */
package kr.co.sysavan.ssweblog.db.entity

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * The default id of 0 lets Room assign the next key on insert.
 */
@Entity(tableName = "WebLogEvent")
class WebLogEvent(
        @ColumnInfo(name = "event_json") val eventJson: String,
        @PrimaryKey(autoGenerate = true) val id: Long = 0
)
