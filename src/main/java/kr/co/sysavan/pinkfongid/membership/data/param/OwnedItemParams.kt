/*
 * Holds the options for an owned-item lookup: an optional callback for the resulting list and a
 * force-register flag. The private constructor forces construction through Builder, which copies
 * both values at build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.Result

class OwnedItemParams private constructor(builder: Builder) : Params() {
    val callback:((Result<List<OwnedItem>>) -> Unit)? = builder.callback
    val isForceRegister: Boolean = builder.isForceRegister

    class Builder : Params.Builder<Builder>() {
        var callback:((Result<List<OwnedItem>>) -> Unit)? = null
            private set

        /**
         * Defaults to false, so the flag stays off unless setForceRegister(true) is called.
         */
        var isForceRegister:Boolean = false
            private set

        fun setCallback(callback:(Result<List<OwnedItem>>) -> Unit) : Builder {
            this.callback = callback
            return this
        }

        fun setForceRegister(isForceRegister : Boolean) : Builder {
            this.isForceRegister = isForceRegister
            return this
        }

        override fun build(): OwnedItemParams {
            return OwnedItemParams(this)
        }
    }
}
