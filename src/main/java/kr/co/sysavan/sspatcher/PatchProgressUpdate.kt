/*
 * Sets the dialog's progress to 1, then passes the latest list data and the download list to the
 * optional check listener.
 */
package kr.co.sysavan.sspatcher

import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

internal class PatchProgressUpdate(
    private val progressDlg: PatcherProgressDialog?,
    private val param:SSPatcher.StartPatchParam,
    private val downloadList: SSPatcher.DownloadList,
    ) {
    suspend fun execute() {
        progressDlg?.apply {
            progress = 1
        }

        // If no list data has been loaded, the listener is not called.
        val listData = SSPatcher.latestListData ?: return

        param.onCheckToBeUpdatedFileListener?.onCheck(listData, downloadList) ?: return
    }
}
