/*
 * Tests how PatcherEvent filters events and how the event popup runs through SSPatcher. Events are
 * built as JSON around a fixed now, open from an hour before to an hour after it. isAvailable
 * weighs show records kept in PatcherDatabase, the paid flag in SSAppProperty and the kids flag in
 * SSCore. The popup tests save a version config, show the popup and then check the records, the
 * result passed to the callback and the link that was started.
 */
package kr.co.sysavan.sspatcher

import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSFileHelper
import kr.co.sysavan.sspatcher.db.PatcherDatabase
import kr.co.sysavan.sspatcher.db.entity.EventPopupRecord
import kr.co.sysavan.sspatcher.popup.EventPopupImageView
import kr.co.sysavan.sspatcher.popup.EventPopupPresenter
import kr.co.sysavan.sspatcher.vo.PatcherEvent
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PatcherEventTest {
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    /**
     * Fetched on each use from the shared database instance.
     */
    private val dao get() = PatcherDatabase.instance.eventPopupRecordDao()
    /**
     * Fixed once per test, so dates and record times below are all measured from the same instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * Formats now plus the offset in the default time zone; Locale.ROOT keeps the digits plain.
     * For example, -1 gives the time an hour before now.
     */
    private fun date(offsetHours: Long) = SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT).format(Date(now + TimeUnit.HOURS.toMillis(offsetHours)))

    /**
     * Defaults to an until_ok exposure and an alert dialog; build runs last, so a test can add
     * fields to the defaults.
     */
    private fun event(id: String, expose: String = "until_ok", value: Int = 0, url: String = "", build: JSONObject.() -> Unit = {}) = JSONObject()
        .put("event_id", id).put("start_date", date(-1)).put("end_date", date(1)).put("url", url)
        .put("expose", JSONObject().put("type", expose).put("value", value))
        .put("dialog", JSONObject().put("type", "alert").put("title", "Event $id").put("message", "Come and see").put("ok_btn", "Go").put("close_btn", "Close"))
        .apply(build)

    private fun parse(event: JSONObject) = PatcherEvent.parse(event)

    /**
     * Clears every record and inserts only the one given, so each call sees just its own history;
     * the !! fails if the event was filtered out at parse.
     */
    private fun available(event: JSONObject, record: EventPopupRecord? = null): Boolean {
        val parsed = parse(event)!!
        runBlocking { dao.deleteAll(); record?.let { dao.insertOrUpdate(it) } }
        return parsed.isAvailable(System.currentTimeMillis(), forceExpose = false)
    }

    /** The version config an earlier patch saved: the SDK loads it. */
    private fun savedConfig(vararg events: JSONObject) {
        SSPatcher.latestVerConfig = null
        SSFileHelper.getPrivateLocalFile("version.json").writeText(JSONObject()
            .put("listdata", JSONObject().put("url", "https://patch.example/list.json"))
            .put("app_info", JSONObject().put("version", 1.0))
            .put("event", JSONArray(events.toList())).toString())
        // Loads the version.json written above, along with its events.
        runBlocking { SSPatcher.loadLastestVerConfigsAndListDataForSafe() }
    }

    @Before
    fun adultDevice() {
        // Runs before each test, because one test turns kids mode on.
        SSCore.isKidsForFamilyMode = false
    }

    @Test
    fun eventsAreChosenByLocaleDateAndConditions() {
        // Events limited to languages the device does not use are dropped at parse, as are those
        // banning or excluding the device's country and those listing other time zones.
        assertNull(parse(event("ko").put("language", JSONArray(listOf("ko")))))
        assertNull(parse(event("us-banned") { put("condition", JSONObject().put("restricted_country", JSONArray(listOf("us")))) }))
        assertNull(parse(event("kr-only") { put("condition", JSONObject().put("allowed_country", JSONArray(listOf("KR")))) }))
        assertNull(parse(event("tz").put("timezone", JSONArray(listOf(32400)))))
        // "EN" still matches, so the language check ignores case.
        assertNotNull(parse(event("en").put("language", JSONArray(listOf("EN", "ko")))))

        // The window ended an hour ago, so the event parses but is not available.
        assertFalse(available(event("over").put("end_date", date(-1)).put("start_date", date(-2))))
        val forPaid = event("paid") { put("condition", JSONObject().put("paid", "paid")) }
        assertFalse(available(forPaid))
        // The paid condition follows the global paid-user flag, which the test sets and does not
        // reset.
        SSAppProperty.propPaidUser = true
        assertTrue(available(forPaid))

        // Only where the other app is not installed (the default).
        assertTrue(available(event("install") { put("condition", JSONObject().put("check_scheme", "othergame://")) }))

        // A kids' device holds other links back for six hours after the first launch.
        SSCore.isKidsForFamilyMode = true
        assertFalse(available(event("link", url = "https://www.example.com/")))
        // The same kids device still shows an event that has no link.
        assertTrue(available(event("nolink")))
    }

    @Test
    fun showCountsDecideAgain() {
        val hour = TimeUnit.HOURS.toMillis(1)
        // Shown within the last hour: not again yet.
        assertFalse(available(event("recent"), EventPopupRecord("recent", 1, 0, now - hour / 2)))
        // The three numbers are the show count, the OK count and the last show time; times 2
        // allows the event at two shows but not at three.
        assertTrue(available(event("times", "times", 2), EventPopupRecord("times", 2, 0, now - 2 * hour)))
        assertFalse(available(event("times", "times", 2), EventPopupRecord("times", 3, 0, now - 2 * hour)))
        // period 24 needs more than 24 hours since the last show: 2 hours is too soon, 25 hours is
        // enough.
        assertFalse(available(event("period", "period", 24), EventPopupRecord("period", 1, 0, now - 2 * hour)))
        assertTrue(available(event("period", "period", 24), EventPopupRecord("period", 1, 0, now - 25 * hour)))
        // until_ok ignores the show count and stops only once OK has been clicked.
        assertTrue(available(event("ok", "until_ok"), EventPopupRecord("ok", 5, 0, now - 2 * hour)))
        assertFalse(available(event("ok", "until_ok"), EventPopupRecord("ok", 5, 1, now - 2 * hour)))
    }

    @Test
    fun alertPopupCountsItsShowAndOkThenOpensTheLink() {
        savedConfig(event("sale", url = "https://play.google.com/store/apps/details?id=com.other.game"))
        var result: EventPopupPresenter.ShowResult? = null
        // The callback receives the ShowResult once the popup closes.
        SSPatcher.showEventPopupAsync(SSPatcher.ShowEventPopupParam(activity)) { result = it }
        shadowOf(Looper.getMainLooper()).idle()

        val popup = ShadowDialog.getLatestDialog() as AlertDialog
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertTrue(idleUntil { result != null })
        assertTrue(result!!.okBtnClicked)
        // Polled, because the click is written to the database after the result arrives; the show
        // was counted once too.
        assertTrue(idleUntil { runBlocking { dao.get("sale") }?.okClickCount == 1L })
        assertEquals(1L, runBlocking { dao.get("sale") }!!.exposedCount)
        val link = shadowOf(activity.application).nextStartedActivity.data!!
        // The referrer adds the event id as the campaign, after source and medium.
        assertEquals("utm_source=app_sscore&utm_medium=evtpopup&utm_campaign=sale", link.getQueryParameter("referrer"))

        // Shown a moment ago: held back, until the history is reset.
        assertNull(SSPatcher.getEventToShow(false))
        // true shows the event whatever its history says.
        assertNotNull(SSPatcher.getEventToShow(true))
        SSPatcher.resetEventHistory()
        assertEquals("sale", SSPatcher.getEventToShow(false)!!.eventId)
    }

    @Test
    fun imagePopupClosesThroughItsAreas() {
        // ok_rect and close_rect are four numbers each, in image pixels; the close area begins
        // where the OK area ends.
        val image = event("picture").put("dialog", JSONObject().put("type", "image")
            .put("image", JSONObject().put("url", "https://patch.example/popup/picture.png"))
            .put("ok_rect", JSONArray(listOf(0, 0, 80, 80))).put("close_rect", JSONArray(listOf(80, 0, 80, 80))))
        savedConfig(image)
        // The patch downloaded the image into the cache.
        File("src/main/res/drawable/sspatcher_popupevent_pfcover.png").copyTo(SSPatcher.versionConfig!!.eventList.single().dialog.imageDownloadElement!!.file, true)
        var result: EventPopupPresenter.ShowResult? = null
        // autoLaunch false, so closing the popup does not start the event's link.
        SSPatcher.showEventPopupAsync(SSPatcher.ShowEventPopupParam(activity, autoLaunch = false)) { result = it }
        shadowOf(Looper.getMainLooper()).idle()
        val popup = ShadowDialog.getLatestDialog()
        // The image, its OK area, its close area, scaled as the image is.
        val shown = (popup.window!!.decorView as ViewGroup).findImageView()
        val close = shown.getChildAt(2)
        // The close area's width is its 80 image pixels scaled by shown width over bitmap width: a
        // 400-pixel bitmap shown 800 wide gives 160, within 2.
        assertEquals(80f * shown.layoutParams.width / shown.bitmap.width, close.layoutParams.width.toFloat(), 2f)
        close.performClick()
        assertTrue(idleUntil { result != null })
        assertFalse(popup.isShowing)
        assertFalse(result!!.okBtnClicked)
    }

    /**
     * Searches depth first; a leaf that is no ViewGroup makes the cast throw, runCatching turns
     * that into null, and firstNotNullOf throws if no image view is found.
     */
    private fun View.findImageView(): EventPopupImageView =
        this as? EventPopupImageView ?: (this as ViewGroup).let { group -> (0 until group.childCount).firstNotNullOf { runCatching { group.getChildAt(it).findImageView() }.getOrNull() } }
}
