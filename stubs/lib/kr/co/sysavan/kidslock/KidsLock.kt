package kr.co.sysavan.kidslock

import android.content.Context
import android.text.InputType
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import kotlin.random.Random

/**
 * Stand-in for the maker's parental gate (its kidslock library is not in this tree), written
 * from its callers: before a purchase, an outside link or more apps, a dialog asks a sum that a
 * young child can't answer. The right answer calls onSuccess; a wrong one, or a cancel,
 * onFailure.
 */
class KidsLock(
    private val context: Context,
    private val onSuccess: (() -> Unit)?,
    private val onFailure: (() -> Unit)?,
) {
    constructor(context: Context, onSuccess: () -> Unit) : this(context, onSuccess, null)

    fun show() {
        val a = Random.nextInt(11, 20)
        val b = Random.nextInt(3, 10)
        val answer = EditText(context).apply { inputType = InputType.TYPE_CLASS_NUMBER }
        AlertDialog.Builder(context)
            .setTitle("For parents")
            .setMessage("What is $a × $b?")
            .setView(answer)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (answer.text.toString().trim() == (a * b).toString()) onSuccess?.invoke() else onFailure?.invoke()
            }
            .setNegativeButton(android.R.string.cancel) { _, _ -> onFailure?.invoke() }
            .setOnCancelListener { onFailure?.invoke() }
            .show()
    }
}
