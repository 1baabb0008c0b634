/*
 * Implements ISSPushClient with methods that do nothing, so initializing or registering through it
 * has no effect.
 */
package kr.co.sysavan.sspush

class SSPushEmptyClient : ISSPushClient {
    override fun initializeSSPushClient(conf: SSPushConfig) {}

    /**
     * Both flags are ignored, and no request is made.
     */
    override fun registerToSSPushServer(updateSessionTime: Boolean, force: Boolean) {
    }

}
