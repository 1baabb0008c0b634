package kr.co.sysavan.pinkfongid.membership_google

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/**
 * One onPurchasesUpdated event.
 */
data class PurchaseResult(val billingResult: BillingResult, val purchases: List<Purchase>?)
