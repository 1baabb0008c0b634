/*
 * Shows the purchase page in a fragment. It binds the layout's views, fills a horizontal product
 * list from a view model shared with the host activity, and wires the page's buttons and links.
 * onCreate asks the view model to refresh. onViewCreated then binds the views, subscribes to the
 * product, notice and purchase LiveData, and sets the click handlers, in that order, so the
 * adapter and views exist before anything uses them. When the view model emits a purchase, it
 * becomes a market-specific request that runs only after the KidsLock dialog calls back.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager
import kr.co.sysavan.kidslock.KidsLock
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Market
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.ui.FragmentAccessor
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductListAdapter
import kr.co.sysavan.pinkfongid.membership.ui.view.onClickUrlWithKidsLock
import kr.co.sysavan.pinkfongid.membership.util.toast

class ProductFragment : Fragment() {

    private lateinit var backView: ImageView
    private lateinit var headerView: ImageView
    private lateinit var hiddenAreaView: View
    private lateinit var restoreBtnView: TextView
    private lateinit var productListView: RecyclerView
    private lateinit var tosBtnView: TextView
    private lateinit var privacyTosView: TextView
    private lateinit var pinkfongServiceTosView: TextView
    private lateinit var pinkfongtvTosView: TextView
    private lateinit var pinkfongStoreImgView: ImageView

    private lateinit var glide: RequestManager

    /**
     * Scoped to the activity, so any fragment of the same activity using activityViewModels gets
     * this same instance, and its state outlives this fragment's view.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()

    private lateinit var productListAdapter: ProductListAdapter

    /**
     * Its attemptAccess result decides whether a tap on the hidden area opens the hidden view.
     */
    private val hiddenAccessor = FragmentAccessor()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        glide = Glide.with(this)
        // Runs in onCreate rather than onViewCreated, so a view recreated for the same fragment
        // instance does not trigger another refresh.
        viewModel.refreshPage()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_product_for_ptv, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView()
        // Must come after initView: the observers call productListAdapter, and reading a lateinit
        // field before it is assigned throws.
        observeLiveData()
        setClickListeners()
    }

    private fun initView() {
        // If view were null, the lateinit fields would stay unset and the first later access would
        // throw; here it is called from onViewCreated.
        view?.run {
            backView = findViewById(R.id.product_back)
            headerView = findViewById(R.id.product_header_logo)
            hiddenAreaView = findViewById(R.id.hidden_area)
            restoreBtnView = findViewById(R.id.restore)
            productListView = findViewById(R.id.product_list)
            tosBtnView = findViewById(R.id.notice)
            privacyTosView = findViewById(R.id.privacy)
            pinkfongServiceTosView = findViewById(R.id.pinkfong_service)
            pinkfongtvTosView = findViewById(R.id.pinkfongtv_service)
            pinkfongStoreImgView = findViewById(R.id.store)
        }
        // The list's own footer does what the page's buttons do
        productListAdapter = ProductListAdapter(
            onClickPurchase = { viewModel.purchaseWithCheck(it as ProductBundle.Ptv, viewModel.productList.value.orEmpty()) },
            onClickItemAboutDifferences = {},
            onClickBanner = {},
            onClickNotice = {},
            onClickHidden = { hiddenAreaView.performClick() },
            onClickContact = {},
            onClickRestore = { restoreBtnView.performClick() },
            onClickPinkfongService = { pinkfongServiceTosView.performClick() },
            onClickInteractiveService = { pinkfongtvTosView.performClick() },
            onClickPrivacy = { privacyTosView.performClick() },
            onClickOpensource = { tosBtnView.performClick() },
        )
        // The footer callbacks above call performClick on views bound just before, so a tap in the
        // list and a tap on the page run the same listener set in setClickListeners.
        productListView.adapter = productListAdapter
        // Passing false for reverseLayout lays items out left to right.
        productListView.layoutManager = LinearLayoutManager(productListView.context, RecyclerView.HORIZONTAL, false)
    }

    private fun setClickListeners() {
        backView.setOnClickListener {
            requireActivity().finish()
        }

        hiddenAreaView.setOnClickListener {
            // Nothing is shown if the activity does not implement HiddenViewAccessible, because
            // the safe cast yields null.
            if (hiddenAccessor.attemptAccess()) {
                (requireActivity() as? HiddenViewAccessible)?.showHiddenView()
            }
        }

        restoreBtnView.setOnClickListener {
            // The restore button does not restore on its own; it only asks the view model to sync.
            viewModel.sync()
        }

        // Each of these views gets a click handler built from the URL string resource passed in.
        tosBtnView.onClickUrlWithKidsLock(R.string.pinkfongtv_notice_url)
        pinkfongServiceTosView.onClickUrlWithKidsLock(R.string.pinkfong_total_service_tos_url)
        pinkfongtvTosView.onClickUrlWithKidsLock(R.string.pinkfongtv_tos_url)
        privacyTosView.onClickUrlWithKidsLock(R.string.privacy_tos_url)
        pinkfongStoreImgView.onClickUrlWithKidsLock(R.string.pinkfong_store_url)

        headerView.setOnClickListener {
            // no op
        }
    }

    private fun observeLiveData() {
        viewModel.productList.observe(viewLifecycleOwner) { productListAdapter.setProducts(it) }
        viewModel.noticeList.observe(viewLifecycleOwner) { productListAdapter.setNotices(it) }

        viewModel.purchase.observe(viewLifecycleOwner) {
            // Only Google Play and Amazon are handled; on any other market, a purchase emission
            // throws NotImplementedError.
            val purchaseRequest = when (Market.current) {
                Market.GOOGLE_PLAY -> PurchaseRequest.Google.create(requireActivity(), it)

                Market.AMAZON -> PurchaseRequest.Amazon.create(it)

                else -> throw NotImplementedError()
            }

            // Either create call may return null. Then the user sees a generic error toast and no
            // purchase starts.
            if (purchaseRequest != null) {
                // viewModel.purchase runs only from the KidsLock callback, so showing the dialog
                // alone charges nothing.
                KidsLock(requireActivity()) { viewModel.purchase(purchaseRequest) }.show()
            } else {
                toast(requireContext(), R.string.membership_unknown_error)
            }
        }
    }

    companion object {
        /**
         * Takes no arguments, so the fragment needs no Bundle setup.
         */
        fun createInstance() = ProductFragment()
    }
}
