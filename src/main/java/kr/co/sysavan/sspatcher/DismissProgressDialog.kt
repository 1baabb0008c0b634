package kr.co.sysavan.sspatcher

import kotlin.jvm.internal.Ref

import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

private suspend fun dismissProgressDialog(progressDlg: Ref.ObjectRef<PatcherProgressDialog?>) {
    // Returns quietly when no dialog was ever set in the ref.
    val myProgressDlg = progressDlg.element ?: return
    myProgressDlg.dismiss()
}
