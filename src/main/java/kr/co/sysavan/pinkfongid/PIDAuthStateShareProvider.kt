/*
 * Shares a small key-value store of sign-in state among installed apps that pass a signature
 * check. Values live in private shared preferences, and each app publishes them through the nested
 * content provider at its package name plus ".pidassp". Peers are found by asking the package
 * manager which packages declare a provider or activity for the shared action. queryPrefer reads
 * from up to three peers and keeps the copy with the newest update time. updateToAll pushes values
 * to every peer, and the provider answers only verified callers.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.Signature
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import androidx.core.content.pm.PackageInfoCompat
import java.security.MessageDigest
import kotlinx.coroutines.launch
import kr.co.sysavan.sscore.SSInterProcessDataProvider
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared

@Suppress("unused")
object PIDAuthStateShareProvider {
    private val logger by lazy { SSLogger.getLogger { } }
    private const val ACTION_PIDASSP_SHAREDDATA = "kr.co.sysavan.action.PIDASSP"
    private const val SUBPATH_KEYVALUE_V1 = "keyvalue_v1"
    private val COLUMN_NAMES_KEYVALUE_V1 = arrayOf("", "")
    const val URIMATCHCODE_KEYVALUE_V1_ALL = 1
    /**
     * Reserved key holding epoch milliseconds of the last write that asked to stamp it;
     * queryPrefer compares it across peers and treats a missing value as 0.
     */
    const val KEYNAME_UPDATETIME = "__UPDATE_TIME__"

    /**
     * isKnownSignatures looks up computed digests verbatim, so entries must use its exact
     * uppercase, colon-separated hex format.
     */
    private val knownSignatures: Set<String> = SSInterProcessDataProvider.knownSignatures

    /**
     * Lazy, so SSShared.appctx is read on first access rather than when the object is loaded.
     */
    private val pref by lazy {
        SSShared.appctx
            .getSharedPreferences("pidauthstateshareprovider", Context.MODE_PRIVATE)
    }

    @JvmStatic
    @Synchronized
    fun setSharedValue(kv: ContentValues, changeUpdateTime: Boolean) {
        // All values go into one editor; an unsupported type such as a Boolean or byte array
        // throws before apply, so none of this call's values are written.
        val editor = pref.edit()
        kv.keySet().forEach {
            val value = kv[it]
            when (value) {
                is String -> {
                    editor.putString(it, value)
                }
                is Int, is Long -> {
                    // Int and Long are both stored as Long and Double is narrowed to Float, so
                    // reading back yields Long or Float, never Int or Double.
                    editor.putLong(it, (value as Number).toLong())
                }
                is Float, is Double -> {
                    editor.putFloat(it, (value as Number).toFloat())
                }
                else -> {
                    throw IllegalStateException()
                }
            }
        }
        // insert passes false, so values received from a peer are not stamped with a fresh local
        // time; only callers passing true advance the key.
        if ( changeUpdateTime ) editor.putLong(KEYNAME_UPDATETIME, System.currentTimeMillis())
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getSharedValues already sees these values.
        editor.apply()
    }

    @Suppress("UNCHECKED_CAST")
    @JvmStatic
    @Synchronized
    fun <T> getSharedValue(key: String, defaultValue: T): T {
        // Takes a full snapshot via getSharedValues for one lookup; an absent key returns
        // defaultValue.
        return getSharedValues()[key] as? T ?: defaultValue
    }

    @JvmStatic
    @Synchronized
    fun getSharedValues(): ContentValues {
        return ContentValues().apply {
            try {
                // Preferences may hold types this store never writes, such as Booleans; the inner
                // catch logs and skips only that entry so the rest are still returned.
                val prefValues: MutableMap<String, *> = pref.all
                for ((key, value) in prefValues.entries) {
                    try {
                        when (value) {
                            is String -> {
                                put(key, value)
                            }
                            is Int, is Long -> {
                                put(key, (value as Number).toLong())
                            }
                            is Float, is Double -> {
                                put(key, (value as Number).toFloat())
                            }
                            else -> {
                                throw IllegalStateException()
                            }
                        }
                    } catch (e: Throwable) {
                        logger.error("", e)
                    }
                }
            } catch (e: Throwable) {
                logger.error("", e)
            }
        }
    }

    private fun getPIDASSPAuthorityFromPkgName(pkgName: String): String {
        // For example "com.example.app" gives "com.example.app.pidassp"; the provider derives its
        // own authority the same way and rejects URIs with any other.
        return "${pkgName}.pidassp"
    }

    private fun getPIDCertificatedPkgNames(): Set<String> {
        val set = mutableSetOf<String>()
        val appctx = SSShared.appctx
        val pm = appctx.packageManager

        val intent = Intent(ACTION_PIDASSP_SHAREDDATA)

        // A package declaring both a provider and an activity appears twice in the combined list;
        // the result set removes duplicates.
        val pkgNamesFromProvider =
            pm.queryIntentContentProviders(intent, 0).map { it.providerInfo.packageName }

        val pkgNamesFromActivity =
            pm.queryIntentActivities(intent, 0).map { it.activityInfo.packageName }

        val myPackage = appctx.packageName

        // This app's own package is excluded, so it never queries or writes to itself.
        val pidAppPkgNames =
            (pkgNamesFromProvider + pkgNamesFromActivity).filter { it != myPackage }

        pidAppPkgNames.forEach {
            if (verifySignature(it)) {
                set.add(it)
            }
        }

        return set
    }

    private fun getSignatures(pkgName: String): Array<Signature> {
        return try {
            PackageInfoCompat.getSignatures(SSShared.appctx.packageManager, pkgName)
                .toTypedArray()
        } catch (t: Throwable) {
            // A lookup failure, such as a package that is not installed, yields an empty array,
            // which matches neither check in verifySignature.
            emptyArray()
        }
    }

    private fun isKnownSignatures(signatures: Array<Signature>): Boolean {
        signatures.forEach {
            val md = MessageDigest.getInstance("MD5")
            md.update(it.toByteArray())
            val digest = md.digest()
            // Each byte becomes two hex digits joined by colons, so bytes 0x0a and 0xff give
            // "0A:FF".
            val signature = digest.joinToString(":") { "%02x".format(0xFF and it.toInt()) }.uppercase()
            if (knownSignatures.contains(signature)) {
                // One matching signature among several is enough.
                return true
            }
        }
        return false
    }

    // Trusted when signed with this app's key, or when both apps carry a known signature.
    private fun verifySignature(pkgName: String): Boolean {
        return try {
            val signatures = getSignatures(pkgName)
            val mySignatures = getSignatures(SSShared.appctx.packageName)
            // Only a single-signer package can match on the key alone; multi-signer packages fall
            // through to the digest checks.
            if ( signatures.size == 1 && signatures[0] == mySignatures[0]) {
                true
            } else if ( !isKnownSignatures( mySignatures ) ) {
                false
            } else {
                isKnownSignatures(signatures)
            }
        } catch (e: Exception) {
            logger.error("", e)
            false
        }
    }

    /**
     * Reads column 0 as the key and column 1 as the value; integers become Long, floats Float,
     * blobs byte arrays, and anything else, null included, goes through getString.
     */
    private fun cursorToContentValues(cursor: Cursor): ContentValues {
        val kvs = ContentValues()
        while(cursor.moveToNext()) {
            val key = cursor.getString(0)
            when(cursor.getType(1)) {
                Cursor.FIELD_TYPE_INTEGER -> {
                    kvs.put(key, cursor.getLong(1))
                }
                Cursor.FIELD_TYPE_FLOAT -> {
                    kvs.put(key, cursor.getFloat(1))
                }
                Cursor.FIELD_TYPE_BLOB -> {
                    kvs.put(key, cursor.getBlob(1))
                }
                else -> {
                    kvs.put(key, cursor.getString(1))
                }
            }
        }
        return kvs
    }

    class FilterActivity : Activity() {
    }

    @JvmStatic
    fun queryPrefer(): ContentValues? {
        var freshestData: ContentValues? = null
        var maxUpdateTime: Long = -1
        var count = 0
        // Shuffling varies which peers are consulted between calls when more than three qualify.
        val pkgNames = getPIDCertificatedPkgNames().shuffled()
        // With five peers this is 3; only queries returning a cursor raise count, so failing or
        // refusing peers do not use up the budget.
        val countToCheckMax = kotlin.math.min(pkgNames.size, 3)
        for (pkgName in pkgNames) {
            val authority = getPIDASSPAuthorityFromPkgName(pkgName)
            val uriString = "content://${authority}/$SUBPATH_KEYVALUE_V1"
            try {
                SSShared.appctx.contentResolver.query(Uri.parse(uriString), null, null, null, null)?.use { cursor ->
                    count += 1
                    val kvs = cursorToContentValues(cursor)
                    val updateTime = kvs.getAsLong(KEYNAME_UPDATETIME) ?: 0L
                    // Strict comparison keeps the first copy on equal times; starting at -1 lets a
                    // peer lacking the key, read as 0, still be chosen.
                    if ( updateTime > maxUpdateTime ) {
                        maxUpdateTime = updateTime
                        freshestData = kvs
                    }
                }
            } catch (t: Throwable) {
                logger.error("", t)
            }
            if ( count >= countToCheckMax ) break // <<<<<<<<<<<<<<<<<<<< EXIT LOOP ------------------------
        }
        // Null when no peer returned a cursor.
        return freshestData
    }

    @JvmStatic
    fun updateToAll(kv : ContentValues) {
        // Each peer gets its own blocking insert on the caller's thread; failures are logged so
        // one peer does not stop the rest.
        getPIDCertificatedPkgNames().forEach { pkgName ->
            val authority = getPIDASSPAuthorityFromPkgName(pkgName)
            val uriString = "content://${authority}/$SUBPATH_KEYVALUE_V1"
            try {
                SSShared.appctx.contentResolver.insert(Uri.parse(uriString), kv)
            } catch (t: Throwable) {
                logger.error("", t)
            }
        }
    }

    class SSContentProviderImpl : ContentProvider() {
        override fun onCreate(): Boolean {
            // A provider's onCreate runs before Application.onCreate, so the shared context is set
            // here for calls that reach the provider first.
            SSShared.initialize(context!!)
            return true
        }

        override fun getType(uri: Uri): String? {
            return null
        }

        private fun getAuthorityName() : String {
            return context?.run {
                getPIDASSPAuthorityFromPkgName(packageName)
            } ?: ""
        }

        private fun getUriMatchCode(uri: Uri): Int {
            // Authority is compared ignoring case, and any path starting with the subpath, such as
            // "/keyvalue_v1/x", matches.
            if (getAuthorityName().equals(uri.authority, true)) {
                uri.path?.trimStart('/')?.takeIf {
                    it.startsWith(SUBPATH_KEYVALUE_V1)
                }?.let {
                    return URIMATCHCODE_KEYVALUE_V1_ALL
                }
            }
            return -1
        }

        private fun verifyCaller() : Boolean{
            // An unknown calling uid yields a null name and the call is refused.
            return this@SSContentProviderImpl.context?.packageManager
                ?.getNameForUid(Binder.getCallingUid())?.let {
                verifySignature(it)
            } ?: false
        }

        override fun query(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?
        ): Cursor? {
            // Refused callers get null rather than an exception, which queryPrefer's ?.use skips
            // without counting.
            if (!verifyCaller()) return null
            when (getUriMatchCode(uri)) {
                URIMATCHCODE_KEYVALUE_V1_ALL -> {
                    return MatrixCursor(COLUMN_NAMES_KEYVALUE_V1).apply {
                        // One row per stored key, including the update-time key, so readers can
                        // compare freshness.
                        val values = getSharedValues()
                        values.keySet().forEach { key ->
                            this.addRow(arrayOf(key, values[key]))
                        }
                    }
                }
            }
            return null
        }

        override fun insert(uri: Uri, values: ContentValues?): Uri? {
            if (!verifyCaller()) return null
            val uriPath = uri.path?.trimStart('/') ?: ""
            // Unlike query, writes need the exact path; other paths store nothing yet still return
            // the uri and trigger the sync below.
            if (uriPath == SUBPATH_KEYVALUE_V1 && values != null) {
                setSharedValue(values, false)
            }
            // The sync runs on the IO scope, so insert returns without waiting for it.
            if ( PinkfongID.isInitialized ) PinkfongID.ioScope.launch { PinkfongID.syncFromSharedValue() }
            return uri
        }

        override fun delete(
            uri: Uri, selection: String?, selectionArgs: Array<out String>?
        ): Int {
            // Deletion is not supported; zero rows are reported.
            return 0
        }

        override fun update(
            uri: Uri,
            values: ContentValues?,
            selection: String?,
            selectionArgs: Array<out String>?
        ): Int {
            // Updates go through insert instead; this reports zero rows.
            return 0
        }
    }
}
