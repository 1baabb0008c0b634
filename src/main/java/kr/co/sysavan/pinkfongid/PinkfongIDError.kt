/*
 * Maps any throwable from the sign-in flow onto a small closed set of error types and gives each
 * one a message for the user. from() returns an existing PinkfongIDError unchanged and sorts
 * AppAuth exceptions by comparing them with AppAuth's predefined error constants. It treats I/O
 * failures as network errors and puts everything else in EtcError. Only network and server errors
 * carry a localized message; cancellation and other errors yield an empty one.
 */
package kr.co.sysavan.pinkfongid

import java.io.IOException
import kr.co.sysavan.sscore.SSShared
import net.openid.appauth.AuthorizationException
import net.openid.appauth.AuthorizationException.AuthorizationRequestErrors
import net.openid.appauth.AuthorizationException.GeneralErrors

sealed class PinkfongIDError private constructor(cause: Throwable) : Exception(cause.message, cause) {
    companion object {
        fun from(th: Throwable) : PinkfongIDError {
            if (th is PinkfongIDError) {
                return th
            }
            if (th is AuthorizationException) {
                if (th == GeneralErrors.USER_CANCELED_AUTH_FLOW || th == GeneralErrors.PROGRAM_CANCELED_AUTH_FLOW) {
                    return AuthCancelled(th)
                }
                if (th == GeneralErrors.NETWORK_ERROR) {
                    return NetworkError(th)
                }
                if (th == AuthorizationRequestErrors.SERVER_ERROR || th == AuthorizationRequestErrors.TEMPORARILY_UNAVAILABLE) {
                    return ServerError(th)
                }

                // An AppAuth error that matches none of the constants above lands here, before the
                // IOException check can see it.
                return EtcError(th)
            }
            if (th is IOException) {
                return NetworkError(th)
            }

            return EtcError(th)
        }
    }

    protected open val localizedErrorMessage = ""

    fun getErrorMessageForUser() : String {
        // An empty message means nothing should be shown. For a non-empty message, an AppAuth
        // cause adds a second line, so the result is the network text, then "ErrorCode: " and the
        // AppAuth code.
        if (localizedErrorMessage.isEmpty()) {
            return ""
        }

        val authException = cause as? AuthorizationException
        if (authException != null) {
            return localizedErrorMessage + "\nErrorCode: " + authException.code
        }
        return localizedErrorMessage
    }

    class AuthCancelled(th: Throwable) : PinkfongIDError(th)

    class NetworkError(th: Throwable) : PinkfongIDError(th) {
        /**
         * The text is read from the app context's resources on each access rather than stored.
         */
        override val localizedErrorMessage: String
            get() = SSShared.appctx.getString(R.string.pid_network_error)
    }

    class ServerError(th: Throwable) : PinkfongIDError(th) {
        override val localizedErrorMessage: String
            get() = SSShared.appctx.getString(R.string.pid_server_error)
    }

    class EtcError(th: Throwable) : PinkfongIDError(th)
}
