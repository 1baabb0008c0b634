/*
 * Contract identifying an app store by a class object and a display name.
 */
package kr.co.sysavan.pinkfongid.membership

interface AppStore {
    val appStoreClass: Class<*>
    val appStoreName: String
}
