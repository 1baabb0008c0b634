/*
 * Drives one browser authorization across activity restarts: the first resume opens the browser,
 * and a later resume reads the redirect from the current intent, checks it and exchanges the code
 * for tokens in a coroutine. The request and the started flag survive recreation through the saved
 * state. While the exchange runs, exchanging makes every further resume do nothing. Each outcome
 * is passed to the update methods of the ID object before the activity finishes.
 */
package kr.co.sysavan.pinkfongid

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope

import kotlin.coroutines.suspendCoroutine

import kotlinx.coroutines.launch

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.GeneralErrors
import net.openid.appauth.AuthorizationRequest
import net.openid.appauth.AuthorizationResponse

/**
 * Runs one sign-in: opens the authorization request in the browser, takes the redirect back
 * (launchMode singleTask, so it comes to this same activity), exchanges the code for tokens and
 * finishes with RESULT_OK and the "access_token" extra. A failure finishes with RESULT_CANCELED
 * and AppAuth's exception extras; coming back without a redirect is the user's cancel.
 */
class PIDManagementActivity : AppCompatActivity() {
    companion object {
        private const val KEY_REQUEST = "pid_authorization_request"
        private const val KEY_STARTED = "pid_authorization_started"

        /**
         * The request travels as its JSON string, so onCreate can rebuild it.
         */
        fun createStartForResultIntent(context: Context, request: AuthorizationRequest): Intent =
            Intent(context, PIDManagementActivity::class.java)
                .putExtra(KEY_REQUEST, request.jsonSerializeString())
    }

    private lateinit var request: AuthorizationRequest
    private var started = false
    private var exchanging = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved state wins over the launch extras, so a recreated activity keeps started and does
        // not open the browser again; a missing request string throws.
        val state = savedInstanceState ?: intent.extras!!
        request = AuthorizationRequest.jsonDeserialize(state.getString(KEY_REQUEST)!!)
        started = state.getBoolean(KEY_STARTED, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_REQUEST, request.jsonSerializeString())
        outState.putBoolean(KEY_STARTED, started)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent makes the redirect the intent onResume reads.
        setIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        if (exchanging) return
        // started is set before the browser opens, so the resume that follows the browser reads
        // the redirect instead of opening it again.
        if (!started) {
            started = true
            startActivity(browserIntent(request.toUri()))
            return
        }
        val redirect = intent.data
        // A resume with no redirect data means the user came back without answering, which counts
        // as a cancel.
        if (redirect == null) {
            fail(GeneralErrors.USER_CANCELED_AUTH_FLOW)
            return
        }
        // An error parameter wins; otherwise the state is compared with the request's, so request
        // state "a" with a redirect carrying state=b gives STATE_MISMATCH.
        val error = when {
            redirect.getQueryParameter(AuthorizationException.PARAM_ERROR) != null ->
                AuthorizationException.fromOAuthRedirect(redirect)
            redirect.getQueryParameter("state") != request.state -> AuthorizationRequestErrors.STATE_MISMATCH
            else -> null
        }
        val response = if (error == null) AuthorizationResponse.Builder(request).fromUri(redirect).build() else null
        // Both outcomes, response or error, are reported before the activity fails or exchanges.
        PinkfongID.updateAfterAuthorization(response, error)
        if (response == null) {
            fail(error!!)
            return
        }
        exchanging = true
        lifecycleScope.launch {
            // suspendCoroutine turns the token callback into a pair of tokens and exception,
            // resumed through TokenRequestCallback.
            val (tokens, ex) = suspendCoroutine { cont ->
                PinkfongID.authService.performTokenRequest(response.createTokenExchangeRequest(), TokenRequestCallback(cont))
            }
            PinkfongID.updateAfterTokenResponse(tokens, ex)
            if (ex != null) {
                fail(ex)
            } else {
                PinkfongID.resetAuthStartFlowTime()
                setResult(Activity.RESULT_OK, Intent().putExtra("access_token", tokens?.accessToken))
                finish()
            }
        }
    }

    private fun browserIntent(uri: Uri): Intent {
        val browser = PinkfongID.authService.browserDescriptor
        // A custom tab intent is used when the chosen browser supports it, a plain VIEW intent
        // otherwise; setPackage pins that browser, and a null package leaves the choice to the
        // system.
        val intent = if (browser?.useCustomTab == true) {
            PinkfongID.authService.createCustomTabsIntentBuilder(uri).build().intent
        } else {
            Intent(Intent.ACTION_VIEW)
        }
        return intent.setPackage(browser?.packageName).setData(uri)
    }

    /**
     * Each failure resets the flow start time and returns the exception as result extras.
     */
    private fun fail(ex: AuthorizationException) {
        PinkfongID.resetAuthStartFlowTime()
        setResult(Activity.RESULT_CANCELED, ex.toIntent())
        finish()
    }
}
