/*
 * Checks SSFileHelper on the app's private files. Paths resolve under filesDir, and text is
 * written and read back. MD5 comes as lowercase hex, and copying fails with false when the target
 * directory or the source is missing.
 */
package kr.co.sysavan.sscore

import java.io.File
import kr.co.sysavan.sscore.ktx.calcMD5
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSFileHelperTest {
    @Test
    fun filesAreWrittenReadCopiedAndHashed() {
        // The leading slash is dropped, and the path is taken under filesDir.
        val file = SSFileHelper.getPrivateLocalFile("/data/abc.txt")
        assertEquals(File(SSShared.appctx.filesDir, "data/abc.txt"), file)
        assertTrue(SSFileHelper.writeTextToFile(file, "abc"))
        assertEquals("abc", SSFileHelper.readTextFromFile(file))
        assertEquals("900150983cd24fb0d6963f7d28e17f72", SSFileHelper.getMD5(file))
        // The empty file gives the standard empty-input MD5; a missing file gives null.
        assertEquals("d41d8cd98f00b204e9800998ecf8427e", File(file.parentFile, "empty").apply { writeText("") }.calcMD5())
        assertNull(File(file.parentFile, "missing").calcMD5())

        val copy = File(file.parentFile, "copy.txt")
        assertTrue(SSFileHelper.copyFile(copy, file))
        assertEquals("abc", copy.readText())
        // Copying into a directory that does not exist returns false; no directories are made.
        assertFalse(SSFileHelper.copyFile(File(file.parentFile, "no/dir/copy.txt"), file))
        assertFalse(SSFileHelper.copyFile(copy, File(file.parentFile, "missing")))
        // Reading a missing file gives null rather than an exception.
        assertNull(SSFileHelper.readTextFromFile(File(file.parentFile, "missing")))
    }
}
