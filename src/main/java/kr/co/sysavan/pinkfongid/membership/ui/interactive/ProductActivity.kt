/*
 * Hosts the membership product screen by showing a progress bar, placing the product fragment in
 * the frame and attaching delegates that react to view-model messages, errors and purchase
 * dialogs. The view model comes from the overridden default factory, which viewModels() asks for
 * on first access. Observers and delegates must be wired in onCreate before the view model is
 * used. The result delegate created in onCreate is reused by onSaveInstanceState and
 * onActivityResult. Public methods open dialog fragments or swap the frame to a hidden fragment.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.PinkfongID
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.ImageUrl
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl
import kr.co.sysavan.ssweblog.SSWebLog

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {
    override val layoutId = R.layout.activity_product

    private val viewModel: ProductViewModelImpl by viewModels()

    /**
     * The lateinit factory is built on the first call and then reused, so Injector is asked for
     * the use case only once per activity instance.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
        if (!::viewModelFactory.isInitialized) {
            val useCase = Injector.provideProductUseCase(applicationContext)
            val caseHandler = ProductCaseHandlerImpl()
            viewModelFactory = ProductViewModelFactory(useCase, caseHandler)
        }
        return viewModelFactory
    }

    private lateinit var viewModelFactory: ProductViewModelFactory
    /**
     * Created eagerly with the activity; after recreation initFragment skips adding it because the
     * frame already holds a restored fragment, so this instance can stay unused.
     */
    private val productFragment = ProductFragment.createInstance()
    /**
     * Lazy so HiddenFragment is built only when showHiddenView first runs; later calls reuse the
     * same instance.
     */
    private val hiddenFragment by lazy { HiddenFragment.createInstance() }

    private lateinit var activityResultDelegate: ActivityResultDelegate
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must precede bindObservers, since the progress observer writes to the lateinit
        // progressBar and would throw if it were still unset.
        bindViews()
        bindObservers()
        initFragment()
        // membership live data delegate
        ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(viewModel = viewModel, activity = this@ProductActivity)
        ).apply {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        // membership activity result delegate
        activityResultDelegate = ActivityResultDelegate(
            ActivityResultHelperImpl(viewModel)
        ).apply { init(this@ProductActivity, savedInstanceState) }

        // Only a non-null "user_group" string extra is forwarded; without it the view model's user
        // group is left as is.
        intent?.extras?.getString("user_group")?.let {
            viewModel.setUserGroup(it)
        }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.run {
            progress.observe(this@ProductActivity) {
                progressBar.visibility = when (it) {
                    true -> View.VISIBLE
                    false -> View.GONE
                }
            }
            // Logs the exposure event each time isPageLoad emits true, reading isPurchased and
            // isSubscribed at that moment, so either may still be null.
            isPageLoad.observe(this@ProductActivity) {
                if (it) {
                    SSWebLog.logEvent(
                        "exposed_mem",
                        Pair("signin", PinkfongID.userID),
                        Pair("purchased", isPurchased.value),
                        Pair("subscribed", isSubscribed.value)
                    )
                }
            }
        }
    }

    /**
     * Adds the product fragment unless the frame holds one restored after a configuration change.
     */
    private fun initFragment() {
        supportFragmentManager.apply {
            if (findFragmentById(R.id.frame) == null) beginTransaction()
                .add(R.id.frame, productFragment, "product_fragment")
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The delegate writes its own state into the same bundle after super, and onCreate hands
        // that bundle back to its init on recreation.
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Results reach the delegate only after onCreate has assigned it; the delegate forwards
        // them to the view model.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    fun showProductDifferencesPopupView() {
        // All three popup methods use the same "popup_fragment" tag.
        MembershipInfoPopupDialogFragment.createInstance().show(supportFragmentManager, "popup_fragment")
    }

    fun showMembershipLoginPopupView(isBenefit: Boolean = false) {
        MembershipLoginPopupDialogFragment.createInstance(isBenefit).show(supportFragmentManager, "popup_fragment")
    }

    fun showProductMembershipPopupView(details: List<ImageUrl>) {
        MembershipDetailsPopupDialogFragment.createInstance(details).show(supportFragmentManager, "popup_fragment")
    }

    override fun showHiddenView() {
        supportFragmentManager.apply {
            // Replacing with a back-stack entry means pressing back pops the transaction and
            // restores the fragment that was in the frame before.
            beginTransaction()
                .replace(R.id.frame, hiddenFragment, "hidden_fragment")
                .addToBackStack(null)
                .commit()
        }
    }
}
