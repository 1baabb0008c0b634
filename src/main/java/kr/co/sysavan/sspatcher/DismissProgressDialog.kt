package kr.co.sysavan.sspatcher


import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

internal suspend fun startPatchCleanup(progressDlg: PatcherProgressDialog?) {
    // Does nothing when no dialog was ever set.
    progressDlg?.dismiss()
}
