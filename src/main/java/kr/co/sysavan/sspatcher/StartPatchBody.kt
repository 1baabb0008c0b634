/*
 * Runs one patch pass: it shows a toast in test mode, can open a progress dialog, hands it to
 * SSPatcher.patchProcess with the patcher version URL, and then runs cleanup in a finally block.
 */
package kr.co.sysavan.sspatcher

import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSTestMode
import kr.co.sysavan.sscore.SSToast
import kr.co.sysavan.sspatcher.ui.PatcherProgressDialog

suspend fun startPatchBody(param: SSPatcher.StartPatchParam) {

    SSPatcher.logger.debug("startPatch")

    val isTestMode = SSTestMode.isActivated()
    if (isTestMode) {
        SSToast.showShort("TestMode Activated")
    }

    val versionUrl = SSCore.patcherVersionUrl

    // The dialog stays null when showProgressDialog is false, so patchProcess and cleanup both get
    // a null dialog in that case.
    var progressDialog: PatcherProgressDialog? = null

    try {
        if (param.showProgressDialog) {
            progressDialog = PatcherProgressDialog.create(
                param.activity,
                SSShared.appctx.getString(R.string.sspatcher_check_update),
                0,
                1
            ).show()
        }
        SSPatcher.patchProcess(
            versionUrl,
            progressDialog,
            param
        )
    } finally {
        // Cleanup must run even if the coroutine was cancelled
        withContext(NonCancellable) {
            // The dialog is still null here if it was never assigned, including when create or
            // show threw.
            startPatchCleanup(progressDialog)
        }
    }
}
