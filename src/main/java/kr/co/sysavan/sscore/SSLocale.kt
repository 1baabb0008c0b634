/*
 * Reports the default locale's country, language, script-qualified language and raw UTC offset.
 * Each property reads Locale.getDefault() or TimeZone.getDefault() again on every access, so
 * changes to the default at runtime show up.
 */
package kr.co.sysavan.sscore

import android.os.Build
import java.util.Locale
import java.util.TimeZone

object SSLocale {
    private val locale: Locale get() = Locale.getDefault()

    val country: String
        get() = locale.country.uppercase()

    /**
     * Java may return the legacy codes iw and in, so they are mapped to he and id.
     */
    val language: String
        get() =
            when (val lang = locale.language.lowercase()) {
                "iw" -> "he"
                "in" -> "id"
                else -> lang
            }

    val languageWithScript: String
        get() {
            val language = this.language

            // Only the Chinese scripts are reported; Locale.getScript() needs API 21.
            val script = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) locale.script else ""

            var suffix = if (script == "Hans" || script == "Hant") script else ""

            if (language == "zh") {
                // Without a script, infer it from the region.
                val country = this.country
                if (suffix.isEmpty()) suffix = if (country == "HK" || country == "MO" || country == "TW") "Hant" else "Hans"
            }

            // For example, language zh with region TW and no script gives zh-Hant, while fr gives
            // plain fr.
            return if (suffix.isNotEmpty()) "$language-$suffix" else language
        }

    /**
     * The raw offset ignores daylight saving; for example, UTC+9 is 32400000 ms / 1000 = 32400.
     */
    val timezoneSeconds: Int
        get() = TimeZone.getDefault().rawOffset / 1000
}
