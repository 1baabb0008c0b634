package kr.co.sysavan.sspatcher

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking

import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspatcher.SSPatcher.DownloadList
import kr.co.sysavan.sspatcher.SSPatcher.StartPatchParam
import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

/**
 * 다운로드 대기
 */
private suspend fun CoroutineScope.awaitDownloads(
    downloadList: DownloadList,
    progressDlg: PatcherProgressDialog,
    param: StartPatchParam
): List<Unit> {
    // Starts one IO download per element and waits for all of them; the list is in the same order
    // as downloadList.list, and an empty list returns at once.
    return downloadList.list.map { downloadElement ->
        async(Dispatchers.IO) {
            val id = downloadElement.id
            val sz = downloadElement.sz
            val mgr = downloadList.downloaderManager
            val downloader = mgr.downloader

            downloader.download(
                downloadElement.pathUrl,
                downloadElement.relpath,
                sz,
                { cnt, all, dl, fl ->
                    runBlocking(Dispatchers.Main) {
                        // Records this element's count under its id before the dialog is updated,
                        // so the shared manager's totals stay current.
                        mgr.setCount(id, cnt, dl)
                        progressDlg.updateProgress(sz = all, cur = dl, filename = downloadElement.name)
                        // The detail text appears only when fl is above zero; with zero it is left
                        // as it was.
                        if (fl > 0) {
                            val txt = SSShared.appctx.getString(R.string.pd_msg_patch_partial_download_fail, fl)
                            progressDlg.setDetailText(txt)
                        }
                    }
                },
                { _, _, _ ->
                    runBlocking(Dispatchers.Main) {
                        // Shows the manager's total retry count, not a count for this file alone.
                        progressDlg.updateRetryCount(mgr.getRetryCount())
                    }
                }
            ).keepSuccessfulResult()
        }
    }.awaitAll()
}
