/*
 * Checks SSInterProcessDataProvider both as a content provider and as a client of sibling apps.
 * Shared values appear as rows under the ss_keyvalue_v1 path. Only files registered through
 * setSharedFile can be opened. Queries to sibling apps, the shared UDID and test mode take values
 * only from apps carrying the maker's signature, installed through the SiblingApps host helper.
 */
package kr.co.sysavan.sscore

import android.net.Uri
import java.io.File
import java.io.FileNotFoundException
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.SiblingApps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSInterProcessDataProviderTest {
    /**
     * A getter, so each use reads the resolver of the current app context.
     */
    private val resolver get() = SSShared.appctx.contentResolver

    @Test
    fun providerServesSharedValuesAndRegisteredFiles() {
        SSInterProcessDataProvider.setSharedValue("color", "red")
        val base = "content://kr.co.sysavan.sscore.ssipdp/ss_keyvalue_v1"
        // The last path segment is the key; a row holds the key in column 0 and the value in
        // column 1.
        resolver.query(Uri.parse("$base/color"), null, null, null, null)!!.use {
            assertTrue(it.moveToNext())
            assertEquals("color" to "red", it.getString(0) to it.getString(1))
        }
        // The base URI without a key lists every row; column 0 is read until the cursor runs out.
        val all = resolver.query(Uri.parse(base), null, null, null, null)!!.use {
            generateSequence { if (it.moveToNext()) it.getString(0) else null }.toList()
        }
        assertTrue("color" in all)

        val shared = File(SSShared.appctx.filesDir, "shared.txt").apply { writeText("hello") }
        // Registering returns the content URI by which the file is served.
        val uri = SSInterProcessDataProvider.setSharedFile(shared)!!
        assertEquals("hello", resolver.openInputStream(uri)!!.use { it.reader().readText() })
        // A file that was never registered is refused.
        val secret = File(SSShared.appctx.filesDir, "secret.txt").apply { writeText("no") }
        // The same URI shape, naming a file that was never registered.
        val secretUri = Uri.parse(uri.toString().replace("shared.txt", "secret.txt"))
        assertTrue(runCatching { resolver.openInputStream(secretUri) }.exceptionOrNull() is FileNotFoundException)
        // The refused open leaves the file itself in place.
        assertTrue(secret.exists())
        // A file that does not exist cannot be registered, so the result is null.
        assertNull(SSInterProcessDataProvider.setSharedFile(File(SSShared.appctx.filesDir, "missing")))
    }

    @Test
    fun siblingsAreReadOnlyWhenTheirSignatureIsTrusted() = runBlocking {
        SiblingApps.signSelf()
        SiblingApps.install("kr.co.sysavan.sibling", SiblingApps.MAKER_SIGNATURE, mapOf("k1" to "same-maker"))
        SiblingApps.install("com.stranger.app", SiblingApps.OTHER_SIGNATURE, mapOf("k1" to "stranger"))

        val items = SSInterProcessDataProvider.queryByKey("k1")
        // Only the sibling with MAKER_SIGNATURE is read; the stranger's value for the same key is
        // skipped.
        assertEquals(listOf("kr.co.sysavan.sibling" to "same-maker"), items.map { it.pkgName to it.value })
        assertEquals(mapOf("k1" to "same-maker"), SSInterProcessDataProvider.queryAll().toMap())
    }

    @Test
    fun udidComesFromASiblingAndIsKept() = runBlocking {
        SiblingApps.signSelf()
        SiblingApps.install("kr.co.sysavan.sibling", SiblingApps.MAKER_SIGNATURE, mapOf(SSUDID.SHAREDDATA_KEY_UDID to "sibling-udid-1234"))

        // The UDID taken from the sibling is also written to the file under filesDir and set as
        // this app's own shared value.
        assertEquals("sibling-udid-1234", SSUDID.getSSUDIDAsync())
        assertEquals("sibling-udid-1234", File(SSShared.appctx.filesDir, "sysavan/.common/sspatcheruid").readText())
        assertEquals("sibling-udid-1234", SSInterProcessDataProvider.getSharedValue(SSUDID.SHAREDDATA_KEY_UDID))
    }

    @Test
    fun testModeIsOnlyWhatATrustedSiblingSays() {
        assertFalse(SSTestMode.isActivated())
        SiblingApps.signSelf()
        // Even with the test-mode action and a "true" value, an app with another signature does
        // not turn test mode on.
        SiblingApps.install("com.stranger.app", SiblingApps.OTHER_SIGNATURE, mapOf(SSTestMode.SHAREDDATA_KEY_TEST_MODE to "true"), "kr.co.sysavan.action.SSTESTMODE")
        assertFalse(SSTestMode.isActivated())
        SiblingApps.install("kr.co.sysavan.tester", SiblingApps.MAKER_SIGNATURE, mapOf(SSTestMode.SHAREDDATA_KEY_TEST_MODE to "true"), "kr.co.sysavan.action.SSTESTMODE")
        // The same value from an app with the maker's signature turns it on.
        assertTrue(SSTestMode.isActivated())
    }
}
