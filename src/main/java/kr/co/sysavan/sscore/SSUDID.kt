package kr.co.sysavan.sscore

import java.io.File
import java.util.UUID
import java.util.regex.Pattern
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kr.co.sysavan.sscore.ktx.readTextSafe
import kr.co.sysavan.sscore.ktx.writeTextSafe

/**
 * This class implement using ssudid, sspatcheruid to get UDID.
 *
 * The logic is getting UDID for priority order.
 * 1. Using UDID saved in sspatcheruid file. If not exist, go 2
 * 2. Using UDID when query to other app. If failed, go 3
 * 3. make UDID using UUID.
 *
 * If using SSUDID in multi process, only pass the UDID or use SSInterProcessDataProvider
 */
object SSUDID {
    const val SHAREDDATA_KEY_UDID = "SSUDID.ssudid"

    // sspatcheruid 가 위치하는 경로
    private const val UDID_COMMON_FOLDER_PATH = "sysavan/.common"
    // UDID가 저장되는 파일 이름
    private const val UDID_FILE_NAME_INTERNAL = "sspatcheruid"

    private val logger: SSLogger by lazy {
        SSLogger.getLogger {}
    }

    private var uniqueDeviceId: String = ""

    // Serializes loading and sharing of uniqueDeviceId.
    private val mutex = Mutex()

    /**
     * Needs at least four characters drawn from ASCII letters, digits and hyphens, so a UUID
     * string such as "123e4567-e89b-12d3-a456-426614174000" passes while blank or padded file text
     * fails.
     */
    private val UDIDPattern = Pattern.compile("^[0-9A-Za-z-]{4,}?$")

    /**
     * Copies the unique device id (from memory or the local file) to shared data if shared data has none.
     * Nothing is saved if no UDID is found.
     */
    internal suspend fun refreshForSharedData() {
        withContext(Dispatchers.IO) {
            mutex.withLock {
                // An existing shared value is never overwritten, so this only fills in a missing
                // entry.
                if (SSInterProcessDataProvider.getSharedValue(SHAREDDATA_KEY_UDID).isNullOrEmpty()) {
                    var udidValue = uniqueDeviceId
                    if (udidValue.isEmpty()) {
                        val commonFolder = File(SSShared.appctx.filesDir, UDID_COMMON_FOLDER_PATH)
                        udidValue = File(commonFolder, UDID_FILE_NAME_INTERNAL).readTextSafe() ?: ""
                    }

                    // Save UDID to shared data if there is value.
                    udidValue.takeIf { it.isNotEmpty() }?.let {
                        SSInterProcessDataProvider.setSharedValue(SHAREDDATA_KEY_UDID, it)
                    }
                }
            }
        }
    }

    @Deprecated("Use getSSUDIDAsync")
    @Throws(InterruptedException::class)
    fun getSSUDID(): String = runBlocking {
        getSSUDIDAsync()
    }

    @Suppress("unused")
    fun getSSUDIDAsync(callback: Function1<String, Unit>): Job =
        SSShared.applicationScope.launch {
            callback(getSSUDIDAsync())
        }

    /**
     * Holding the mutex across the file read and the generation step keeps concurrent callers from
     * each generating and writing a different UDID; later callers get the cached value.
     */
    suspend fun getSSUDIDAsync(): String = mutex.withLock {
        if (uniqueDeviceId.length > 0)
            return uniqueDeviceId

        // load UDID from file
        return withContext(Dispatchers.IO) {
            val commonFolder = File(SSShared.appctx.filesDir, UDID_COMMON_FOLDER_PATH)
            val udidFile = File(commonFolder, UDID_FILE_NAME_INTERNAL)
            // A missing or unreadable file reads as "", which fails validation and leads to a new
            // UDID being fetched or generated.
            val udidValue: String = (udidFile.readTextSafe() ?: "").also {
                if (isValidSSUDID(it)) {
                    uniqueDeviceId = it
                } else {
                    // Load something like UDID from other app. If failed, use UUID as new generated UDID
                    uniqueDeviceId = getUDIDFromOtherAppOrGenerate()
                    commonFolder.mkdirs()
                    // A failed write is only logged; the UDID stays in memory and shared data for
                    // this process, but the next process start will not find it in the file.
                    if (!udidFile.writeTextSafe(uniqueDeviceId)) {
                        logger.error("It's failed to write UDID in internal storage")
                    }
                }
            }

            // Save UDID to shared for multi-process access
            SSInterProcessDataProvider.setSharedValue(SHAREDDATA_KEY_UDID, uniqueDeviceId)

            logger.info("UDID : $uniqueDeviceId $udidValue")

            uniqueDeviceId
        }
    }

    /**
     * Empty input is rejected before matching, so the regex is never run on "".
     */
    internal fun isValidSSUDID(udid: String): Boolean {
        if (udid.isEmpty())
            return false

        return try {
            val matcher = UDIDPattern.matcher(udid)
            matcher.matches()
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

    /**
     * Get UDID from other app through SSInterProcessDataProvider, or make UUID if none is returned.
     */
    private suspend fun getUDIDFromOtherAppOrGenerate(): String {
        return SSInterProcessDataProvider.querySSUDID().also {
            logger.debug("UDID from Other app : $it")

            // The early return replaces the empty result from other apps with a random UUID, so
            // this function never returns an empty string.
            if (it.isEmpty()) {
                logger.debug("UDID is generated by using UUID")
                return UUID.randomUUID().toString()
            }
        }
    }
}
