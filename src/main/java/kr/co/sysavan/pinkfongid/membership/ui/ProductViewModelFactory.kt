/*
 * Builds the product view model that matches the configured product server, passing the same use
 * case and case handler to either implementation. The requested modelClass is never consulted: the
 * server setting alone picks Pinkfongtv or Interactive, and any other server throws.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.domain.ProductUseCase
import kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv.ProductViewModelImpl

class ProductViewModelFactory(
    private val useCase: ProductUseCase,
    private val caseHandler: ProductCaseHandler<*>,
) : ViewModelProvider.Factory {
    /**
     * Both casts are unchecked because generics are erased. A case handler built for the other
     * product type is not rejected here, and a modelClass that does not match fails only where the
     * caller uses the result.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        return when (MembershipManager.config.productServer) {
            is Config.Server.Pinkfongtv -> {
                ProductViewModelImpl(useCase, caseHandler as ProductCaseHandler<Product.Ptv>) as T
            }
            is Config.Server.Interactive -> {
                // Fully qualified because the imported Pinkfongtv class has the same simple name,
                // ProductViewModelImpl.
                kr.co.sysavan.pinkfongid.membership.ui.interactive.ProductViewModelImpl(
                    useCase,
                    caseHandler as ProductCaseHandler<Product.Interactive>
                ) as T
            }
            else -> throw IllegalArgumentException()
        }
    }
}
