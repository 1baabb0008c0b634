/*
 * Turns the token-request callback into a coroutine result by resuming a suspended continuation
 * with the response and exception paired as received.
 */
package kr.co.sysavan.pinkfongid

import kotlin.Pair
import kotlin.coroutines.Continuation
import kotlin.coroutines.resume

import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationService
import net.openid.appauth.TokenResponse

internal class TokenRequestCallback(
    private val cont: Continuation<Pair<TokenResponse?, AuthorizationException?>>,
) : AuthorizationService.TokenResponseCallback {
    override fun onTokenRequestCompleted(response: TokenResponse?, e: AuthorizationException?) {
        // A continuation resumes only once, so each instance must serve a single request.
        cont.resume(response to e)
    }
}
