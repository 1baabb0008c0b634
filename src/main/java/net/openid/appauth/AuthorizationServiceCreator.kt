/*
 * Builds an AuthorizationService whose browser comes from BrowserSelectorForAvoidBug, filtered by
 * the configuration's matcher, and pairs it with a new CustomTabManager.
 */
package net.openid.appauth

import android.content.Context

import net.openid.appauth.browser.CustomTabManager

object AuthorizationServiceCreator {
    fun newAuthorizationService(context: Context, clientConfiguration: AppAuthConfiguration): AuthorizationService {
        val browserMatcher = clientConfiguration.browserMatcher
        // Null when no listed browser satisfies the matcher.
        val descriptor = BrowserSelectorForAvoidBug.select(context, browserMatcher)
        val customTabManager = CustomTabManager(context)
        return AuthorizationService(context, clientConfiguration, descriptor, customTabManager)
    }
}
