package kr.co.sysavan.sspatcher.db.entity

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A downloaded file that passed its check: its absolute path, size and MD5.
 */
@Entity
data class DownloadedFile(
        @PrimaryKey val path: String,
        val size: Long,
        val checkSum: String
)
