/*
 * Holds app-wide identifiers and starts the library's shared services. initialize fills cmsId,
 * storeAppId and ssVariant from explicit arguments first, then from application meta-data, then
 * from defaults, and afterwards runs subsystem setup. The AndroidX Startup initializer calls
 * initialize with only the application, so values set by an earlier explicit call survive because
 * only still-uninitialized properties get filled. exitApp runs every registered pre-handler before
 * finishing the task and optionally killing the process.
 */
package kr.co.sysavan.sscore

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.pm.PackageManager
import android.os.Process
import androidx.startup.Initializer

object SSCore {
    internal val logger by lazy { SSLogger.getLogger { } }
    private val initializeFlag = SSInitializeFlag()

    lateinit var cmsId: String
        private set

    lateinit var storeAppId: String
        private set

    lateinit var ssVariant: String
        private set

    @JvmOverloads
    fun initialize(application: Application, cmsId: String? = null, storeAppId: String? = null, ssVariant: String? = null) {
        // Explicit arguments win; a null argument leaves any earlier value in place, so a later
        // call without arguments keeps them.
        cmsId?.let { this.cmsId = it }
        storeAppId?.let { this.storeAppId = it }
        ssVariant?.let { this.ssVariant = it }

        val metaData = application.packageManager
            .getApplicationInfo(application.packageName, PackageManager.GET_META_DATA)
            .metaData

        // cmsId has no fallback: if the meta-data key is missing or blank it stays uninitialized,
        // and reading it later, for example through patcherVersionUrl, throws.
        if (!this::cmsId.isInitialized) {
            metaData.getString("sscore.cms_id")?.takeIf(String::isNotBlank)?.let { this.cmsId = it }
        }
        if (!this::storeAppId.isInitialized) {
            this.storeAppId = metaData.getString("sscore.store_app_id")
                ?.takeIf(String::isNotBlank) ?: application.packageName
        }
        if (!this::ssVariant.isInitialized) {
            // The variant is "tablet" when isPadSize measures a screen diagonal of at least 6.9
            // inches.
            this.ssVariant = if (SSCoreUtils.isPadSize(application)) "tablet" else "phone"
        }

        // Identifier resolution above repeats on each call, while subsystem setup goes through
        // initializeOnce in this fixed order.
        initializeFlag.initializeOnce {
            SSShared.initialize(application)
            SSNetworkState.initialize()
            SSActivityLifeCycle.initialize(application)
            SSStatistics.initialize()
        }
    }

    /**
     * The patcher's version config: on the test host in test mode, else on the production host,
     * named after cmsId and ssVariant. Meta-data "sspatcher.version_url_base" replaces the host.
     */
    val patcherVersionUrl: String
        get() = (SSShared.appMetaData.getString("sspatcher.version_url_base") ?: if (SSTestMode.isActivated()) {
            "https://app.testhost.example/version/"
        } else {
            "https://fs.patchhost.example/app/version/"
        }) + cmsId + "_" + ssVariant

    /**
     * 한국 법 적용 대상 여부 (기본값: 국가 코드가 KR 인지 여부)
     * */
    var isUnderKoreaLaw = SSLocale.country == "KR"

    var isKidsForFamilyMode = true

    /** default value of killProcess for exitApp. */
    var killProcessOnExitApp = false

    /**
     * A set, so adding the same handler instance twice registers it once; each handler receives
     * the killProcess value being used.
     */
    private val exitAppPreHandlers = mutableSetOf<(Boolean) -> Unit>()

    fun addExitAppPreHandler(handler: (Boolean) -> Unit) {
        exitAppPreHandlers += handler
    }

    /**
     * Handlers run first, then finishAffinity closes this activity and the ones below it in its
     * task with the same affinity; a null activity finishes nothing.
     */
    fun exitApp(activity: Activity? = SSActivityLifeCycle.currentActivity, killProcess: Boolean = killProcessOnExitApp) {
        exitAppPreHandlers.forEach { func -> func(killProcess) }
        activity?.finishAffinity()
        if (killProcess) {
            Process.killProcess(Process.myPid())
        }
    }

    /**
     * Lets AndroidX Startup call initialize with the application context and no arguments, and it
     * declares no dependencies.
     */
    class AndroidXStartUpInitializer : Initializer<SSCore> {
        override fun create(context: Context): SSCore {
            logger.verbose("AndroidXStartUpInitializer:create()")
            initialize(context.applicationContext as Application)
            return SSCore
        }

        override fun dependencies(): List<Class<out Initializer<*>>> {
            return emptyList()
        }
    }
}
