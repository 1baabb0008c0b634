/*
 * Ties this store entry to GoogleBillingManager's class under a fixed name.
 */
package kr.co.sysavan.pinkfongid.membership

import kr.co.sysavan.pinkfongid.membership_google.GoogleBillingManager

class Google: AppStore {
    override val appStoreClass: Class<*> = GoogleBillingManager::class.java
    override val appStoreName: String = "Subs"
}
