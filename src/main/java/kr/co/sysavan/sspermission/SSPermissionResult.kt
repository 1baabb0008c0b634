/*
 * Holds denied required and optional permissions; success means no required one was denied.
 */
package kr.co.sysavan.sspermission

data class SSPermissionResult(
		val deniedRequiredPermissions: List<String>,
		val deniedOptionalPermissions: List<String>) {	
	val allRequiredPermissionsAllowed: Boolean = deniedRequiredPermissions.isEmpty()
}
