/*
 * Contract for a membership product page typed by the Product subtype T it shows. It covers
 * purchase entry points (direct, after login, after refresh, or checked against sibling bundles),
 * page refresh and sync, user-group and token access, login, pre-live mode and purchase logging.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest

interface MembershipPage<T : Product> {

    fun purchase(request: PurchaseRequest)
    fun loginAndPurchase(product: Product)
    fun refreshAndPurchase(product: String)
    /**
     * The bundle is purchased in the context of bundleList, the other bundles on the page.
     */
    fun purchaseWithCheck(bundle: ProductBundle<T>, bundleList: List<ProductBundle<T>>)

    fun refreshPage()
    fun sync()
    fun sync(tryCount: Int)

    fun setUserGroup(userGroup: String)
    fun getRgToken(): String?

    fun login(activity: Activity, requestCode: Int)

    fun setPreLiveMode(isPreLiveMode: Boolean)
    fun isPreLiveMode(): Boolean

    fun sendPurchaseLog(
        purchased: String,
        subscribed: String,
        productId: String,
        inappId: String,
        purchaseType: String?
    )
}
