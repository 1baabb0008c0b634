/*
 * Shows a two-button login prompt whose image and log labels depend on isBenefit. The left button
 * only clears the login-popup state in the shared activity view model and closes the dialog. The
 * right button logs a click, starts login through the view model with the login request code, then
 * clears that state and closes the dialog. Each view creation logs an exposure event. If the view
 * model holds an image link for the chosen case, that image is loaded.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.RequestCode
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * As in the info popup, the flag is held only in the constructor field and not saved across
 * recreation, which gives its default.
 */
internal class MembershipLoginPopupDialogFragment(private val isBenefit: Boolean = false) : DialogFragment() {

    companion object {
        /**
         * Forwards to the constructor. The default false gives the after-payment variant
         * ("aft_pay" and buyImageUrl).
         */
        fun createInstance(isBenefit: Boolean = false): MembershipLoginPopupDialogFragment {
            return MembershipLoginPopupDialogFragment(
                isBenefit = isBenefit
            )
        }
    }

    private lateinit var popupView: ImageView
    private lateinit var buttonLeft: View
    private lateinit var buttonRight: View
    /**
     * Both buttons act on this activity-scoped instance, so hideLoginPopup updates state the host
     * activity also reads.
     */
    private val viewModel: ProductViewModelImpl by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_popup_dialog_double_button_for_interactive, container, false)
        popupView = view.findViewById(R.id.item_info_popup)
        buttonLeft = view.findViewById(R.id.item_info_button_1)
        buttonRight = view.findViewById(R.id.item_info_button_2)
        // Closes without logging and without starting login.
        buttonLeft.setOnClickListener {
            viewModel.hideLoginPopup()
            dismiss()
        }
        buttonRight.setOnClickListener {
            SSWebLog.logEvent(
                "click_btn",
                "signin" to PinkfongID.userID,
                "purchased" to viewModel.isPurchased.value,
                "subscribed" to viewModel.isSubscribed.value,
                "btn" to "mem_sig_pop_ok",
                "source_action" to if (isBenefit) "in_sub" else "aft_pay",
            )
            // Runs before dismiss. requireActivity throws if the fragment is no longer attached to
            // an activity.
            viewModel.login(requireActivity(), RequestCode.Login.code)
            // Both buttons call this, so the view model's popup state is cleared however the
            // dialog is closed.
            viewModel.hideLoginPopup()
            dismiss()
        }
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logged on every view creation, so a recreated view reports the popup as shown again.
        SSWebLog.logEvent(
            "exposed_popup",
            "signin" to PinkfongID.userID,
            "purchased" to viewModel.isPurchased.value,
            "subscribed" to viewModel.isSubscribed.value,
            "popup" to "mem_sig_pop",
            "source_action" to if (isBenefit) "in_sub" else "aft_pay",
        )

        // True picks loginImageUrl and false picks buyImageUrl, both at the medium size. If
        // loginPopups or the chosen link is null, the result is null.
        val imageUrl = if (isBenefit) {
            viewModel.loginPopups.value?.loginImageUrl?.medium
        } else {
            viewModel.loginPopups.value?.buyImageUrl?.medium
        }

        // With no link, nothing is loaded and the image view keeps whatever the layout gives it. A
        // failed load shows popup_benefit_for_membership, not a loading-error image.
        if (imageUrl != null) {
            Glide.with(requireActivity())
                .load(imageUrl)
                .placeholder(R.drawable.popup_loading)
                .error(R.drawable.popup_benefit_for_membership)
                .into(popupView)
        }
    }
}
