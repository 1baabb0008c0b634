/*
 * Hosts the product screen: a progress bar follows the view model, a ProductFragment fills the
 * frame, and message, error, retry and dialog observation goes to ActivityLiveDataDelegate while
 * result handling goes to ActivityResultDelegate. The view model comes from a factory that is
 * built lazily, the first time the activity is asked for it. onCreate must run before
 * onSaveInstanceState and onActivityResult, because both use the delegate that onCreate assigns.
 * showHiddenView pushes HiddenFragment onto the back stack, and back-stack changes trigger a page
 * refresh.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import androidx.activity.viewModels
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.injection.Injector
import kr.co.sysavan.pinkfongid.membership.ui.BaseProductActivity
import kr.co.sysavan.pinkfongid.membership.ui.HiddenViewAccessible
import kr.co.sysavan.pinkfongid.membership.ui.ProductViewModelFactory
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityLiveDataDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultDelegate
import kr.co.sysavan.pinkfongid.membership.ui.delegate.ActivityResultHelperImpl
import kr.co.sysavan.pinkfongid.membership.ui.delegate.MembershipActivityLiveDataHelperImpl

class ProductActivity : BaseProductActivity(), HiddenViewAccessible {

    override val layoutId: Int = R.layout.activity_product

    private lateinit var progressBar: ProgressBar
    private val viewModel: ProductViewModelImpl by viewModels()
    private lateinit var viewModelFactory: ProductViewModelFactory
    private lateinit var activityResultDelegate: ActivityResultDelegate

    /**
     * viewModels() asks for this factory when viewModel is first read, which happens in
     * bindObservers during onCreate.
     */
    override fun getDefaultViewModelProviderFactory(): ViewModelProvider.Factory {
            // The cache means repeated calls reuse one factory instead of building a new use case
            // each time.
            if (!this::viewModelFactory.isInitialized) {
                viewModelFactory = ProductViewModelFactory(
                    Injector.provideProductUseCase(applicationContext),
                    ProductCaseHandlerImpl()
                )
            }

            return viewModelFactory
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        bindViews()
        // Must follow bindViews, because the observer writes the lateinit progressBar, and reading
        // it unset would throw.
        bindObservers()
        initFragment()

        ActivityLiveDataDelegate(
            MembershipActivityLiveDataHelperImpl(
                this,
                viewModel
            )
        ).run {
            observeMessage()
            observeResMessage()
            observeRestoreError()
            observeRetry()
            observeError()
            observePurchasableDialog()
            observeUnPurchasableDialog()
        }

        // Passing savedInstanceState lets the delegate restore whatever it wrote in
        // onSaveInstanceState.
        activityResultDelegate =
            ActivityResultDelegate(
                ActivityResultHelperImpl(
                    viewModel
                )
            ).apply {
                init(this@ProductActivity, savedInstanceState)
            }
    }

    private fun bindViews() {
        progressBar = findViewById(R.id.progress)
    }

    private fun bindObservers() {
        viewModel.progress.observe(this) {
            // GONE removes the bar from layout, not just from view; the Boolean when covers both
            // cases.
            progressBar.visibility = when (it) {
                true -> View.VISIBLE
                false -> View.GONE
            }
        }
    }

    private fun initFragment() {
        supportFragmentManager.run {
            // Refresh the page when the back stack changes while the product fragment is present
            addOnBackStackChangedListener {
                // The refresh fires only when the tag resolves to a ProductFragment, so other
                // fragments under that tag are ignored.
                findFragmentByTag(TAG_FRAGMENT_PRODUCT)?.also {
                    when (it) {
                        is ProductFragment -> {
                            viewModel.refreshPage()
                        }
                    }
                }
            }

            // Not added again when recreation restored the frame's fragment.
            if (findFragmentById(R.id.frame) == null) beginTransaction()
                .add(R.id.frame, ProductFragment.createInstance(), TAG_FRAGMENT_PRODUCT)
                .commit()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        activityResultDelegate.saveInstanceState(outState)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every request code goes to the delegate unfiltered, along with this activity.
        activityResultDelegate.performActivityResult(this, requestCode, resultCode, data)
    }

    override fun showHiddenView() {
        // Replace removes the current frame fragment, and addToBackStack(null) lets back
        // navigation restore it.
        supportFragmentManager.beginTransaction()
            .replace(
                R.id.frame,
                HiddenFragment.createInstance(),
                TAG_FRAGMENT_HIDDEN
            )
            .addToBackStack(null)
            .commit()
    }

    companion object {
        private const val TAG_FRAGMENT_PRODUCT = "product_fragment"
        private const val TAG_FRAGMENT_HIDDEN = "hidden_fragment"
    }
}
