/*
 * A screen that lets the user buy one of three fixed subscription products through the
 * activity-scoped view model, switch pre-live mode, and copy the rg token or a freshly fetched
 * access token to the clipboard. onCreateView inflates the layout and fills the lateinit view
 * fields, and onViewCreated then wires listeners and loads the list, so that order must hold. A
 * tapped row passes its Item through ListAdapter's callback to a Google subscription purchase.
 * Each toggle or button press reports its outcome in a toast.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.request.PurchaseRequest
import kr.co.sysavan.pinkfongid.membership.util.isLoggedIn
import kr.co.sysavan.pinkfongid.membership.util.toast

class HiddenFragment : Fragment() {
    companion object {
        private const val LEGACY_1MONTH = "pinkfongtv.ko.1month_sspromo"
        private const val LEGACY_1YEAR = "pinkfongtv.ko.1year_subscription"
        private const val LEGACY_PINKFONG_ONLY = "pinkfongtv.ko.1month.pinkfong"

        fun createInstance(): HiddenFragment = HiddenFragment()
    }

    /**
     * activityViewModels returns the instance owned by the hosting activity, so pre-live state and
     * purchases are shared with other fragments of that activity.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()

    /**
     * Each Item carries the type "subs", but the click handler ignores it and builds a Subs
     * request from the product alone.
     */
    private val items = listOf(
        ListAdapter.Item(LEGACY_1MONTH, "subs"),
        ListAdapter.Item(LEGACY_1YEAR, "subs"),
        ListAdapter.Item(LEGACY_PINKFONG_ONLY, "subs")
    )

    /**
     * Lazy, so requireContext runs only on the first clipboard use, when the fragment is attached;
     * resolving it during construction would throw.
     */
    private val clipboardManager by lazy {
        requireContext().getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    }

    private lateinit var legacyListView: RecyclerView
    private lateinit var preLiveSwitchView: SwitchCompat
    private lateinit var rgTokenBtnView: Button
    private lateinit var accessTokenBtnView: Button
    /**
     * The adapter exists from construction, but requireActivity inside the lambda is evaluated
     * only when a row is clicked.
     */
    private val listAdapter = ListAdapter {
        viewModel.purchase(PurchaseRequest.Google.Subs(requireActivity(), it.product))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View =
        inflater.inflate(R.layout.fragment_hidden_for_ptv, container, false).also {
            legacyListView = it.findViewById(R.id.legacy_list)
            preLiveSwitchView = it.findViewById(R.id.pre_live_switch)
            rgTokenBtnView = it.findViewById(R.id.rg_token)
            accessTokenBtnView = it.findViewById(R.id.access_token)
        }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        legacyListView.adapter = listAdapter
        legacyListView.layoutManager = LinearLayoutManager(requireContext())

        // The stored state is applied before the listener is attached, so restoring it does not
        // call setPreLiveMode or show a toast.
        preLiveSwitchView.isChecked = viewModel.isPreLiveMode()
        preLiveSwitchView.setOnCheckedChangeListener { _, isChecked ->
            viewModel.setPreLiveMode(isChecked)

            requireContext().toast("pre live : ${if(isChecked) "ON" else "OFF"}")
        }

        rgTokenBtnView.setOnClickListener {
            // A null token gives "RgToken NULL!" and leaves the clipboard unchanged; otherwise the
            // token is copied and shown.
            requireContext().toast(viewModel.getRgToken()?.let {
                clipboardManager.setPrimaryClip(ClipData.newPlainText("rg_token", it))
                "Rg Token 클립보드에 저장!! $it"
            } ?: "RgToken NULL!")
        }

        accessTokenBtnView.setOnClickListener {
            val pid = MembershipManager.pinkfongId
            pid.fetchAccessTokenAsync(true) {
                // The screen may have been left while the token was fetched.
                val context = context ?: return@fetchAccessTokenAsync
                // Login is checked only after the fetch returns; when logged out the result is
                // ignored and just this toast is shown.
                if (!pid.isLoggedIn()) {
                    context.toast("로그인이 안되어있어용")
                    return@fetchAccessTokenAsync
                }

                // Three outcomes: success with a non-empty token copies and shows it, success with
                // an empty token only reports that, and failure reports a PID error.
                context.toast(
                if(it.isSuccess){
                    if(it.accessToken.isNotEmpty()){
                        clipboardManager.setPrimaryClip(ClipData.newPlainText("access_token", it.accessToken))
                        "Access Token 클립보드에 저장!! ${it.accessToken}"
                    } else {
                        "Access Token EMPTY!!"
                    }
                } else {
                    "PID ERROR!!"
                })
            }
        }


        // Runs after the adapter is attached, so the three rows appear as soon as the view is laid
        // out.
        listAdapter.setItems(items)
    }

    class ListAdapter(
        private val onClick: (Item) -> Unit
    ) : RecyclerView.Adapter<ListAdapter.ViewHolder>() {
        private val items: MutableList<Item> = mutableListOf()

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            return ViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.content_legacy_item_for_ptv, parent, false),
                onClick
            )
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.bind(items[position])
        }

        override fun getItemCount(): Int {
            return items.size
        }

        /**
         * Replaces rather than appends, so calling it again on each view re-creation never
         * duplicates rows; notifyDataSetChanged redraws every row.
         */
        fun setItems(items: List<Item>) {
            this.items.clear()
            this.items.addAll(items)
            notifyDataSetChanged()
        }

        data class Item(
            val product: String,
            val type: String,
        )

        class ViewHolder(
            private val view: View,
            private val onClick: (Item) -> Unit,
        ) : RecyclerView.ViewHolder(view) {
            private val productTextView: TextView = view.findViewById(R.id.product)

            fun bind(item: Item) {
                productTextView.text = item.product
                // The listener is reset on every bind, so a recycled holder reports the item it
                // currently shows, not an earlier one.
                itemView.setOnClickListener { onClick(item) }

            }
        }
    }
}
