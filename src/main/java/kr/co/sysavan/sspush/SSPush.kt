/*
 * Sets up push support: it stores the push configuration, creates the default notification
 * channel, and keeps a push client registered with the push server whenever the app comes to the
 * foreground. Initialization comes either from the AndroidX startup initializer (when the
 * auto-initialize meta-data is true) or from a manual initializeSSPush call, and config must be
 * set before most other members run. Notification permission, the advertising-consent popup and
 * its feedback popup are chained by registerPushNotification. Consent, push-enabled, paid-user and
 * membership values are stored through SSPushPref, and a changed value triggers a forced
 * re-registration.
 */
package kr.co.sysavan.sspush

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.lifecycle.lifecycleScope
import androidx.startup.Initializer

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.concurrent.TimeUnit

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kr.co.sysavan.sscore.SSActivityLifeCycle
import kr.co.sysavan.sscore.SSAppProperty
import kr.co.sysavan.sscore.SSCore
import kr.co.sysavan.sscore.SSInitializeFlag
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.appLabel
import kr.co.sysavan.sscore.ktx.launchIntent
import kr.co.sysavan.sscore.ktx.packageInfo
import kr.co.sysavan.sscore.support.ui.SuspendSimpleAlertDialog
import kr.co.sysavan.sspermission.SSPermissionActivityResultDelegate
import kr.co.sysavan.sspermission.SSPermissionManager
import kr.co.sysavan.sspermission.SSPermissionParam

object SSPush {
    const val SDK_VER = 2
    /**
     * Created on first use, so logging works before initialization has run.
     */
    internal val logger: SSLogger by lazy { SSLogger.getLogger { } }
    /**
     * Only assigned by initializeCommon, so reading it before either initialization path throws
     * UninitializedPropertyAccessException.
     */
    lateinit var config: SSPushConfig
        private set

    private val initializeFlag = SSInitializeFlag()

    /**
     * Reassigns config on every call, but the lifecycle observer is added only once.
     */
    private fun initializeCommon(conf: SSPushConfig) {
        val appctx = SSShared.appctx
        config = conf

        initializeFlag.initializeOnce {
            ProcessLifecycleOwner.get().lifecycle.addObserver(processLifecycleObserver)
        }

        //INFO: 기본 NotificationChannel 생성.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Runs on every call; creating a channel whose id already exists does not add a second
            // one.
            ContextCompat.getSystemService(appctx, NotificationManager::class.java)?.run {
                NotificationChannel(
                    appctx.getString(R.string.sspush_default_notification_channel_id),
                    appctx.getString(R.string.sspush_default_notification_channel_name),
                    NotificationManager.IMPORTANCE_DEFAULT
                ).apply {
                    description = appctx.getString(R.string.sspush_default_notification_channel_desc)
                    enableLights(true)
                    enableVibration(true)
                    lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                }.also {
                    createNotificationChannel(it)
                }
            }
        }
    }

    private const val SSPUSHCLIENT_CLASSNAME_ADM = "kr.co.sysavan.sspush.SSPush_ADM"
    private const val SSPUSHCLIENT_CLASSNAME_FCM = "kr.co.sysavan.sspush.SSPush_FCM"
    fun initializeSSPush(conf: SSPushConfig) {
        // Throws IllegalStateException when the auto-initialize meta-data is true, because the
        // startup initializer then supplies the config.
        check(!isAutoInitialize()) {
            "If you want to intialize manually, set \n<meta-data\n            android:name=\"sspush.auto_initialize\"\n            android:value=\"false\" />"
        }
        initializeCommon(conf)
    }

    /**
     * Reacts to the whole process reaching the started state, that is, when any activity of the
     * app comes to the foreground.
     */
    private val processLifecycleObserver: DefaultLifecycleObserver = object : DefaultLifecycleObserver {
        private val sspushClientInitializeFlag = SSInitializeFlag()
        override fun onStart(owner: LifecycleOwner) {
            // The client is initialized only on the first foreground, and runCatching drops any
            // failure so the registration below still runs.
            sspushClientInitializeFlag.initializeOnce {
                runCatching {
                    createSSPushClient().initializeSSPushClient(config)
                }
            }
            // Registers on every foreground, updating the session time without forcing.
            registerToSSPushServer(updateSessionTime = true, force = false)
        }
    }

    /**
     * Builds a new instance by reflection on each call rather than caching one.
     */
    internal fun createSSPushClient(): ISSPushClient {
        // Tries the ADM class before FCM, so ADM wins when both are present. A missing class, a
        // missing no-argument constructor, or a non-ISSPushClient instance just moves on to the
        // next name.
        for (cname in arrayOf(SSPUSHCLIENT_CLASSNAME_ADM, SSPUSHCLIENT_CLASSNAME_FCM)) {
            try {
                val cls = Class.forName(cname)
                val instance = cls.getConstructor().newInstance()
                if (instance is ISSPushClient) {
                    return instance
                }
            } catch (e: Exception) {
                /* simply ignore */
            }
        }
        // Falls back to an empty client when neither class can be used.
        return SSPushEmptyClient()
    }

    /**
     * Exceptions from the client are logged, not rethrown, so callers in lifecycle and setter
     * paths are not interrupted.
     */
    fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean) {
        try {
            createSSPushClient().registerToSSPushServer(
                updateSessionTime,
                force
            )
        } catch (e: Exception) {
            logger.error("", e)
        }
    }

    // MARK: AndroidX StartUp
    class AndroidXStartUpInitializer : Initializer<SSPush> {
        override fun create(context: Context): SSPush {
            if (isAutoInitialize()) {
                logger.debug("AndroidXStartUpInitializer:create()")
                // Skips initialization when config is already set, so a value set earlier is not
                // replaced with the defaults.
                if (!::config.isInitialized) {
                    initializeCommon(SSPushConfig())
                }
            }
            return SSPush
        }

        /**
         * Makes AndroidX Startup run the SSCore initializer before this one.
         */
        override fun dependencies(): List<Class<out Initializer<*>>> {
            return listOf(SSCore.AndroidXStartUpInitializer::class.java)
        }
    }

    /**
     * When the key is absent the result is false, which means manual initialization is the
     * default.
     */
    private fun isAutoInitialize(): Boolean {
        //metadata에 없으면 false
        return SSShared.appMetaData.getBoolean("sspush.auto_initialize", false)
    }

    interface RequestNotificationPermissionAsyncCallback {
        fun onRequestNotificationPermissionAsyncComplete(granted: Boolean)
    }

    fun registerPushNotificationAsync(
        activity: AppCompatActivity,
        permissionDelegate: SSPermissionActivityResultDelegate? = null,
        repeatMode: RequestNotificationPermissionRepeatMode = RequestNotificationPermissionRepeatMode.OnceAtAppLaunch,
        callback: RegisterPushNotificationAsyncCallback? = null
    ) {
        with(activity) {
            // Runs in the activity's lifecycle scope, so the work is cancelled if the activity is
            // destroyed before it finishes.
            lifecycleScope.launch {
                this@SSPush.registerPushNotification(this@with, permissionDelegate, repeatMode)
                // The callback runs on the main thread after the permission step and any consent
                // popup have finished.
                withContext(Dispatchers.Main) {
                    callback?.onRegisterPushNotificationAsyncComplete()
                }
            }
        }
    }
    interface RegisterPushNotificationAsyncCallback {
        fun onRegisterPushNotificationAsyncComplete()
    }

    /**
     * With the default activity argument, this throws NullPointerException when there is no
     * current activity.
     */
    suspend fun registerPushNotification(
        activity: Activity = SSActivityLifeCycle.currentActivity!!,
        permissionDelegate: SSPermissionActivityResultDelegate? = null,
        repeatMode: RequestNotificationPermissionRepeatMode = RequestNotificationPermissionRepeatMode.OnceAtAppLaunch
    ) {
        val granted = requestNotificationPermission(
            activity, permissionDelegate, repeatMode
        )
        if (granted) {
            // The consent popup appears only if the permission is granted,
            // autoShowRequestADAllowed is on, and no consent time has been recorded under the
            // isUnderKoreaLaw rule.
            if (!(config.autoShowRequestADAllowed && shouldShowRequestADAllowed())) {
                return
            }
            showRequestADAllowedPopup(activity)
        }
    }

    //SDK_INT 33 (13) 보다 아래일 때는 알림 표시할 수 있다. true 간주
    fun requestNotificationPermissionAsync(
        activity: AppCompatActivity,
        permissionDelegate: SSPermissionActivityResultDelegate? = null,
        repeatMode: RequestNotificationPermissionRepeatMode = RequestNotificationPermissionRepeatMode.OnceAtAppLaunch,
        callback: RequestNotificationPermissionAsyncCallback? = null
    ) {
        with(activity) {
            lifecycleScope.launch {
                val granted = requestNotificationPermission(
                    activity,
                    permissionDelegate,
                    repeatMode
                )
                // Called from the lifecycle scope without switching dispatcher, unlike the other
                // async wrappers.
                callback?.onRequestNotificationPermissionAsyncComplete(granted)
            }
        }
    }

    /**
     * Chooses when a not-yet-granted permission may be requested again. The per-launch flag and
     * the rationale check below are what enforce it.
     */
    enum class RequestNotificationPermissionRepeatMode {
        NoRequest, Everytime, OnceAfterInstalled, OnceAtAppLaunch
    }
    /**
     * Set just before a request and cleared by the exit-app handler in init, so it spans one app
     * run.
     */
    internal var isRequestedPermission = false

    init {
        // Registered once, when the object is first used.
        SSCore.addExitAppPreHandler {
            isRequestedPermission = false
        }
    }

    suspend fun requestNotificationPermission(
        activity: Activity = SSActivityLifeCycle.currentActivity!!,
        permissionDelegate: SSPermissionActivityResultDelegate?,
        repeatMode: RequestNotificationPermissionRepeatMode = RequestNotificationPermissionRepeatMode.OnceAtAppLaunch
    ): Boolean {
        // Below Android 13 there is no POST_NOTIFICATIONS runtime permission, so the request
        // always reports granted without prompting.
        //INFO: <= 12 인 경우 Notification 표시할 수 있다. == true 로 간주
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return true
        }

        //INFO: >= 13 인 경우
        //INFO: 1 이미 허락 받았는지 확인
        if (SSPermissionManager.hasPermission(Manifest.permission.POST_NOTIFICATIONS)) {
            return true
        }

        //INFO: 2 요청 정책 확인
        when (repeatMode) {
            // Never prompts, so it reports denied until the permission is granted elsewhere.
            RequestNotificationPermissionRepeatMode.NoRequest -> {
                return false
            }

            RequestNotificationPermissionRepeatMode.OnceAfterInstalled -> {
                // Android reports a rationale after the user has denied the prompt, so this mode
                // stops prompting after one denial.
                if (ActivityCompat.shouldShowRequestPermissionRationale(
                        activity,
                        Manifest.permission.POST_NOTIFICATIONS
                    )
                ) {
                    return false
                }
            }

            RequestNotificationPermissionRepeatMode.OnceAtAppLaunch -> {
                // A second call in the same run returns false without prompting, even if the first
                // request is still showing.
                if (isRequestedPermission) {
                    return false
                }
            }

            // Falls through to the request on every call.
            RequestNotificationPermissionRepeatMode.Everytime -> {
                /* do nothing here */
            }
        }

        //INFO: 3 요청 파라미터 생성

        val param = SSPermissionParam(
            activity,
            optionalPerms = mutableListOf(Manifest.permission.POST_NOTIFICATIONS)
        )

        // Set before the request, not after it, so OnceAtAppLaunch callers block further prompts
        // even while the dialog is open.
        isRequestedPermission = true

        //INFO: 4 권한 요청 (delegate 결과가 없으면 SSPermissionManager로 요청)
        val result = permissionDelegate?.requestPermissions(param) ?: run {
            // Used only when no delegate is given, or when the delegate returns null.
            SSPermissionManager.requestPermissions(param)
        }

        if (result.deniedOptionalPermissions.isNotEmpty()) {
            logger.info("Post Notification Permission denied")
        }
        // The permission is passed as optional, so a denial appears in deniedOptionalPermissions
        // and is reported here as false.
        return result.deniedOptionalPermissions.isEmpty()
    }

    fun shouldShowRequestADAllowed(): Boolean {
        // A stored value of 0 means no decision has been recorded, including the default case
        // described in getADAllowedConfirmTimeStamp.
        return SSCore.isUnderKoreaLaw && getADAllowedConfirmTimeStamp() == 0L
    }

    fun resetShouldShowRequestADAllowed() {
        // Storing 0 makes shouldShowRequestADAllowed true again when isUnderKoreaLaw holds.
        SSPushPref.adAllowedConfirmTimestamp.set(0L)
    }

    fun setADAllowed(allowed: Boolean) {
        // Uses set's changed flag so the server is re-registered only when the consent value
        // actually changes.
        val changed = SSPushPref.adAllowed.set(allowed)
        //INFO: 현재 시각(초)을 동의 시각으로 저장
        SSPushPref.adAllowedConfirmTimestamp.set(TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()))
        // The confirm time above is refreshed even when the value did not change.
        if (changed) {
            registerToSSPushServer(
                updateSessionTime = false, force = true
            )
        }
    }

    fun isAdAllowed(): Boolean {
        // Default for an unset preference: allowed outside the isUnderKoreaLaw rule, or when the
        // install time in seconds is before maxTimeStampToAutoADAllowed. For example, install
        // 1,000 with max 2,000 gives true, while install 3,000 gives false.
        val backwardCompatible = !SSCore.isUnderKoreaLaw ||
                getFirstInstallTimeStamp() < config.maxTimeStampToAutoADAllowed

        return SSPushPref.adAllowed.get(
            backwardCompatible
        )
    }

    fun showRequestADAllowedPopupAsync(
        activity: AppCompatActivity,
        callback: ShowRequestADAllowedPopupAsyncCallback? = null
    ) {
        with(activity) {
            lifecycleScope.launch {
                // The dialog result is also stored through setADAllowed before the callback gets
                // it.
                val agree = showRequestADAllowedPopup(activity)
                withContext(Dispatchers.Main) {
                    callback?.onShowRequestADAllowedPopupAsyncComplete(agree)
                }
            }
        }
    }

    suspend fun showRequestADAllowedPopup(activity: Activity): Boolean {
        val agree = SuspendSimpleAlertDialog.Builder(activity)
            .setTitle(config.ADAllowedConfirmTitle)
            .setMessage(config.ADAllowedConfirmMsg)
            .setPositiveButton("동의")
            .setNegativeButton("동의안함")
            .setCancelable(false)
            .show()
        // Saved before the feedback popup, so the feedback text reflects the new choice and date.
        setADAllowed(agree)
        showADAllowedFeedbackPopup(activity)
        return agree
    }

    interface ShowRequestADAllowedPopupAsyncCallback {
        fun onShowRequestADAllowedPopupAsyncComplete(agree: Boolean)
    }

    fun showADAllowedFeedbackPopupAsync(activity: AppCompatActivity,
                                        callback: ShowADAllowedFeedbackPopupAsyncCallback? = null) {
        with(activity) {
            lifecycleScope.launch {
                showADAllowedFeedbackPopup(activity)
                withContext(Dispatchers.Main) {
                    callback?.onShowADAllowedFeedbackPopupAsyncComplete()
                }
            }
        }
    }

    suspend fun showADAllowedFeedbackPopup(activity: Activity) {
        //INFO: 마지막 동의 날짜가 존재하지 않으면 현재 시각을 사용
        val calendar = Calendar.getInstance().apply {
            // The stored time is in seconds and is converted to milliseconds for Calendar. A value
            // of 0 falls back to the current time.
            timeInMillis = if (getADAllowedConfirmTimeStamp() == 0L)
                System.currentTimeMillis()
            else
                TimeUnit.SECONDS.toMillis(getADAllowedConfirmTimeStamp())
        }

        // Formatted in the device's default time zone, which comes from the Calendar and
        // SimpleDateFormat defaults.
        val yyyymmdd =
            SimpleDateFormat("yyyy.MM.dd", Locale.ROOT).format(calendar.time)
        val appLabel = SSShared.appctx.appLabel
        // Reads the saved preference, so after setADAllowed this matches the user's choice.
        val message = when (isAdAllowed()) {
            true -> "$yyyymmdd\n${appLabel}의 광고성 정보 알림 수신을 동의하셨습니다."
            false -> "$yyyymmdd\n${appLabel}의 광고성 정보 알림 수신을 거부하셨습니다."
        }
        SuspendSimpleAlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("확인")
            .show()
    }

    interface ShowADAllowedFeedbackPopupAsyncCallback {
        fun onShowADAllowedFeedbackPopupAsyncComplete()
    }

    fun setMembershipData(puser_id: Long, rg_token: String?) {
        // set returns whether the stored value changed.
        var changed = SSPushPref.pinkfongUserId.set(puser_id)
        // Uses the non-short-circuit or, so the token is stored even when the id already changed.
        // A null token is stored as an empty string.
        changed = changed or SSPushPref.membershipRgToken.set(rg_token ?: "")
        if (changed) {
            registerToSSPushServer(updateSessionTime = false, true)
        }
    }

    private fun getFirstInstallTimeStamp(): Long {
        return SSShared.appctx.packageInfo.let {
            TimeUnit.MILLISECONDS.toSeconds(it.firstInstallTime)
        }
    }

    /**
     * The fallback for an unset preference is the install time in seconds when it is before
     * maxTimeStampToAutoADAllowed, otherwise 0. For example, install 1,000 with max 2,000 returns
     * 1,000, so no consent popup is shown. Install 3,000 returns 0.
     */
    fun getADAllowedConfirmTimeStamp(): Long {
        return SSPushPref.adAllowedConfirmTimestamp.get(
            getFirstInstallTimeStamp().takeIf {
                it < config.maxTimeStampToAutoADAllowed
            } ?: 0L
        )
    }

    // MARK: Badge Count
    fun resetBadgeCount() {
        setBadgeCount(0)
    }

    /**
     * Returns silently if the app has no launch intent component or class name.
     */
    fun setBadgeCount(badgeCnt: Int) {
        val launchIntentComponent =
            SSShared.appctx.launchIntent.component ?: return

        val launchClassName = launchIntentComponent.className ?: return

        try {
            // The broadcast action is chosen by SDK level, one string for N and above and another
            // below it. Send failures are only logged at debug level.
            val badgeIntentAction = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                "com.sec.intent.action.BADGE_COUNT_UPDATE"
            } else {
                "android.intent.action.BADGE_COUNT_UPDATE"
            }
            Intent(badgeIntentAction).apply {
                putExtra("badge_count", badgeCnt)
                putExtra("badge_count_package_name", SSShared.appctx.packageName)
                putExtra("badge_count_class_name", launchClassName)
                SSShared.appctx.sendBroadcast(this)
            }
        } catch (e: Exception) {
            logger.debug("", e)
        }
    }

    // MARK: Push Enabled (수신동의)
    fun isPushEnabled(): Boolean {
        // Push is treated as enabled until it is explicitly disabled.
        return SSPushPref.pushEnabled.get(true)
    }

    fun setPushEnabled(enabled: Boolean) {
        SSPushPref.pushEnabled.set(enabled)
    }

    fun isPaidUser(): Boolean {
        // When config.useAppPropertyPaidUser is set, SSAppProperty is the source and the stored
        // preference is ignored.
        return if (config.useAppPropertyPaidUser) {
            SSAppProperty.propPaidUser
        } else {
            SSPushPref.paidUser.get(false)
        }
    }

    fun setPaidUser(paidUser: Boolean) {
        if (config.useAppPropertyPaidUser) {

        } else {
            // Re-registers with force only when the stored value changes.
            if (SSPushPref.paidUser.set(paidUser)) {
                registerToSSPushServer(updateSessionTime = false, force = true)
            }
        }
    }
}
