/*
 * Lets installed apps share string key-value pairs and registered files with one another through a
 * content provider, and reads the same data back from other packages. Local values live in one
 * SharedPreferences file, and setSharedFile records a file's canonical path in a second one,
 * returning a content URI under this app's authority. SSContentProviderImpl serves both stores:
 * query answers key-value paths with "k"/"v" MatrixCursors, and openFile opens registered files
 * read-only. On the reading side, getSSIPCSupportedPkgNames discovers other packages by intent
 * action and keeps only those passing verifySignature, and the query functions call queryRaw on
 * each in discovery order. SSShared must be initialized before the lazy preferences are first
 * touched, which the provider's onCreate does.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.text.TextUtils
import android.webkit.MimeTypeMap

import androidx.core.content.edit
import androidx.core.content.pm.PackageInfoCompat

import java.io.File
import java.io.FileNotFoundException
import java.security.MessageDigest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.flow

import org.json.JSONObject

object SSInterProcessDataProvider {

    internal val logger: SSLogger by lazy {
        SSLogger.getLogger { }
    }


    /**
     * ACTION_SSIPDP_SHAREDDATA is the default discovery action of getSSIPCSupportedPkgNames;
     * ACTION_SSTESTMODE_SHAREDDATA is used only by queryTestMode.
     */
    private const val ACTION_SSIPDP_SHAREDDATA = "kr.co.sysavan.action.SSIPDP"
    private const val ACTION_SSTESTMODE_SHAREDDATA = "kr.co.sysavan.action.SSTESTMODE"


    /**
     * Two separate stores: the first holds the shared key-value pairs, and the second maps
     * canonical file paths to a JSON registration record whose key presence openFile checks.
     */
    private const val PREF_NAME_FOR_SHAREDVALUE = "ssipdataprovider"
    private const val PREF_NAME_FOR_SHAREDFILE = "ssipdataprovider_sharedfile"

    /**
     * Path prefixes placed right after the authority; queryRaw callers build them and
     * getUriMatchCode parses them, so changing one changes the URIs other packages must use.
     */
    private const val SUBPATH_KEYVALUE_V1 = "ss_keyvalue_v1"
    private const val SUBPATH_SHAREDFILE_V1 = "ss_sharedfile_v1"
    /**
     * Order matters: every reader takes the key from column 0 and the value from column 1.
     */
    private val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("k", "v")

    // MD5 fingerprints of trusted signing certificates
    val knownSignatures = setOf(
        "BD:6F:05:2B:92:93:B4:A6:9B:CA:60:52:C6:FE:28:B8",
        "A4:F6:2D:07:59:F2:D8:F0:CE:8E:65:83:49:30:9E:75",
        "2F:19:DE:2A:41:EE:19:A8:21:CB:CA:6E:40:7E:F4:E3",
        "54:2F:DE:0E:E2:DE:42:84:FB:18:7D:10:1E:34:EF:D5",
        "81:AE:6B:46:CF:5E:97:E0:9A:35:B9:F8:6A:06:6C:B3",
        "6D:36:FC:04:4B:9F:D3:0D:48:16:65:1F:7B:DD:C0:A8",
        "EA:53:0E:2F:58:09:78:05:78:CC:BC:E4:AF:A1:34:24",
        "7C:73:73:3B:1E:7F:A4:10:F9:D8:EE:C2:2A:C9:DC:FD",
        "CF:66:FB:C7:34:EC:40:95:E3:B9:9E:3B:B9:08:4C:8D",
        "82:1D:E9:E9:2E:56:29:13:61:C7:28:BA:1F:9D:5B:2B",
        "19:F8:12:95:DE:1F:BC:2E:05:6A:12:83:AE:CC:BF:6D",
        "0B:D6:BB:38:ED:59:8A:95:0B:CC:8C:AC:03:33:65:57",
    )


    /**
     * Lazy, so SSShared.appctx is read only on first access and must be initialized by then.
     */
    private val prefsForValue: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences(
            PREF_NAME_FOR_SHAREDVALUE, Context.MODE_PRIVATE
        )
    }

    private val prefsForFile: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences(
            PREF_NAME_FOR_SHAREDFILE, Context.MODE_PRIVATE
        )
    }

    @Synchronized
    fun setSharedValue(key: String, value: String) {
        prefsForValue.edit {
            putString(key, value)
        }
    }

    @Synchronized
    fun getSharedValue(key: String, defaultValue: String? = null): String? {
        return prefsForValue.getString(key, defaultValue) ?: defaultValue
    }

    @Synchronized
    fun getSharedValues(): Map<String, String> {
        // Returns a fresh copy. An entry whose value is not a String is logged and skipped, and an
        // outer failure returns whatever was collected so far.
        return HashMap<String, String>().apply {
            try {
                prefsForValue.all.forEach {
                    val key = it.key
                    val value = it.value
                    try {
                        put(key, value as String)
                    } catch (ex: Exception) {
                        logger.error("", ex)
                    }
                }
            } catch (ex: Exception) {
                logger.error("", ex)
            }
        }
    }

    @Synchronized
    fun setSharedFile(f: File): Uri? {
        // Missing paths and directories return null with nothing recorded.
        if (!f.exists() || f.isDirectory) {
            return null
        }

        return try {
            // canonicalPath resolves symlinks and "..", so the stored key has the same form as the
            // canonicalPath openFile computes for lookup.
            val path = f.canonicalPath

            // Only the registration time is stored; openFile looks only at whether the key exists,
            // not at this value.
            val value = JSONObject().apply {
                put("reg_time", System.currentTimeMillis())
            }
            prefsForFile.edit {
                putString(path, value.toString())
            }

            Uri.Builder().apply {
                scheme("content")
                authority(getSSIPDPSharedDataAuthority(SSShared.appctx.packageName))

                appendPath(SUBPATH_SHAREDFILE_V1)
                val pathSegment = Uri.encode(path, "/").trimStart('/')
                appendEncodedPath(pathSegment)
            }.build()
        } catch (ex: Exception) {
            // Any failure, such as an I/O error while resolving the canonical path, is logged and
            // yields null.
            logger.error("", ex)
            null
        }
    }


    /**
     * Provider and readers derive the authority the same way, e.g. "com.example.app" gives
     * "com.example.app.ssipdp".
     */
    fun getSSIPDPSharedDataAuthority(pkgName: String): String {
        return "${pkgName}.ssipdp"
    }

    internal fun getSSIPCSupportedPkgNames(action: String = ACTION_SSIPDP_SHAREDDATA): Set<String> {
        // The LinkedHashSet drops a package found through both a provider and an activity while
        // keeping discovery order, providers first.
        return LinkedHashSet<String>().apply {
            val pm = SSShared.appctx.packageManager

            val intent = Intent(action)
            val targetPkgNames = buildList {
                val providers = pm.queryIntentContentProviders(intent, 0)
                addAll(providers.map {
                    it.providerInfo.packageName
                })

                val activities = pm.queryIntentActivities(intent, 0)
                addAll(activities.map {
                    it.activityInfo.packageName
                })
            }

            logger.info("Use check signature : true")

            val myPkgName = SSShared.appctx.packageName
            // The app's own package is excluded so it never queries itself.
            val filtered = targetPkgNames.filter { pkgName ->
                pkgName != myPkgName
            }
            // A remaining package is kept only if verifySignature accepts it.
            filtered.forEach { pkgName ->
                if (verifySignature(pkgName)) {
                    add(pkgName)
                }
            }
        }
    }


    internal fun queryRaw(
        pkgName: String,
        subPath: String?,
        projection: Array<String>? = null,
        selection: String? = null,
        selectionArgs: Array<String>? = null,
        sortOrder: String? = null,
    ): Cursor? {
        val uriString = "content://" +
                getSSIPDPSharedDataAuthority(pkgName).run {
                    if (!TextUtils.isEmpty(subPath)) {
                        "$this/$subPath"
                    } else {
                        this
                    }
                }

        return SSShared.appctx.contentResolver.query(
            Uri.parse(uriString), projection, selection, selectionArgs, sortOrder
        )
    }


    /**
     * Any failure, such as a package that is not installed, yields an empty array instead of an
     * exception.
     */
    private fun getSignatures(pkgName: String): Array<Signature> {
        return try {
            PackageInfoCompat.getSignatures(
                SSShared.appctx.packageManager, pkgName
            ).toTypedArray()
        } catch (ex: Throwable) {
            emptyArray()
        }
    }

    /**
     * Hashes each signature with MD5 and formats it as uppercase colon-separated hex pairs so it
     * compares directly with knownSignatures entries. One match is enough to return true.
     */
    private fun isKnownSignatures(signatures: Array<Signature>): Boolean {
        for (signature in signatures) {
            val md = MessageDigest.getInstance("MD5").apply {
                update(signature.toByteArray())
            }

            // Masking with 0xff turns a signed byte such as -3 into 253 ("fd"), and padStart turns
            // 5 into "05". After uppercase, the bytes 0x0a and 0xff give "0A:FF".
            val dg = md.digest().joinToString(":") {
                ((it.toInt() and 0xff).toString(16).padStart(2, '0'))
            }.uppercase()

            if (knownSignatures.contains(dg)) {
                return true
            }
        }
        return false
    }


    /**
     * Accepts a package that has exactly one signature equal to this app's first signature, and
     * otherwise falls back to the fingerprint list. An exception is logged and gives false.
     */
    private fun verifySignature(pkgName: String): Boolean {
        try {
            val signatures = getSignatures(pkgName)

            val mySignatures = getSignatures(SSShared.appctx.packageName)

            if ((signatures.size == 1) && signatures[0] == mySignatures[0]) {

                return true
            }

            /// 알려진 서명 목록 확인.
            return isKnownSignatures(signatures)

        } catch (ex: Exception) {
            logger.error("", ex)
        }
        return false
    }

    /**
     * One row read from another package's provider, tagged with that package name; value is null
     * when the cursor column is null.
     */
    data class QueryResultItem(
        val pkgName: String, val key: String, val value: String?
    )

    /**
     * toMap keys by key alone, so when several packages return the same key, the later entry's
     * value replaces the earlier one at the first entry's position.
     */
    class QueryResultItemList : ArrayList<QueryResultItem>() {
        fun toMap(): Map<String, String?> {
            return LinkedHashMap<String, String?>().apply {
                this@QueryResultItemList.forEach {
                    put(it.key, it.value)
                }
            }
        }
    }

    /**
     * Reads the rows on Dispatchers.IO, appends them to the caller's list and closes the cursor
     * through use.
     */
    private suspend fun cursorToItemList(
        cursor: Cursor?, pkgName: String, itemList: QueryResultItemList
    ) = withContext(Dispatchers.IO) {
        cursor?.use {
            while (cursor.moveToNext()) {
                val key = cursor.getString(0)
                val value = cursor.getString(1)

                itemList.add(
                    QueryResultItem(
                        pkgName,
                        key,
                        value
                    )
                )
            }
        }
    }

    /**
     * Package discovery and queryRaw run on the caller's dispatcher; only reading the cursor moves
     * to IO.
     */
    suspend fun queryAll(): QueryResultItemList {
        return QueryResultItemList().apply {
            val pkgNames = getSSIPCSupportedPkgNames()
            for (pkgName in pkgNames) {
                queryRaw(pkgName, SUBPATH_KEYVALUE_V1)?.also {
                    cursorToItemList(it, pkgName, this)
                }
            }
        }
    }

    suspend fun queryByKey(key: String?): QueryResultItemList {
        return QueryResultItemList().apply {
            val pkgNames = getSSIPCSupportedPkgNames()
            for (pkgName in pkgNames) {
                // The key is placed into the path unencoded; a null key becomes the literal
                // segment "null".
                val subPath = "$SUBPATH_KEYVALUE_V1/$key"
                queryRaw(pkgName, subPath)?.also {
                    cursorToItemList(it, pkgName, this)
                }
            }
        }
    }

    /**
     * Cold flow: nothing is queried until it is collected, and each collection discovers packages
     * again. Rows are emitted as they are read, and use closes each cursor even if collection is
     * cancelled mid-package.
     */
    fun queryByKeyAsFlow(key: String): Flow<QueryResultItem> = flow<QueryResultItem> {
        val pkgNames = getSSIPCSupportedPkgNames()
        for (pkgName in pkgNames) {
            val subPath = "$SUBPATH_KEYVALUE_V1/$key"
            queryRaw(pkgName, subPath)?.use { cursor ->
                while (cursor.moveToNext()) {
                    val itemKey = cursor.getString(0)
                    val value = cursor.getString(1)

                    emit(
                        QueryResultItem(
                            pkgName, itemKey, value
                        )
                    )
                }
            }
        }
        // Reached only when every package was read without cancellation or exception.
        logger.debug("queryByKeyAsFlow('$key') is end")
    }


    /**
     * Returns the first valid UDID found while scanning packages in discovery order, or "" if none
     * is found.
     */
    internal suspend fun querySSUDID(): String = withContext(Dispatchers.IO) {
        var ssudid = ""

        try {
            for (pkgName in getSSIPCSupportedPkgNames()) {
                queryRaw(pkgName, "${SUBPATH_KEYVALUE_V1}/${SSUDID.SHAREDDATA_KEY_UDID}")?.use {
                    while (it.moveToNext()) {
                        try {
                            val k = it.getString(0)
                            val v = it.getString(1)

                            // Rows with another key or an invalid value are skipped. The loop
                            // breaks after the first row that passes both checks or throws.
                            if (SSUDID.SHAREDDATA_KEY_UDID != k) {
                                continue
                            }
                            if (!SSUDID.isValidSSUDID(v)) {
                                continue
                            }
                            ssudid = v
                        } catch (ex: Exception) {
                            logger.error("", ex)
                        }
                        break
                    }
                }
                // Stops at the first package that yielded a value.
                if (ssudid.isNotEmpty()) {
                    break
                }
            }
        } catch (ex: Exception) {
            logger.error("", ex)
        }

        ssudid
    }



    /**
     * For each package, the first row with the test-mode key sets testmode through toBoolean, so
     * "true" in any case gives true and anything else gives false. The break leaves only that
     * package's cursor, so the last package with such a row decides the result.
     */
    internal suspend fun queryTestMode(): Boolean = withContext(Dispatchers.IO) {
        var testmode = false
        try {
            getSSIPCSupportedPkgNames(ACTION_SSTESTMODE_SHAREDDATA).forEach { pkgName ->
                queryRaw(pkgName, "${SUBPATH_KEYVALUE_V1}/${SSTestMode.SHAREDDATA_KEY_TEST_MODE}")?.use {
                    while (it.moveToNext()) {
                        val k = it.getString(0)
                        val v = it.getString(1)
                        if (SSTestMode.SHAREDDATA_KEY_TEST_MODE == k) {
                            testmode = v.toBoolean()
                            break
                        }
                    }
                }
            }
        } catch (ex: Exception) {
            logger.error("", ex)
        }
        testmode
    }



    internal class SSContentProviderImpl : ContentProvider() {
        companion object {
            /**
             * Values returned by getUriMatchCode, with -1 for any other authority or path.
             */
            private const val URIMATCHCODE_KEYVALUE_V1_ALL = 1
            private const val URIMATCHCODE_KEYVALUE_V1_ONE = 2
            private const val URIMATCHCODE_SHAREDFILE_V1_ONE = 3
        }

        /**
         * Returns "" when context is null, and no URI authority equals that.
         */
        private fun getAuthorityName(): String {
            return context?.packageName?.run {
                getSSIPDPSharedDataAuthority(
                    this@run
                )
            } ?: ""
        }

        override fun onCreate(): Boolean {
            // Android runs a provider's onCreate before Application.onCreate, so the shared state
            // is initialized here. The UDID refresh is launched so that onCreate returns without
            // waiting for it.
            SSShared.initialize(context!!)

            SSShared.applicationScope.launch {
                SSUDID.refreshForSharedData()
            }

            return true
        }

        /**
         * Compares the authority case-insensitively and strips one leading slash from the path.
         * Examples: "/ss_keyvalue_v1/abc" gives ONE, while "/ss_keyvalue_v1" and
         * "/ss_keyvalue_v1/" give ALL. The ONE test must come first because its paths also start
         * with the ALL prefix.
         */
        private fun getUriMatchCode(uri: Uri): Int {
            if (getAuthorityName().equals(uri.authority, true)) {
                val path = uri.path.run {
                    if (!TextUtils.isEmpty(this)) {
                        if (this!!.get(0) == '/') {
                            this.substring(1)
                        } else {
                            this
                        }
                    } else {
                        this
                    }
                }!!

                return if (path.startsWith("${SUBPATH_KEYVALUE_V1}/") && path.length > "${SUBPATH_KEYVALUE_V1}/".length) {
                    URIMATCHCODE_KEYVALUE_V1_ONE
                } else if (path.startsWith(SUBPATH_KEYVALUE_V1)) {
                    URIMATCHCODE_KEYVALUE_V1_ALL
                } else if (path.startsWith(SUBPATH_SHAREDFILE_V1)) {
                    URIMATCHCODE_SHAREDFILE_V1_ONE
                } else {
                    -1
                }
            } else {
                return -1
            }
        }

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?
        ): Cursor? {
            // Unmatched URIs get a null cursor rather than an empty one.
            return when (getUriMatchCode(uri)) {
                URIMATCHCODE_KEYVALUE_V1_ALL -> {
                    MatrixCursor(COLUMN_NAMES_KEYVALUE_V1).apply {
                        val sharedValues = getSharedValues()
                        sharedValues.keys.forEach {
                            addRow(
                                arrayOf<Any?>(
                                    it, sharedValues[it]
                                )
                            )
                        }
                    }
                }

                URIMATCHCODE_KEYVALUE_V1_ONE -> {
                    // Uses the decoded last segment as the key, so "ss_keyvalue_v1/a/b" looks up
                    // "b". A missing key gives an empty cursor, not null.
                    uri.lastPathSegment?.let {
                        MatrixCursor(COLUMN_NAMES_KEYVALUE_V1).apply {
                            getSharedValue(it)?.let { v ->
                                addRow(arrayOf<Any?>(it, v))
                            }
                        }
                    }

                }

                else -> {
                    null
                }
            }
        }

        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor? {
            return if (getUriMatchCode(uri) == URIMATCHCODE_SHAREDFILE_V1_ONE) {
                // Inverse of setSharedFile's URI: strips "/ss_sharedfile_v1/" and restores the
                // leading slash. uri.path is already decoded, so "%20" is back to a space.
                val filePath = uri.path.run {
                    this!!.substring("/${SUBPATH_SHAREDFILE_V1}/".length).run {
                        if (!startsWith("/")) {
                            "/$this"
                        } else {
                            this
                        }
                    }
                }
                val f = File(filePath)
                // Only files registered through setSharedFile may be opened.
                if (!prefsForFile.contains(f.canonicalPath)) {
                    throw FileNotFoundException(filePath)
                }
                // The requested mode is ignored, and the file is always opened read-only.
                ParcelFileDescriptor.open(
                    f, ParcelFileDescriptor.MODE_READ_ONLY
                )
            } else {
                // ContentProvider's default openFile throws FileNotFoundException.
                super.openFile(uri, mode)
            }
        }

        override fun getType(uri: Uri): String? {
            return if (getUriMatchCode(uri) == URIMATCHCODE_SHAREDFILE_V1_ONE) {
                // Takes the text after the last '.' in the whole path, e.g. "a/b.tar.gz" gives
                // "gz". With no dot, the whole path is passed in, no type is found, and the result
                // falls back to application/octet-stream.
                val extension = uri.path?.split(".")?.last()
                extension?.let {
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension(it)
                } ?: "application/octet-stream"
            } else {
                null
            }
        }

        /**
         * Cross-process writes are not supported: delete and update report 0 rows, and insert
         * returns null. Values change only through setSharedValue in this process.
         */
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
            return 0
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            return null
        }

        override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<out String>?
        ): Int {
            return 0
        }
    }



    internal class FilterActivity : Activity()
}
