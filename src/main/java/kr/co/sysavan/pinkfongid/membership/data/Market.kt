/*
 * Picks the store implementation by reflection: it probes which market class can be loaded,
 * instantiates it as an AppStore, then builds that store's MarketManager from the application
 * context. init must run before INSTANCE is read, since INSTANCE is lateinit and is set only
 * there.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.AppStore
import kr.co.sysavan.pinkfongid.membership.MarketManager

enum class Market(val pkg: String, val marketName: String) {
    GOOGLE_PLAY("kr.co.sysavan.pinkfongid.membership.Google", "googlemarket"),
    AMAZON("kr.co.sysavan.pinkfongid.membership.Amazon", "amazon"),
    NOT_FOUND("NOT_FOUND!!", "NOT_FOUND!!");

    companion object {
        var current: Market = NOT_FOUND
        lateinit var INSTANCE: MarketManager

        /**
         * appStoreClass needs a public constructor taking a Context, and the result must be a
         * MarketManager or the cast throws.
         */
        fun init(context: Context): MarketManager =
            createStore()
                .appStoreClass.getConstructor(Context::class.java)
                .newInstance(context.applicationContext).also {
                    INSTANCE = it as MarketManager
                } as MarketManager

        /**
         * AMAZON is probed first, so with both classes present this returns the Amazon class while
         * current ends as GOOGLE_PLAY.
         */
        private fun createStore(): AppStore = createMarketInstance(findMarketCls(AMAZON, GOOGLE_PLAY))

        // Every market whose class is present updates current; the first present one is returned
        private fun findMarketCls(vararg markets: Market): String = markets.mapNotNull { market ->
            try {
                Class.forName(market.pkg).name.also { current = market }
            } catch (e: ClassNotFoundException) {
                null
            }
        }.run {
            // If no class loads, current keeps its previous value.
            if (isEmpty()) throw ClassNotFoundException() else first()
        }

        private fun createMarketInstance(marketCls: String): AppStore =
            try {
                // Requires a public no-argument constructor; any reflection or cast failure
                // surfaces as IllegalStateException.
                Class.forName(marketCls).getConstructor().newInstance() as AppStore
            } catch (e: Exception) {
                throw IllegalStateException()
            }
    }
}
