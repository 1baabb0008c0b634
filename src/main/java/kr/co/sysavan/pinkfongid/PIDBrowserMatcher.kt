package kr.co.sysavan.pinkfongid

import net.openid.appauth.browser.AnyBrowserMatcher
import net.openid.appauth.browser.BrowserMatcher

/**
 * Takes any browser that BrowserSelectorForAvoidBug keeps: the browsers that break the sign-in
 * flow are left out there.
 */
class PIDBrowserMatcher : BrowserMatcher by AnyBrowserMatcher.INSTANCE
