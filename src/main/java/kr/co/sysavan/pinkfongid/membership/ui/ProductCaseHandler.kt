/*
 * Declares a check of a bundle against a product list, answering Possible, Error, or a Warning or
 * Impossible that carries a status.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import kr.co.sysavan.pinkfongid.membership.data.Product

interface ProductCaseHandler<T : Product> {
    sealed class Answer {
        object Possible : Answer()
        object Error : Answer()
        data class Warning(val status: String) : Answer()
        data class Impossible(val status: String) : Answer()
    }

    fun check(bundle: ProductBundle<T>, products: List<T>): Answer
}
