/*
 * Supplies the app-private "AuthState" preferences store, opened from the shared application
 * context on each call.
 */
package kr.co.sysavan.pinkfongid

import android.content.Context
import android.content.SharedPreferences

import kr.co.sysavan.sscore.SSShared

internal object AuthStatePrefs : () -> SharedPreferences {
    override fun invoke() = SSShared.appctx.getSharedPreferences(
        "AuthState", Context.MODE_PRIVATE
    )
}
