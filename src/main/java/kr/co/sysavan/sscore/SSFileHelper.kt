/*
 * Resolves paths under shared external storage, the app's private external files directory and its
 * internal files directory, and reads or writes bytes and text there and from raw resources and
 * assets. Relative paths go through safeRelPathFile, so each File is built under the chosen base.
 * Read and write helpers catch any Throwable, log it and return null or false rather than throw.
 * The two private bases are looked up lazily through SSShared.appctx and then reused, so that
 * context must be ready before the first call that needs them.
 */
package kr.co.sysavan.sscore

import android.Manifest
import android.content.res.AssetManager
import android.os.Build
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStreamReader
import java.nio.channels.FileChannel
import java.nio.charset.Charset
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.sscore.ktx.calcMD5

object SSFileHelper {
    private val logger by lazy { SSLogger.getLogger { } }

    @JvmStatic
    fun safeMergePath(base: String, path: String = ""): String {
        // Joins with one slash and then collapses doubled slashes, e.g. "a/" and "b" give "a//b"
        // and then "a/b"; with the default empty path, "a" becomes "a/".
        return "$base/$path".replace("//", "/")
    }

    @JvmStatic
    private fun safeRelPathFile(base: File, path: String): File {
        // Only one leading slash is dropped, so "/logs/x.txt" resolves to logs/x.txt under base.
        val file =
            if (path.startsWith("/")) path.substring(1) else path
        return File(base, file)
    }


    @JvmStatic
    fun getSharedExternalFile(relPath: String): File {
        val base = Environment.getExternalStorageDirectory()
        return safeRelPathFile(base, relPath)
    }

    @JvmStatic
    fun checkSharedExternalStorageAvailable(): Boolean {
        return checkSharedExternalStoragePermission() && checkSharedExternalStorageMounted()
    }

    @JvmStatic
    fun checkSharedExternalStorageMounted(): Boolean {
        return Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()
    }

    @JvmStatic
    fun checkSharedExternalStoragePermission(): Boolean {
        // Below API 23 both write and read permissions must be held; from API 23 on, only write is
        // checked.
        return if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            SSCoreUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    && SSCoreUtils.hasPermission(Manifest.permission.READ_EXTERNAL_STORAGE)
        } else {
            SSCoreUtils.hasPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }

    @JvmStatic
    fun getPrivateExternalFile(relPath: String): File? {
        val base = cachedPrivateExternalFilesDir
        // getExternalFilesDir can return null, and lazy keeps that first result, so this keeps
        // returning null until the process restarts.
        return base?.let { safeRelPathFile(it, relPath) }
    }

    private val cachedPrivateExternalFilesDir: File? by lazy {
        SSShared.appctx.getExternalFilesDir(null)
    }


    @Deprecated("사용하지 마세요.모호합니다.")
    @JvmStatic
    fun convertToExternalFilePath(path: String): String {
        // Below API 23 this resolves against shared storage; otherwise it resolves against the
        // private external directory, giving "" when that directory is null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return getSharedExternalFile(path).absolutePath
        }
        return getPrivateExternalFile(path)?.absolutePath ?: ""
    }


    private val cachedPrivateLocalFilesDir: File by lazy {
        SSShared.appctx.filesDir
    }

    @JvmStatic
    fun getPrivateLocalFile(file: String): File {
        return safeRelPathFile(cachedPrivateLocalFilesDir, file)
    }

    @JvmStatic
    fun convertToLocalFilePath(file: String): String {
        return getPrivateLocalFile(file).absolutePath
    }

    @JvmStatic
    fun createLocalPath(prefix: String): Boolean {
        val path = convertToLocalFilePath(prefix)
        val f = File(path)
        // Anything already at the path, a directory or a plain file, counts as success without
        // creating anything.
        if (!f.exists())
            return f.mkdirs()
        return true
    }

    @JvmStatic
    @Throws(InterruptedException::class)
    fun getMD5(file: File): String? {
        // Blocks the calling thread until the hash finishes on the IO dispatcher; runBlocking
        // throws InterruptedException if that thread is interrupted, hence the Java-visible
        // declaration.
        return runBlocking(Dispatchers.IO) {
            file.calcMD5()
        }
    }

    @JvmStatic
    fun writeBytesToFile(file: File, buffer: ByteArray?): Boolean {
        val pf = file.parentFile
        // mkdirs returns false for a directory that already exists, so isDirectory tells that case
        // apart from a real failure; on failure only a log is written and the write below is still
        // attempted.
        if (pf != null && !pf.mkdirs() && !pf.isDirectory) {
            logger.error("Failed to create the directory : ${pf.absolutePath}");
        }

        // A null buffer fails after the parent directory step has already run.
        buffer ?: return false;
        return try {
            file.writeBytes(buffer)
            true
        } catch (t: Throwable) {
            logger.error("", t)
            false
        }
    }

    @JvmStatic
    @JvmOverloads
    fun writeTextToFile(file: File, text: String, charsetName: String = "UTF-8"): Boolean {
        // An unknown charset name throws here, outside any catch, so it reaches the caller instead
        // of becoming false.
        val b = text.toByteArray(charset(charsetName))
        return writeBytesToFile(file, b)
    }

    @JvmStatic
    private fun readBytesFromFile(file: File): ByteArray? {
        return try {
            file.readBytes()
        } catch (t: Throwable) {
            logger.error("", t)
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun readTextFromFile(file: File, charsetName: String = "UTF-8"): String? {
        return try {
            // Unlike writeTextToFile, a bad charset name is caught here and yields null.
            file.readText(Charset.forName(charsetName))
        } catch (t: Throwable) {
            logger.error("", t)
            null
        }
    }

    @JvmStatic
    fun readBytesFromRaw(resId: Int): ByteArray? {
        return try {
            SSShared.appctx.resources.openRawResource(resId).use { it.readBytes() }
        } catch (t: Throwable) {
            logger.error("", t)
            null
        }
    }

    @JvmStatic
    @JvmOverloads
    fun readTextFromAsset(
        assetMgr: AssetManager,
        filename: String,
        charsetName: String = "UTF-8"
    ): String? {
        return try {
            // Closing the reader through use also closes the asset stream.
            InputStreamReader(
                assetMgr.open(filename),
                Charset.forName(charsetName)
            ).use { it.readText() }
        } catch (t: Throwable) {
            logger.error("", t)
            null
        }
    }

    @JvmStatic
    fun readBytesFromAsset(filename: String): ByteArray? {
        return readBytesFromAsset(SSShared.appctx.assets, filename)
    }

    @JvmStatic
    private fun readBytesFromAsset(assetMgr: AssetManager, filename: String): ByteArray? {
        return try {
            assetMgr.open(filename).use { it.readBytes() }
        } catch (t: Throwable) {
            logger.error("", t)
            null
        }
    }

    @JvmStatic
    fun getFreeUsableSpaceSize(file: File?): Long {
        // -1 marks a null file, so callers can tell it apart from zero free bytes.
        return file?.usableSpace ?: -1
    }

    @JvmStatic
    fun getTotalSpaceSize(file: File?): Long {
        return file?.totalSpace ?: -1
    }

    @JvmStatic
    fun copyFile(dstFile: File, srcFile: File): Boolean {
        if (!srcFile.exists()) {
            return false;
        }

        // A parent-less dstFile fails, and unlike writeBytesToFile, a missing parent directory is
        // not created.
        val parentFile: File = dstFile.parentFile ?: return false
        if (!parentFile.exists()) {
            logger.error("coptFile : not exist parent directory : ${parentFile.path}")
            return false;
        }

        var source: FileChannel? = null
        var destination: FileChannel? = null
        return try {
            source = FileInputStream(srcFile).channel
            destination = FileOutputStream(dstFile).channel
            // One transferTo call may move fewer bytes than asked, so it is called until the whole
            // file is copied, or until it moves nothing.
            var copied = 0L
            while (copied < source.size()) {
                copied += source.transferTo(copied, source.size() - copied, destination).takeIf { it > 0 } ?: break
            }
            // An empty source skips the loop and returns true, leaving an empty destination; a
            // transfer that stops early returns false.
            copied == source.size();
        } catch (e: Exception) {
            logger.error("", e)
            false;
        } finally {
            // failures while closing are ignored
            try {
                source?.close()
            } catch (e: Exception) {
            }
            try {
                destination?.close()
            } catch (e: Exception) {
            }
        }

    }

    @JvmStatic
    fun getMimeTypeFromPath(path: String): String? {
        if (path.isEmpty()) {
            return null;
        }
        // Without a dot the whole path is treated as the extension, so "png" looks up png;
        // "a.tar.gz" gives "gz", and "dir.v2/file" gives "v2/file".
        var ext = path;
        val i = path.lastIndexOf('.')
        if (i >= 0) {
            ext = path.substring(i + 1)
        }

        return MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
    }

    @JvmStatic
    fun getMimeTypeFromFile(file: File): String? {
        // Passing only the name keeps dots in directory names out of the extension.
        return getMimeTypeFromPath(file.name)
    }
}
