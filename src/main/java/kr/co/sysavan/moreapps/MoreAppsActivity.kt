/*
 * Deprecated activity that uses a MoreAppsView as its whole content and turns closing into an
 * activity result. A null next action gives RESULT_CANCELED. Otherwise it gives RESULT_OK with the
 * action's bundle under "nextAction". Either way the activity then finishes.
 */
package kr.co.sysavan.moreapps

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

// 더이상 사용하지 않음.
@Deprecated("If you need to use this, make or copy this file.", ReplaceWith("showMoreAppsView(activity)"))
class MoreAppsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // No start URL is assigned here, so the UTM parameters that showMoreAppsView adds are not
        // applied.
        val moreAppsView = MoreAppsView(this)
        setContentView(moreAppsView)

        moreAppsView.onCloseMoreAppsHandler = (object : MoreAppsView.OnCloseMoreAppsHandler {
            override fun onCloseMoreApps(
                view: MoreAppsView,
                nextAction: MoreAppsNextActionData?
            ) {
                if (nextAction == null) {
                    setResult(RESULT_CANCELED)
                } else {
                    val resultIntent = Intent()
                    resultIntent.putExtra("nextAction", nextAction.keyvalues)
                    setResult(RESULT_OK, resultIntent)
                }
                finish()
            }
        })
    }
}
