/*
 * Holds a callback for a result carrying a list of strings, created only through Builder.build().
 */
package kr.co.sysavan.pinkfongid.membership.data.param

import kr.co.sysavan.pinkfongid.membership.data.Result

class SyncParams private constructor(builder: Builder) : Params() {
    /**
     * build() throws if setCallback was not called first, because the lateinit field is read here.
     */
    val callback = builder.getCallback()

    class Builder : Params.Builder<Builder>() {
        private lateinit var callback: ((Result<List<String>>) -> Unit)

        override fun build(): SyncParams = SyncParams(this)

        fun setCallback(callback: (Result<List<String>>) -> Unit) = this.also { this.callback = callback }

        fun getCallback(): (Result<List<String>>) -> Unit = callback
    }
}
