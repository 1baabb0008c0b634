/*
 * Extension checks on a cutout that report whether any non-empty bounding rectangle lies above or
 * below a boundary set as a fraction of the second value from SSCoreUtils.getScreenSize, and
 * whether that side has a safe inset.
 */
package kr.co.sysavan.sscore.support.ui

import android.content.Context
import android.graphics.Rect
import androidx.core.view.DisplayCutoutCompat
import kr.co.sysavan.sscore.SSCoreUtils

/**
 * 컷아웃 영역이 화면 왼쪽 윗부분에 존재하는지 여부를 반환한다.
 */
fun DisplayCutoutCompat.hasLeftTopCutoutHole(context: Context) : Boolean {
    // For example, a value of 2000 puts the boundary at 300, so a rectangle with top 50 counts.
    val cutoutRatio =  0.15
    val height = SSCoreUtils.getScreenSize(context, false).second * cutoutRatio

    val rects = this.boundingRects

    return rects
        .filter { !it.isEmpty }
        .any {
            it.top < height || it.bottom < height
        } && this.safeInsetLeft > 0
}

/**
 * 컷아웃 영역이 화면 오른쪽 아래에 존재하는지 여부를 반환한다.
 */
fun DisplayCutoutCompat.hasRightBottomCutoutHole(context: Context) : Boolean {
    val cutoutRatio =  0.75
    val height = SSCoreUtils.getScreenSize(context, false).second * cutoutRatio

    val rects = this.boundingRects

    return rects
        .filter { !it.isEmpty }
        .any {
            it.top > height || it.bottom > height
        } && this.safeInsetRight > 0
}
