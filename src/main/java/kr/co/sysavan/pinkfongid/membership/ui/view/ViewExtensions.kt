package kr.co.sysavan.pinkfongid.membership.ui.view

import android.app.Activity
import android.graphics.Rect
import android.view.TouchDelegate
import android.view.View
import androidx.annotation.StringRes
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity

/**
 * Widens the view's hit area by extraPx on each side, through a TouchDelegate on its parent, once
 * the view is laid out; how it looks doesn't change.
 */
fun View.increaseTouchScale(extraPx: Int) {
    // A view with no View parent gets no larger hit area. post waits for layout, so the hit rect
    // has real bounds.
    val parentView = parent as? View ?: return
    parentView.post {
        val rect = Rect()
        getHitRect(rect)
        rect.inset(-extraPx, -extraPx)
        // A parent holds a single TouchDelegate, so this replaces any delegate set before.
        parentView.touchDelegate = TouchDelegate(rect, this)
    }
}

/**
 * A tap shows the kids lock, then opens the url resource in a custom tab.
 */
fun View.onClickUrlWithKidsLock(@StringRes urlRes: Int) {
    setOnClickListener {
        // When the context is not an Activity, null is passed.
        CustomTabWebActivity.showKidsLockAndStart(context.getString(urlRes), context as? Activity)
    }
}
