/*
 * Checks SSAppProperty's keyed store. Keys are lower-cased on both set and get, and a listener
 * hears (key, new, old) only when a value really changes. clearProps reports each stored property
 * going to empty, and a removed listener hears nothing more.
 */
package kr.co.sysavan.sscore

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SSAppPropertyTest {
    @Test
    fun propertiesAreStoredUnderLowerCaseKeysAndChangesAreReported() {
        val changes = mutableListOf<Triple<String, String, String>>()
        val listener = SSAppProperty.SSAppPropertyOnChangeListener { k, n, o -> changes += Triple(k, n, o) }
        SSAppProperty.addSSAppPropertyOnChangeListener(listener)

        SSAppProperty.setProp("Theme", "dark")
        // The same value under another case is no change, so no second callback follows.
        SSAppProperty.setProp("THEME", "dark")
        SSAppProperty.setProp("theme", "light")
        assertEquals("light", SSAppProperty.getProp("tHeMe"))
        // A missing key gives the default passed in.
        assertEquals("none", SSAppProperty.getProp("missing", "none"))
        // The first set reports an empty old value.
        assertEquals(listOf(Triple("theme", "dark", ""), Triple("theme", "light", "dark")), changes)

        assertFalse(SSAppProperty.propPaidUser)
        // Per the clear events below, this is stored as "paid_user" with the value "paid".
        SSAppProperty.propPaidUser = true
        assertTrue(SSAppProperty.propPaidUser)

        changes.clear()
        SSAppProperty.clearProps()
        // Compared as a set, because the test does not fix the order in which clearProps reports.
        assertEquals(setOf(Triple("theme", "", "light"), Triple("paid_user", "", "paid")), changes.toSet())
        assertEquals("", SSAppProperty.getProp("theme"))

        SSAppProperty.removeSSAppPropertyOnChangeListener(listener)
        SSAppProperty.setProp("theme", "blue")
        // Still only the two clear events: after removal, setting "blue" reports nothing.
        assertEquals(2, changes.size)
    }
}
