/*
 * Holds the required and optional permission lists for one request, the activity to run it against
 * and flags for how failures are handled, and reports which listed permissions are still not
 * granted. fromResources builds one from two string-array resources, then filterByManifestPerms
 * keeps only permissions found in SSPermissionManager.manifestUsePermissions. getResult checks
 * each permission through SSPermissionManager.hasPermission when it is called, so it reflects
 * grants made after construction.
 */
package kr.co.sysavan.sspermission

import android.app.Activity
import kr.co.sysavan.sscore.SSActivityLifeCycle

data class SSPermissionParam(
    var activity: Activity = SSActivityLifeCycle.currentActivity!!,
    val requiredPerms: MutableList<String> = mutableListOf(),
    val optionalPerms: MutableList<String> = mutableListOf(),
    var forceFinishIfRequiredRequestFail: Boolean = true,
    var showMoveToSystemSettingsAlertIfFail: Boolean = true,
    var useHelperActivity: Boolean = true
) {
    /**
     * Returns a new copy with the same activity and flags, and keeps the list order; for example,
     * required [A, B] where only B is in the manifest set becomes [B].
     */
    fun filterByManifestPerms() = copy(
        requiredPerms = requiredPerms.filter { it in SSPermissionManager.manifestUsePermissions }.toMutableList(),
        optionalPerms = optionalPerms.filter { it in SSPermissionManager.manifestUsePermissions }.toMutableList()
    )

    fun getResult(): SSPermissionResult {
        // Only ungranted permissions remain, so two empty lists mean every listed permission is
        // granted.
        val requiredFails = requiredPerms.filterNot { SSPermissionManager.hasPermission(it) }
        val optionalFails = optionalPerms.filterNot { SSPermissionManager.hasPermission(it) }
        return SSPermissionResult(requiredFails, optionalFails)
    }

    companion object {

        /**
         * The `!!` default throws if there is no current activity; the three flags keep their
         * default of true.
         */
        fun fromResources(activity: Activity = SSActivityLifeCycle.currentActivity!!) = activity.resources.let { res ->
            val requiredPerms = res.getStringArray(R.array.permission_required).toMutableList()
            val optionalPerms = res.getStringArray(R.array.permission_optional).toMutableList()
            SSPermissionParam(activity, requiredPerms, optionalPerms).filterByManifestPerms()
        }
    }

}
