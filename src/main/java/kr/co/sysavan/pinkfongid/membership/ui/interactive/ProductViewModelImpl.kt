/*
 * Backs the interactive product screen: it calls ProductUseCase and publishes the results into the
 * observable fields it inherits from ProductViewModel. Page loads, syncs and purchases follow the
 * same path. Each shows progress, awaits the use case on ioDispatcher, hides progress, and on
 * success runs checkUser and handleProduct to refresh the subscription flags and the sorted
 * product bundles. purchaseWithCheck asks the ProductCaseHandler whether a chosen bundle may be
 * bought against the current list, then routes it to a purchase, a warning dialog, a blocking
 * dialog or a message. Because later steps read the flags and productList that those helpers
 * write, the helpers must run before logging, popups or purchase checks.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.getProduct
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.OwnedItemDeletable
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * ioDispatcher defaults to Dispatchers.IO. Every use case call except login is wrapped in
 * withContext on it, and state writes happen back in viewModelScope.
 */
internal class ProductViewModelImpl(
        internal val useCase: ProductUseCase,
        private val caseHandler: ProductCaseHandler<Product.Interactive>,
        private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO
) : ProductViewModel<Product.Interactive>(useCase) {

    companion object {
        /**
         * Limits sync(tryCount). For example, a failure at tryCount 4 posts a retry with 5, and a
         * failure at 5 posts _retryOver instead.
         */
        private const val MAX_RETRY = 5
    }

    /**
     * The signin value is PinkfongID.userID read at the moment of logging. From purchase,
     * purchaseType receives the product's subscriptionPeriod.
     */
    override fun sendPurchaseLog(purchased: String, subscribed: String, productId: String, inappId: String, purchaseType: String?) {
        SSWebLog.logEvent(
                "completed_purchase",
                "signin" to PinkfongID.userID,
                "purchased" to purchased,
                "subscribed" to subscribed,
                "product_id" to productId,
                "inapp_id" to inappId,
                "purchase_type" to purchaseType
        )
    }

    override fun setUserGroup(userGroup: String) {
        _userGroup.value = userGroup
    }

    /**
     * An empty bundleList goes straight to the unavailable message without consulting caseHandler.
     */
    override fun purchaseWithCheck(bundle: ProductBundle<Product.Interactive>, bundleList: List<ProductBundle<Product.Interactive>>) {
        if (bundleList.isEmpty()) {
            _resMessage.value = R.string.membership_item_unavailable
            return
        }

        // The handler compares the chosen bundle against plain products, not bundles.
        val list = bundleList.map(ProductBundle<Product.Interactive>::product)
        val answer = caseHandler.check(bundle, list)
        if (answer is ProductCaseHandler.Answer.Possible) {
            _purchase.value = bundle.product
        } else if (answer is ProductCaseHandler.Answer.Warning) {
            val product = bundle.product
            // Sets purchaseStatus on the product object held by the bundle itself before
            // publishing it to the dialog.
            product.purchaseStatus = answer.status
            _purchasableDialog.value = product
        } else if (answer is ProductCaseHandler.Answer.Impossible) {
            val product = bundle.product
            product.purchaseStatus = answer.status
            _unPurchasableDialog.value = product
        } else if (answer is ProductCaseHandler.Answer.Error) {
            // The Error answer shows the same message as an empty list. Any other answer type
            // leaves all state unchanged.
            _resMessage.value = R.string.membership_item_unavailable
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Set before launching, so observers see progress at once rather than when the coroutine
        // starts.
        _progress.value = true

        viewModelScope.launch {

            val result = withContext(ioDispatcher) {
                useCase.purchase(request)
            }

            _progress.value = false

            when (result) {
                is Result.Success -> when {
                    // A Success carrying a non-null state counts as a failure, and that state goes
                    // to _error.
                    result.state == null -> {
                        result.data.run {
                            // If the page is not Interactive, this throws IllegalArgumentException
                            // inside the coroutine.
                            require(this is ProductPage.Interactive)

                            val isLoggedIn = useCase.isLoggedIn()

                            // Runs before logging so _isPurchased and _isSubscribed reflect the
                            // products returned after the purchase.
                            checkUser(products)
                            handleProduct(products)

                            // Google requests carry their own type. Amazon looks the product up in
                            // the returned list, and an unmatched product yields an empty string.
                            val productType: String? = when (request) {
                                is PurchaseRequest.Google -> request.type
                                is PurchaseRequest.Amazon -> {
                                    val product = products.getProduct(request.product)
                                    product?.type.orEmpty()
                                }
                            }

                            // Both branches log the same fields. Nothing is logged when the
                            // product is missing from the returned list, and unset flags fall back
                            // to "0".
                            when (request) {
                                is PurchaseRequest.Google -> {
                                    val product = products.getProduct(request.product)
                                    if (product != null) {
                                        sendPurchaseLog(_isPurchased.value ?: "0", _isSubscribed.value
                                                ?: "0", product.productId, product.inApp?.product
                                                ?: "", product.subscriptionPeriod ?: "")
                                    }
                                }
                                is PurchaseRequest.Amazon -> {
                                    val product = products.getProduct(request.product)
                                    if (product != null) {
                                        sendPurchaseLog(_isPurchased.value ?: "0", _isSubscribed.value
                                                ?: "0", product.productId, product.inApp?.product
                                                ?: "", product.subscriptionPeriod ?: "")
                                    }
                                }
                            }

                            // The check ignores case, so an anonymous user buying "SUBS" gets the
                            // popup, while "total-subs", an empty string or null does not.
                            _showLoginPopupAfterPurchase.value = !isLoggedIn && productType.equals("subs", true)
                        }
                    }
                    else -> _error.value = result.state
                }
                is Result.Error -> _error.value = result.error
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // The cast throws ClassCastException if any other Product subtype is passed.
        _purchaseAfterLogin.value = product as Product.Interactive
    }

    /**
     * Syncs, then finds the product whose inApp id matches and reruns purchaseWithCheck on a fresh
     * bundle. It stops silently if productList is null or no product matches. On error, the list
     * is cleared to empty.
     */
    override fun refreshAndPurchase(product: String) {
        viewModelScope.launch {
            _progress.value = true

            val result = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            when (result) {
                is Result.Success -> result.data.run {
                    require(this is ProductPage.Interactive)

                    checkUser(products)
                    handleProduct(products)

                    // Reads productList right after handleProduct wrote _productList, so it relies
                    // on that write being visible immediately.
                    val bundles = productList.value ?: return@launch
                    val interactive = bundles.map(ProductBundle<Product.Interactive>::product)
                    val singed = interactive.find { it.inApp?.product == product }
                            ?: return@launch
                    val bundle = ProductBundle.Interactive(singed, isLoggedIn = useCase.isLoggedIn())
                    purchaseWithCheck(bundle, bundles)
                }
                is Result.Error -> handleProduct(null)
            }
        }
    }

    /**
     * On error, it clears products, notices and both popup lists, and reports through _patchError
     * rather than _error.
     */
    override fun refreshPage() {
        viewModelScope.launch {
            _progress.value = true

            val result = withContext(ioDispatcher) {
                useCase.getPage()
            }

            _progress.value = false

            when (result) {
                is Result.Success -> result.data.run {
                    require(this is ProductPage.Interactive)

                    checkUser(products)
                    handleProduct(products)
                    handleNotice(notices ?: emptyList())
                    _introducePopups.value = introducePopups
                    _loginPopups.value = loginPopups
                    // Only a false value is flipped to true; a null value is left as it is.
                    if (_isPageLoad.value == false) {
                        _isPageLoad.value = true
                    }
                    // If productList is null, the mapped list is null and is passed as null to
                    // hasTotalSubsInOtherId.
                    if (productList.value?.map(ProductBundle<Product.Interactive>::product).hasTotalSubsInOtherId()) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    handleProduct(null)
                    handleNotice(emptyList())
                    _introducePopups.value = null
                    _loginPopups.value = null
                    _patchError.value = result.error
                }
            }
        }
    }

    /**
     * The flags are the strings "0" or "1". For example, one subscribed item of type "subs" or
     * "total-subs" sets _isSubscribed to "1", and a subscribed "nc-item" sets _isPurchased to "1".
     * Null or no matches give "0".
     */
    private fun checkUser(products: List<Product.Interactive>?) {
        _isLogin.value = PinkfongID.userID
        _isSubscribed.value = if (products?.filter { it.isSubscribed && (it.type == "total-subs" || it.type == "subs") }.isNullOrEmpty()) "0" else "1"
        _isPurchased.value = if (products?.filter { it.isSubscribed && it.type == "nc-item" }.isNullOrEmpty()) "0" else "1"
    }

    /**
     * Null or empty input publishes an empty list. Otherwise the products are sorted ascending by
     * sequence, and every bundle gets the same login state, read once.
     */
    private fun handleProduct(products: List<Product.Interactive>?) {
        _productList.value = if (products.isNullOrEmpty()) {
            emptyList()
        } else {
            val loggedIn = useCase.isLoggedIn()
            products.sortedBy(Product.Interactive::sequence).map { product ->
                ProductBundle.Interactive(product, loggedIn)
            }
        }
    }

    private fun handleNotice(notices: List<Notice>) {
        _noticeList.value = notices
    }

    /**
     * A sync without retry tracking shows a single failure message on error.
     */
    override fun sync() {
        viewModelScope.launch {
            _progress.value = true

            val result = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            when (result) {
                is Result.Success -> handleSyncWhenSuccess(result)
                is Result.Error -> {
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    /**
     * tryCount must be at least 1. On error below MAX_RETRY, observers receive the error paired
     * with the next count.
     */
    override fun sync(tryCount: Int) {
        require(tryCount > 0) { "value must be greater than 1." }

        viewModelScope.launch {
            _progress.value = true

            val result = withContext(ioDispatcher) {
                useCase.sync()
            }

            _progress.value = false

            when (result) {
                is Result.Success -> handleSyncWhenSuccess(result)
                is Result.Error -> {
                    if (tryCount >= MAX_RETRY) {
                        _retryOver.value = null
                    } else {
                        _restoreError.value = result.error to (tryCount + 1)
                    }
                }
            }
        }
    }

    /**
     * Unlike refreshPage, this leaves loginPopups and _isPageLoad untouched. It always ends with a
     * message: the total-subs warning takes precedence over the restore success message.
     */
    private fun handleSyncWhenSuccess(success: Result.Success<ProductPage>) {
        success.data.run {
            require(this is ProductPage.Interactive)

            _introducePopups.value = introducePopups
            checkUser(products)
            handleProduct(products)
            handleNotice(notices ?: emptyList())

            if (productList.value?.map(ProductBundle<Product.Interactive>::product).hasTotalSubsInOtherId()) {
                _resMessage.value = R.string.require_login_when_has_total_subs
            } else {
                _resMessage.value = R.string.restore_all_success
            }
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        viewModelScope.launch {
            // Runs in viewModelScope without switching to ioDispatcher, passing the activity and
            // request code through.
            useCase.login(LoginRequest(activity, requestCode))
        }
    }

    /**
     * Works only when useCase is OwnedItemDeletable.Google; any other use case just gets a
     * message, and progress is never shown.
     */
    fun deleteOwnedItemsWithConsume(product: String) {

        if (useCase !is OwnedItemDeletable.Google) {
            _message.value = "아마존은 지원안해여 ㅎㅎ"
            return
        }

        _progress.value = true

        viewModelScope.launch {

            val result = withContext(ioDispatcher) {
                (useCase as OwnedItemDeletable.Google).deleteOwnedItemsWithConsume(product)
            }

            _progress.value = false
            _message.value = when (result) {
                is Result.Success -> {
                    "성공했어용\n ${result.data}"
                }
                is Result.Error -> {
                    "삭제실패했어용 ${result.error}"
                }
            }
        }
    }

    fun deleteOwnedItems() {
        // Because useCase is a val, the type check lets the later call to deleteOwnedItems compile
        // without a cast.
        if (useCase !is OwnedItemDeletable) {
            _message.value = "개발자 잘못이에여. 개발자에게 제보해주세여"
            return
        }

        _progress.value = true

        viewModelScope.launch {

            val result = withContext(ioDispatcher) {
                useCase.deleteOwnedItems()
            }

            _progress.value = false
            _message.value = when (result) {
                is Result.Success -> {
                    "성공했어용\n ${result.data}"
                }
                is Result.Error -> {
                    "삭제실패했어용 ${result.error}"
                }
            }
        }
    }

    /**
     * Reloads the page only if the post-purchase login popup was showing. Both popup flags are
     * cleared afterwards, whatever their state.
     */
    fun hideLoginPopup() {
        if (_showLoginPopupAfterPurchase.value == true) {
            refreshPage()
        }
        _showLoginPopupAfterPurchase.value = false
        _showLoginPopupForBenefit.value = false
    }

}
