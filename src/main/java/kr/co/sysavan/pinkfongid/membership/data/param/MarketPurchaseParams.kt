/*
 * Describes a market purchase whose callback receives IAPReceipts, as an Amazon data class or as
 * one of two Google variants, Subs and NonConsume. The Google variants are built through their
 * Builders. Each takes an Activity when the Builder is created, fixes its type from
 * InApp.GoogleType, and requires a product when build() runs. Setters only store values, so every
 * check happens in the private constructors during build(). Subs can also carry an
 * OldReceipt.Google.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class MarketPurchaseParams : Params() {
    abstract val product: String
    abstract val callback: ((Result<IAPReceipts>) -> Unit)?

    data class Amazon(
            override val product: String,
            override val callback: ((Result<IAPReceipts>) -> Unit)?
    ) : MarketPurchaseParams()

    /**
     * Sealed with two subclasses, so a when over Google is exhaustive with Subs and NonConsume.
     */
    sealed class Google : MarketPurchaseParams() {
        // Member-less marker, implemented only by NonConsume here.
        interface GoogleInApp
        abstract val type: String

        class Subs private constructor(builder: Builder) : Google() {
            val activity: Activity = builder.activity
            override val type: String = InApp.GoogleType.Subs.value
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            /**
             * Because setProduct accepts null, a null product passes the builder and only fails
             * here, with IllegalStateException during build().
             */
            override val product: String = builder.product ?: throw IllegalStateException("must be has product")
            /**
             * Mutable, so it can be replaced after build(); null means no old receipt was given.
             */
            var oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                private var type: String? = null
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set
                var product: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set

                fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun setProduct(product: String?): Builder {
                    this.product = product
                    return this
                }

                fun setOldReceipt(oldReceipt: OldReceipt.Google?): Builder {
                    this.oldReceipt = oldReceipt
                    return this
                }

                override fun build(): Subs {
                    return Subs(this)
                }
            }
        }

        class NonConsume private constructor(builder: Builder) : Google(), GoogleInApp {
            val activity: Activity = builder.activity
            /**
             * Fixed to the InApp type, unlike Subs, which uses the Subs type.
             */
            override val type: String = InApp.GoogleType.InApp.value
            override val callback: ((Result<IAPReceipts>) -> Unit)? = builder.callback
            /**
             * Throws IllegalStateException during build() if setProduct was never called.
             */
            override val product: String = builder.product ?: throw IllegalStateException("must be has product")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((Result<IAPReceipts>) -> Unit)? = null
                    private set
                var product: String? = null
                    private set

                fun setCallback(callback: (Result<IAPReceipts>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                // Takes a non-null String, unlike the Subs builder's setter.
                fun setProduct(product: String): Builder {
                    this.product = product
                    return this
                }

                override fun build(): NonConsume {
                    return NonConsume(this)
                }
            }
        }
    }
}
