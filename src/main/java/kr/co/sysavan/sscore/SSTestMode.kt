/*
 * Reports test mode from the inter-process data provider, and isActivated blocks the calling
 * thread until the query returns.
 */
package kr.co.sysavan.sscore

import kotlinx.coroutines.runBlocking

object SSTestMode {
    const val SHAREDDATA_KEY_TEST_MODE = "TESTMODE.testmode"

    @JvmStatic
    fun isActivated(): Boolean {
        return runBlocking { isActivatedAsync() }
    }

    suspend fun isActivatedAsync(): Boolean {
        return SSInterProcessDataProvider.queryTestMode()
    }
}
