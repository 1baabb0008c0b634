/*
 * Describes one downloadable file: its URL, its expected hash and where it is stored locally. A
 * local path is relative to the app's files directory unless isAbsolutePath is set.
 * convToCacheDirs moves a relative path under the cache directory and returns an absolute element.
 * Each relative path goes through resolveInside, which canonicalizes the path and rejects any that
 * escape the base directory. When no local path is given, one is derived from the URL path.
 */
package kr.co.sysavan.sspatcher.vo

import android.net.Uri
import java.io.File
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSShared
import org.json.JSONObject

data class DownloadElement(
        val url: String,
        val hash: String,
        val localPath: String,
        val isAbsolutePath: Boolean = false
) {

    /**
     * Computed once on first use; toString prints this value rather than the raw url.
     */
    val safeUrl: String by lazy {
        SSCoreUtils.getSecureUrlFrom(url)
    }

    constructor(url: String) : this(url, "", getLocalPathFromUrl(url))
    constructor(url: String, hash: String) : this(url, hash, getLocalPathFromUrl(url))

    /**
     * Recomputed on each access; for a relative path it throws IllegalArgumentException if the
     * path escapes filesDir.
     */
    val file: File get() {
        return if (isAbsolutePath) File(localPath)
        else getPrivateLocalFile(localPath)
    }

    fun convToCacheDirs(): DownloadElement {
        // Only relative paths can be moved under the cache directory; the result is marked
        // absolute so file uses it as is.
        assert(!isAbsolutePath) { "isAbsoultePath must be false" }
        val f = resolveInside(SSShared.appctx.cacheDir, localPath)
        return DownloadElement(url, hash, f.absolutePath, true)
    }

    val absoluteLocalPath: String get() {
        return file.absolutePath
    }

    override fun toString(): String {
        return "url:$safeUrl ,path:$localPath ,hash:$hash"
    }

    companion object {
        @JvmStatic
        fun getPrivateLocalFile(path: String): File = resolveInside(SSShared.appctx.filesDir, path)

        private fun resolveInside(base: File, path: String): File {
            val f = File(base, path)
            // Canonical paths resolve "..", so with base /data/files the path "../x" becomes
            // /data/x and fails the check. Appending the separator stops a sibling such as
            // /data/files2 from passing the prefix test.
            val basePath = base.canonicalPath
            val filePath = f.canonicalPath
            require(filePath == basePath || filePath.startsWith(basePath + File.separator)) {
                "path is outside of base directory: $path"
            }
            return f
        }

        fun getPrivateLocalFileFromUrl(url: String): File = getPrivateLocalFile(getLocalPathFromUrl(url))

        fun getLocalPathFromUrl(url: String): String {
            val uri = Uri.parse(url)
            val path = uri.path!!
            return path.trimStart('/').replace("/", "_")
        }

        /**
         * getString throws JSONException when "url" is missing, and isAbsolutePath stays false, so
         * any given "localpath" is resolved under filesDir.
         */
        fun parse(jo: JSONObject): DownloadElement {
            val url = jo.getString("url")
            val checksum = jo.optString("checksum", "")
            val localPath = jo.optString("localpath", getLocalPathFromUrl(url))
            return DownloadElement(
                    url,
                    checksum,
                    localPath
            )
        }
    }
}
