/*
 * Base result holding a success flag, an optional error, and that error's user message, which is
 * null when the message is empty or there is no error.
 */
package kr.co.sysavan.pinkfongid

open class PinkfongIDResult(
    val isSuccess: Boolean,
    val error: PinkfongIDError?
) {
    fun getErrorMessageForUser(): String? {
        return error?.getErrorMessageForUser()?.takeIf { it.isNotEmpty() }
    }
}
