package kr.co.sysavan.sspatcher


import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

internal suspend fun startPatchCleanup(progressDlg: PatcherProgressDialog?) {
    // Returns quietly when no dialog was ever set.
    val myProgressDlg = progressDlg ?: return
    myProgressDlg.dismiss()
}
