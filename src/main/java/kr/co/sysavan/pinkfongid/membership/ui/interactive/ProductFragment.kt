/*
 * Shows the interactive-product membership screen. onCreate asks the view model to refresh and
 * builds one list adapter whose callbacks log analytics events and forward purchase, restore,
 * popup and web-page actions. onCreateView inflates a themed layout, wires the list, the back
 * button and a retry button, and adds a scroll listener that logs product and button exposures and
 * fades the header logo. onViewCreated then subscribes to the view model's LiveData, which feeds
 * the adapter and turns each purchase value into a store request gated by KidsLock. The view model
 * is shared with the host activity, and several callbacks cast the activity to ProductActivity, so
 * this fragment needs that host.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.app.Activity
import android.os.Bundle
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.State
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.CustomTabWebActivity
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.util.toast
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSNetworkState
import kr.co.sysavan.ssweblog.SSWebLog
import kotlin.math.abs

class ProductFragment : Fragment() {

    companion object {
        /**
         * Builds the fragment with no arguments bundle, so all state comes from the
         * activity-scoped view model.
         */
        fun createInstance() = ProductFragment()
    }

    /**
     * activityViewModels returns the activity's instance, so the product list and
     * exposedProductIds outlive a recreated fragment view and are shared with other fragments in
     * the same activity.
     */
    internal val viewModel: ProductViewModelImpl by activityViewModels()

    // for secret page display.
    private val hiddenAccessor = FragmentAccessor()

    /**
     * Set in onCreate with Glide.with(this), so its requests follow this fragment's lifecycle.
     */
    private lateinit var glide: RequestManager
    /**
     * These view fields are assigned in onCreateView; reading them before then throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var networkErrorView: View
    private lateinit var btnPageRefresh: View

    private lateinit var productListAdapter: ProductListAdapter
    internal lateinit var productListView: RecyclerView
    private lateinit var btnBack: ImageView
    internal lateinit var headerLogo: ImageView
    internal lateinit var productHeaderView: ConstraintLayout

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.glide = Glide.with(this)
        // Loading starts before any view exists; LiveData hands its latest value to observers
        // added later in onViewCreated, so an early result is still shown.
        viewModel.refreshPage()
        // The adapter is created once per fragment instance and reattached to each newly inflated
        // list, so its callbacks outlive individual views. The purchase callback casts the
        // bundle's product to Product.Interactive for logging, so it expects only interactive
        // products.
        productListAdapter = ProductListAdapter(
                onClickPurchase = {
                    SSWebLog.logEvent("click_product",
                                      "signin" to PinkfongID.userID,
                                      "purchased" to viewModel.isPurchased.value,
                                      "subscribed" to viewModel.isSubscribed.value,
                                      "product_id" to (it.product as Product.Interactive).productId,
                                      "inapp_id" to (it.product as Product.Interactive).inApp?.product,
                                      "purchase_type" to (it.product as Product.Interactive).subscriptionPeriod.orEmpty())
                    val original = viewModel.productList.value

                    if (original.isNullOrEmpty()) {
                        // A null or empty product list stops the purchase here and shows the
                        // unavailable message instead.
                        requireContext().toast(R.string.membership_item_unavailable)
                    } else {
                        // The clicked bundle is passed together with the whole current list to the
                        // view model.
                        viewModel.purchaseWithCheck(it as ProductBundle.Interactive, original)
                    }
                },
                onClickItemAboutDifferences = {
                    (requireActivity() as ProductActivity).showProductDifferencesPopupView()
                },
                onClickBanner = {
                    viewModel.introducePopups.value?.let {
                        (requireActivity() as ProductActivity).showProductMembershipPopupView(it)
                    }
                },
                onClickNotice = { noticeId ->
                    SSWebLog.logEvent("click_notice",
                                      "signin" to PinkfongID.userID,
                                      "purchased" to viewModel.isPurchased.value,
                                      "subscribed" to viewModel.isSubscribed.value,
                                      "notice_id" to noticeId)
                },
                onClickHidden = {
                    if (hiddenAccessor.attemptAccess()) {
                        (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
                    }
                },
                onClickContact = {
                    CustomTabWebActivity.showKidsLockAndStart(
                            getString(R.string.pinkfong_contect),
                            context as? Activity?)
                },
                onClickRestore = {
                    viewModel.sync()
                },
                onClickPinkfongService = {
                    CustomTabWebActivity.showKidsLockAndStart(
                            getString(R.string.pinkfong_total_service_tos_url),
                            context as? Activity?)
                },
                onClickInteractiveService = {
                    CustomTabWebActivity.showKidsLockAndStart(
                            getString(R.string.interactive_app_tos_url),
                            context as? Activity?)
                },
                onClickPrivacy = {
                    CustomTabWebActivity.showKidsLockAndStart(
                            getString(R.string.privacy_tos_url),
                            context as? Activity?)
                },
                onClickOpensource = {
                    CustomTabWebActivity.showKidsLockAndStart(
                            getString(R.string.pinkfongtv_notice_url),
                            context as? Activity?)
                }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Cloning the inflater with a ContextThemeWrapper makes the layout use Membership_AppTheme
        // whatever the host activity's theme is.
        return inflater.cloneInContext(ContextThemeWrapper(activity, R.style.Membership_AppTheme))
                       .inflate(R.layout.fragment_product_for_interactive, container, false)
                       .also { it ->
                           val screenHeight = it.resources.displayMetrics.heightPixels
                           // Local to this inflated view, so the differences-button exposure is
                           // logged at most once per view and again after the view is recreated.
                           var aboutDifferencesLogged = false

                           // The header's height is the scroll distance over which the logo fades
                           // out.
                           productHeaderView = it.findViewById(R.id.product_header)

                           btnBack = it.findViewById(R.id.product_back)
                           headerLogo = it.findViewById(R.id.product_header_logo)
                           productListView = it.findViewById(R.id.product_list)
                           networkErrorView = it.findViewById(R.id.product_network_error)
                           btnPageRefresh = it.findViewById(R.id.product_page_retry)


                           // Grows the back button's touch area by 24dp converted to pixels for
                           // the current density.
                           btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))
                           // Back closes the whole host activity, not just this fragment.
                           btnBack.setOnClickListener { requireActivity().finish() }

                           btnBack.increaseTouchScale(SSCoreUtils.dpToPx(24f))

                           productListView.adapter = productListAdapter
                           productListView.layoutManager = LinearLayoutManager(productListView.context)
                           // On every scroll step this listener checks exposures and updates the
                           // logo alpha; logging runs only while outer position 1 is the last
                           // visible row.
                           productListView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
                               override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                                   super.onScrolled(recyclerView, dx, dy)

                                   // Looks at the last visible row of the outer list and searches
                                   // it for the nested product list and the differences text.
                                   val layoutManager = productListView.layoutManager as LinearLayoutManager
                                   val targetView = layoutManager.findViewByPosition(layoutManager.findLastVisibleItemPosition())
                                   val productRecyclerView = targetView?.findViewById<RecyclerView>(R.id.product_item_list)
                                   val aboutDifferences = targetView?.findViewById<TextView>(R.id.product_item_about_differences)

                                   // Runs only when the last visible outer row is at position 1
                                   // and that row contains the nested product list.
                                   if (layoutManager.findLastVisibleItemPosition() == 1 && productRecyclerView != null) {
                                       productRecyclerView.layoutManager?.let {
                                           // Child count is used as the range of adapter
                                           // positions; findViewByPosition yields null for
                                           // positions not laid out, and those are skipped.
                                           for (position in 0 until productRecyclerView.childCount) {
                                               val productItemView = it.findViewByPosition(position)
                                               productItemView?.findViewById<CardView>(R.id.product_item_card)
                                                               ?.let {
                                                                   val cardItem = it
                                                                   val location = IntArray(2)

                                                                   cardItem.getLocationOnScreen(location)

                                                                   // Index 1 of getLocationOnScreen is the vertical
                                                                   // screen coordinate, so this holds the card's top
                                                                   // edge.
                                                                   val xOfCardView = location[1]

                                                                   // 카드 높이의 10% 지점이 화면 안에 있는지 확인한다.
                                                                   if (xOfCardView + cardItem.height * 0.1 in 0.0..screenHeight.toDouble()) {
                                                                       // The nested list's position is used as an index
                                                                       // into productList, so the two must stay in the same
                                                                       // order. A product that is not interactive gives an
                                                                       // empty id.
                                                                       val productId = (viewModel.productList.value?.get(position)
                                                                                                        ?.product as? Product.Interactive)
                                                                               ?.productId.orEmpty()
                                                                       val inAppProductId = (viewModel.productList.value?.get(position)?.product as? Product.Interactive)
                                                                               ?.inApp?.product
                                                                       val purchaseType = (viewModel.productList.value?.get(position)?.product as? Product.Interactive)
                                                                               ?.subscriptionPeriod
                                                                               .orEmpty()

                                                                       // Each product id is logged once, since it is then
                                                                       // added to exposedProductIds; empty ids are never
                                                                       // logged. The dedupe relies on that LiveData holding
                                                                       // a mutable collection.
                                                                       if (viewModel.exposedProductIds.value?.contains(productId) != true && productId.isNotEmpty()) {
                                                                           SSWebLog.logEvent("exposed_product",
                                                                                             "signin" to PinkfongID.userID,
                                                                                             "purchased" to viewModel.isPurchased.value,
                                                                                             "subscribed" to viewModel.isSubscribed.value,
                                                                                             "product_id" to productId,
                                                                                             "inapp_id" to inAppProductId,
                                                                                             "purchase_type" to purchaseType)
                                                                           viewModel.exposedProductIds.value?.add(productId)
                                                                       }
                                                                   }
                                                               }
                                           }

                                           // The button's vertical midpoint is the nested list's
                                           // top plus its height plus half the text height; for
                                           // example top 600, height 1000 and text 60 give 1630,
                                           // inside a 1920px screen.
                                           aboutDifferences?.let {
                                               val aboutDifferencesOffsetFirstHalf = IntArray(2)
                                               productRecyclerView.getLocationOnScreen(aboutDifferencesOffsetFirstHalf)
                                               val aboutDifferencesOffsetSecondHalf = IntArray(2)
                                               productListView.getLocationOnScreen(aboutDifferencesOffsetSecondHalf)
                                               val xOfAboutDifferenceView = aboutDifferencesOffsetFirstHalf[1] + productRecyclerView.height + aboutDifferences.height * 0.5

                                               if (xOfAboutDifferenceView in 0.0..screenHeight.toDouble()) {
                                                   if (!aboutDifferencesLogged) {
                                                       // Logged under the fixed button name
                                                       // "mem_com_pop_ent" the first time that midpoint is
                                                       // on screen.
                                                       SSWebLog.logEvent("exposed_btn",
                                                                         "signin" to PinkfongID.userID,
                                                                         "purchased" to viewModel.isPurchased.value,
                                                                         "subscribed" to viewModel.isSubscribed.value,
                                                                         "btn" to "mem_com_pop_ent")

                                                       aboutDifferencesLogged = true
                                                   }
                                               }
                                           }
                                       }
                                   }

                                   // The total scroll offset sets the logo alpha as 1 minus offset
                                   // over header height; with a 200px header, 50px scrolled gives
                                   // 0.75 and 200px gives 0.
                                   val position = recyclerView.computeVerticalScrollOffset()
                                   val offset = position.toFloat()
                                   val alpha = 1 - (abs(offset / productHeaderView.height))

                                   headerLogo.alpha = alpha
                               }
                           })

                           // 페이지 새로고침.
                           btnPageRefresh.setOnClickListener {
                               // Retrying does nothing while offline, so the error view stays
                               // visible until a connected retry hides it and reloads.
                               if (SSNetworkState.isNetworkConnected()) {
                                   networkErrorView.visibility = View.GONE
                                   viewModel.refreshPage()
                               }
                           }
                       }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Observers are bound to viewLifecycleOwner, so they are dropped when the view is
        // destroyed and added again for each new view, never stacking.
        observeLiveData()
    }

    private fun observeLiveData() {
        // Any patch error shows the error view; only NotConnectedToInternet gets the Wi-Fi image,
        // and every other state gets the general error image.
        viewModel.patchError.observe(viewLifecycleOwner) {
            val errorImage = when (it) {
                State.NotConnectedToInternet -> R.drawable.error_network_wifi
                else -> R.drawable.error_network_pinkfong
            }
            networkErrorView.findViewById<ImageView>(R.id.network_error)
                            .setBackgroundResource(errorImage)
            networkErrorView.visibility = View.VISIBLE
        }

        viewModel.purchase.observe(viewLifecycleOwner) {
            // The request type follows Market.current: Google Play needs the activity, while
            // Amazon builds from the value alone.
            val request = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), it)
                Market.AMAZON -> PurchaseRequest.Amazon.create(it)
                else -> TODO()
            }

            // Creating the request can yield null, in which case only an error toast is shown and
            // nothing is bought.
            if (request == null) {
                requireContext().toast(R.string.membership_unknown_error)
            } else {
                // The purchase starts only from KidsLock's callback, after the lock is passed; the
                // request built above is captured by that lambda.
                KidsLock(requireActivity(), { viewModel.purchase(request) }).show()
            }
        }

        viewModel.productList.observe(viewLifecycleOwner) {
            // Each new product list replaces the adapter's items, which also drives the exposure
            // checks above.
            productListAdapter.setProducts(it)
        }

        viewModel.noticeList.observe(viewLifecycleOwner) { productListAdapter.setNotices(it) }

        viewModel.showLoginPopupAfterPurchase.observe(viewLifecycleOwner) {
            // Only a true value opens the login popup; false emissions are ignored.
            if (it) (requireActivity() as ProductActivity).showMembershipLoginPopupView()
        }

        viewModel.showLoginPopupForBenefit.observe(viewLifecycleOwner) {
            // Same popup as after a purchase, but called with true for the benefit case.
            if (it) (requireActivity() as ProductActivity).showMembershipLoginPopupView(true)
        }
    }
}
