/*
 * Invokes the completion callback on the calling thread; a null callback is ignored.
 */
package kr.co.sysavan.sspatcher

fun notifyStartPatchAsyncComplete(callback: SSPatcher.StartPatchAsyncCallback?) {
    callback?.onStartPatchAsyncComplete()
}
