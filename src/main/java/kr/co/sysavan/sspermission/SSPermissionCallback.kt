/*
 * Receives the permission result from the delegate's callback-based methods.
 */
package kr.co.sysavan.sspermission

interface SSPermissionCallback {
    fun onRequestPermissionsCallback(result: SSPermissionResult)
}
