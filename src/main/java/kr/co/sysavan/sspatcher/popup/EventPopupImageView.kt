/*
 * Shows a bitmap at the largest size that fits the screen, reduced to 95%, and lets callers lay
 * tappable areas over it. Callers give these areas in the bitmap's own pixel coordinates.
 */
package kr.co.sysavan.sspatcher.popup

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import kotlin.math.min

import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.ktx.setOnSafeClickListener

class EventPopupImageView(context: Context, val bitmap: Bitmap) : RelativeLayout(context) {
    private var scale: Float

    init {
        // The scale must be set before create() runs, because create() uses it to size the view.
        scale = calculateScale(bitmap)
        create(bitmap)
    }

    private fun create(bitmap: Bitmap) {
        setBackgroundColor(Color.TRANSPARENT)

        // 이미지
        val imageView = ImageView(context)
        imageView.setImageBitmap(bitmap)
        // The view keeps the bitmap's aspect ratio, so stretching to fill it does not distort the
        // image beyond rounding.
        imageView.scaleType = ImageView.ScaleType.FIT_XY
        addView(
            imageView,
            LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
            )
        )

        val layoutParams = LayoutParams(
            (bitmap.width * scale * DEFAULT_MARGIN).toInt(),
            (bitmap.height * scale * DEFAULT_MARGIN).toInt()
        )
        setLayoutParams(layoutParams)
    }

    /**
     * Takes the smaller of the two screen-to-bitmap ratios so the whole bitmap fits. For example,
     * a 1920x1080 screen and an 800x600 bitmap give 2.4 and 1.8, so the scale is 1.8. The view is
     * then 800·1.8·0.95 = 1368 by 1026.
     */
    private fun calculateScale(bitmap: Bitmap): Float {
        val screenSize =
            SSCoreUtils.getScreenSize(context, true)
        val scaleW = screenSize.first / bitmap.width.toFloat()
        val scaleH = screenSize.second / bitmap.height.toFloat()
        return min(scaleW, scaleH)
    }

    fun addClickArea(rect: Rect, onClickListener: View.OnClickListener?) {
        val clickAreaView = View(context)
        // A null listener still adds an area that takes taps but does nothing.
        clickAreaView.setOnSafeClickListener { v: View ->
            onClickListener?.onClick(v)
        }

        // The caller's rect is rewritten in place into view pixels using the same scale as the
        // image, its 95% included, so it is changed after this call.
        val scale = scale * DEFAULT_MARGIN
        // For example, with a scale of 1.71, the rect (100,50,200,150) becomes (171,85,342,256).
        rect.set((rect.left * scale).toInt(), (rect.top * scale).toInt(), (rect.right * scale).toInt(), (rect.bottom * scale).toInt())
        // Areas are added after the image, so they sit on top of it and receive touches first.
        addView(
            clickAreaView,
            LayoutParams(
                rect.width(),
                rect.height()
            ).apply {
                leftMargin = rect.left
                topMargin = rect.top
            }
        )
    }

    companion object {
        /**
         * The same factor is applied to the view size and to the click areas, so the areas stay
         * lined up with the image.
         */
        private const val DEFAULT_MARGIN = .95f
    }
}
