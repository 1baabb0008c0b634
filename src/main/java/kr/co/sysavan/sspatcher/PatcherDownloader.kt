/*
 * Downloads patch files on the IO dispatcher and checks files on disk against an expected MD5
 * hash, keeping a database record of path, size and checksum for each accepted file. download
 * replaces the target file, checks its hash and records it. isExistAndValid relies on that record,
 * so a later check compares only size and the stored checksum. An empty expected hash skips the
 * comparison in both methods.
 */
package kr.co.sysavan.sspatcher

import kotlin.io.copyTo
import kotlin.io.use
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.calcMD5
import kr.co.sysavan.sscore.ktx.newCallGet
import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.db.entity.DownloadedFile
import kr.co.sysavan.sspatcher.vo.DownloadElement

internal object PatcherDownloader {

    suspend fun download(item: DownloadElement): Boolean {
        return withContext(Dispatchers.IO) {
            val toFile = item.file
            try {
                val dao = PatcherDatabase.getInstance().downloadedFileDao()
                // The old copy is removed first, and every failure path below deletes the file
                // again, so a false result leaves nothing at the path.
                toFile.delete()

                val response = SSShared.okhttp3Client.newCallGet(item.safeUrl).awaitSuccessfulOnly()
                response.body?.use { body ->
                    toFile.outputStream().use { body.byteStream().copyTo(it) }
                }

                val fileCheckSum = toFile.calcMD5()!!
                val downloadedFile = DownloadedFile(toFile.absolutePath, toFile.length(), fileCheckSum)
                // Case is ignored, so an upper-case expected hash matches a lower-case computed
                // one; on mismatch no record is written.
                if (item.hash.isNotEmpty() && !item.hash.equals(fileCheckSum, true)) {
                    SSPatcher.logger.debug("Downloaded but checksum different. ${item.hash} != $fileCheckSum\n\t$item")
                    toFile.delete()
                    return@withContext false
                }

                dao.insert(downloadedFile)

                true
            } catch (e: Exception) {
                SSPatcher.logger.error("", e)
                toFile.delete()
                false
            }
        }
    }

    suspend fun isExistAndValid(item: DownloadElement, deleteIfInvalid: Boolean = true): Boolean {
        return withContext(Dispatchers.IO) dbCheck@ {
            val db = PatcherDatabase.getInstance()
            val dao = db.downloadedFileDao()

            val file = item.file
            val savedFile = dao.getByPath(file.absolutePath)
            assert(file.exists().not() || file.isFile)
            // A record for a missing file is dropped so it cannot vouch for a later file at that
            // path.
            if (file.exists().not()) {
                savedFile?.let {
                    dao.delete(it)
                }
                return@dbCheck false
            }

            // With no record, the file is hashed once and recorded only if it matches, so later
            // checks compare size alone. An empty expected hash, as in download, matches any file.
            val downloadedFile = savedFile ?: run {
                val checksum = file.calcMD5()
                if (checksum == null || (item.hash.isNotEmpty() && item.hash.equals(checksum, true).not())) {
                    if (deleteIfInvalid) {
                        file.delete()
                    }
                    return@dbCheck false
                }

                DownloadedFile(file.absolutePath, file.length(), checksum).apply {
                    dao.insert(this)
                }
            }

            // Example: a record of 1024 bytes against a 1000-byte file fails; the record is
            // deleted even when deleteIfInvalid is false.
            if (file.length() == downloadedFile.size &&
                (item.hash.isEmpty() || item.hash.equals(downloadedFile.checkSum, true))
            ) {
                true
            } else {
                if (deleteIfInvalid) {
                    file.delete()
                }
                dao.delete(downloadedFile)
                false
            }
        }
    }
}
