/*
 * Wraps an AppCompat AlertDialog so that showing it suspends the caller until the user answers.
 * Builder passes title, message and cancelable straight to an AlertDialog.Builder, but only
 * records button texts and listeners, which show() attaches on the main dispatcher inside a
 * cancellable coroutine. The positive button resumes with true; the negative button and dialog
 * cancel resume with false, each after running its listener.
 */
package kr.co.sysavan.sscore.support.ui

import android.app.Activity
import androidx.annotation.StringRes
import androidx.appcompat.app.AlertDialog
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI

class SuspendSimpleAlertDialog private constructor() {
    /**
     * A themeResId of 0 selects the one-argument AlertDialog.Builder constructor, so the
     * activity's default dialog theme applies.
     */
    class Builder @JvmOverloads constructor(private val activity: Activity, themeResId: Int = 0) {
        private val builder: AlertDialog.Builder =
            if (themeResId == 0) AlertDialog.Builder(activity) else AlertDialog.Builder(activity, themeResId)
        /**
         * A text left null means show() adds no such button.
         */
        private var positiveText: String? = null
        private var negativeText: String? = null
        private var positiveListener: () -> Unit = {}
        private var negativeListener: () -> Unit = {}
        private var cancelListener: () -> Unit = {}

        fun setTitle(@StringRes titleId: Int): Builder {
            builder.setTitle(titleId)
            return this
        }

        fun setTitle(title: String): Builder {
            builder.setTitle(title)
            return this
        }

        fun setMessage(@StringRes messageId: Int): Builder {
            builder.setMessage(messageId)
            return this
        }

        fun setMessage(message: String): Builder {
            builder.setMessage(message)
            return this
        }

        fun setPositiveButton(@StringRes textId: Int, listener: () -> Unit = {}): Builder {
            // The string is resolved now through the builder's context, so the text is fixed at
            // this call.
            positiveText = builder.context.getString(textId)
            positiveListener = listener
            return this
        }


        fun setPositiveButton(text: String, listener: () -> Unit = {}): Builder {
            positiveText = text
            positiveListener = listener
            return this
        }

        fun setNegativeButton(@StringRes textId: Int, listener: () -> Unit = {}): Builder {
            negativeText = builder.context.getString(textId)
            negativeListener = listener
            return this
        }

        fun setNegativeButton(text: String, listener: () -> Unit = {}): Builder {
            negativeText = text
            negativeListener = listener
            return this
        }

        fun setCancelable(cancelable: Boolean): Builder {
            builder.setCancelable(cancelable)
            return this
        }

        fun setOnCancelListener(listener: () -> Unit): Builder {
            cancelListener = listener
            return this
        }

        suspend fun show(withActivitySystemUI: Boolean = true) = withContext(Dispatchers.Main) {
            // The resumed flag and cont.isActive let only the first of a button press or a cancel
            // run its listener and resume, so a later callback does nothing and resume never runs
            // twice.
            suspendCancellableCoroutine<Boolean> { cont ->
                var resumed = false


                positiveText?.let { text -> builder.setPositiveButton(text) { _, _ ->
                    if(!resumed && cont.isActive) {
                        resumed = true
                        positiveListener.invoke()
                        cont.resume(true)
                    }
                } }
                negativeText?.let { text -> builder.setNegativeButton(text) { _, _ ->
                    if(!resumed && cont.isActive) {
                        resumed = true
                        negativeListener.invoke()
                        cont.resume(false)
                    }
                } }
                // This is always attached, so a cancel yields false even when setOnCancelListener
                // was never called.
                builder.setOnCancelListener {
                    if(!resumed && cont.isActive) {
                        resumed = true
                        cancelListener.invoke()
                        cont.resume(false)
                    }
                }

                val dialog = builder.create().apply {
                    // If the awaiting coroutine is cancelled while the dialog is up, the dialog is
                    // dismissed rather than left on screen.
                    cont.invokeOnCancellation {
                        dismiss()
                    }
                }

                // The default true routes through showWithCurrentSystemUI with the activity; false
                // calls AlertDialog.show() directly.
                if(withActivitySystemUI) dialog.showWithCurrentSystemUI(activity) else dialog.show()
            }
        }
    }
}
