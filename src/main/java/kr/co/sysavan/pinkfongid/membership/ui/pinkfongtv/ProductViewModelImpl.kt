/*
 * Drives a product and subscription screen for Product.Ptv items: it loads pages, restores
 * purchases by syncing, checks and starts purchases, and reports each outcome through observable
 * fields inherited from ProductViewModel. Most operations launch in viewModelScope, run the
 * use-case call on ioDispatcher, then update progress and the result fields back in the scope.
 * Product lists pass through handleProduct, which sorts them and wraps each product with the login
 * flag. refreshAndPurchase reads productList back after that step and hands it to
 * purchaseWithCheck, whose caseHandler answer decides which field receives the product.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.app.Activity
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.Result
import kr.co.sysavan.pinkfongid.membership.data.hasAnySubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.request.LoginRequest
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModel

/**
 * ioDispatcher defaults to Dispatchers.IO and can be replaced; the getPage, sync and purchase
 * calls all run on it.
 */
class ProductViewModelImpl(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<Product.Ptv>,
    private val ioDispatcher: CoroutineDispatcher = Dispatchers.IO,
) : ProductViewModel<Product.Ptv>(useCase) {

    companion object {
        /**
         * Retry ceiling for sync(tryCount). With 5, an error on tries 1 to 4 publishes the next
         * try number, and an error on try 5 or later ends the retries.
         */
        private const val MAX_RETRY = 5
    }

    override fun sendPurchaseLog(
        purchased: String,
        subscribed: String,
        productId: String,
        inappId: String,
        purchaseType: String?,
    ) {
        TODO("Not yet implemented")
    }

    override fun setUserGroup(userGroup: String) {
        _userGroup.value = userGroup
    }

    override fun purchaseWithCheck(
        bundle: ProductBundle<Product.Ptv>,
        bundleList: List<ProductBundle<Product.Ptv>>,
    ) {
        // An empty bundleList gives the unavailable message without consulting caseHandler.
        // Otherwise caseHandler judges the chosen bundle against every product on screen.
        if (bundleList.isNotEmpty()) {
            val productList = bundleList.map { it.product }
            val answer = caseHandler.check(bundle, productList)
            when (answer) {
                is ProductCaseHandler.Answer.Possible -> {
                    _purchase.value = bundle.product
                }
                is ProductCaseHandler.Answer.Warning -> {
                    // apply sets purchaseStatus on the product object the bundle holds and then
                    // publishes that same object, so the dialog reads the status from the product
                    // itself.
                    _purchasableDialog.value = bundle.product.apply { purchaseStatus = answer.status }
                }
                is ProductCaseHandler.Answer.Impossible -> {
                    _unPurchasableDialog.value = bundle.product.apply { purchaseStatus = answer.status }
                }
                is ProductCaseHandler.Answer.Error -> {
                    _resMessage.value = R.string.membership_item_unavailable
                }
            }
        } else {
            _resMessage.value = R.string.membership_item_unavailable
        }
    }

    override fun purchase(request: PurchaseRequest) {
        // Only Google subscription requests are accepted. Any other PurchaseRequest throws
        // IllegalArgumentException before a coroutine starts.
        require(request is PurchaseRequest.Google.Subs)
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.purchase(request)
            }
            _progress.value = false

            when (result) {
                is Result.Success -> {
                    // A Success can still carry a non-null state. That state is published as an
                    // error instead of refreshing the list.
                    if (result.state == null) {
                        require(result.data is ProductPage.Ptv)
                        val data = result.data as ProductPage.Ptv
                        val isLoggedIn = useCase.isLoggedIn()
                        // Unlike handleProduct, this keeps the server order and publishes null
                        // when products is null.
                        _productList.value = data.products?.map { ProductBundle.Ptv(it, isLoggedIn) }
                    } else {
                        _error.value = result.state
                    }

                }
                is Result.Error -> {
                    _error.value = result.error
                }
            }
        }
    }

    override fun loginAndPurchase(product: Product) {
        // The cast throws ClassCastException for a product that is not Product.Ptv.
        _purchaseAfterLogin.value = product as Product.Ptv
    }

    override fun refreshAndPurchase(product: String) {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Ptv)
                    val data = result.data as ProductPage.Ptv
                    handleProduct(data.products)
                    handleNotice(data.notices ?: emptyList())
                    // Both early returns end silently. If the list is null, or no bundle's inApp
                    // product id equals product, no purchase check happens.
                    val bundleList = productList.value ?: return@launch
                    val bundle = bundleList.firstOrNull { it.product.inApp?.product == product } ?: return@launch
                    purchaseWithCheck(bundle, bundleList)
                }
                is Result.Error -> {
                    // On failure the list and notices are set to empty, so the screen does not
                    // keep stale items.
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    override fun refreshPage() {
        viewModelScope.launch {
            val result = withContext(ioDispatcher) {
                useCase.getPage()
            }
            when (result) {
                is Result.Success -> {
                    require(result.data is ProductPage.Ptv)
                    val data = result.data as ProductPage.Ptv
                    handleProduct(data.products)
                    handleNotice(data.notices ?: emptyList())
                    // hasAnySubsInOtherId is called on a possibly null list, so it must accept a
                    // nullable receiver.
                    val otherId = productList.value?.map { it.product }.hasAnySubsInOtherId()
                    if (otherId) {
                        _resMessage.value = R.string.require_login_when_has_total_subs
                    }
                }
                is Result.Error -> {
                    handleProduct(null)
                    handleNotice(emptyList())
                }
            }
        }
    }

    private fun handleProduct(productList: List<Product.Ptv>?) {
        // A null or empty input yields an empty list, never null. For example, sequences 3, 1, 2
        // become bundles ordered 1, 2, 3, and each bundle gets the single isLoggedIn value read
        // here.
        _productList.value = if (!productList.isNullOrEmpty()) {
            val isLoggedIn = useCase.isLoggedIn()
            productList.sortedBy { it.sequence }.map { ProductBundle.Ptv(it, isLoggedIn) }
        } else {
            emptyList()
        }
    }

    private fun handleNotice(noticeList: List<Notice>?) {
        _noticeList.value = noticeList
    }

    override fun sync() {
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) {
                useCase.sync()
            }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    _resMessage.value = R.string.restore_all_fail
                }
            }
        }
    }

    override fun sync(tryCount: Int) {
        // tryCount must be at least 1. Zero or a negative value throws before any work is
        // launched.
        require(tryCount > 0) { "value must be greater than 1." }
        viewModelScope.launch {
            _progress.value = true
            val result = withContext(ioDispatcher) { useCase.sync() }
            _progress.value = false
            when (result) {
                is Result.Success -> {
                    handleSyncWhenSuccess(result)
                }
                is Result.Error -> {
                    if (tryCount >= MAX_RETRY) {
                        // A null value here is the signal that retries are exhausted.
                        _retryOver.value = null
                    } else {
                        // Publishes the error together with the next try count. For example, a
                        // failure with tryCount 2 publishes (error, 3), and that count can be
                        // passed back into sync(tryCount).
                        _restoreError.value = Pair(result.error, tryCount + 1)
                    }
                }
            }
        }
    }

    /**
     * Shared success path of both sync overloads. Unlike refreshPage, it always sets a message:
     * success, or the login prompt when a subscription belongs to another id.
     */
    private fun handleSyncWhenSuccess(result: Result.Success<ProductPage>) {
        require(result.data is ProductPage.Ptv)
        val data = result.data as ProductPage.Ptv
        handleProduct(data.products)
        handleNotice(data.notices ?: emptyList())
        val otherId = productList.value?.map { it.product }.hasAnySubsInOtherId()
        if (otherId) {
            _resMessage.value = R.string.require_login_when_has_total_subs
        } else {
            _resMessage.value = R.string.restore_all_success
        }
    }

    override fun login(activity: Activity, requestCode: Int) {
        // Unlike the other operations, this does not switch to ioDispatcher, so useCase.login runs
        // on viewModelScope's main dispatcher and is given the activity and requestCode.
        viewModelScope.launch {
            val request = LoginRequest(activity, requestCode)
            useCase.login(request)
        }
    }
}
