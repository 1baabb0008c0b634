/*
 * A debug screen for interactive products lists the owned items that the shared product view model
 * reports and lets the user delete them one at a time or all at once. It also switches pre-live
 * mode and copies the RG token or a freshly fetched access token to the clipboard. The product
 * list is observed from onCreate and fed into the nested ListAdapter. Row taps go back to this
 * fragment through the onClick lambda, which confirms in a dialog and then asks the view model to
 * delete and refresh.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

internal class HiddenFragment : Fragment() {
    private lateinit var ncItemListView: RecyclerView

    private lateinit var preLiveSwitchView: SwitchCompat

    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    private lateinit var ownedItemDeleteAllBtnView: Button

    private lateinit var listAdapter: ListAdapter

    /**
     * The lambda reads viewModel only when a row is tapped, by which time the delegate declared
     * below is ready. Deletion is skipped when the product is the "???" fallback set in onCreate,
     * because that is not a real product id. refreshPage still runs in both cases.
     */
    private val onClick = { item: ListAdapter.Item ->
        AlertDialog.Builder(requireContext())
            .setMessage("${item.product}를 삭제하시겠습니까??")
            .setNegativeButton("취소") { di, _ -> di.dismiss() }
            .setPositiveButton(
                "삭제",
            ) { di, _ ->
                if (item.product == "???") {
                    requireContext().toast("PRODUCT IS NULL!!!!")
                } else {
                    viewModel.deleteOwnedItemsWithConsume(item.product)
                }

                viewModel.refreshPage()

                di.dismiss()
            }
            .create()
            .show()
    }

    /**
     * The view model is scoped to the host activity, so this screen sees the same productList and
     * pre-live state as the other screens of that activity.
     */
    private val viewModel by activityViewModels<ProductViewModelImpl>()

    /**
     * The clipboard manager is created lazily on its first copy, which happens only from click
     * callbacks. requireContext would throw if the fragment were detached by then.
     */
    private val clipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The adapter is created before the observer is registered, so setItems can run even
        // before the view exists.
        listAdapter = ListAdapter(onClick)

        viewModel.productList.observe(this) { list ->
            list ?: return@observe

            // Every entry is cast to Product.Interactive, so the list must hold only interactive
            // products or the cast throws. Only NC items that have in-app data are kept.
            val nciItems =
                list.map { it.product as Product.Interactive }
                    .filter { it.isNcItem() }
                    .filter { it.inApp != null }

            // An item whose inApp exists but whose product id is null is shown as "???". The
            // delete dialog checks for that value.
            val items =
                nciItems.map { nciItem ->
                    ListAdapter.Item(
                        product = nciItem.inApp?.product ?: "???",
                        type = nciItem.type,
                        purchaseToken = nciItem.ownedItem?.originPurchaseToken,
                        isSubscribed = nciItem.isSubscribed,
                        isBindingCurrentId = nciItem.isBindingCurrentId,
                    )
                }

            listAdapter.setItems(items)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View? {
        // Each view is looked up once here. The lateinit fields must be set before onViewCreated
        // wires them.
        return inflater.inflate(
            R.layout.fragment_hidden_for_interactive,
            container,
            false,
        ).also { view ->
            ncItemListView = view.findViewById(R.id.nc_item_list)
            preLiveSwitchView = view.findViewById(R.id.pre_live_switch)

            rgTokenBtnView = view.findViewById(R.id.rg_token)
            accessTokenBtnView = view.findViewById(R.id.access_token)
            ownedItemDeleteAllBtnView = view.findViewById(R.id.delete_owned_item_all)
        }
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?,
    ) {
        super.onViewCreated(view, savedInstanceState)

        ncItemListView.run {
            adapter = listAdapter
            layoutManager = LinearLayoutManager(requireContext())
        }

        preLiveSwitchView.run {
            // The initial state is set before the listener is attached, so restoring it neither
            // writes back to the view model nor shows a toast.
            isChecked = viewModel.isPreLiveMode()
            setOnCheckedChangeListener { _, isChecked ->
                viewModel.setPreLiveMode(isChecked)

                this@HiddenFragment.context?.toast("pre live : ${if (isChecked) "ON" else "OFF"}")
            }
        }

        // A null token only produces a toast. A non-null token is copied to the clipboard and also
        // shown.
        rgTokenBtnView.setOnClickListener {
            val rgRole = viewModel.getRgToken()
            requireContext().toast(
                if (rgRole == null) {
                    "RgToken NULL!"
                } else {
                    clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", rgRole))
                    "Rg Token 클립보드에 저장!! $rgRole"
                },
            )
        }

        accessTokenBtnView.setOnClickListener {
            // The login check runs inside the callback, after the fetch, so the message reflects
            // the state once the call returns. A successful result with an empty token is reported
            // separately from a failure.
            MembershipManager.pinkfongId.fetchAccessTokenAsync(true) { result ->
                // The screen may have been left while the token was fetched.
                val context = context ?: return@fetchAccessTokenAsync
                if (!MembershipManager.pinkfongId.isLoggedIn()) {
                    context.toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }

                context.toast(
                    if (result.isSuccess) {
                        if (result.accessToken.isNotEmpty()) {
                            clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", result.accessToken))
                            "Access Token 클립보드에 저장!! ${result.accessToken}"
                        } else {
                            "Access Token EMPTY!!"
                        }
                    } else {
                        "PID ERROR!!"
                    },
                )
            }
        }

        // Deletes every owned item and then reloads, and the observer above then rebuilds the
        // list.
        ownedItemDeleteAllBtnView.setOnClickListener {
            viewModel.deleteOwnedItems()
            viewModel.refreshPage()
        }
    }

    companion object {
        /**
         * The fragment takes no arguments, so this only constructs it.
         */
        fun createInstance() = HiddenFragment()
    }

    /**
     * The adapter shows a snapshot of rows that is replaced wholesale and hands tapped rows to the
     * supplied callback.
     */
    class ListAdapter(
        private val onClick: (Item) -> Unit,
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        data class Item(
            val product: String,
            val type: String,
            val purchaseToken: String? = null,
            val isSubscribed: Boolean = false,
            val isBindingCurrentId: Boolean = false,
        )

        /**
         * The adapter keeps its own copy of the rows, so later changes to the caller's list do not
         * affect what is shown.
         */
        private val items = mutableListOf<Item>()

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int,
        ): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_nc_item_for_delete, parent, false),
                onClick,
            )
        }

        override fun onBindViewHolder(
            holder: ViewHolder,
            position: Int,
        ) {
            holder.bind(items[position])
        }

        override fun getItemCount() = items.size

        /**
         * The whole list is replaced and every row is redrawn, with no per-item diffing.
         */
        @SuppressLint("NotifyDataSetChanged")
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        class ViewHolder(
            private val view: View,
            private val onClick: (Item) -> Unit,
        ) : RecyclerView.ViewHolder(view) {
            private val productTextView = view.findViewById<TextView>(R.id.product)
            private val hasProductTextView = view.findViewById<TextView>(R.id.has_product)

            fun bind(item: Item) {
                productTextView.text = item.product

                hasProductTextView.text =
                    when (item.isSubscribed) {
                        true -> {
                            if (item.isBindingCurrentId) {
                                "소유됨"
                            } else {
                                "타PID에 바인딩됨"
                            }
                        }
                        false -> "구매안됨"
                    }

                // The listener is reset on every bind, so a recycled holder reports its current
                // item and not a previous one.
                view.setOnClickListener { onClick(item) }
            }
        }
    }
}
