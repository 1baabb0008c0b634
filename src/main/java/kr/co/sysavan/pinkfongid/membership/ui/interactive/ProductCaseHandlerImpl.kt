/*
 * Decides whether one interactive product can be bought, answering Possible, Error, or a Warning
 * or Impossible that carries a status value. check first applies rules that depend on the product
 * alone. It then returns Error for a product without inApp. Otherwise it hands off to one of two
 * stateless case objects, chosen by whether the whole product list reports total subs through
 * hasTotalSubs(). Each case object splits on whether the product is a total-subs item or an nc
 * item, then on login state, subscription flags, owner uid and which id holds purchases. The order
 * of the when branches matters throughout, since the first matching condition decides the answer.
 */
package kr.co.sysavan.pinkfongid.membership.ui.interactive

import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.hasNcItemInOtherId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubs
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInCurrentId
import kr.co.sysavan.pinkfongid.membership.data.hasTotalSubsInOtherId
import kr.co.sysavan.pinkfongid.membership.ui.ProductBundle
import kr.co.sysavan.pinkfongid.membership.ui.ProductCaseHandler

/**
 * Holds no state besides the two case objects, which have no fields, so one instance can serve any
 * number of check calls.
 */
class ProductCaseHandlerImpl : ProductCaseHandler<Product.Interactive> {
    /**
     * Used when products.hasTotalSubs() is true; built once and reused, since neither case class
     * keeps data between calls.
     */
    private val ownedTotalSubsCase = OwnedTotalSubsCase()
    private val absentTotalSubsCase = AbsentTotalSubsCase()

    /**
     * The steps run in a fixed order. Product-only states come first, so a different-market or
     * scheduled-sale product gets its own answer even when inApp is null. A missing inApp gives
     * Error only after that. Then the list-wide hasTotalSubs() picks the case object; for example,
     * a product with inApp set, in a list with no total subs, goes to absentTotalSubsCase.
     */
    override fun check(
        bundle: ProductBundle<Product.Interactive>,
        products: List<Product.Interactive>
    ): ProductCaseHandler.Answer {
        handleUnnecessaryCheckState(bundle.product)?.let {
            return it
        }
        return when {
            bundle.product.inApp == null -> ProductCaseHandler.Answer.Error
            products.hasTotalSubs() -> ownedTotalSubsCase.check(bundle, products)
            else -> absentTotalSubsCase.check(bundle, products)
        }
    }

    // Returns an answer for states that are decided by the product alone, or null to continue checking
    private fun handleUnnecessaryCheckState(product: Product.Interactive): ProductCaseHandler.Answer? {
        // Tested before the other flags, so a product that is both from a different market and a
        // scheduled sale gets a Warning rather than Impossible. A null purchaseStatus gives Error,
        // because Warning needs a status.
        if (product.isDifferentMarket()) {
            return product.purchaseStatus?.let { ProductCaseHandler.Answer.Warning(it) }
                ?: ProductCaseHandler.Answer.Error
        }
        // Kotlin's infix or on Booleans does not short-circuit, so all five predicates run on
        // every call that reaches here. Any one being true makes the product Impossible with its
        // own purchaseStatus, or Error if that status is null.
        if (product.isScheduledSale() or product.isReadyForDownUpGrade() or product.isReadyForDownUpGradeFromOtherStore() or product.isSubscribedFromOtherStores() or product.isNotSupportedCountry()) {
            return product.purchaseStatus?.let { ProductCaseHandler.Answer.Impossible(it) }
                ?: ProductCaseHandler.Answer.Error
        }
        // Null means none of the product-only states apply, and check goes on to the list-based
        // cases.
        return null
    }


    /**
     * Handles lists where hasTotalSubs() is false.
     */
    private class AbsentTotalSubsCase {
        fun check(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            // isTotalSubs is tested before isNcItem, so a product reporting both takes the
            // subscription path; a product reporting neither is an Error.
            return when {
                bundle.product.isTotalSubs() -> handleSubs(bundle)
                bundle.product.isNcItem() -> handleNcItem(bundle, products)
                else -> ProductCaseHandler.Answer.Error
            }
        }

        /**
         * A logged-out user always gets Possible here. Only a logged-in user whose product has
         * isPurchasable false is refused, with the login-required subscription status.
         */
        private fun handleSubs(bundle: ProductBundle<Product.Interactive>): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (bundle.product.isPurchasable) {
                    ProductCaseHandler.Answer.Possible
                } else {
                    ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.SubscribedSubsRequireLogin.value
                    )
                }
            } else {
                ProductCaseHandler.Answer.Possible
            }
        }

        private fun handleNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            // When logged in, the answer depends on which id holds nc items and bindings; when
            // logged out, only isSubscribed is consulted.
            return if (bundle.isLoggedIn) {
                when {
                    // When another id holds nc items, a binding to the other id is tested before a
                    // binding to the current id, and a product bound to neither can still be
                    // bought with a Warning. Outside this branch the two binding tests run in the
                    // reverse order, so a product reporting both bindings gets AlreadyPurchased
                    // there but the other-id status here.
                    products.hasNcItemInOtherId() -> {
                        when {
                            bundle.product.isBindingNcItemByOtherId() -> ProductCaseHandler.Answer.Impossible(
                                Product.Interactive.UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
                            )
                            bundle.product.isBindingNcItemByCurrentId() -> ProductCaseHandler.Answer.Impossible(
                                Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                            )
                            else -> ProductCaseHandler.Answer.Warning(
                                Product.Interactive.PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
                            )
                        }
                    }
                    bundle.product.isBindingNcItemByCurrentId() -> ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                    )
                    bundle.product.isBindingNcItemByOtherId() -> ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
                    )
                    // Reached only when the product is bound to no id. Total subs on the current
                    // id give a purchasable Warning; failing that, an owner uid alone blocks the
                    // purchase with a login-required status.
                    products.hasTotalSubsInCurrentId() -> ProductCaseHandler.Answer.Warning(
                        Product.Interactive.PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
                    )
                    bundle.product.hasOwnerUID -> ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
                    )
                    else -> ProductCaseHandler.Answer.Possible
                }
            } else {
                if (bundle.product.isSubscribed) {
                    ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                    )
                } else {
                    ProductCaseHandler.Answer.Possible
                }
            }
        }
    }


    /**
     * Handles lists where hasTotalSubs() is true; every handler first splits on the product's own
     * isSubscribed flag.
     */
    private class OwnedTotalSubsCase {
        fun check(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return when {
                bundle.product.isTotalSubs() -> handleSubs(bundle, products)
                bundle.product.isNcItem() -> handleNcItem(bundle, products)
                else -> ProductCaseHandler.Answer.Error
            }
        }

        private fun handleSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            val isSubscribed = bundle.product.isSubscribed
            return if (isSubscribed) {
                handleSubscribedSubs(bundle, products)
            } else {
                handleUnSubscribedSubs(bundle, products)
            }
        }

        /**
         * Every branch answers Impossible; login state and ownership only choose which status is
         * shown. When logged in, total subs on another id take precedence over the plain
         * already-subscribed status.
         */
        private fun handleSubscribedSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (products.hasTotalSubsInOtherId()) {
                    ProductCaseHandler.Answer.Impossible(Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value)
                } else {
                    ProductCaseHandler.Answer.Impossible(Product.Interactive.UnPurchasableStatus.AlreadySubscribed.value)
                }
            } else {
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Impossible(Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value)
                } else {
                    ProductCaseHandler.Answer.Impossible(Product.Interactive.UnPurchasableStatus.SubscribedSubsRequireLogin.value)
                }
            }
        }

        private fun handleUnSubscribedSubs(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                when {
                    // Total subs on the current id are tested before those on another id, so a
                    // list reporting both never reaches the other-id refusal. A multi-subscribe
                    // product then gets a Warning with its own purchaseStatus, or Error when that
                    // is null; any other product is Possible.
                    products.hasTotalSubsInCurrentId() -> {
                        if (bundle.product.isMultiSubscribe()) {
                            bundle.product.purchaseStatus?.let {
                                ProductCaseHandler.Answer.Warning(it)
                            } ?: ProductCaseHandler.Answer.Error
                        } else {
                            ProductCaseHandler.Answer.Possible
                        }
                    }
                    products.hasTotalSubsInOtherId() -> ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                    )
                    else -> ProductCaseHandler.Answer.Possible
                }
            } else {
                // Logged out with an owner uid, purchase goes ahead as a Warning that still
                // carries a login-required status, the purchasable one its dialog knows.
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Warning(
                        Product.Interactive.PurchasableStatus.UnSubscribedSubsRequireLogin.value
                    )
                } else {
                    ProductCaseHandler.Answer.Possible
                }
            }
        }

        private fun handleNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return if (bundle.product.isSubscribed) {
                handlePurchasedNcItem(bundle, products)
            } else {
                handleNotPurchasedNcItem(bundle, products)
            }
        }

        /**
         * Every branch answers Impossible. Except when logged in with total subs on another id,
         * login state makes no difference: an owner uid gives AlreadyPurchased, and no owner uid
         * gives SubscribedFromOtherStores.
         */
        private fun handlePurchasedNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                // With total subs on another id, only a product bound to the current id is
                // reported as already purchased; any other product is refused with the other-id
                // status.
                if (products.hasTotalSubsInOtherId()) {
                    if (bundle.product.isBindingNcItemByCurrentId()) {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                        )
                    } else {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
                        )
                    }
                } else {
                    if (bundle.product.hasOwnerUID) {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                        )
                    } else {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.SubscribedFromOtherStores.value
                        )
                    }
                }
            } else {
                if (bundle.product.hasOwnerUID) {
                    ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                    )
                } else {
                    ProductCaseHandler.Answer.Impossible(
                        Product.Interactive.UnPurchasableStatus.SubscribedFromOtherStores.value
                    )
                }
            }
        }

        /**
         * When logged in, every answer lets the purchase go ahead, either as Possible or as a
         * Warning naming which id holds total subs. When logged out, the answers are Impossible
         * unless no total subs are reported.
         */
        private fun handleNotPurchasedNcItem(
            bundle: ProductBundle<Product.Interactive>,
            products: List<Product.Interactive>
        ): ProductCaseHandler.Answer {
            return if (bundle.isLoggedIn) {
                if (bundle.product.isSubscribed) {
                    if (products.hasTotalSubsInOtherId()) {
                        ProductCaseHandler.Answer.Warning(
                            Product.Interactive.PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
                        )
                    } else {
                        ProductCaseHandler.Answer.Warning(
                            Product.Interactive.PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
                        )
                    }
                } else {
                    // Total subs on another id are checked first, so when both ids report them the
                    // Warning names the other id.
                    when {
                        products.hasTotalSubsInOtherId() -> ProductCaseHandler.Answer.Warning(
                            Product.Interactive.PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
                        )
                        products.hasTotalSubsInCurrentId() -> ProductCaseHandler.Answer.Warning(
                            Product.Interactive.PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
                        )
                        else -> ProductCaseHandler.Answer.Possible
                    }
                }
            } else {
                // Logged out and subscribed, total subs on another id split on owner uid between
                // AlreadyPurchased and AlreadySubscribed; without them, the login-required status
                // is returned.
                if (bundle.product.isSubscribed) {
                    if (products.hasTotalSubsInOtherId()) {
                        if (bundle.product.hasOwnerUID) {
                            ProductCaseHandler.Answer.Impossible(
                                Product.Interactive.UnPurchasableStatus.AlreadyPurchased.value
                            )
                        } else {
                            ProductCaseHandler.Answer.Impossible(
                                Product.Interactive.UnPurchasableStatus.AlreadySubscribed.value
                            )
                        }
                    } else {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
                        )
                    }
                } else {
                    if (products.hasTotalSubs()) {
                        ProductCaseHandler.Answer.Impossible(
                            Product.Interactive.UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
                        )
                    } else {
                        ProductCaseHandler.Answer.Possible
                    }
                }
            }
        }
    }
}
