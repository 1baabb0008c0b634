/*
 * Decides whether a Pinkfong TV product can be bought and returns an Answer: Possible, Warning,
 * Impossible or Error, with Warning and Impossible carrying a status value. check first runs store
 * and region guards on the product alone. If none applies and the product has inApp data, it picks
 * one of three case objects by what the product list already holds: a total subscription,
 * otherwise a Ptv subscription, otherwise nothing. Each case object then branches on the product's
 * own kind, on login state and on which account holds the existing subscription. The case objects
 * keep no state, so one instance of each is reused.
 */
package kr.co.sysavan.pinkfongid.membership.ui.pinkfongtv

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.PurchasableStatus
import kr.co.sysavan.pinkfongid.membership.data.Product.Ptv.UnPurchasableStatus
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubs
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasPtvSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler

class ProductCaseHandlerImpl: ProductCaseHandler<Product.Ptv> {
    /**
     * Order matters here. A guard result beats everything else, and a null inApp gives Error only
     * after the guards pass. A held total subscription is tested before a Ptv one, so a list
     * holding both goes to the total-subscription case.
     */
    override fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
    : ProductCaseHandler.Answer = handleUnnecessaryCheckState(bundle.product)
        ?: run {
            if (bundle.product.inApp == null) {
                ProductCaseHandler.Answer.Error
            } else {
                when {
                    products.hasTotalSubs() -> ownedTotalSubsCase.check(bundle, products)
                    products.hasPtvSubs() -> ownedPtvSubsCase.check(bundle, products)
                    else -> absentSubsCase.check(bundle)
                }
            }
        }

    /**
     * Returns null when no guard applies, which lets check go on to the list-based cases. The
     * first branch is tested first, so a product that is both multi-subscribed and a scheduled
     * sale gets a Warning, not Impossible. Both branches fall back to Error when purchaseStatus is
     * null, because the answer needs a status to carry.
     */
    private fun handleUnnecessaryCheckState(product: Product.Ptv)
    : ProductCaseHandler.Answer? = when {
        product.isDifferentMarket() or product.isMultiSubscribe() -> product.purchaseStatus
            ?.let { ProductCaseHandler.Answer.Warning(it) }
            ?: ProductCaseHandler.Answer.Error
        // Boolean.or does not short-circuit, so all five predicates run every time. Any one being
        // true makes the product impossible to buy.
        product.isScheduledSale()
            .or(product.isReadyForDownUpGrade())
            .or(product.isReadyForDownUpGradeFromOtherStore())
            .or(product.isSubscribedFromOtherStores())
            .or(product.isNotSupportedCountry()) -> {
            product.purchaseStatus
                ?.let { ProductCaseHandler.Answer.Impossible(it) }
                ?: ProductCaseHandler.Answer.Error
        }
        else -> null
    }

    /**
     * Each case object is created once per handler and shared by every check call.
     */
    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val ownedPtvSubsCase = OwnedPtvSubsCase()
    private val absentSubsCase = AbsentSubsCase()

    /**
     * Handles lists that hold a total subscription. The product is tested as Ptv first, then as
     * total, and a product that is neither kind yields Error.
     */
    private class OwnedTotalSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = when {
                bundle.product.isPtvSubs() -> handlePtvSubs(bundle, products)
                bundle.product.isTotalSubs() -> handleTotalSubs(bundle, products)
                else -> ProductCaseHandler.Answer.Error
            }

        private fun handlePtvSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = if (bundle.isLoggedIn) {
            handlePtvSubsWithLoggedIn(bundle, products)
        } else {
            // Without login the purchase is blocked, with a status that asks for login.
            ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value)
        }
        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer {
            return when {
                // Example: the current account holds the total subscription and the product is
                // bound to no account's Ptv subscription. Neither binding test matches, so the
                // answer is a Warning that still allows purchase.
                products.hasTotalSubsInCurrentId() -> when {
                    bundle.product.isBindingPtvSubsByCurrentId()
                    -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubsSubscribed.value)
                    bundle.product.isBindingPtvSubsByOtherId()
                    -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value)
                    else -> ProductCaseHandler.Answer.Warning(PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value)
                }
                // Error is the fallback when the list reports a total subscription but neither the
                // current account nor another account is found holding it.
                products.hasTotalSubsInOtherId()
                -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                else -> ProductCaseHandler.Answer.Error
            }
        }

        private fun handleTotalSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = if (bundle.isLoggedIn) {
            handleTotalSubsWithLoggedIn(bundle, products)
        } else {
            ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value)
        }
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer {
            return when {
                // A subscribed product is judged only by its binding. The list is consulted only
                // when the product itself is not subscribed.
                bundle.product.isSubscribed -> when {
                    bundle.product.isBindingCurrentId
                    -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubsSubscribed.value)
                    else
                    -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                }
                // Purchase is possible only when the current account already holds a total
                // subscription. Otherwise another account holds it and purchase is blocked.
                products.hasTotalSubsInCurrentId()
                -> ProductCaseHandler.Answer.Possible
                else
                -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
            }

        }
    }

    /**
     * Reached only for lists that hold a Ptv subscription and no total one, because check tests
     * total first.
     */
    private inner class OwnedPtvSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = when {
            bundle.product.isPtvSubs() -> handlePtvSubs(bundle, products)
            bundle.product.isTotalSubs() -> handleTotalSubs(bundle, products)
            else -> ProductCaseHandler.Answer.Error
        }

        private fun handlePtvSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = if (bundle.isLoggedIn) {
            handlePtvSubsWithLoggedIn(bundle, products)
        } else {
            handlePtvSubsWithLoggedOut(bundle, products)
        }

        private fun handlePtvSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer {
            return when {
                // Another account's Ptv subscription is checked before the current account's, so
                // if both appear in the list the answer is Impossible.
                products.hasPtvSubsInOtherId()
                -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value)
                products.hasPtvSubsInCurrentId() -> {
                    // The current account already owns a Ptv subscription. Purchase is blocked
                    // only when this product is the one that is subscribed.
                    if (bundle.product.isSubscribed) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubsSubscribed.value)
                    } else {
                        ProductCaseHandler.Answer.Possible
                    }
                }
                else
                -> ProductCaseHandler.Answer.Error
            }
        }

        /**
         * While logged out, a product that is not itself subscribed can be bought directly, unless
         * the list shows another account's Ptv subscription.
         */
        private fun handlePtvSubsWithLoggedOut(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer {
            return when {
                bundle.product.isSubscribed -> {
                    if (bundle.product.isBindingPtvSubsByCurrentId()) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubsSubscribed.value)
                    } else {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value)
                    }
                }
                products.hasPtvSubsInOtherId()
                -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value)
                else
                -> ProductCaseHandler.Answer.Possible
            }
        }

        private fun handleTotalSubs(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer = if (bundle.isLoggedIn) {
            handleTotalSubsWithLoggedIn(bundle, products)
        } else {
            // While logged out, an unsubscribed total product stays buyable, but with a Warning
            // that asks for login.
            if (bundle.product.isSubscribed) {
                ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value)
            } else {
                ProductCaseHandler.Answer.Warning(PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value)
            }
        }
        private fun handleTotalSubsWithLoggedIn(bundle: ProductBundle<Product.Ptv>, products: List<Product.Ptv>)
        : ProductCaseHandler.Answer {
            return when {
                bundle.product.isSubscribed -> {
                    if (bundle.product.isBindingCurrentId) {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.AlreadySubsSubscribed.value)
                    } else {
                        ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                    }
                }
                // Uses the same other-before-current order as Ptv products. A list where neither
                // account holds the Ptv subscription yields Error.
                products.hasPtvSubsInOtherId()
                -> ProductCaseHandler.Answer.Impossible(UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value)
                products.hasPtvSubsInCurrentId()
                -> ProductCaseHandler.Answer.Possible
                else
                -> ProductCaseHandler.Answer.Error
            }
        }
    }

    /**
     * Handles lists that hold no subscription. A Ptv product is Possible whatever the login state,
     * a total product is Possible only when logged in and otherwise gets a login Warning, and any
     * other product yields Error.
     */
    private inner class AbsentSubsCase {
        fun check(bundle: ProductBundle<Product.Ptv>)
        : ProductCaseHandler.Answer = when {
            bundle.product.isPtvSubs() -> ProductCaseHandler.Answer.Possible
            bundle.product.isTotalSubs() -> {
                if (bundle.isLoggedIn) {
                    ProductCaseHandler.Answer.Possible
                } else {
                    ProductCaseHandler.Answer.Warning(PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value)
                }
            }
            else -> ProductCaseHandler.Answer.Error
        }
    }
}
