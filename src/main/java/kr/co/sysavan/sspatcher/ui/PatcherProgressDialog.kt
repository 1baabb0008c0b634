/*
 * Wraps a non-cancelable AlertDialog that holds a ProgressBar and two labels showing
 * "progress/max" and a percentage. The companion create builds the dialog on the main thread and
 * sets max before progress. show and dismiss switch to the main thread themselves, but the
 * progress and max setters and setMessage touch views directly, so callers must already be on the
 * main thread. Each setter writes to the ProgressBar and then redraws both labels from the bar's
 * current values.
 */
package kr.co.sysavan.sspatcher.ui

import android.app.Activity
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI
import kr.co.sysavan.sspatcher.R

class PatcherProgressDialog(private val activity: Activity, message: String) {

    private val alertDialog: AlertDialog
    private val progressBar: ProgressBar
    private val tvNumber: TextView
    private val tvPercent: TextView


    private fun updateTexts() {
        val p = progressBar.progress
        val max = progressBar.max
        // This is integer division, and max is raised to at least 1 so a max of zero cannot divide
        // by zero; for example, p=3 and max=8 gives 300/8=37, shown as "37%".
        val percent = (p * 100 / max.coerceAtLeast(1))
        tvNumber.text = "$p/$max"
        tvPercent.text = "$percent%"
    }

    /**
     * The getter reads back from the ProgressBar, which clamps progress to its range, so it can
     * return less than the value that was set.
     */
    var progress: Int
        set(value) {
            progressBar.progress = value
            updateTexts()
        }
        get() = progressBar.progress

    var max: Int
        set(value) {
            progressBar.max = value
            updateTexts()
        }
        get() = progressBar.max

    init {
        // The inflated layout must contain the progress, progress_number and progress_percent ids
        // that are looked up below.
        val view = LayoutInflater.from(activity).inflate(R.layout.sspatcher_patcher_progress_dialog, null)
        alertDialog = AlertDialog.Builder(activity)
                .setView(view)
                .setMessage(message)
                .setCancelable(false)
                .create()
        progressBar = view.findViewById(R.id.progress)
        tvNumber = view.findViewById(R.id.progress_number)
        tvPercent = view.findViewById(R.id.progress_percent)
    }

    fun setMessage(text: String) {
        alertDialog.setMessage(text)
    }

    /**
     * Returns the dialog itself so a call can be chained, as in create(...).show().
     */
    suspend fun show(): PatcherProgressDialog = withContext(Dispatchers.Main) {
        alertDialog.showWithCurrentSystemUI(activity)
        this@PatcherProgressDialog
    }

    suspend fun dismiss() = withContext(Dispatchers.Main) {
        alertDialog.dismiss()
    }

    companion object {
        /**
         * Everything runs on the main thread because the constructor inflates views and the
         * setters touch them. Max is set before progress, so a progress above the old max is
         * not clamped by the ProgressBar.
         */
        suspend fun create(activity: Activity, message: String = "", initProgress: Int = 0, initMax: Int = 1): PatcherProgressDialog = withContext(Dispatchers.Main) {
            PatcherProgressDialog(activity, message).apply {
                max = initMax
                progress = initProgress
            }
        }
    }
}
