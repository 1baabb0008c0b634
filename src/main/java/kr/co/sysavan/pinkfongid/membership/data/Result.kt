/*
 * Wraps an outcome as either a Success with data and an optional State, or an Error with a State
 * and an optional exception. onSuccess and onError run a block only for the matching case and
 * return the same result, so calls can be chained.
 */
package kr.co.sysavan.pinkfongid.membership.data

import java.net.SocketTimeoutException
import java.net.UnknownHostException

import retrofit2.HttpException

sealed class Result<out T> {
    data class Success<out T>(val data: T, val state: State? = null) : Result<T>()
    /**
     * Typed as Result<Nothing> so that, through covariance, one Error fits any Result<T>.
     */
    data class Error(val error: State, val e: Exception? = null) : Result<Nothing>()

    inline fun onSuccess(block: (data: Success<T>) -> Unit): Result<T> {
        if (this is Success) {
            block(this)
        }
        return this
    }

    inline fun onError(block: (data: Error) -> Unit): Result<T> {
        if (this is Error) {
            block(this)
        }
        return this
    }

    companion object {
        fun <T> success(data: T, state: State? = null): Success<T> {
            return Success(data, state)
        }

        fun error(error: State, e: Exception? = null): Error {
            return Error(error, e)
        }

        fun asError(e: Exception): Error {
            return if (e is UnknownHostException) {
                error(State.NotConnectedToInternet, e)
            } else if (e is HttpException) {
                // httpCodeAsState throws for codes outside 400..599, so a 302, for example, ends
                // as UnknownError carrying the thrown exception rather than the HttpException.
                try {
                    error(State.httpCodeAsState(e.code()))
                } catch (e: Exception) {
                    error(State.UnknownError, e)
                }
            } else if (e is SocketTimeoutException) {
                error(State.HttpRequestTimeout)
            } else {
                error(State.UnknownError, e)
            }
        }
    }
}
