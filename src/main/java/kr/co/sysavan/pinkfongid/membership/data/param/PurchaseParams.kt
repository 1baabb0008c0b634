/*
 * Describes a purchase request for Amazon or Google, each exposing the product id and an optional
 * callback that receives a list of strings. Amazon is a plain class that takes both in its
 * constructor. The Google variants take an Activity in their Builder and fix their type from
 * InApp.GoogleType. Subs also carries an optional OldReceipt.Google, while NonConsume does not and
 * is tagged with the GoogleInApp marker. Callers set values on a Builder and call build(), which
 * validates the product.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import android.app.Activity
import kr.co.sysavan.pinkfongid.membership.data.InApp
import kr.co.sysavan.pinkfongid.membership.data.OldReceipt
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed  class PurchaseParams : Params(){
    abstract val product: String
    abstract val callback: ((Result<List<String>>) -> Unit)?

    class Amazon(
            override val product: String,
            override val callback: ((Result<List<String>>) -> Unit)? = null
    ) : PurchaseParams()

    /**
     * Sealed, so code that switches on a Google purchase handles exactly Subs and NonConsume.
     */
    sealed class Google : PurchaseParams() {
        // Marker interface with no members; only NonConsume implements it, so callers can test for
        // it with an is check.
        interface GoogleInApp
        abstract val type: String

        class Subs private constructor(builder: Builder) : Google() {
            val activity: Activity = builder.activity
            /**
             * Set by the subclass rather than the builder, so a Subs instance cannot carry another
             * type.
             */
            override val type: String = InApp.GoogleType.Subs.value
            override val callback: ((Result<List<String>>) -> Unit)? = builder.callback
            /**
             * Throws IllegalStateException during build() if setProduct was never called.
             */
            override val product: String = builder.product?:throw IllegalStateException("must be has product")
            /**
             * Left null when setOldReceipt is skipped or given null.
             */
            val oldReceipt: OldReceipt.Google? = builder.oldReceipt

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((Result<List<String>>) -> Unit)? = null
                    private set
                var product: String? = null
                    private set
                var oldReceipt: OldReceipt.Google? = null
                    private set

                fun setCallback(callback: (Result<List<String>>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

                fun setProduct(product: String): Builder {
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
             * Fixed to InApp.GoogleType.InApp.value, whatever the builder holds.
             */
            override val type: String = InApp.GoogleType.InApp.value
            override val callback: ((Result<List<String>>) -> Unit)? = builder.callback
            override val product: String = builder.product?:throw IllegalStateException("must be has product")

            class Builder(val activity: Activity) : Params.Builder<Builder>() {
                var callback: ((Result<List<String>>) -> Unit)? = null
                    private set
                var product: String? = null
                    private set

                fun setCallback(callback: (Result<List<String>>) -> Unit): Builder {
                    this.callback = callback
                    return this
                }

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
