/*
 * Lays out an event popup image and, in one case, a cover image beside it. The case is a square
 * popup bitmap on a screen whose first size value is larger than its second. In that case the
 * cover and the popup are placed in a new container that is centered vertically and shifted
 * partway across the screen. In every other case the parent class builds the layout unchanged.
 */
package kr.co.sysavan.sspatcher.popup

import android.app.Activity
import android.graphics.BitmapFactory
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout

import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sspatcher.R

class EventPopupDialogImageWithPinkfong @JvmOverloads constructor(
    activity: Activity,
    parentViewGroup: ViewGroup? = null,
) : EventPopupDialogImage(activity, parentViewGroup) {

    override fun fillLayout(
        dlgLayout: RelativeLayout,
        eventPopupImageView: EventPopupImageView,
    ) {
        val screenSize = SSCoreUtils.getScreenSize(activity, true)
        // Both conditions must hold; a non-square bitmap or a portrait screen goes to the parent
        // layout.
        val squareOnLandscape = (eventPopupImageView.bitmap.width == eventPopupImageView.bitmap.height
                && screenSize.first > screenSize.second)
        if (squareOnLandscape) {
            val bitmap = BitmapFactory.decodeResource(
                activity.resources,
                R.drawable.sspatcher_popupevent_pfcover
            )
            // The cover is scaled by the screen's first size value over 2048. For example, a value
            // of 1024 gives a scale of 0.5, so a 400x600 cover is shown at 200x300.
            val scale = screenSize.first / 2048f
            val imageView = ImageView(activity)
            imageView.setImageBitmap(bitmap)
            imageView.layoutParams = RelativeLayout.LayoutParams(
                (bitmap.width * scale).toInt(),
                (bitmap.height * scale).toInt()
            ).apply {
                addRule(RelativeLayout.CENTER_VERTICAL)
            }

            (eventPopupImageView.layoutParams as RelativeLayout.LayoutParams).run {
                val coverViewParams = imageView.layoutParams as RelativeLayout.LayoutParams
                // The popup starts 25 pixels before the cover's right edge, so the two overlap by
                // 25 pixels. The popup is added after the cover, so it is drawn on top of it.
                leftMargin = coverViewParams.width - 25

                val totalParams = RelativeLayout.LayoutParams(
                    coverViewParams.width + this.width,
                    this.height
                ).apply {
                    // Places the container at 35% of the leftover width. For example, a screen
                    // width of 2000 and a container width of 1200 give a margin of 280.
                    leftMargin = ((screenSize.first - width) * 0.35f).toInt()
                    addRule(RelativeLayout.CENTER_VERTICAL)
                }
                val containerLayout = RelativeLayout(activity).apply {
                    addView(imageView, coverViewParams)
                    addView(eventPopupImageView, this@run)
                }
                dlgLayout.addView(containerLayout, totalParams)
            }
        } else {
            super.fillLayout(dlgLayout, eventPopupImageView)
        }
    }
}
