/*
 * File helpers for MIME lookup by extension, text read and write that return null or false instead
 * of throwing, and an MD5 hex digest.
 */
package kr.co.sysavan.sscore.ktx

import android.webkit.MimeTypeMap
import java.io.File
import java.math.BigInteger
import java.security.MessageDigest
import kotlin.io.forEachBlock

val File.mimeType: String?
    get() = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)

fun File.readTextSafe(): String? = try { this.readText() } catch (e: Exception) { null }

fun File.writeTextSafe(txt: String): Boolean = try { this.writeText(txt); true } catch (e: Exception) { false }

fun File.calcMD5() = runCatching {
    val digest = MessageDigest.getInstance("MD5")
    // The file is streamed block by block, so it is never fully loaded into memory.
    this.forEachBlock { buffer, bytesRead -> digest.update(buffer, 0, bytesRead) }
    // BigInteger(1, …) treats the digest as positive. padStart restores the leading zeros that
    // toString(16) drops, giving 32 hex characters.
    BigInteger(1, digest.digest()).toString(16).padStart(32, '0')
}.getOrNull()
