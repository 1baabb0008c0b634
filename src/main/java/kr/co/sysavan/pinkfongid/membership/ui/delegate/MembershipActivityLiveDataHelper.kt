package kr.co.sysavan.pinkfongid.membership.ui.delegate

/**
 * Binds the membership view model's events to its activity.
 */
interface MembershipActivityLiveDataHelper {
    /**
     * Each method subscribes the activity to one event of the view model.
     */
    fun observeMessage()
    fun observeResMessage()
    fun observeRestoreError()
    fun observeRetry()
    fun observeError()
    fun observePurchasableDialog()
    fun observeUnPurchasableDialog()
}
