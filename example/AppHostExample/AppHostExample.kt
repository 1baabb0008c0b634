/*
 * Runs the app's libraries one after another inside a Robolectric JUnit run, against HTTP servers
 * that this class starts on the local machine. The companion creates the servers when the class
 * loads. startServers writes each server's URL into HostApplication.metaData before run() begins,
 * and stopServers closes them all once the class is done. run() builds the main activity, connects
 * the network, and then calls, in order, the core, web log, more-apps, permission, patcher, local
 * push, sign-in and membership libraries. Each step ends with idleUntil or a looper idle before
 * its results are printed. Sign-in must come before membership, because the receipt registration
 * sends the signed-in user's access token.
 */
package example

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationManager
import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.nio.file.Files
import java.time.Duration
import java.util.Calendar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.R
import kr.co.sysavan.host.HostApplication
import kr.co.sysavan.host.SiblingApps
import kr.co.sysavan.host.addLauncher
import kr.co.sysavan.host.answerPermissionRequest
import kr.co.sysavan.host.connectValidatedNetwork
import kr.co.sysavan.host.idleUntil
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSFileHelper
import kr.co.sysavan.sscore.SSLocale
import kr.co.sysavan.sscore.SSMarket
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.SSStatistics
import kr.co.sysavan.sscore.SSTestMode
import kr.co.sysavan.sscore.SSUDID
import kr.co.sysavan.sscore.ktx.readTextSafe
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.cards
import kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.signInThroughBrowser
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import kr.co.sysavan.sspatcher.PatchSite
import kr.co.sysavan.sspatcher.SSPatcher
import kr.co.sysavan.sspermission.SSPermissionManager
import kr.co.sysavan.sspermission.samples.SamplePermissionActivity
import kr.co.sysavan.sspush.SSLocalPush
import kr.co.sysavan.sspush.SSLocalPushItem
import kr.co.sysavan.sspush.SSPush
import kr.co.sysavan.sspush.SSPushConfig
import kr.co.sysavan.ssweblog.SSWebLog
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import stubs.MembershipServer
import stubs.PatchServer
import stubs.PushServer
import stubs.SignInServer
import stubs.WebLogServer

/**
 * An Android app's part, under Robolectric: the app starts (androidx.startup initializes the SDK
 * from the manifest), opens its main activity and calls each library as an app does. The
 * servers it talks to are the stand-ins of stubs/, on this machine, named in its meta-data.
 */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF) // for the patch server stand-in (see stubs/server/PatchServer.kt)
class AppHostExample {
    /**
     * An empty activity class: run() registers it with addLauncher, then builds and sets it up
     * with Robolectric, and later calls use that instance as their activity.
     */
    class MainActivity : AppCompatActivity()

    /**
     * The servers are created when the companion is first loaded, so their URLs exist before
     * startServers reads them; they live for the whole class and are closed once in stopServers.
     */
    companion object {
        val webLogServer = WebLogServer()
        /**
         * The patch server gets a new temporary directory, created when the companion loads.
         */
        val patchServer = PatchServer(Files.createTempDirectory("patch").toFile())
        val pushServer = PushServer()
        val signInServer = SignInServer()
        /**
         * The membership server is handed a reference bound to the signInServer created on the
         * line above, so it looks users up through the sign-in server.
         */
        val membershipServer = MembershipServer(signInServer::userOf)

        /**
         * JUnit runs this once before run(); each meta-data key gets the URL of the local server
         * its library talks to.
         */
        @BeforeClass @JvmStatic
        fun startServers() {
            HostApplication.metaData.putString("ssweblog.api_url", webLogServer.url)
            // The patcher key holds a base, so the server URL gets the "version/" path appended.
            HostApplication.metaData.putString("sspatcher.version_url_base", patchServer.url + "version/")
            HostApplication.metaData.putString("pid.base_url", signInServer.url)
            // Both membership keys, the main and the product server URL, point at the same
            // membership server.
            HostApplication.metaData.putString("membership.server_url", membershipServer.url)
            HostApplication.metaData.putString("membership.product_server_url", membershipServer.url)
        }

        /**
         * Runs once after every test of the class, closing each server.
         */
        @AfterClass @JvmStatic
        fun stopServers() {
            webLogServer.close()
            patchServer.close()
            pushServer.close()
            signInServer.close()
            membershipServer.close()
        }
    }

    /**
     * runBlocking gives the body a coroutine, so any suspending call in it runs inline.
     */
    @Test
    fun run() = runBlocking {
        // The application context, used below for system services and for the shadow that records
        // started activities.
        val app = SSShared.appctx
        // The launcher is registered and the app signed before the activity is built, and the
        // network is connected before any library reaches a server.
        addLauncher(MainActivity::class.java)
        SiblingApps.signSelf()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        connectValidatedNetwork()

        // sscore
        println("SSCore: cmsId=${SSCore.cmsId} storeAppId=${SSCore.storeAppId} ssVariant=${SSCore.ssVariant}")
        // The property is written under "Theme" and read back under "theme", so the printed value
        // shows how key case is treated.
        SSAppProperty.setProp("Theme", "dark")
        println("SSAppProperty: theme=${SSAppProperty.getProp("theme")} paid=${SSAppProperty.propPaidUser}")
        println("SSUDID: ${SSUDID.getSSUDIDAsync()}")
        println("SSTestMode: ${SSTestMode.isActivatedAsync()}")
        println("SSNetworkState: connected=${SSNetworkState.isNetworkConnected()}")
        // The launch counters are read only once the total is above zero.
        idleUntil { SSStatistics.totalLaunchCount > 0 }
        println("SSStatistics: launches=${SSStatistics.totalLaunchCount} today=${SSStatistics.dailyLaunchCount}")
        println("SSLocale: ${SSLocale.languageWithScript}-${SSLocale.country} tz=${SSLocale.timezoneSeconds}s")
        // The market page launch is seen through the application shadow: nextStartedActivity is
        // the intent the app started, and its data is the page URI, or null if no activity was
        // started.
        val market = SSMarket.getMyMarket()
        SSMarket.launchMarketAndOpenMyAppPage()
        println("SSMarket: ${market.value} opens ${shadowOf(app).nextStartedActivity?.data}")
        // The path is relative to the app's private storage; the printed MD5 is that of the five
        // bytes of "hello".
        val file = SSFileHelper.getPrivateLocalFile("example/hello.txt")
        SSFileHelper.writeTextToFile(file, "hello")
        println("SSFileHelper: ${file.name} md5=${SSFileHelper.getMD5(file)}")

        // ssweblog
        SSWebLog.logEvent("open_menu")
        // Extra parameters go as name and value pairs, here one string and one integer.
        SSWebLog.logEvent("play_song", "song" to "twinkle", "seconds" to 95)
        // The wait ends once the server holds the play_song event, the later of the two logged;
        // only then are all received events printed.
        idleUntil { webLogServer.events.any { it.getString("event") == "play_song" } }
        webLogServer.events.forEach { println("SSWebLog: the server received $it") }

        // moreapps
        val moreApps = MoreApps.showMoreAppsView(activity, "https://moreapps.example/") { _, next -> println("MoreApps: closed, next action ${next?.keyvalues}") }
        // The overlay's WebView is found by its id, and its shadow gives the last URL it loaded.
        println("MoreApps: the overlay loaded ${shadowOf(moreApps.findViewById<WebView>(R.id.dwebview)).lastLoadedUrl}")
        // finishMoreApps(null) closes the overlay; idling the main looper then runs what is queued
        // on it before the next library starts.
        moreApps.finishMoreApps(null)
        shadowOf(Looper.getMainLooper()).idle()

        // sspermission: its sample asks for the camera, and the user allows it
        val sample = Robolectric.buildActivity(SamplePermissionActivity::class.java).setup().get()
        // Idling lets the sample make its permission request, which the activity shadow then
        // reports.
        shadowOf(Looper.getMainLooper()).idle()
        println("SSPermission: the sample asked for ${shadowOf(sample).lastRequestedPermission.requestedPermissions.toList()}")
        // The camera request is answered as granted, and hasPermission is read afterwards to show
        // the grant.
        answerPermissionRequest(sample, Manifest.permission.CAMERA)
        println("SSPermission: camera allowed=${SSPermissionManager.hasPermission(Manifest.permission.CAMERA)}")

        // sspatcher: the patch server holds a song list and two songs; the app takes them all
        val site = PatchSite(patchServer)
        site.file("songs/one.txt", "la la la")
        site.file("songs/two.txt", "do re mi")
        site.listData(Triple("songs/one.txt", site.md5("la la la"), "one.txt"), Triple("songs/two.txt", site.md5("do re mi"), "two.txt"))
        site.version()
        var patched = false
        // PatchSite.pickAll is the listener that picks which files to update; the completion block
        // sets patched, which the wait below polls.
        SSPatcher.startPatchAsync(SSPatcher.StartPatchParam(activity, onCheckToBeUpdatedFileListener = PatchSite.pickAll), CoroutineScope(Dispatchers.Main)) { patched = true }
        idleUntil(20) { patched }
        // Each downloaded file is read back from private storage under the local name the list
        // gave it.
        listOf("one.txt", "two.txt").forEach { println("SSPatcher: got $it: ${SSFileHelper.getPrivateLocalFile(it).readTextSafe()}") }

        // sspush: set up against the push server (on a device without Play services there is no
        // FCM token, so nothing is registered); a local push in a minute, shown when it goes off
        SSPush.initializeSSPush(SSPushConfig(pushServer.url))
        // Item 1 is reserved for one minute from now; single() throws unless exactly one alarm is
        // scheduled.
        SSLocalPush.reserveLocalPush(SSLocalPushItem(1, Calendar.getInstance().apply { add(Calendar.MINUTE, 1) }, "Time to sing!", title = "Song time"))
        val alarm = shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms.single()
        println("SSLocalPush: reserved ${SSLocalPush.getReservedLocalPushes().map { it.msg }}, alarm at ${alarm.triggerAtTime}")
        // Sending the alarm's PendingIntent fires it at once instead of after the minute.
        alarm.operation!!.send()
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // Each wait step moves the main looper on by one second, until no reservation is left.
        idleUntil { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); SSLocalPush.getReservedLocalPushes().isEmpty() }
        // Prints the title and text of every notification the manager holds.
        notifications.allNotifications.forEach { println("SSLocalPush: shown \"${shadowOf(it).contentTitle}: ${shadowOf(it).contentText}\"") }

        // pinkfongid: the user signs in on the sign-in server's page (the test plays the browser)
        PinkfongID.initialize(PinkfongIDConfig.createInstance(app))
        PinkfongID.login(activity, 1)
        // signInThroughBrowser completes the server's page as user 1001; .second of the returned
        // pair is the login result.
        val login = signInThroughBrowser(activity, signInServer, SignInServer.User(1001, "parent@example.com")).second
        println("PinkfongID: signed in=${login.isSuccess} user id=${PinkfongID.userID} email=${PinkfongID.userEmail}")
        println("PinkfongID: user info ${PinkfongID.fetchUserInfo().rawJson}")

        // membership: the account bought the monthly membership on another device, whose app
        // registered it; here (no Play Store on this device) a sync still brings it from the server
        membershipServer.playPurchases["elsewhere-1"] = "membership.total.monthly"
        // The receipt is registered through the raw HTTP API for another app's package, authorized
        // by the signed-in user's access token; the response is only closed.
        OkHttpClient().newCall(Request.Builder().url(membershipServer.url + "api/iapreceipt/v1/register_iapreceipts/googlemarket/other.app")
            .header("Authorization", "Bearer ${PinkfongID.fetchAccessToken().accessToken}")
            .post("""{"receipt_data":{"receipts":[{"iap_id":"membership.total.monthly","token":"elsewhere-1","type":"subs"}]}}""".toRequestBody())
            .build()).execute().close()
        // init must come before sync and before the membership page intent is taken.
        MembershipManager.init(app, Config.newBuilder().setServer(Config.Server.Interactive(false)).setMarket(Config.Market.Google).build())
        // The callback stores the sync result, and the wait polls until it is set.
        var synced: Result<List<String>>? = null
        MembershipManager.sync(SyncParams.Builder().setCallback { synced = it }.build())
        idleUntil { synced != null }
        println("Membership: sync gave $synced, owned VSKUs ${MembershipManager.getOwnedVSKUs()}")
        // The membership page is built from the intent the manager gives; its cards appear only
        // after loading, hence the wait.
        val page = Robolectric.buildActivity(ProductActivity::class.java, MembershipManager.getMembershipPageIntent(activity)).setup().get()
        idleUntil { page.cards().isNotEmpty() }
        // Each card is a title and a price, and an empty price prints a note instead.
        page.cards().forEach { (title, price) -> println("Membership page: shows \"$title\" ${price.ifEmpty { "(no store price here)" }}") }
    }
}
