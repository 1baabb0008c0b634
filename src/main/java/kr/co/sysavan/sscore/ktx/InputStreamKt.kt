/*
 * Reads a stream in chunks, handing one reused buffer and its filled length to action.
 */
package kr.co.sysavan.sscore.ktx

import java.io.InputStream

inline fun InputStream.forEachBlock(blockSize: Int, action: (buffer: ByteArray, bytesRead: Int) -> Unit) {
    // Sizes below 512 are raised to 512. Because the buffer is reused, action must copy any bytes
    // it keeps.
    val buffer = ByteArray(blockSize.coerceAtLeast(512))

    var bytesRead = read(buffer)
    // Stops at end of stream (-1), and also on a zero-length read.
    while (bytesRead > 0) {
        action(buffer, bytesRead)
        bytesRead = read(buffer)
    }
}

inline fun InputStream.forEachBlock(action: (buffer: ByteArray, bytesRead: Int) -> Unit) = forEachBlock(4096, action)
