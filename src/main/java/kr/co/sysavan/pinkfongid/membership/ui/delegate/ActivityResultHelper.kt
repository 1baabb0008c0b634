/*
 * Contract for an activity's login results: init wires up the activity, performActivityResult
 * routes returned results, and the property holds a pending product.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

import android.app.Activity
import android.content.Intent
import androidx.fragment.app.FragmentActivity

interface ActivityResultHelper {

    var productForLoginAfterPurchase: String?

    fun init(activity: FragmentActivity)

    fun performActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)
}
