/*
 * Declares the membership operations a client calls: reading locally stored owned items and
 * permissions, fetching and syncing owned items, purchasing, logging out, and cancelling. Only
 * logoutAndSync takes its result callback directly; the other operations return Unit and take a
 * params object.
 */
package kr.co.sysavan.pinkfongid.membership.helper

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.param.OwnedItemParams
import kr.co.sysavan.pinkfongid.membership.data.param.PurchaseParams
import kr.co.sysavan.pinkfongid.membership.data.param.SyncParams

interface MembershipHelper {

    fun getOwnedItemsFromLocal(): List<OwnedItem>

    fun getPermissions(): List<String>

    fun getOwnedItems(params: OwnedItemParams)

    fun sync(params: SyncParams)

    fun logoutAndSync(onResult: (Result<List<OwnedItem>>) -> Unit)

    fun purchase(params: PurchaseParams)

    fun cancelAll()
}
