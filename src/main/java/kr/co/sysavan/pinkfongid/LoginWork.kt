/*
 * Starts login from the given activity, passing false and reqcode.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity

internal fun loginInBackground(
    act: Activity,
    reqcode: Int,
) {
    PinkfongID.doLoginWithActivityForResult(
        act, false, reqcode
    )
}
