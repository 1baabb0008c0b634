/*
 * Checks how a login is shared through the maker's content providers. At start-up, the login with
 * the newest __UPDATE_TIME__ among siblings carrying the maker's signature replaces this app's
 * own, and a provider with another signature is ignored however new its login is. This app's own
 * provider accepts a login that is inserted and serves it back as key/value rows. Both tests poll
 * with idleUntil because the takeover happens in the background.
 */
package kr.co.sysavan.pinkfongid

import android.content.ContentValues
import android.net.Uri
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSShared
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PinkfongIDShareTest {
    companion object {
        @BeforeClass @JvmStatic
        fun start() = HostApplication.metaData.putString("pid.base_url", "http://127.0.0.1:9")
    }

    /**
     * One shared login record, whose __UPDATE_TIME__ is what decides which login is newest.
     */
    private fun login(refreshToken: String, userId: Long, updated: Long) =
        mapOf("REFRESH_TOKEN" to refreshToken, "USERID" to userId, "EMAIL" to "user$userId@example.com", "__UPDATE_TIME__" to updated)

    /**
     * Installs a sibling signed like the maker, answering the PIDASSP action with the authority
     * "<pkg>.pidassp".
     */
    private fun sibling(pkg: String, values: Map<String, Any>) =
        SiblingApps.install(pkg, SiblingApps.MAKER_SIGNATURE, values, "kr.co.sysavan.action.PIDASSP", "$pkg.pidassp")

    @Test
    fun theNewestLoginAmongTheMakersAppsWins() {
        SiblingApps.signSelf()
        val now = System.currentTimeMillis()
        // This app's own login ("mine", user 1) is stored first, so the sibling's login has to
        // replace it.
        PIDAuthStateShareProvider.setSharedValue(ContentValues().apply { put("REFRESH_TOKEN", "mine"); put("USERID", 1L) }, true)
        // Worked case: "newer" is stamped now + 60 s and "older" now − 60 s, so "newer" wins. The
        // stranger's now + 120 s is the newest of all but carries OTHER_SIGNATURE, so it must not
        // be taken.
        sibling("kr.co.sysavan.newer", login("newer-token", 7, now + 60_000))
        sibling("kr.co.sysavan.older", login("older-token", 3, now - 60_000))
        SiblingApps.install("com.stranger.app", SiblingApps.OTHER_SIGNATURE, login("stranger-token", 66, now + 120_000), "kr.co.sysavan.action.PIDASSP", "com.stranger.app.pidassp")

        // At start-up the background sync takes the newest login of a trusted sibling.
        PinkfongID.initialize(PinkfongIDConfig.createInstance(SSShared.appctx))
        assertTrue(idleUntil { PinkfongID.refreshToken == "newer-token" })
        assertEquals(7L, PinkfongID.userID)
        assertTrue(PinkfongID.isAuthorized())
    }

    @Test
    fun thisAppsProviderServesAndTakesTheLogin() {
        SiblingApps.signSelf()
        PinkfongID.initialize(PinkfongIDConfig.createInstance(SSShared.appctx))
        val uri = Uri.parse("content://${SSShared.appctx.packageName}.pidassp/keyvalue_v1")
        val resolver = SSShared.appctx.contentResolver

        // A sibling hands over its newer login; this app signs in with it.
        resolver.insert(uri, ContentValues().apply { login("handed-over", 9, System.currentTimeMillis()).forEach { (k, v) -> put(k, v.toString()) } ; put("USERID", 9L) })
        assertTrue(idleUntil { PinkfongID.refreshToken == "handed-over" })
        assertEquals(9L, PinkfongID.userID)

        // Each row read is column 0 as the key and column 1 as the value, until the cursor is
        // exhausted.
        val served = resolver.query(uri, null, null, null, null)!!.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(0) to c.getString(1) else null }.toMap()
        }
        assertEquals("handed-over", served["REFRESH_TOKEN"])
    }
}
