/*
 * Declares the Room database that holds the downloaded-file and event-popup records, and hands out
 * one shared instance of it. The instance is built lazily from the app context in SSShared.
 * Coroutine callers go through getInstance, which reads the same instance on the IO dispatcher.
 */
package kr.co.sysavan.sspatcher.db

import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspatcher.db.entity.DownloadedFile
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord

/**
 * Changing a field of either entity changes the schema that PatcherDatabase_Impl checks on open,
 * so this version has to move with it.
 */
@Database(entities = [DownloadedFile::class, EventPopupRecord::class], version = 1)
internal abstract class PatcherDatabase : RoomDatabase() {
    abstract fun downloadedFileDao(): DownloadedFileDao
    abstract fun eventPopupRecordDao(): EventPopupRecordDao

    companion object {
        private const val DATABASE_NAME = "sspatcher_db"

        /** Built on first access, on the thread that touches it. */
        val instance: PatcherDatabase by lazy {
            // Kotlin's lazy is synchronized by default, so threads that reach it at the same time
            // still get a single build.
            Room.databaseBuilder(SSShared.appctx, PatcherDatabase::class.java, DATABASE_NAME).build()
        }

        /** The same database; its first build runs on Dispatchers.IO. */
        suspend fun getInstance(): PatcherDatabase {
            return withContext(Dispatchers.IO) {
                instance
            }
        }
    }
}
