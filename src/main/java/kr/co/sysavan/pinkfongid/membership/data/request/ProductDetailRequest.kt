/*
 * Lists product IDs to look up per store; only the Google variant also carries a type string.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class ProductDetailRequest : Request {
        data class Google(
            val productList: List<String>,
            val type: String
        ) : ProductDetailRequest()

        data class Amazon(
            val productList: List<String>
        ) : ProductDetailRequest()
}
