/*
 * Drives a five-row membership screen in a RecyclerView: an empty leading row, a product list, a
 * banner, a notice list and a footer, each fixed to one position. Callers fill it through
 * setProducts and setNotices, and the whole screen stays at zero rows until at least one product
 * is present. The product and notice rows each wrap a nested RecyclerView whose adapter receives
 * the lists held here. Every click listener set in any row calls one of the constructor lambdas,
 * so the adapter itself only chooses layouts and passes data down.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.Adapter
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

/**
 * Each lambda is handed to the holder that owns the matching view. onClickOpensource defaults to a
 * no-op and is passed on to the footer unchanged.
 */
internal class ProductListAdapter(
    private val onClickPurchase: (ProductBundle<*>) -> Unit,
    private val onClickItemAboutDifferences: () -> Unit,
    private val onClickBanner: () -> Unit,
    private val onClickNotice: (String) -> Unit,
    private val onClickHidden: () -> Unit,
    private val onClickContact: () -> Unit,
    private val onClickRestore: () -> Unit,
    private val onClickPinkfongService: () -> Unit,
    private val onClickInteractiveService: () -> Unit,
    private val onClickPrivacy: () -> Unit,
    private val onClickOpensource: () -> Unit = {},
) : Adapter<ViewHolder>() {
    companion object {
        /**
         * Used as the item count whenever products exist. It equals the number of ViewType
         * entries, so positions 0 to 4 each get exactly one row.
         */
        private const val VIEW_TYPE = 5
    }

    // Each value doubles as a row position: getItemViewType maps position n to the entry whose
    // value is n.
    enum class ViewType(val value: Int) {
        EMPTY_TYPE(0),
        PRODUCT_TYPE(1),
        BANNER_TYPE(2),
        NOTICE_TYPE(3),
        BOTTOM_AREA_TYPE(4),
        ;

        companion object {
            /**
             * first throws NoSuchElementException for any value outside 0 to 4.
             */
            fun fromInt(value: Int) = values().first { it.value == value }
        }
    }

    // Written only by setProducts. While it is non-empty, the footer reads its first element.
    private val products: MutableList<DrawableProduct> = mutableListOf()
    private val notices: MutableList<Notice> = mutableListOf()

    init {
        if (products.isNotEmpty()) products.clear()
        if (notices.isNotEmpty()) notices.clear()
        notifyDataSetChanged()
    }

    // Only values 0 to 4 arrive here, because getItemViewType throws for other positions. The
    // empty row reuses ProductViewHolder with its own layout.
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = when (viewType) {
        ViewType.EMPTY_TYPE.value -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.content_product_empty_view,
                    parent,
                    false
                )
            ProductViewHolder(
                view,
                onClickPurchase,
                onClickItemAboutDifferences
            )
        }

        ViewType.PRODUCT_TYPE.value -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.content_product_view,
                    parent,
                    false
                )
            ProductViewHolder(
                view,
                onClickPurchase,
                onClickItemAboutDifferences
            )
        }

        ViewType.BANNER_TYPE.value -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.content_banner_view,
                    parent,
                    false
                )
            ProductBannerViewHolder(view, onClickBanner)
        }

        ViewType.NOTICE_TYPE.value -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.content_notice_view,
                    parent,
                    false
                )
            NoticeViewHolder(view, onClickNotice)
        }

        ViewType.BOTTOM_AREA_TYPE.value -> {
            val view = LayoutInflater.from(parent.context)
                .inflate(
                    R.layout.content_footer_view,
                    parent,
                    false
                )
            FooterViewHolder(
                view,
                onClickHidden,
                onClickContact,
                onClickRestore,
                onClickPinkfongService,
                onClickInteractiveService,
                onClickPrivacy,
                onClickOpensource
            )
        }

        else -> throw IllegalArgumentException()
    }

    // Switches on position rather than holder type, which works only because each position equals
    // its type value. Position 0 has no case, so the empty row is never bound.
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        when (position) {
            ViewType.PRODUCT_TYPE.value -> {
                (holder as ProductViewHolder).bind(products)
            }

            ViewType.BANNER_TYPE.value -> {
                (holder as ProductBannerViewHolder).bind()
            }

            ViewType.NOTICE_TYPE.value -> {
                (holder as NoticeViewHolder).bind(notices)
            }

            // products.first() cannot throw here. This row exists only when getItemCount returns
            // 5, which requires products to be non-empty.
            ViewType.BOTTOM_AREA_TYPE.value -> {
                (holder as FooterViewHolder).bind(products.first().isPtv())
            }
        }
    }

    fun setProducts(items: List<DrawableProduct>?) {
        products.clear()
        // toSet drops duplicates by equals and keeps first-seen order, so [a, b, a] is stored as
        // [a, b]. Null becomes an empty list, which drops the item count to 0.
        products.addAll((items?.toSet() ?: listOf()))
        // The item count goes between 0 and 5 with the products, so every row is refreshed.
        notifyDataSetChanged()
    }

    fun setNotices(items: List<Notice>?) {
        notices.clear()
        // Notices are kept even while products are empty. They appear once products arrive and the
        // notice row is created and bound.
        notices.addAll(items ?: listOf())
        // Notices are bound at position 3 (NOTICE_TYPE).
        notifyItemChanged(ViewType.NOTICE_TYPE.value)
    }

    // Each position holds exactly one fixed section of the screen.
    override fun getItemViewType(position: Int): Int = when (position) {
        0 -> ViewType.EMPTY_TYPE.value
        1 -> ViewType.PRODUCT_TYPE.value
        2 -> ViewType.BANNER_TYPE.value
        3 -> ViewType.NOTICE_TYPE.value
        4 -> ViewType.BOTTOM_AREA_TYPE.value
        else -> throw IllegalArgumentException()
    }

    // Returning 0 while products are empty means no row is ever bound with an empty product list.
    override fun getItemCount(): Int {
        return if (products.isNotEmpty()) {
            VIEW_TYPE
        } else {
            0
        }
    }

    // The banner row has no data; bind only wires the tap on banner_view to onClickBanner.
    class ProductBannerViewHolder(
        view: View,
        private val onClickBanner: () -> Unit,
    ) : ViewHolder(view) {

        private val bannerView: LinearLayout = view.findViewById(R.id.banner_view)

        fun bind() {
            bannerView.setOnClickListener {
                onClickBanner()
            }
        }
    }

    class NoticeViewHolder(
        view: View,
        private val onClickNotice: (String) -> Unit,
    ) : ViewHolder(view) {
        /**
         * The nested adapter is created once per holder. It passes each clicked notice's string
         * unchanged to onClickNotice.
         */
        private val noticeListAdapter: NoticeListAdapter
        private val noticeList: RecyclerView = this.itemView.findViewById(R.id.notice_item_list)

        init {
            noticeListAdapter = NoticeListAdapter {
                onClickNotice(it)
            }
        }

        /**
         * Each bind replaces the nested adapter's notices, then attaches that adapter and a new
         * vertical LinearLayoutManager to the inner list.
         */
        fun bind(notices: List<Notice>) {
            noticeListAdapter.setNotices(notices)
            noticeList.apply {
                adapter = noticeListAdapter
                layoutManager = LinearLayoutManager(
                    noticeList.context,
                    LinearLayoutManager.VERTICAL,
                    false
                )
            }
        }
    }

    class ProductViewHolder(
        view: View,
        private val onClickPurchase: (ProductBundle<*>) -> Unit,
        private val onClickItemAboutDifferences: () -> Unit,
    ) : ViewHolder(view) {

        /**
         * The nested adapter draws the individual products. Each purchase it reports is forwarded
         * as a ProductBundle to onClickPurchase.
         */
        private val productItemListAdapter: ProductItemListAdapter
        private val productItemListView: RecyclerView = this.itemView.findViewById(R.id.product_item_list)
        private val productItemAboutDifferences: TextView = this.itemView.findViewById(R.id.product_item_about_differences_more)

        init {
            productItemListAdapter = ProductItemListAdapter {
                onClickPurchase(it)
            }
        }

        /**
         * Receives the whole product list held by the outer adapter, not a single product.
         */
        fun bind(item: List<DrawableProduct>) {
            productItemListAdapter.setProducts(item)
            val layoutManager = LinearLayoutManager(
                productItemListView.context,
                LinearLayoutManager.VERTICAL,
                false
            )
            productItemListView.apply {
                adapter = productItemListAdapter
                this.layoutManager = layoutManager
                // The inner list's size depends on how many products it shows, so it is not
                // declared fixed.
                setHasFixedSize(false)
            }
            productItemAboutDifferences.setOnClickListener {
                onClickItemAboutDifferences()
            }
        }
    }

    // Holds every footer control. Each bind sets all of their click listeners again, so rebinding
    // a recycled holder leaves one listener per view.
    class FooterViewHolder(
        view: View,
        private val onClickHidden: () -> Unit,
        private val onClickContact: () -> Unit,
        private val onClickRestore: () -> Unit,
        private val onClickPinkfongService: () -> Unit,
        private val onClickInteractiveService: () -> Unit,
        private val onClickPrivacy: () -> Unit,
        private val onClickOpensource: () -> Unit = {},
    ) : ViewHolder(view) {
        private val hiddenArea: View = view.findViewById(R.id.hidden_area)
        private val contact: ImageView = view.findViewById(R.id.contact)
        private val restore: ImageView = view.findViewById(R.id.restore)
        private val pinkfongService: TextView = view.findViewById(R.id.pinkfong_service)
        private val interactiveService: TextView = view.findViewById(R.id.interactive_service)
        private val privacy: TextView = view.findViewById(R.id.privacy)
        private val opensourceDivider: View = view.findViewById(R.id.divider_3)
        private val opensource: TextView = view.findViewById(R.id.opensource)

        fun bind(isPtv: Boolean) {
            hiddenArea.setOnClickListener { onClickHidden() }
            contact.setOnClickListener { onClickContact() }
            restore.setOnClickListener { onClickRestore() }
            pinkfongService.setOnClickListener { onClickPinkfongService() }
            interactiveService.setOnClickListener { onClickInteractiveService() }
            privacy.setOnClickListener { onClickPrivacy() }
            opensource.setOnClickListener { onClickOpensource() }
            // This branch only turns the opensource link and its divider visible. When isPtv is
            // false, their visibility is left as the layout or an earlier bind set it.
            if (isPtv) {
                opensourceDivider.visibility = View.VISIBLE
                opensource.visibility = View.VISIBLE
            }
        }
    }
}
