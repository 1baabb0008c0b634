/*
 * Logging and small UI helpers for the membership module. The Common methods log through SSLogger,
 * and the top-level functions show short toasts, read strings, report sign-in state and convert dp
 * to px.
 */
package kr.co.sysavan.pinkfongid.membership.util

import android.content.Context
import android.widget.Toast
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSLogger

/**
 * Debug logs of the membership module, under the tag "Membership".
 */
object Common {
    private const val TAG = "Membership"

    /**
     * The message lambda is evaluated on every call, before the logger gets it.
     */
    fun logd(tag: String = TAG, msg: () -> String) {
        SSLogger.getLogger(tag).debug(msg())
    }

    fun debug(msg: String) {
        SSLogger.getLogger(TAG).debug(msg)
    }

    fun v(msg: String) {
        SSLogger.getLogger(TAG).verbose(msg)
    }
}

fun toast(context: Context, text: String) {
    Toast.makeText(context, text, Toast.LENGTH_SHORT).show()
}

fun toast(context: Context, @StringRes resId: Int) {
    Toast.makeText(context, resId, Toast.LENGTH_SHORT).show()
}

/**
 * The JVM name toastOn keeps this extension apart from the top-level toast, which has the same
 * Java signature.
 */
@JvmName("toastOn")
fun Context.toast(text: String) = toast(this, text)

@JvmName("toastOn")
fun Context.toast(@StringRes resId: Int) = toast(this, resId)

fun getString(context: Context, @StringRes resId: Int): String = context.getString(resId)

fun PinkfongID.isLoggedIn(): Boolean = isAuthorized()

fun toDp(value: Int): Int = SSCoreUtils.dpToPx(value.toFloat())
