/*
 * Base activity for product screens. It fixes the screen orientation before inflating the subclass
 * layout and re-syncs membership state on every resume. It keeps immersive mode on through resume
 * and focus changes and reports a fixed result code when finishing.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.sscore.SSCoreUtils

abstract class BaseProductActivity : AppCompatActivity() {

    companion object {
        const val REQUEST_MEMBERSHIP = 103

        const val SCREEN_ORIENTATION = "screen_orientation"
    }

    /**
     * Subclasses supply the layout resource inflated in onCreate.
     */
    abstract val layoutId: Int

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The orientation is requested before setContentView, so the layout is inflated for the
        // intended orientation.
        setOrientation()
        setContentView(layoutId)
    }

    override fun onResume() {
        super.onResume()
        MembershipManager.pinkfongId.sync()
        SSCoreUtils.useImmersiveStickyMode(this)
    }

    override fun finish() {
        // 103 is set as the result code, so the caller's onActivityResult receives it as
        // resultCode, not requestCode.
        setResult(REQUEST_MEMBERSHIP)
        super.finish()
    }

    private fun setOrientation() {
        // If the extra is missing, the default is false, which gives sensor landscape.
        val isPortraitScreen = intent.getBooleanExtra(SCREEN_ORIENTATION, false)
        requestedOrientation = if (isPortraitScreen) {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        } else {
            ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
        }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // Immersive mode is re-applied on regaining focus because dialogs or system UI can drop
        // it.
        if (hasFocus) {
            SSCoreUtils.useImmersiveStickyMode(this)
        }
    }

}
