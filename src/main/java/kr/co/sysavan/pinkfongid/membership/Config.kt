/*
 * Immutable configuration built through Builder. The chosen product Server sets the test-or-live
 * endpoint, the timeout and the retry count, and a matching Membership server is derived from it.
 * Building a Config needs both a server and a Market. As a side effect, it copies the product
 * server's timeout and retry into the companion's shared values.
 */
package kr.co.sysavan.pinkfongid.membership

class Config private constructor(builder: Builder) {

    companion object {
        const val DEFAULT_TIMEOUT_MILLIS = 10_000L      // 10초
        const val DEFAULT_RETRY = 1
        /**
         * These are process-wide, not per instance: each Config built overwrites them, so the most
         * recently built one wins.
         */
        var timeout = DEFAULT_TIMEOUT_MILLIS
        var retry = DEFAULT_RETRY

        @JvmStatic
        fun newBuilder(): Builder = Builder()
    }

    sealed class Server{
        abstract val url: String
        abstract val timeout: Long
        abstract val retry: Int
        abstract val isTest: Boolean
        data class Membership(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ): Server(){
            /**
             * The test flag picks the endpoint once, at construction. Because url is declared in
             * the body, data class equals and toString ignore it.
             */
            override val url = if(isTest){
                TEST_URL
            }else{
                LIVE_URL
            }
            private companion object{
                const val LIVE_URL = "https://membership.pinkfong.com"
                const val TEST_URL = "https://membership-test.pinkfong.com"
            }
        }
        data class Interactive(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ): Server(){
            override val url = if(isTest){
                TEST_URL
            }else{
                LIVE_URL
            }
            private companion object{
                const val LIVE_URL = "https://interactive.pinkfong.com"
                const val TEST_URL = "https://interactive-test.pinkfong.com"
            }
        }
        data class Pinkfongtv(
            override val isTest: Boolean,
            override val timeout: Long = DEFAULT_TIMEOUT_MILLIS,
            override val retry: Int = DEFAULT_RETRY
        ): Server(){
            override val url = if(isTest){
                TEST_URL
            }else{
                LIVE_URL
            }
            private companion object{
                const val LIVE_URL = "https://ptv.pinkfong.com"
                const val TEST_URL = "https://ptv-test.pinkfong.com"
            }
        }
    }
    internal val productServer: Server
    internal val membershipServer: Server.Membership
    internal val market: Market
    internal val isScreenVertical: Boolean

    sealed class Market{
        object Google: Market()
        /**
         * Only the Amazon variant carries state: whether to use its sandbox.
         */
        data class Amazon(val isSandbox: Boolean): Market()
    }

    init {
        // Throws an IllegalArgumentException with no message if setServer was never called; market
        // below is handled the same way.
        productServer = builder.server ?: throw IllegalArgumentException()
        // Membership mirrors the product server's test flag, timeout and retry. For example,
        // Interactive(isTest = true, timeout = 5000) gives Membership(true, 5000, 1), with shared
        // timeout 5000 and retry 1.
        membershipServer = Server.Membership(productServer.isTest, productServer.timeout, productServer.retry)
        market = builder.market ?: throw IllegalArgumentException()
        // the shared defaults follow the product server
        timeout = productServer.timeout
        retry = productServer.retry
        isScreenVertical = builder.isScreenVertical
    }

    class Builder {
        var market: Market? = null
            private set

        var server: Server? = null
            private set

        var isScreenVertical: Boolean = false
            private set

        fun setServer(server: Server): Builder {
            this.server = server
            return this
        }
        fun setMarket(market: Market): Builder{
            this.market = market
            return this
        }
        /**
         * Once this is set, it cannot be turned back to false.
         */
        fun setScreenVertical(): Builder{
            isScreenVertical = true
            return this
        }
        fun build(): Config = Config(this)
    }
}
