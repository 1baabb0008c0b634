/*
 * Carries what a consume request needs: a required product string fixed when the Builder is
 * created, and an optional callback receiving the ConsumeResult. Google's private constructor
 * means instances only come from Builder.build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.ConsumeResult
import kr.co.sysavan.pinkfongid.membership.data.Result

sealed class ConsumeParams : Params() {
    abstract val callback: ((Result<ConsumeResult>) -> Unit)?

    class Google private constructor(builder: Builder) : ConsumeParams() {
        // Null when setCallback was never called.
        override val callback: ((Result<ConsumeResult>) -> Unit)? = builder.callback
        val product: String = builder.product

        class Builder(val product: String) : Params.Builder<Builder>() {
            var callback: ((Result<ConsumeResult>) -> Unit)? = null
                private set

            fun setCallback(callback: (Result<ConsumeResult>) -> Unit): Builder {
                this.callback = callback
                return this
            }

            override fun build(): Google {
                return Google(this)
            }
        }
    }
}
