/*
 * Syncs with other apps, then fills in a missing auth configuration.
 */
package kr.co.sysavan.pinkfongid

import net.openid.appauth.AuthState

internal suspend fun initializeInBackground() {
    PinkfongID.syncWithOtherApps()

    // Replaces only a state that lacks a configuration, so any synced one is kept.
    if (PinkfongID.authState.authorizationServiceConfiguration == null) {
        val config = PinkfongID.pidConfig
        PinkfongID.replaceAuthState(
            AuthState(config.authConfig)
        )
    }
}
