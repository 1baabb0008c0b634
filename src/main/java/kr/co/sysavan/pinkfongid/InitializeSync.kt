/*
 * Runs the shared-value sync, suspending the caller until it finishes.
 */
package kr.co.sysavan.pinkfongid

internal suspend fun initializeBlocking() {
    PinkfongID.syncFromSharedValue()
}
