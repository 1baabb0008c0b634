/*
 * Holds a Bundle of key-value pairs describing what to do after MoreApps closes.
 */
package kr.co.sysavan.moreapps

import android.os.Bundle

class MoreAppsNextActionData {

    val keyvalues: Bundle

    constructor() {
        keyvalues = Bundle()
    }

    internal constructor(bundle: Bundle) {
        // Copies the bundle, so later changes to the source do not alter it.
        keyvalues = Bundle(bundle)
    }

    fun isOpenMembershipPageAction(): Boolean {
        // The comparison ignores case. A missing "action" key reads as empty and never matches.
        return NEXT_ACTION_OPEN_MEMBERSHIP_PAGE.equals(
            keyvalues.getString("action", ""),
            ignoreCase = true)
    }

    companion object {
        const val NEXT_ACTION_OPEN_MEMBERSHIP_PAGE = "openMembershipPage"
    }
}
