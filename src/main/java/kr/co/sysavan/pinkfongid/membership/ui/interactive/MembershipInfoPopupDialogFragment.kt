/*
 * Shows a frameless popup with one image and an OK button over a transparent window. Clicking OK
 * runs the caller's callback and then closes the dialog. When the view is created it logs a click
 * event with the sign-in, purchase and subscription state from the view model it shares with the
 * host activity. After that it loads the given drawable into the image view with Glide.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.annotation.DrawableRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.activityViewModels
import com.bumptech.glide.Glide
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.ssweblog.SSWebLog

/**
 * Arguments live only in constructor fields, not a Bundle, so a fragment recreated by the system
 * gets their defaults: no image and no OK action.
 */
internal class MembershipInfoPopupDialogFragment(
    @DrawableRes private val popupResource: Int = 0,
    private val onClickOk: () -> Unit = {},
) : DialogFragment() {

    companion object {
        /**
         * Forwards straight to the constructor. The defaults give a popup with no image, and OK
         * only closes it.
         */
        fun createInstance(@DrawableRes popupResource: Int = 0, onClickOk: () -> Unit = {}): MembershipInfoPopupDialogFragment {
            return MembershipInfoPopupDialogFragment(
                popupResource = popupResource,
                onClickOk = onClickOk
            )
        }
    }

    private lateinit var popupView: ImageView
    private lateinit var buttonOk: View
    // The view model is scoped to the host activity, so the logged purchase and subscription
    // values match the activity's current state.
    private val viewModel: ProductViewModelImpl by activityViewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Removing the frame here, together with the transparent window background set below,
        // leaves only the inflated layout visible.
        setStyle(STYLE_NO_FRAME, R.style.Membership_AppTheme)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_popup_dialog_for_interactive, container, false)
        popupView = view.findViewById(R.id.item_info_popup)
        buttonOk = view.findViewById(R.id.item_info_ok)
        buttonOk.setOnClickListener {
            // The callback runs before dismiss. If it throws, the dialog stays open.
            onClickOk()
            dismiss()
        }

        // If there is no dialog at this point, the null-checked calls skip setting the background.
        dialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This runs on every view creation, so a recreated view logs the event again.
        SSWebLog.logEvent(
            "click_btn",
            "signin" to PinkfongID.userID,
            "purchased" to viewModel.isPurchased.value,
            "subscribed" to viewModel.isSubscribed.value,
            "btn" to "mem_com_pop_ent",
        )

        // 0 means no popup image was given
        if (popupResource > 0) {
            // Glide follows the activity's lifecycle. It shows popup_loading while the image loads
            // and popup_loading_error if loading fails.
            Glide.with(requireActivity())
                .load(popupResource)
                .placeholder(R.drawable.popup_loading)
                .error(R.drawable.popup_loading_error)
                .into(popupView)
        }
    }
}
