/*
 * Exposes MembershipActivityLiveDataHelper by forwarding every member to the wrapped helper.
 */
package kr.co.sysavan.pinkfongid.membership.ui.delegate

class ActivityLiveDataDelegate(private val helper: MembershipActivityLiveDataHelper) : MembershipActivityLiveDataHelper by helper
