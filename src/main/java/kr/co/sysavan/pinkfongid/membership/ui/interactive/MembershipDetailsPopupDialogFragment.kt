/*
 * Shows a full-screen dialog with a list of images as an auto-advancing ViewPager2 and a row of
 * dot indicators. createInstance stores the list as Gson JSON in the arguments, and onCreate
 * parses it back and builds the adapter. onViewCreated logs an entry event, adds one dot per image
 * and registers a page callback; onResume then attaches the adapter. The callback updates the
 * dots, logs each image id's first exposure, and pauses auto-scroll during drags. Auto-scroll
 * restarts on every return to idle, so the pager keeps cycling every five seconds.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.view.children
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.coroutines.launch
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.ui.view.increaseTouchScale
import kr.co.sysavan.pinkfongid.membership.util.toDp
import kr.co.sysavan.ssweblog.SSWebLog

internal class MembershipDetailsPopupDialogFragment : DialogFragment() {
    private val viewModel: ProductViewModelImpl by activityViewModels()

    private lateinit var viewPager: ViewPager2

    private lateinit var indicatorArea: LinearLayout

    private lateinit var closeBtn: ImageView

    private lateinit var imageUrls: List<ImageUrl>

    private lateinit var imageSliderAdapter: ImageSliderAdapter

    /**
     * Moves one page ahead and wraps around: with 3 pages and page 2 current, (2 + 1) % 3 = 0
     * returns to the first. An empty adapter returns early, which also avoids a modulo by zero.
     * Nothing happens while no adapter is attached.
     */
    private val viewPagerRunnable = Runnable {
        viewPager.adapter?.itemCount?.also {
            if (it == 0) return@Runnable
            val next = (viewPager.currentItem + 1) % it
            viewPager.setCurrentItem(next)
        }
    }

    // 이미 exposed 한 이미지 아이디
    private val exposedImageIds = mutableSetOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)

        // The string is the JSON written by createInstance. The TypeToken keeps the generic
        // element type, so Gson builds ImageUrl objects.
        imageUrls = Gson().fromJson(
            requireArguments().getString(ARGUMENTS_KEY_IMAGEURL),
            object : TypeToken<List<ImageUrl>>() {}.type
        )
        // Built once per fragment instance and attached later in onResume.
        imageSliderAdapter = ImageSliderAdapter(imageUrls, this)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(
            R.layout.fragment_popup_dialog_membership_details,
            container,
            false
        )

        viewPager = view.findViewById(R.id.viewpager)

        indicatorArea = view.findViewById(R.id.indicator_area)
        closeBtn = view.findViewById(R.id.close_btn)

        closeBtn.increaseTouchScale(20)

        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        SSWebLog.logEvent(
            "click_btn",
            "signin" to PinkfongID.userID,
            "purchased" to viewModel.isPurchased.value,
            "subscribed" to viewModel.isSubscribed.value,
            "btn" to "mem_itr_pop_ent"
        )

        closeBtn.setOnClickListener { dismiss() }

        // The close listener is set before this check. An empty list dismisses the dialog before
        // any dot, page callback or auto-scroll is set up.
        if (imageUrls.isEmpty()) {
            dismiss()
            return
        }

        // All dots start in the "on" drawable until the first onPageSelected calls
        // updateIndicator.
        imageUrls.forEach { _ ->
            indicatorArea.addView(createIndicator())
        }
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                super.onPageSelected(position)
                updateIndicator(position)

                // The set is checked first, so swiping back or wrapping around logs each image id
                // only once for this fragment instance.
                imageUrls[position].imageId.also {
                    if (!exposedImageIds.contains(it)) {
                        exposedImageIds.add(it)

                        SSWebLog.logEvent(
                            "exposed_popup",
                            "signin" to PinkfongID.userID,
                            "purchased" to viewModel.isPurchased.value,
                            "subscribed" to viewModel.isSubscribed.value,
                            "popup" to "mem_itr_pop",
                            "image_id" to it
                        )
                    }
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
                super.onPageScrollStateChanged(state)
                when (state) {
                    // Dragging cancels the pending advance. Idle posts a fresh one, whether it
                    // follows a user drag or the runnable's own page change settling.
                    ViewPager2.SCROLL_STATE_DRAGGING -> stopAutoScrolling(view)
                    ViewPager2.SCROLL_STATE_IDLE -> runAutoScrolling(view)
                }
            }
        })
        // Starts the first countdown. The runnable only moves the pager once onResume has attached
        // the adapter.
        runAutoScrolling(view)
    }

    private fun runAutoScrolling(view: View) {
        // Removing the runnable first keeps at most one advance pending, so repeated idle events
        // don't stack up.
        view.removeCallbacks(viewPagerRunnable)
        view.postDelayed(viewPagerRunnable, SCROLL_MILLS)
    }

    private fun stopAutoScrolling(view: View) {
        view.removeCallbacks(viewPagerRunnable)
    }

    override fun onResume() {
        super.onResume()

        viewPager.adapter = imageSliderAdapter
    }

    private fun updateIndicator(currentPosition: Int) {
        // The child index matches the page position because the dots are added in image order.
        // Only ImageView children are toggled.
        indicatorArea.children.forEachIndexed { index, view ->
            if (view is ImageView) {
                view.setImageResource(
                    if (index == currentPosition) {
                        R.drawable.detail_image_indicator_on
                    } else {
                        R.drawable.detail_image_indicator_off
                    }
                )
            }
        }
    }

    /**
     * Each dot wraps its drawable, with start and end margins of 6 passed through toDp.
     */
    private fun createIndicator(): ImageView = ImageView(context).apply {
        layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.WRAP_CONTENT,
            LinearLayout.LayoutParams.WRAP_CONTENT
        ).also { params ->
            params.marginStart = toDp(6)
            params.marginEnd = toDp(6)
        }

        setImageResource(R.drawable.detail_image_indicator_on)
    }

    private class ImageSliderAdapter(
        private val imageUrls: List<ImageUrl>,
        private val fragment: Fragment
    ) : RecyclerView.Adapter<ImageSliderAdapter.ViewHolder>() {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            ViewHolder(ImageView(parent.context).apply {
                layoutParams = ViewGroup.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
                )
                // FIT_XY stretches each image to fill the page, ignoring its aspect ratio.
                scaleType = ImageView.ScaleType.FIT_XY
            }, fragment)


        override fun onBindViewHolder(holder: ViewHolder, position: Int) =
            holder.bind(imageUrls[position])

        override fun getItemCount(): Int = imageUrls.size

        class ViewHolder(private val view: View, private val fragment: Fragment) : RecyclerView.ViewHolder(view) {
            fun bind(url: ImageUrl) {
                if (view is ImageView) {
                    // The Glide request is started inside the fragment's lifecycleScope.
                    // runCatching swallows any exception thrown while setting up the request. Load
                    // failures show the error drawable in place of the placeholder.
                    fragment.lifecycleScope.launch {
                        runCatching {
                            Glide.with(fragment)
                                .load(url.medium)
                                .placeholder(R.drawable.popup_loading)
                                .error(R.drawable.popup_loading_error)
                                .into(view)
                        }
                    }
                }
            }
        }
    }

    companion object {
        private const val SCROLL_MILLS: Long = 5000

        private const val ARGUMENTS_KEY_IMAGEURL = "imageUrls"

        /**
         * Keeping the list as a string in the arguments bundle lets onCreate read it again
         * whenever the fragment is recreated.
         */
        fun createInstance(imageUrls: List<ImageUrl>): MembershipDetailsPopupDialogFragment =
            MembershipDetailsPopupDialogFragment().also { fragment ->
                fragment.arguments = Bundle().also {
                    it.putString(ARGUMENTS_KEY_IMAGEURL, Gson().toJson(imageUrls))
                }
            }
    }
}
