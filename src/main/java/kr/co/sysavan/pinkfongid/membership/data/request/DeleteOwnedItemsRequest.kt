/*
 * Both store variants carry an owner ID and a nullable rgToken, which can be reassigned after
 * creation.
 */
package kr.co.sysavan.pinkfongid.membership.data.request

sealed class DeleteOwnedItemsRequest: Request {
    abstract val rgToken: String?
    abstract val ownerId: Long

    data class Google(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()

    data class Amazon(
        override var rgToken: String?,
        override val ownerId: Long
    ) : DeleteOwnedItemsRequest()
}
