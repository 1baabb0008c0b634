/*
 * Checks that SSLocale follows the default Locale. Legacy language codes come out in their current
 * form, and Chinese gets a Hant or Hans script, taken from the region or from an explicit script.
 * Other languages drop the script. timezoneSeconds is the zone's raw offset. The with helper sets
 * the default and returns SSLocale, so each check reads the new locale.
 */
package kr.co.sysavan.sscore

import java.util.Locale
import java.util.TimeZone
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSLocaleTest {
    /**
     * Taken when the test class is constructed and restored after each test, so other tests keep
     * their locale.
     */
    private val saved = Locale.getDefault()

    @After
    fun restore() = Locale.setDefault(saved)

    private fun with(locale: Locale) = Locale.setDefault(locale).let { SSLocale }

    @Test
    fun languagesUseCurrentCodesAndChineseGetsItsScript() {
        assertEquals("he", with(Locale("iw", "il")).language)
        // country follows the region of the locale set on the line above.
        assertEquals("IL", SSLocale.country)
        assertEquals("id", with(Locale("in")).language)
        assertEquals("ko", with(Locale.KOREA).languageWithScript)
        assertEquals("zh-Hant", with(Locale.TAIWAN).languageWithScript)
        assertEquals("zh-Hans", with(Locale.CHINA).languageWithScript)
        // An explicit Hans script wins over the TW region.
        assertEquals("zh-Hans", with(Locale.forLanguageTag("zh-Hans-TW")).languageWithScript)
        // A script on a language other than Chinese is dropped.
        assertEquals("sr", with(Locale.forLanguageTag("sr-Latn-RS")).languageWithScript)
    }

    @Test
    fun timezoneIsTheRawOffsetInSeconds() {
        val zone = TimeZone.getDefault()
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"))
        try {
            // Seoul is UTC+9 with no daylight shift: 9 × 3600 = 32400 seconds.
            assertEquals(9 * 3600, SSLocale.timezoneSeconds)
        } finally {
            // Restored in finally, so a failing check does not leak the zone into other tests.
            TimeZone.setDefault(zone)
        }
    }
}
