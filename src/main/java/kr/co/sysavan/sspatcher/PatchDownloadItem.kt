/*
 * Handles one download element. Under a lock keyed by its path, it downloads the file unless it is
 * already present and valid. Then, on the main thread, it bumps the shared download counter and
 * reports progress to the dialog and the listener.
 */
package kr.co.sysavan.sspatcher

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog
import kr.co.sysavan.sspatcher.vo.DownloadElement

/**
 * 하나의 다운로드 아이템을 처리하기 위한 클래스
 */
class PatchDownloadItem(private val item: DownloadElement,
    private val downloadList: SSPatcher.DownloadList,
    private val progressDlg: PatcherProgressDialog?,
    private val param: SSPatcher.StartPatchParam) {

    suspend fun execute() {
        // Items that share a file path take the same lock, so they don't check and download that
        // file at the same time.
        SSPatcher.pathMutexMap.withLock(item.file.absolutePath) {
            val downloaded = PatcherDownloader.isExistAndValid(item)
            if (downloaded) {
                SSPatcher.logger.debug("already downloaded($item)")
            } else {
                // An existing invalid file is deleted before downloading again.
                item.file.delete()
                val result = PatcherDownloader.download(item)
                SSPatcher.logger.debug("Download result:$result ($item)")
            }
        }

        // Counter updates run on Main, so concurrent items increment it one at a time. For
        // example, the third finished item of ten shows progress 3 of max 10.
        withContext(Dispatchers.Main) {
            downloadList.downloadCnt++
            val downloaded = downloadList.downloadCnt
            val total = downloadList.list.size
            progressDlg?.apply {
                setMessage(SSShared.appctx.getString(R.string.sspatcher_patcher_updating_now))
                progress = downloaded
                max = total
            }
            param.onDownloadStatusListener?.onDownloadStatus(downloaded, total)
        }
    }
}
