/*
 * Shows short or long toasts by launching on the main dispatcher in the shared application scope,
 * using the application context.
 */
package kr.co.sysavan.sscore

import android.widget.Toast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object SSToast {

    fun showShort(resId: Int) {
        // The resource id is turned into text on the caller's thread, before the launch.
        showShort(SSShared.appctx.getString(resId))
    }

    fun showShort(text: String) {
        SSShared.applicationScope.launch(Dispatchers.Main) {
            Toast.makeText(SSShared.appctx, text, Toast.LENGTH_SHORT).show()
        }
    }

    fun showLong(resId: Int) {
        showLong(SSShared.appctx.getString(resId))
    }

    fun showLong(text: String) {
        SSShared.applicationScope.launch(Dispatchers.Main) {
            Toast.makeText(SSShared.appctx, text, Toast.LENGTH_LONG).show()
        }
    }
}
