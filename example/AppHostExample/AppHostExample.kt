package example

import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.runBlocking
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * An Android app's part, under Robolectric: the app starts (androidx.startup initializes the SDK
 * from the manifest), opens its main activity and calls each library as an app does.
 */
@RunWith(RobolectricTestRunner::class)
class AppHostExample {
    class MainActivity : AppCompatActivity()

    @Test
    fun run() = runBlocking {
        val app = SSShared.appctx
        Robolectric.buildActivity(MainActivity::class.java).setup()

        // sscore
        println("SSCore: cmsId=${SSCore.cmsId} storeAppId=${SSCore.storeAppId} ssVariant=${SSCore.ssVariant}")
        SSAppProperty.setProp("Theme", "dark")
        println("SSAppProperty: theme=${SSAppProperty.getProp("theme")} paid=${SSAppProperty.propPaidUser}")
        println("SSUDID: ${SSUDID.getSSUDIDAsync()}")
        println("SSTestMode: ${SSTestMode.isActivatedAsync()}")
        println("SSNetworkState: connected=${SSNetworkState.isNetworkConnected()}")
        idleUntil { SSStatistics.totalLaunchCount > 0 }
        println("SSStatistics: launches=${SSStatistics.totalLaunchCount} today=${SSStatistics.dailyLaunchCount}")
        println("SSLocale: ${SSLocale.languageWithScript}-${SSLocale.country} tz=${SSLocale.timezoneSeconds}s")
        val market = SSMarket.getMyMarket()
        SSMarket.launchMarketAndOpenMyAppPage()
        println("SSMarket: ${market.value} opens ${shadowOf(app).nextStartedActivity?.data}")
        val file = SSFileHelper.getPrivateLocalFile("example/hello.txt")
        SSFileHelper.writeTextToFile(file, "hello")
        println("SSFileHelper: ${file.name} md5=${SSFileHelper.getMD5(file)}")
    }
}
