/*
 * Holds the observable state and one-off events shared by membership product screens,
 * parameterised by the product type T. Subclasses write through the protected mutable holders,
 * while views observe the read-only LiveData views of the same objects. Pre-live mode and the
 * token are passed straight through to ProductUseCase, so no state about them is kept here.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.data.LoginPromptImageHeader
import kr.co.sysavan.pinkfongid.membership.data.Notice
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.util.SingleLiveEvent

/**
 * T is bound to Product so the purchase and dialog events can carry the concrete product type the
 * subclass works with.
 */
abstract class ProductViewModel<T : Product>(
    private val useCase: ProductUseCase,
) : ViewModel(), MembershipPage<T> {

    // State 관련 변수
    protected val _isLoading = MutableLiveData(true)
    /**
     * Starts true, so observers see a loading state before a subclass has loaded anything.
     */
    val isLoading: LiveData<Boolean> = _isLoading

    protected val _isPageLoad = MutableLiveData(false)
    val isPageLoad: LiveData<Boolean> = _isPageLoad

    /**
     * Login state is a Long starting at 0L rather than a Boolean; what each value means is decided
     * where it is written.
     */
    protected val _isLogin = MutableLiveData(0L)
    val isLogin: LiveData<Long> = _isLogin // 로그인 상태

    /**
     * Subscription and single-purchase flags are strings that start at "0" until a subclass sets
     * them.
     */
    protected val _isSubscribed = MutableLiveData("0")
    val isSubscribed: LiveData<String> = _isSubscribed // 구독권 여부

    protected val _isPurchased = MutableLiveData("0")
    val isPurchased: LiveData<String> = _isPurchased // 단품권 여부

    protected val _userGroup = MutableLiveData("")
    val userGroup: LiveData<String> = _userGroup // 사용자 그룹

    /**
     * A LinkedHashSet keeps IDs in the order they were added and drops duplicates. The mutable set
     * is exposed as is, so adding to it in place does not notify observers until the value is set
     * again.
     */
    protected val _exposedProductIds = MutableLiveData<MutableSet<String>>(LinkedHashSet<String>()) // 노출된 상품 ID
    val exposedProductIds: LiveData<MutableSet<String>> = _exposedProductIds

    protected val _showLoginPopupAfterPurchase = MutableLiveData(false)
    val showLoginPopupAfterPurchase: LiveData<Boolean> = _showLoginPopupAfterPurchase

    protected val _showLoginPopupForBenefit = MutableLiveData(false)
    val showLoginPopupForBenefit: LiveData<Boolean> = _showLoginPopupForBenefit

    // 상품 리스트
    protected val _productList = MutableLiveData<List<ProductBundle<T>>>()
    /**
     * This list holder and the ones below have no initial value, so their value is null until a
     * subclass sets it.
     */
    val productList: LiveData<List<ProductBundle<T>>> = _productList

    protected val _noticeList = MutableLiveData<List<Notice>>()
    val noticeList: LiveData<List<Notice>> = _noticeList // 공지사항 리스트

    protected val _introducePopups = MutableLiveData<List<ImageUrl>>()
    val introducePopups: LiveData<List<ImageUrl>> = _introducePopups // 상품소개 팝업 이미지

    protected val _loginPopups = MutableLiveData<LoginPromptImageHeader>()
    val loginPopups: LiveData<LoginPromptImageHeader> = _loginPopups

    // Event 관련 변수
    protected val _progress = SingleLiveEvent<Boolean>()
    val progress: LiveData<Boolean> = _progress

    protected val _message = SingleLiveEvent<String>()
    val message: LiveData<String> = _message

    protected val _resMessage = SingleLiveEvent<Int>()
    val resMessage: LiveData<Int> = _resMessage // 메시지(ResId)

    protected val _purchase = SingleLiveEvent<T>()
    val purchase: LiveData<T> = _purchase

    protected val _purchaseAfterLogin = SingleLiveEvent<T>()
    val purchaseAfterLogin: LiveData<T> = _purchaseAfterLogin

    protected val _patchError = SingleLiveEvent<State>()
    val patchError: LiveData<State> = _patchError

    protected val _restoreError = SingleLiveEvent<Pair<State, Int>>()
    val restoreError: LiveData<Pair<State, Int>> = _restoreError

    /**
     * Typed Any, so observers react to the emission itself rather than to a payload.
     */
    protected val _retryOver = SingleLiveEvent<Any>()
    val retryOver: LiveData<Any> = _retryOver

    protected val _error = SingleLiveEvent<State>()
    val error: LiveData<State> = _error

    protected val _purchasableDialog = SingleLiveEvent<T>()
    val purchasableDialog: LiveData<T> = _purchasableDialog

    protected val _unPurchasableDialog = SingleLiveEvent<T>()
    val unPurchasableDialog: LiveData<T> = _unPurchasableDialog

    /**
     * The mode is held by the use case, not by this view model, so isPreLiveMode reads back
     * whatever the use case holds.
     */
    override fun setPreLiveMode(isPreLiveMode: Boolean) {
        useCase.setPreLiveMode(isPreLiveMode)
    }

    override fun isPreLiveMode(): Boolean {
        return useCase.isPreLiveMode()
    }

    override fun getRgToken(): String? {
        return useCase.getRgToken()
    }
}
