/*
 * Checks how SSMarket finds a store from a name, builds store-page intents with a UTM referrer,
 * and falls back to the web page. Every launch is read back from the application context's shadow,
 * oldest first, so each launching call is followed by exactly one read of the intent it started.
 */
package kr.co.sysavan.sscore

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SSMarketTest {
    private val app get() = SSShared.appctx
    /**
     * Each call takes the oldest started intent not yet read, which is why the reads below follow
     * the launch calls one for one.
     */
    private fun nextStarted(): Intent = shadowOf(app).nextStartedActivity

    @Test
    fun marketIsFoundFromTheSuffixFirst() {
        // The suffix decides even where a market word appears earlier: "googlemarketfun_Amazon"
        // contains "googlemarket" but ends in Amazon, and "abcssapps" has no underscore yet still
        // ends in the Samsung suffix.
        assertEquals(SSMarket.MARKET.GOOGLEPLAY, SSMarket.findMarket("kr.co.sysavan.abc_android_googlemarket"))
        assertEquals(SSMarket.MARKET.AMAZON, SSMarket.findMarket("googlemarketfun_Amazon"))
        assertEquals(SSMarket.MARKET.SAMSUNG, SSMarket.findMarket("abcssapps"))
        // A suffix that names no known market still yields a market, whose value is the text after
        // the last underscore.
        assertEquals("Store", SSMarket.findMarket("abc_Store").value)
        // Our package names no market; the cms id does.
        assertEquals(SSMarket.MARKET.GOOGLEPLAY, SSMarket.getMyMarket())
    }

    @Test
    fun storePagesOpenWithUtmReferrer() {
        // Only the medium is set, so the source comes from the package name, which here gives
        // app_sscore.
        val utm = SSMarket.UTMParams().apply { utmMedium = "moreapps" }
        assertEquals("app_sscore", SSMarket.UTMParams.getUtmSourceFromPackageName())

        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.GOOGLEPLAY, "com.game", utmParams = utm))
        val play = nextStarted()
        assertEquals("com.android.vending", play.`package`)
        assertEquals("com.game", play.data!!.getQueryParameter("id"))
        // The referrer holds the source and the medium joined as a query string; no campaign pair
        // appears because none was set.
        assertEquals("utm_source=app_sscore&utm_medium=moreapps", play.data!!.getQueryParameter("referrer"))

        // Samsung and Amazon use their own URI schemes, with the id as the path or as the asin
        // parameter.
        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.SAMSUNG, "com.game"))
        assertEquals("samsungapps://ProductDetail/com.game", nextStarted().dataString)
        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.AMAZON, "B00ASIN"))
        assertEquals("amzn://apps/android?asin=B00ASIN", nextStarted().dataString)
        // An unknown market gives false even when the web fallback is asked for.
        assertFalse(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.UNKNOWN("x"), "com.game", openWebIfFailed = true))
    }

    @Test
    fun withoutTheStoreAppTheWebPageOpensWhenAsked() {
        // With activity checking on, starting an intent that no activity resolves throws, so the
        // store intent fails here.
        shadowOf(app).checkActivities(true)
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://market.android.com/details?id=com.game"))
        // Only the web URL gets a resolver, so only the fallback can start.
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "com.browser"; name = "Browser" }
        })

        // Without openWebIfFailed the failed store launch is just reported as false.
        assertFalse(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.GOOGLEPLAY, "com.game"))
        assertTrue(SSMarket.launchMarketAndOpenAppPage(SSMarket.MARKET.GOOGLEPLAY, "com.game", openWebIfFailed = true))
        assertEquals(web.data, nextStarted().data)
    }
}
