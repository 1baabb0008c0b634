/*
 * Throttles clicks to one per second, optionally running the handler in a caller's coroutine
 * scope, and detaches views from parents.
 */
package kr.co.sysavan.sscore.ktx

import android.view.View
import android.view.ViewGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

////////////////////////////////////////
// ClickListener
fun View.setOnSafeClickListener(onClick: (View) -> Unit) {
    var lastClickTime = 0L
    setOnClickListener {
        System.currentTimeMillis().let { now ->
            if (now - lastClickTime > 1000L) {
                // Only accepted taps move the window: taps at t, t+600 and t+1100 ms run, drop,
                // run.
                lastClickTime = now
                onClick.invoke(this)
            }
        }
    }
}

/**
 * coroutine version
 */
fun View.setOnSafeClickListener(scope: CoroutineScope, onClick: suspend (View) -> Unit) {
    this.setOnSafeClickListener {
        // Dropped taps launch no coroutine.
        scope.launch {
            onClick.invoke(this@setOnSafeClickListener)
        }
    }
}

fun View.removeSelfFromParent() {
    (this.parent as? ViewGroup)?.removeView(this)
}
