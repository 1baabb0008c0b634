/*
 * Keeps one shared PinkfongID sign-in state for the app, built on AppAuth. initialize must run
 * first: it sets the config that almost every other member reads. It then loads the AuthState
 * saved in private preferences, or starts a fresh one. Login, signup and profile pages open
 * through activity intents. Access tokens are refreshed under a mutex, and the logout and
 * user-info endpoints are called through OkHttp. Most public fire-and-forget methods launch on
 * ioScope and hand off to their *InBackground helpers. The shared state is _authState, the cached
 * _authService, userID/userEmail and the user StateFlow.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent

import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.edit

import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicReference

import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import kr.co.sysavan.sscore.ktx.awaitSuccessfulOnly
import kr.co.sysavan.sscore.ktx.packageInfo

import net.openid.appauth.AppAuthConfiguration
import net.openid.appauth.AuthState
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse
import net.openid.appauth.AuthorizationService
import net.openid.appauth.AuthorizationServiceCreator
import net.openid.appauth.GrantTypeValues
import net.openid.appauth.ResponseTypeValues
import net.openid.appauth.TokenRequest
import net.openid.appauth.TokenResponse
import net.openid.appauth.connectivity.ConnectionBuilder
import net.openid.appauth.connectivity.DefaultConnectionBuilder

import okhttp3.FormBody
import okhttp3.Request

object PinkfongID {
    private const val prefKeyAuthState = "state"
    private const val prefKeyUserId = "USERID"
    private const val prefKeyUserEmail = "EMAIL"
    private const val prefKeyRefreshToken = "REFRESH_TOKEN"
    /**
     * Lazy, so the preferences are opened on first use; SSShared.appctx must be set by then.
     */
    private val prefs by lazy {
        SSShared.appctx.getSharedPreferences("PINKFONG_ID", Context.MODE_PRIVATE)
    }

    /**
     * SupervisorJob means one failing launched job does not cancel the other jobs in this scope.
     */
    internal val ioScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    internal val logger = SSLogger.getLogger("PinkfongID")

    /**
     * Time in milliseconds of the last login start; 0 means none. The first start always passes
     * the 2-second check, because the current time minus 0 is far above 2000.
     */
    internal var authStartFlowTime: Long = 0

    internal lateinit var pidConfig: PinkfongIDConfig
    /**
     * True once initialize has assigned pidConfig. Reading pidConfig before that throws
     * UninitializedPropertyAccessException.
     */
    internal val isInitialized get() = this::pidConfig.isInitialized

    /**
     * Volatile so that writes made on IO threads are seen by readers on other threads.
     */
    @Volatile
    var userID : Long = 0
        internal set

    @Volatile
    var userEmail : String = ""
        internal set

    /**
     * Reads from whichever AuthState _authState holds right now, so it depends on initialize
     * having stored one.
     */
    val refreshToken get() = authState.refreshToken

    /**
     * Holds not-authorized, 0 and "" until emitUserState publishes a real snapshot.
     */
    private val _userStateFlow = MutableStateFlow<UserState>(UserState(false, 0L, ""))
    val userStateFlow = _userStateFlow.asStateFlow()

    fun initialize(config: PinkfongIDConfig) {
        // Assigned first, because creating the AuthState and the authorization service both read
        // pidConfig.
        pidConfig = config

        // Drops the cached service so the next access to authService builds one with this config's
        // browser matcher and connection builder.
        disposeAuthService()
        // A state already in memory is kept, so calling initialize again does not reload it from
        // preferences.
        if (_authState.get() == null) {
            var authState = prefs.getString(prefKeyAuthState, null)?.let {
                // Corrupt stored JSON is logged and dropped, and the code falls back to a fresh
                // AuthState for the configured endpoints.
                runCatching { AuthState.jsonDeserialize(it) }.onFailure {
                    logger.warning("Failed to deserialize stored auth state - discarding")
                }.getOrNull()
            }
            if (authState == null) {
                authState = AuthState(pidConfig.authConfig)
            }
            _authState.set(authState)
        }
        // Blocks the calling thread until initializeBlocking finishes; only after that is the
        // background work launched.
        runBlocking {
            initializeBlocking()
        }

        ioScope.launch {
            initializeInBackground()
        }
    }

    fun login(act: Activity, reqcode: Int) {
        ioScope.launch {
            loginInBackground(act, reqcode)
        }
    }

    fun signup(act: Activity, reqcode: Int) {
        ioScope.launch {
            signupInBackground(act, reqcode)
        }
    }

    internal fun resetAuthStartFlowTime() {
        authStartFlowTime = 0
    }

    /**
     * Builds an authorization-code request that carries the app info and UTM parameters. A signup
     * request also adds go_signup=true. The request is wrapped in an intent for
     * PIDManagementActivity.
     */
    internal fun getIntentToLoginWithActivityForResult(isSignup: Boolean): Intent {
        val authRequest = AuthorizationRequest.Builder(
            pidConfig.authConfig, pidConfig.clientId,
            ResponseTypeValues.CODE, pidConfig.redirectUri
        ).run {
            val additionalParams = mutableMapOf<String, String>()
            additionalParams.putAll(getAppInfoToParameters())
            additionalParams.putAll(getUTMInfoToParameters())
            if (isSignup) {
                additionalParams["go_signup"] = "true"
            }

            setAdditionalParameters(additionalParams)
        }.build()

        return PIDManagementActivity.createStartForResultIntent(SSShared.appctx, authRequest)
    }

    internal fun doLoginWithActivityForResult(act: Activity, isSignup: Boolean, reqcode: Int) {
        // ignore repeated starts within 2 seconds
        if ((System.currentTimeMillis() - authStartFlowTime) < 2000) {
            return
        }

        authStartFlowTime = System.currentTimeMillis()

        act.startActivityForResult(getIntentToLoginWithActivityForResult(isSignup), reqcode)
    }

    internal fun disposeAuthService() {
        // Disposes the service, then clears the cache so the authService getter creates a new one.
        _authService?.dispose()
        _authService = null
    }

    private var _authService : AuthorizationService? = null
    internal val authService @Synchronized get() = _authService ?: run {
        val appAuthBuilder = AppAuthConfiguration.Builder()
        appAuthBuilder.setBrowserMatcher(pidConfig.browserMatcher)
        // AppAuth's default connection builder is used only when isHttpsRequired is true.
        // Otherwise the builder opens an HttpURLConnection straight from the URL.
        appAuthBuilder.setConnectionBuilder(if (pidConfig.isHttpsRequired) DefaultConnectionBuilder.INSTANCE else ConnectionBuilder { URL(it.toString()).openConnection() as HttpURLConnection })
        AuthorizationServiceCreator.newAuthorizationService(SSShared.appctx, appAuthBuilder.build())
    }.also {
        _authService = it
    }

    /**
     * The whole AuthState object is swapped by replaceAuthState; updateAfterAuthorization also
     * mutates the held object in place.
     */
    private val _authState = AtomicReference<AuthState>()
    internal val authState : AuthState get() = _authState.get()
    /**
     * Serialises fetchAccessToken. A second caller waits, then usually finds the token the first
     * caller just refreshed, so no second refresh request is sent.
     */
    private val mutexFetchAccessToken = Mutex()

    fun isAuthorized(): Boolean {
        // Authorised means a non-empty refresh token exists; the access token itself may be
        // expired.
        return !authState.refreshToken.isNullOrEmpty()
    }

    fun sync() {
        ioScope.launch {
            syncInBackground()
        }
    }

    suspend fun syncWithOtherApps() {
        withContext(Dispatchers.IO) {
            syncWithOtherAppsInIo()
        }
    }

    internal suspend fun syncFromSharedValue() {
        withContext(Dispatchers.IO) {
            syncFromSharedValueInIo()
        }
    }

    suspend fun logout(callApi: Boolean = true) {
        // The token is taken before the shared values are cleared and synced, because the sync can
        // replace local state. A failed fetch yields "", which skips the API call below.
        val accessToken = if (!callApi) "" else fetchAccessToken().accessToken
        // The refresh token is captured before the sync for the same reason, so the logout request
        // can still send it.
        val refreshToken = refreshToken
        // update shared values
        PIDAuthStateShareProvider.getSharedValues().run {
            // Empty strings and 0 mark a logged-out user; the values are published to other apps
            // through the share provider.
            put(prefKeyRefreshToken, "")
            put(prefKeyUserId, 0L)
            put(prefKeyUserEmail, "")
            PIDAuthStateShareProvider.setSharedValue(this, true)
        }

        // sync
        syncWithOtherApps()

        // call logout
        if (callApi && accessToken.isNotEmpty()) {
            // HTTP or I/O failures are only logged, so logout does not throw for them after local
            // state is already cleared.
            runCatching {
                val bodyBuilder = FormBody.Builder()
                mutableMapOf(
                    "client_id" to pidConfig.clientId,
                    "refresh_token" to (refreshToken ?: "")
                ).let {
                    it.putAll(getAppInfoToParameters())
                    it.entries
                }.forEach {
                    bodyBuilder.add(it.key, it.value)
                }
                Request.Builder()
                    .url(pidConfig.logoutEndpointUri.toString())
                    .addHeader("Authorization", "Bearer $accessToken")
                    .post(bodyBuilder.build())
                    .build()
                    .run { SSShared.okhttp3Client.newCall(this) }
                    .awaitSuccessfulOnly()
                    .body!!.string().let {
                        logger.debug(it)
                    }
            }.onFailure { logger.error("", it) }
        }
    }

    fun interface LogoutAsyncCallBack {
        fun onLogoutAsyncComplete()
    }

    fun logoutAsync(callApi: Boolean = true, callback: LogoutAsyncCallBack?) {
        ioScope.launch {
            logoutAsyncInBackground(callApi, callback)
        }
    }

    fun logoutAsync(callback: LogoutAsyncCallBack?) {
        logoutAsync(true, callback)
    }

    private fun getAppInfoToParameters(): Map<String, String> {
        return mapOf(
            "app_bundle_or_pkg" to SSShared.appctx.packageName,
            "app_version" to SSShared.appctx.packageInfo.versionName
        )
    }

    private fun getUTMInfoToParameters(): Map<String, String> {
        SSShared.appctx.packageName.let {
            return mapOf(
                "utm_source" to Utils.getUTMSource(it),
                "utm_medium" to Utils.getUTMMeidum(it)
            )
        }
    }

    /**
     * Persists first, then swaps the in-memory reference. The state is stored as AuthState JSON
     * under "state".
     */
    internal fun replaceAuthState(authState: AuthState): AuthState {
        prefs.edit {
            putString(prefKeyAuthState, authState.jsonSerializeString())
        }

        _authState.set(authState)
        return authState
    }

    internal fun emitUserState() {
        // StateFlow skips values equal to the current one, and UserState is a data class, so an
        // unchanged snapshot emits nothing.
        _userStateFlow.value = UserState(isAuthorized(), userID, userEmail)
    }

    internal fun updateAfterAuthorization(
        response: AuthorizationResponse?,
        ex: AuthorizationException?
    ): AuthState {
        // AppAuth updates the current AuthState in place, and that same object is then persisted.
        return authState.also { it.update(response, ex) }.let {
            replaceAuthState(it)
        }
    }

    internal suspend fun updateAfterTokenResponse(
        response: TokenResponse?,
        ex: AuthorizationException?
    ): AuthState {
        return withContext(Dispatchers.IO) {
            updateAfterTokenResponseInIo(response, ex)
        }
    }

    /**
     * Builds an AuthState that holds only a refresh token, by applying a synthetic refresh-grant
     * TokenResponse with token type Bearer. An empty token gives a blank, unauthorised state.
     */
    internal fun createAuthState(refreshToken: String): AuthState =
        AuthState(pidConfig.authConfig).also { authState ->
            if (refreshToken.isNotEmpty()) {
                val builder = TokenRequest.Builder(pidConfig.authConfig, pidConfig.clientId)
                    .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                    .setRefreshToken(refreshToken)
                authState.update(
                    TokenResponse.Builder(builder.build())
                        .setRefreshToken(refreshToken)
                        .setTokenType("Bearer")
                        .build(),
                    null
                )
            }
        }

    class LoginResult internal constructor(
        isSuccess: Boolean, error: PinkfongIDError?, val accessToken: String?
    ) : PinkfongIDResult(isSuccess, error) {
        val isAuthCancelled = error is PinkfongIDError.AuthCancelled

        companion object {
            fun fromOnActivityResult(resultCode: Int, data: Intent?): LoginResult {
                // Any result code other than RESULT_CANCELED counts as success, even when the
                // intent also carries an AuthorizationException.
                val isSuccess = (resultCode != Activity.RESULT_CANCELED)
                data?.let {
                    val ex = AuthorizationException.fromIntent(it)
                    val error = if (ex != null) PinkfongIDError.from(ex) else null
                    val accessToken = it.getStringExtra("access_token")
                    return LoginResult(isSuccess, error, accessToken)
                }
                return LoginResult(isSuccess, null, null)
            }
        }
    }

    fun fetchAccessTokenAsync(
        forceChangeAccessToken: Boolean = false,
        refreshTokenAdditionalParams: Map<String, String>? = null,
        callback: FetchAccessTokenAsyncCallback?
    ) {
        ioScope.launch {
            fetchAccessTokenInBackground(forceChangeAccessToken, refreshTokenAdditionalParams, callback)
        }
    }

    /**
     * Inside the mutex, returns the cached token when refresh is not forced and AppAuth says none
     * is needed. Otherwise it sends a refresh-grant request; caller parameters override app-info
     * keys with the same name. Every exception becomes an error result rather than being thrown.
     */
    suspend fun fetchAccessToken(
        forceChangeAccessToken: Boolean = false,
        refreshTokenAdditionalParams: Map<String, String>? = null
    ) : FetchAccessTokenResult {
        return runCatching {
            mutexFetchAccessToken.withLock {
                if (!forceChangeAccessToken && !authState.needsTokenRefresh) {
                    authState.accessToken?.let {
                        return@withLock FetchAccessTokenResult(it)
                    }
                }

                // Reached when there is no usable cached token and no refresh token; the exception
                // is turned into an error result by runCatching.
                if (refreshToken == null) {
                    throw AuthorizationException.fromTemplate(
                        AuthorizationRequestErrors.CLIENT_ERROR,
                        IllegalStateException("No refresh token available and token have expired")
                    )
                }

                val additionalParams = mutableMapOf<String, String>()
                additionalParams.putAll(getAppInfoToParameters())
                if (refreshTokenAdditionalParams != null) {
                    additionalParams.putAll(refreshTokenAdditionalParams)
                }

                val tokenRequest = TokenRequest.Builder(pidConfig.authConfig, pidConfig.clientId)
                    .setGrantType(GrantTypeValues.REFRESH_TOKEN)
                    .setRefreshToken(refreshToken)
                    .setAdditionalParameters(additionalParams)
                    .build()

                // Bridges AppAuth's callback into the coroutine; the callback must resume exactly
                // once.
                suspendCoroutine<Pair<TokenResponse?, AuthorizationException?>> { cont ->
                    authService.performTokenRequest(tokenRequest) { response, ex ->
                        cont.resume(response to ex)
                    }
                }.let {
                    // Both the response and the exception are applied to the stored state before
                    // the exception is thrown, so the state records the failed refresh too.
                    updateAfterTokenResponse(it.first, it.second)
                    if (it.second != null) {
                        throw it.second!!
                    }
                }
                // Relies on a successful response having set an access token. A null here throws,
                // and runCatching converts it into an error result.
                FetchAccessTokenResult(authState.accessToken!!)
            }
        }.getOrElse { FetchAccessTokenResult(PinkfongIDError.from(it)) }

    }

    fun interface FetchAccessTokenAsyncCallback {
        fun onFetchAccessTokenAsyncComplete(result: FetchAccessTokenResult)
    }

    /**
     * isSuccess is derived from the token, so the error constructor's "" always gives isSuccess
     * false.
     */
    class FetchAccessTokenResult private constructor(val accessToken: String, error: PinkfongIDError?) :
        PinkfongIDResult(accessToken.isNotEmpty(), error) {
        constructor(accessToken: String) : this(accessToken, null)
        constructor(error: PinkfongIDError) : this("", error)

        @Throws(PinkfongIDError::class)
        fun getAccessTokenOrThrow(): String {
            if (error != null) {
                throw error!!
            }
            check(accessToken.isNotEmpty())
            return accessToken
        }
    }

    internal fun getShowProfilePageIntent(accessToken: String?): Intent {
        // Without a token, returns an intent for Utils.TempFailAcitivty instead of a profile URL.
        if (accessToken.isNullOrEmpty()) {
            return Intent(SSShared.appctx, Utils.TempFailAcitivty::class.java)
        }
        val addParams = mutableMapOf<String, String?>()
        addParams["token"] = accessToken
        addParams["client_id"] = pidConfig.clientId
        addParams.putAll(getAppInfoToParameters())
        addParams.putAll(getUTMInfoToParameters())
        // Query parameters are appended in map insertion order: token, client_id, app info, then
        // UTM.
        val uri = pidConfig.profilePageEndpointUri.buildUpon().apply {
            for (entry in addParams.entries) {
                appendQueryParameter(entry.key, entry.value)
            }
        }.build()

        val customTabsIntent = authService.createCustomTabsIntentBuilder(uri).run {
            setShowTitle(true)
            setShareState(CustomTabsIntent.SHARE_STATE_OFF)
            build()
        }
        val browserDescriptor = authService.browserDescriptor
        // Uses the Custom Tab intent only when the chosen browser supports it, otherwise a plain
        // VIEW intent. Either way the intent is pinned to that browser's package.
        return (if (browserDescriptor.useCustomTab) customTabsIntent.intent else Intent(Intent.ACTION_VIEW)).also {
            it.setPackage(browserDescriptor.packageName)
            it.data = uri
        }
    }

    fun showProfilePage(act: Activity, reqcode: Int) {
        ioScope.launch {
            showProfilePageInBackground(act, reqcode)
        }
    }

    fun interface FetchUserInfoAsyncCallback {
        fun onFetchUserInfoAsyncComplete(result: FetchUserInfoResult)
    }

    /**
     * Success is defined as the absence of an error; rawJson is null on failure.
     */
    class FetchUserInfoResult private constructor(val rawJson: String?, error: PinkfongIDError?) : PinkfongIDResult(error == null, error) {
        constructor(rawJson: String) : this(rawJson, null)
        constructor(error: PinkfongIDError) : this(null, error)
    }

    fun fetchUserInfoAsync(callback: FetchUserInfoAsyncCallback) {
        ioScope.launch {
            fetchUserInfoInBackground(callback)
        }
    }

    suspend fun fetchUserInfo(): FetchUserInfoResult {
        return runCatching {
            // A failed token fetch throws here and is caught below as a failed
            // FetchUserInfoResult.
            val accessToken = fetchAccessToken().getAccessTokenOrThrow()

            Request.Builder()
                .url(pidConfig.userInfoEndpointUri.toString())
                .addHeader("Authorization", "Bearer $accessToken")
                .get()
                .build()
                .run { SSShared.okhttp3Client.newCall(this) }
                .awaitSuccessfulOnly()
                .body!!.string().let {
                    logger.debug(it)
                    // let is inline, so this return exits fetchUserInfo directly with the response
                    // body.
                    return FetchUserInfoResult(it)
                }
        }.getOrElse {
            logger.error("", it)
            FetchUserInfoResult(PinkfongIDError.from(it))
        }
    }

    /**
     * A data class, so equality drives the StateFlow's skipping of duplicate snapshots.
     */
    data class UserState internal constructor(val isAuthorized: Boolean, val userID: Long, val userEmail: String)

    @Deprecated(message = "Use PinkfongID. directly")
    @JvmStatic
    fun getInstance(context: Context) : PinkfongID {
        return this
    }
}
