/*
 * Acts as a singleton entry point for the membership module. `init` builds an Initializer once,
 * which sets up the API, market, headers, PinkfongID and the MembershipHelper. Purchase, sync,
 * owned-item, logout and cancel calls are then forwarded to that helper. `init` must run before
 * any other member, because reading the lateinit fields it fills throws until then. The membership
 * page's activity class depends on the configured product server, and the more-apps helpers send a
 * "open membership page" close action to that page and any other close to the caller's callback.
 */
package kr.co.sysavan.pinkfongid.membership

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.moreapps.MoreApps
import kr.co.sysavan.moreapps.MoreAppsView
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.PinkfongIDConfig
import kr.co.sysavan.pinkfongid.membership.data.Headers
import kr.co.sysavan.pinkfongid.membership.data.LogoutResult
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams
import kr.co.sysavan.pinkfongid.membership.data.source.remote.Api
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelper
import kr.co.sysavan.pinkfongid.membership.helper.MembershipHelperImpl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductActivity
import kr.co.sysavan.sscore.SSTestMode
import kr.co.sysavan.sscore.ktx.getPackageInfoCompat

object MembershipManager {
    internal lateinit var applicationId: String
    internal lateinit var helper: MembershipHelper
    internal lateinit var config: Config
    @JvmStatic
    lateinit var pinkfongId: PinkfongID
    internal var isTest: Boolean = false

    /**
     * Stays null until the first `init`, and after that acts as the guard against running setup a
     * second time.
     */
    private var initializer: Initializer? = null

    const val BUNDLE_KEY_USER_GROUP = "user_group"

    @JvmStatic
    fun init(context: Context, config: Config) {
        // Later calls are ignored even when they pass a different Config, so config, helper and
        // pinkfongId keep the values from the first call.
        if (initializer != null) return

        this.config = config
        initializer = Initializer(context, config)
    }

    @JvmStatic
    fun purchaseSubs(params: PurchaseParams) {
        helper.purchase(params)
    }

    @JvmStatic
    fun purchaseInApp(params: PurchaseParams) {
        // Both purchase entry points make the same helper call; any difference between
        // subscription and in-app purchases has to come from params.
        helper.purchase(params)
    }

    @JvmStatic
    fun getOwnedVSKUs(): List<String> {
        return helper.getPermissions()
    }

    @JvmStatic
    fun sync(params: SyncParams) {
        helper.sync(params)
    }

    fun getMembershipPageIntent(context: Context, bundle: Bundle? = null): Intent {
        // Only the Pinkfongtv and Interactive servers map to a product page; any other Server
        // subtype makes this throw IllegalArgumentException.
        val productActivityType = when (config.productServer) {
            is Config.Server.Pinkfongtv -> ProductActivity::class.java
            is Config.Server.Interactive -> kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductActivity::class.java
            else -> throw IllegalArgumentException()
        }

        return Intent(context, productActivityType).also {
            // Caller extras are copied first, so a "screen_orientation" entry in bundle is
            // replaced by config.isScreenVertical.
            bundle?.also(it::putExtras)
            it.putExtra("screen_orientation", config.isScreenVertical)
        }
    }

    @JvmStatic
    fun startMembershipPage(
        activity: Activity,
        bundle: Bundle? = null,
        reqCode: Int = 8224
    ) {
        // The page's result arrives in the activity's onActivityResult under reqCode, which
        // defaults to 8224.
        activity.startActivityForResult(
            getMembershipPageIntent(activity, bundle),
            reqCode
        )
    }

    @JvmStatic
    fun showKidsLock(
        context: Context,
        onSuccess: ((() -> Unit))? = null,
        onFailure: (() -> Unit)? = null
    ) {
        KidsLock(context, onSuccess, onFailure).show()
    }

    @JvmStatic
    fun showLogoutConfirmPopupIfNeed(
        activity: Activity,
        onCallback: ((logoutResult: Int) -> Unit?)?
    ) {
        val ownedItems = helper.getOwnedItemsFromLocal()
        // Confirmation is needed only when a locally stored item is a subscription; otherwise
        // logout runs at once.
        val hasSubsLocal = ownedItems.any(OwnedItem::isSubscription)

        if (hasSubsLocal) {
            // A finishing activity cannot show a dialog, so logout goes ahead without asking.
            if (activity.isFinishing) {
                logoutAndSync(onCallback)
            } else {
                // The negative button logs out and the positive one cancels. Back or an outside
                // tap reports Cancel through the cancel listener.
                AlertDialog.Builder(activity)
                    .setMessage(R.string.logout_confirm)
                    .setNegativeButton(R.string.membership_do_logout) { di, _ ->
                        logoutAndSync(onCallback)
                        di.dismiss()
                    }
                    .setPositiveButton(R.string.membership_cancel) { di, _ ->
                        onCallback?.invoke(LogoutResult.Cancel.value)
                        di.dismiss()
                    }
                    .setOnCancelListener {
                        onCallback?.invoke(LogoutResult.Cancel.value)
                    }.create().show()
            }
        } else {
            logoutAndSync(onCallback)
        }
    }

    /**
     * Maps the helper's Result to LogoutResult values: Success becomes Ok and Error becomes
     * Failure. Logout still runs when the callback is null; only the report is skipped.
     */
    private fun logoutAndSync(onSyncResult: ((Int) -> Unit?)?) {
        helper.logoutAndSync { result ->
            onSyncResult?.let {
                when (result) {
                    is Result.Success -> it(LogoutResult.Ok.value)
                    is Result.Error -> it(LogoutResult.Failure.value)
                }
            }
        }
    }

    @JvmStatic
    fun showMoreApps(
        activity: Activity,
        startMembershipPageReqCode: Int = 8224,
        onClosedMoreAppsView: (() -> Unit)? = null
    ) {
        // MoreApps asks for the kids lock through this delegate, and the Runnable callbacks are
        // wrapped as lambdas for KidsLock.
        val showKidsLockDelegate = MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()
        }

        // A close carrying the open-membership-page action starts the page for a result with
        // startMembershipPageReqCode. In that case onClosedMoreAppsView is not called.
        val onCloseMoreAppsHandler = MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data != null && data.isOpenMembershipPageAction()) {
                startMembershipPage(activity, null, startMembershipPageReqCode)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        }

        MoreApps.showMoreAppsView(
            activity,
            showKidsLockDelegate = showKidsLockDelegate,
            onCloseMoreAppsHandler = onCloseMoreAppsHandler
        )
    }

    @JvmStatic
    fun showMoreAppsEx(
        activity: Activity,
        launcher: MembershipActivityResultLauncher.MembershipPage,
        useKidsLock: Boolean = true,
        onClosedMoreAppsView: (() -> Unit)? = null
    ) {
        // Test mode picks the test start URL. showMoreApps passes no URL and relies on MoreApps'
        // own default.
        val url = if (SSTestMode.isActivated()) {
            "https://moreapps-test.app.example/"
        } else {
            "https://moreapps.app.example/"
        }

        val showKidsLockDelegate = MoreAppsView.ShowKidsLockDelegate { _, _, onSuccess, onFail ->
            if (useKidsLock) {
                KidsLock(activity, { onSuccess.run() }, { onFail.run() }).show()
            } else {
                onSuccess.run()
            }
        }

        val onCloseMoreAppsHandler = MoreAppsView.OnCloseMoreAppsHandler { _, data ->
            if (data != null && data.isOpenMembershipPageAction()) {
                // The page opens through the activity-result launcher instead of
                // startActivityForResult, so the result goes to the launcher's callback.
                launcher.launchMembershipPage(null)
            } else {
                onClosedMoreAppsView?.invoke()
            }
        }

        MoreApps.showMoreAppsView(
            activity,
            startUrl = url,
            showKidsLockDelegate = showKidsLockDelegate,
            onCloseMoreAppsHandler = onCloseMoreAppsHandler
        )
    }


    @JvmStatic
    fun cancelAll() {
        helper.cancelAll()
    }

    /**
     * All setup happens in the init block. It writes the enclosing object's lateinit fields, and
     * helper is the last one assigned.
     */
    private class Initializer(context: Context, config: Config) {
        private val appInfo: PackageInfo

        init {
            appInfo = context.packageManager.run {
                getPackageInfoCompat(context.packageName, 0)
            }
            applicationId = appInfo.packageName
            // The same isTest flag also chooses the test or production PinkfongIDConfig in
            // createPinkfongId.
            isTest = config.productServer.isTest

            // Api, Market and Headers are set up before the use cases and the helper are created.
            Api.init(config)
            Market.init(context.applicationContext)
            Headers.fillDefault(appInfo)

            pinkfongId = createPinkfongId(
                context = context.applicationContext,
                config = config
            )

            val membershipUseCase = Injector.provideMembershipUseCase(context.applicationContext)
            val productUseCase = Injector.provideProductUseCase(context.applicationContext)
            helper = MembershipHelperImpl(membershipUseCase, productUseCase)

        }

        private fun createPinkfongId(context: Context, config: Config): PinkfongID {
            // PinkfongID is an object, so apply initializes it and returns that same instance,
            // which is then stored in pinkfongId.
            return PinkfongID.apply {
                initialize(
                    if (config.productServer.isTest) {
                        PinkfongIDConfig.createInstanceForTest(context.applicationContext)
                    } else {
                        PinkfongIDConfig.createInstance(context.applicationContext)
                    }
                )
            }
        }
    }
}
