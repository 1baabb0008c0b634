/*
 * Contract for a push client that is configured from SSPushConfig and registers with the push
 * server.
 */
package kr.co.sysavan.sspush

interface ISSPushClient {

    fun initializeSSPushClient(conf: SSPushConfig)

    fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean)

}
