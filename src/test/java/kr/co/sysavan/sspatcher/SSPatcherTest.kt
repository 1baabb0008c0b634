/*
 * Runs whole patches against PatchServer, which serves a temporary folder that PatchSite fills
 * with files, list data and a version config. The version URL base goes into HostApplication
 * meta-data before any test runs, and one server serves the whole class. Each patch starts from
 * startPatchAsync on a main-thread scope and ends when its callback fires. The tests then check
 * the downloaded files, the progress reports, the saved version.json and the server's request log.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowDialog
import stubs.PatchServer

@RunWith(RobolectricTestRunner::class)
// The JDK's HTTPS server (the patch server stand-in) fails its handshakes with Conscrypt installed.
@ConscryptMode(ConscryptMode.Mode.OFF)
class SSPatcherTest {
    companion object {
        /**
         * One server for the whole class; every test writes into the same folder.
         */
        val server = PatchServer(Files.createTempDirectory("patch").toFile())

        @BeforeClass @JvmStatic
        fun pointAtServer() = HostApplication.metaData.putString("sspatcher.version_url_base", server.url + "version/")

        @AfterClass @JvmStatic
        fun stop() = server.close()
    }

    private val site = PatchSite(server)
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()

    /** Runs startPatchAsync as an app does and waits for its callback. */
    private fun patch(param: SSPatcher.StartPatchParam): Boolean {
        var done = false
        SSPatcher.startPatchAsync(param, CoroutineScope(Dispatchers.Main)) { done = true }
        // Waits with the longer limit 20, since downloads go over HTTPS to the local server.
        return idleUntil(20) { done }
    }

    @Test
    fun startPatchDownloadsTheFilesTheAppPicksEachCheckedByMd5() {
        site.file("songs/a.txt", "song a")
        // The served text differs from the text whose MD5 the list names, so the download will not
        // match.
        site.file("songs/b.txt", "song b, changed on the server")
        site.file("songs/c.txt", "song c")
        site.listData(
            Triple("songs/a.txt", site.md5("song a"), "a.txt"),
            Triple("songs/b.txt", site.md5("song b"), "b.txt"),
            // No MD5 named: kept as it comes.
            Triple("songs/c.txt", "", "c.txt"),
        )
        // Called after listData, because version reads list.json to put its checksum in the
        // config.
        site.version()
        val reports = mutableListOf<Pair<Int, Int>>()
        val param = SSPatcher.StartPatchParam(activity, onCheckToBeUpdatedFileListener = PatchSite.pickAll,
            onDownloadStatusListener = object : SSPatcher.OnDownloadStatusListener {
                // Indexes count from 1 and the total counts all three files, the rejected one
                // included.
                override suspend fun onDownloadStatus(downloadFileIndex: Int, downloadTotalCount: Int) { reports += downloadFileIndex to downloadTotalCount }
            })

        assertTrue(patch(param))
        val files = SSShared.appctx.filesDir
        assertEquals("song a", File(files, "a.txt").readText())
        // Its MD5 is not the one the list names: not kept.
        assertFalse(File(files, "b.txt").exists())
        assertEquals("song c", File(files, "c.txt").readText())
        assertEquals(listOf(1 to 3, 2 to 3, 3 to 3), reports)
        // The list data keeps all three entries, whichever files were kept.
        assertEquals(3, SSPatcher.listData!!.jsonData.getJSONArray("files").length())
        assertEquals(1.0, SSPatcher.versionConfig!!.appInfoVer, 0.0)
        assertTrue(kr.co.sysavan.sscore.SSFileHelper.getPrivateLocalFile("version.json").exists())
        // A progress dialog is shown by default and is closed by the end of the patch.
        assertFalse((ShadowDialog.getLatestDialog() as AlertDialog).isShowing)

        // Patched again: the valid file is not fetched again, the other one is.
        server.requests.clear()
        assertTrue(patch(param))
        assertFalse("songs/a.txt" in server.requests)
        assertFalse("songs/c.txt" in server.requests)
        assertTrue("songs/b.txt" in server.requests)
    }

    @Test
    fun aForcedUpdateExitsTheAppWhateverTheAnswer() {
        site.listData()
        // Builds an empty list and a config whose version is above 1.0 with a forced update.
        site.version(appVersion = 2.0, forceUpdate = true)
        var done = false
        // With no progress dialog, the latest dialog is the update prompt.
        SSPatcher.startPatchAsync(SSPatcher.StartPatchParam(activity, showProgressDialog = false), CoroutineScope(Dispatchers.Main)) { done = true }
        assertTrue(idleUntil(20) { (ShadowDialog.getLatestDialog() as? AlertDialog)?.isShowing == true })
        val update = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("A new version is out", update.findViewById<android.widget.TextView>(android.R.id.message)!!.text.toString())
        // Declining a forced update still ends the patch and finishes the activity.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        assertTrue(idleUntil { done })
        assertTrue(activity.isFinishing)
    }
}
