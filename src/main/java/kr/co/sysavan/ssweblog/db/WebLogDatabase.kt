/*
 * Room database of WebLogEvent rows at schema version 1, built once on first use from the shared
 * application context under a fixed file name; callers reach its DAO through getInstance.
 */
package kr.co.sysavan.ssweblog.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared.appctx
import kr.co.sysavan.ssweblog.db.entity.WebLogEvent

@Database(entities = [WebLogEvent::class], version = 1)
internal abstract class WebLogDatabase : RoomDatabase() {
    abstract fun webLogEventDao(): WebLogEventDao

    companion object {
        private const val DATABASE_NAME = "ssweblog_db"

        private val db by lazy {
            Room.databaseBuilder(
                appctx,
                WebLogDatabase::class.java,
                DATABASE_NAME
            ).build()
        }

        /**
         * Reads the lazy property on Dispatchers.IO, so the first database build runs off the
         * caller's thread; later calls return the same instance.
         */
        suspend fun getInstance(): WebLogDatabase {
            return withContext(Dispatchers.IO){
                db
            }
        }
    }
}
