/*
 * Defines restore parameters for two store variants, each created only through its nested Builder
 * because the constructors are private. build() passes the builder to the constructor, which
 * copies the callback and flag once, so later builder changes leave a built object unchanged.
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.IAPReceipts
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class RestoreParams : Params() {
    abstract val callback: (Result<IAPReceipts>) -> Unit

    class Google private constructor(builder: Builder) : RestoreParams() {
        /**
         * Reading the lateinit callback throws if setCallback was never called, so build() fails
         * without one.
         */
        override val callback = builder.getCallback()
        /**
         * False unless setFullRestore(true) was called on the builder.
         */
        val isFullRestore = builder.isFullRestore()

        class Builder : Params.Builder<Google.Builder>() {
            private lateinit var callback: ((Result<IAPReceipts>) -> Unit)
            private var isFullRestore: Boolean = false

            override fun build(): Google = Google(this)

            // Returns the builder itself so setters can be chained before build().
            fun setCallback(callback: (Result<IAPReceipts>) -> Unit) = this.also { this.callback = callback }

            fun setFullRestore(isFullRestore: Boolean) = this.also { this.isFullRestore = isFullRestore }

            fun getCallback(): (Result<IAPReceipts>) -> Unit = callback

            fun isFullRestore() = isFullRestore
        }
    }

    class Amazon private constructor(builder: Builder) : RestoreParams() {
        override val callback = builder.getCallback()
        /**
         * False unless setReset(true) was called on the builder.
         */
        val isReset = builder.isReset()

        class Builder : Params.Builder<Builder>() {
            private lateinit var callback: ((Result<IAPReceipts>) -> Unit)
            private var isReset: Boolean = false

            override fun build(): Amazon = Amazon(this)

            fun setCallback(callback: (Result<IAPReceipts>) -> Unit) = this.also { this.callback = callback }

            fun setReset(isReset: Boolean) = this.also { this.isReset = isReset }

            fun getCallback(): (Result<IAPReceipts>) -> Unit = callback

            fun isReset() = isReset
        }
    }
}
