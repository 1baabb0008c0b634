/*
 * Describes a product-detail query in two forms, Amazon and Google, each built with its own
 * Builder and carrying an optional callback for the resulting ProductDetail list. Setters store
 * values in the builder, and the private constructors read them once, so all checks happen at
 * build(). Google needs both a product list and a type, while Amazon needs only the list.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed  class ProductDetailParams : Params() {
    abstract val callback: ((Result<List<ProductDetail>>) -> Unit)?

    class Amazon private constructor(builder: Builder) : ProductDetailParams() {
        // Throws IllegalStateException from build() when setProductList was never called; an empty
        // list passes this check.
        val productList: List<String> = builder.productList?: throw IllegalStateException("must be has product list")
        override val callback: ((Result<List<ProductDetail>>) -> Unit)? = builder.callback

        class Builder  : Params.Builder<Builder>() {
            var productList: List<String>? = null
                private set
            var callback: ((Result<List<ProductDetail>>) -> Unit)? = null
                private set

            fun setProductList(productList: List<String>): Builder {
                this.productList = productList
                return this
            }

            fun setCallback(callback: (Result<List<ProductDetail>>) -> Unit):Builder {
                this.callback = callback
                return this
            }

            override fun build(): Amazon {
                return Amazon(this)
            }
        }

    }

    class Google private constructor(builder: Builder) : ProductDetailParams() {
        val productList: List<String> = builder.productList?: throw IllegalStateException("must be has product list")
        /**
         * Checked after productList, so a builder missing both reports the missing product list
         * first.
         */
        val type:String = builder.type?: throw IllegalStateException("must be has type")
        /**
         * Not checked: build() succeeds without a callback and leaves this null.
         */
        override val callback: ((Result<List<ProductDetail>>) -> Unit)? = builder.callback
        class Builder  : Params.Builder<Builder>() {
            var type: String? = null
                private set
            var productList: List<String>? = null
                private set
            var callback: ((Result<List<ProductDetail>>) -> Unit)? = null
                private set

            fun setProductList(productList: List<String>): Builder {
                this.productList = productList
                return this
            }

            fun setCallback(callback: (Result<List<ProductDetail>>) -> Unit):Builder {
                this.callback = callback
                return this
            }

            /**
             * There is no default type, so this call is required before build().
             */
            fun setType(type:String) : Builder {
                this.type = type
                return this
            }

            override fun build(): Google {
                return Google(this)
            }
        }

    }
}
