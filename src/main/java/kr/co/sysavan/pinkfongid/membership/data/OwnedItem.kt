/*
 * Holds one owned purchase record read from snake_case JSON keys, and decides whether it is a
 * subscription or an NC item and whether it is still active. Equality and hashing depend only on
 * id and originMarket, so records for the same item from one market count as duplicates in sets
 * and maps. The two list extensions below build on these members: one merges each item's included
 * ids with its own id into a list without duplicates, and the other keeps NC items plus items that
 * isActive accepts.
 */
package kr.co.sysavan.pinkfongid.membership.data

import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName

/**
 * Every parameter has a default, so Kotlin also generates a no-argument constructor, and a missing
 * key keeps its default value here.
 */
data class OwnedItem(
    @SerializedName("vsku") val id: String = "",
    @SerializedName("kind") val kind: String = "",
    @SerializedName("included_vskus") val included: List<String>? = null,
    @SerializedName("subs_level") val level: Int? = -1,
    @Expose @SerializedName("begin_date") val beginDate: Long? = null,
    @Expose @SerializedName("end_date") val endDate: Long? = null,
    @Expose @SerializedName("cancel_date") val cancelDate: Long? = null,
    @Expose @SerializedName("status") val status: Int? = null,
    @Expose @SerializedName("is_trial_period") val isTrialPeriod: Boolean? = false,
    @Expose @SerializedName("is_discount_period") val isDiscountPeriod: Boolean? = false,
    @SerializedName("origin_market") val originMarket: String = "",
    @Expose @SerializedName("origin_bundle_or_pkg") val originIdentifier: String? = null,
    @Expose @SerializedName("origin_inapp_id") val originProduct: String? = null,
    @Expose @SerializedName("origin_purchase_token") val originPurchaseToken: String? = null,
    @Expose @SerializedName("owner_uid") val ownerUid: Long? = null,
    @Expose @SerializedName("available") val available: Boolean? = true
) {
    companion object {}

    enum class Kind(val value: String) {
        NcItem("nc-item"),
        Subs("subs")
    }

    enum class OwnedItemStatus(val code: Int) {
        OK(0),
        PAYMENT_ERROR(1),
        CANCEL_READY(2),
        REFUND(3),
        ETC_CANCEL(4),
        ETC_ERROR(99)
    }

    fun isSubscription(): Boolean = kind == Kind.Subs.value

    fun isNcItem(): Boolean = kind == Kind.NcItem.value

    /**
     * available 필드가 없으면 true
     */
    private fun isAvailable(): Boolean = available ?: true

    /**
     * 현재시간이 종료시간 이하인지 체크
     * NC Item 은 종료시간 체크 대상이 아니므로 true
     *
     * @return true if active
     */
    fun isActive(): Boolean {
        if (isNcItem()) return true
        // A subscription marked available=false is inactive even before its end date; a missing
        // flag counts as available.
        if (!isAvailable()) return false

        // Divides by 1000 because endDate is compared as epoch seconds.
        val nowSec = System.currentTimeMillis() / 1000
        // Returns false when endDate is null. The end second itself still counts as active: with
        // endDate=1000, nowSec=1000 gives true and nowSec=1001 gives false.
        return endDate?.run { nowSec <= this } ?: false
    }

    override fun equals(other: Any?): Boolean {
        // Status, dates and kind are ignored, so a renewed record with a later endDate equals the
        // older one.
        return other != null && other is OwnedItem && this.id == other.id && this.originMarket == other.originMarket
    }

    override fun hashCode(): Int {
        // Uses the same two fields as equals, which keeps equal items in the same hash bucket.
        return this.id.hashCode() * 31 + this.originMarket.hashCode() * 31
    }
}

/**
 * included_vskus 를 포함한 퍼미션 리스트
 */
fun List<OwnedItem>.getPermission(): List<String> =
    this.map { (it.included ?: emptyList()) + it.id }.flatten().toSet().toList()

/**
 * Active(기간이 남아있는 OwnedItem)만 필터링
 * NC Item 은 기간이 없으므로 항상 포함
 */
fun List<OwnedItem>.filterActive(): List<OwnedItem> = filter { it.isActive() || it.isNcItem() }
