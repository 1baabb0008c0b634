/*
 * Models store products read from JSON and answers questions about their subscription and purchase
 * state. The sealed Product base declares the shared fields. Its two data subclasses, Interactive
 * and Ptv, map JSON keys through @SerializedName, and each defines its own type strings, status
 * enums and predicate methods. Those predicates compare the raw type and purchaseStatus strings
 * against the enum values. allProducts collects the price ids from a list, and mergePrice attaches
 * ProductDetail objects whose productId matches those ids. The list extensions at the end scan a
 * nullable list and stop at the first product that satisfies a binding predicate.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.MembershipManager
import kr.co.sysavan.pinkfongid.membership.util.toast

/**
 * Being sealed, Product can only have subclasses in this package and module. The ones declared
 * here are Interactive and Ptv, and code that switches on a Product handles one or the other.
 */
sealed class Product {

    /**
     * displayId and productId are separate fields. Equality for Interactive uses only productId.
     * Price lookups use the inApp product id rather than either of these.
     */
    abstract val displayId: String
    abstract val productId: String
    /**
     * The status, title and badge strings are kept exactly as received, with no parsing or
     * validation here.
     */
    abstract val status: String
    abstract val title: String
    /**
     * ownedItem is nullable, and no method in this file reads it.
     */
    abstract val ownedItem: OwnedItem?
    abstract val latestUpdate: Long
    /**
     * badge stays a raw String, so matching it against Badge requires comparing with Badge.value.
     */
    abstract val badge: String?
    abstract val type: String
    /**
     * Separates a subscription bound to the current id (true) from one bound to another id
     * (false). It only matters together with isSubscribed in the isBinding… methods.
     */
    abstract val isBindingCurrentId: Boolean
    /**
     * Comes straight from the JSON "purchasable" flag. It is not derived from purchaseStatus, so
     * it can disagree with which status enum the string falls in.
     */
    abstract val isPurchasable: Boolean

    /**
     * Mutable so callers can overwrite it after decoding. Every is… status predicate reads it on
     * each call, so a change is seen immediately. When it is null, every such predicate returns
     * false.
     */
    abstract var purchaseStatus: String?

    abstract val thumbnail: ImageUrl?

    abstract val inApp: InApp?
    abstract val sequence: Int
    /**
     * originalPriceInApp holds the pre-sale price, while inApp holds the sale price. allProducts
     * and mergePrice use the product ids of both.
     */
    abstract val originalPriceInApp: InApp?
    abstract var originalDetail: ProductDetail?
    abstract var saleDetail: ProductDetail?
    abstract val isSubscribed: Boolean
    /**
     * Decoded from "has_owner_uid", but no method in this file reads it.
     */
    abstract val hasOwnerUID: Boolean


    /**
     * Each subclass answers this by comparing purchaseStatus with its own ScheduledSale value
     * ("scheduled_for_sale" in both).
     */
    abstract fun isScheduledSale(): Boolean

    /**
     * All four binding checks require isSubscribed and a type equal to "total-subs". The ById
     * variants also test isBindingCurrentId. The OtherStore variant adds purchaseStatus
     * "subscribed_from_other_stores" to the current-id case.
     */
    abstract fun isBindingTotalSubsByAnyId(): Boolean
    /**
     * True only for a subscribed total-subs product whose isBindingCurrentId is false.
     */
    abstract fun isBindingTotalSubsByOtherId(): Boolean
    /**
     * True only for a subscribed total-subs product whose isBindingCurrentId is true.
     */
    abstract fun isBindingTotalSubsByCurrentId(): Boolean
    /**
     * This is a narrower form of isBindingTotalSubsByCurrentId: it also needs purchaseStatus
     * "subscribed_from_other_stores".
     */
    abstract fun isBindingTotalSubsByOtherStore(): Boolean

    /**
     * Decoded directly from JSON, and no method here derives or reads it.
     */
    abstract val isSpeechBubble : Boolean

    /**
     * Decoded from "is_stress"; nothing in this file reads it.
     */
    abstract val isStress: Boolean

    data class Interactive(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId: Boolean = false,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,
        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("is_stress") override val isStress: Boolean = false,
        @Expose @SerializedName("purchase_type") val subscriptionPeriod: String? = null,
        @Expose @SerializedName("is_speech_bubble") override val isSpeechBubble: Boolean = false,
        @Expose @SerializedName("has_owner_uid") override val hasOwnerUID: Boolean = false,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Transient override var originalDetail: ProductDetail? = null,
        @Transient override var saleDetail: ProductDetail? = null,
    ) : Product() {

        // The value strings must match the JSON "type" field exactly, case included. isTotalSubs
        // and isNcItem compare with ==.
        enum class Type(val value: String) {
            /**
             * NcItem is the only type the NcItem binding helpers and hasNcItemInOtherId accept.
             */
            NcItem("nc-item"),
            TotalSubs("total-subs");

        }

        // Interactive products are considered equal when their product ids match
        override fun equals(other: Any?): Boolean {
            // Any other class, Ptv included, is never equal to an Interactive, even when it has
            // the same productId.
            if (other is Interactive) {
                // Every other field is ignored, so two decodes of one product with different
                // purchaseStatus or details count as equal. A Set or distinct() keeps only the
                // first of them.
                return productId == other.productId
            }
            return false
        }

        // Hashes productId alone, so objects that are equal under equals always hash the same. The
        // result is productId's hash times 31.
        override fun hashCode(): Int = productId.hashCode() * 31

        // The infix and evaluates both sides without short-circuiting. Both sides are side-effect
        // free, so the result equals isSubscribed && isTotalSubs().
        override fun isBindingTotalSubsByAnyId(): Boolean {
            return isSubscribed and isTotalSubs()
        }

        // Example: isSubscribed=true, isBindingCurrentId=false, type "total-subs" gives true;
        // setting isBindingCurrentId to true gives false.
        override fun isBindingTotalSubsByOtherId(): Boolean {
            return isSubscribed and !isBindingCurrentId and isTotalSubs()
        }

        // Complements the other-id check: for a subscribed total-subs product, exactly one of the
        // two returns true.
        override fun isBindingTotalSubsByCurrentId(): Boolean {
            return isSubscribed and isBindingCurrentId and isTotalSubs()
        }

        // Needs both the current-id binding and the status string, so a product from another store
        // that is bound to a different id gives false.
        override fun isBindingTotalSubsByOtherStore(): Boolean {
            return isBindingTotalSubsByCurrentId() and isSubscribedFromOtherStores()
        }

        // Mirrors the total-subs binding checks but requires type "nc-item". hasNcItemInOtherId
        // uses the other-id form.
        fun isBindingNcItemByCurrentId() = isSubscribed and isBindingCurrentId and isNcItem()
        // True only for a subscribed "nc-item" product whose isBindingCurrentId is false.
        fun isBindingNcItemByOtherId() = isSubscribed and !isBindingCurrentId and isNcItem()

        // This is an exact string match, so a type string that differs in any way, including case,
        // matches neither Type.
        fun isTotalSubs(): Boolean = type == Type.TotalSubs.value
        // For a product whose type is neither listed value, both type checks return false.
        fun isNcItem(): Boolean = type == Type.NcItem.value

        // Each predicate below is an exact string comparison of purchaseStatus against one enum
        // value. The values within Interactive are all distinct, so at most one predicate is true
        // for a given status.
        fun isDifferentMarket() = this.purchaseStatus == PurchasableStatus.DifferentMarket.value
        // This overrides the abstract Product method. The remaining checks are Interactive-only
        // members.
        override fun isScheduledSale() = this.purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade() = this.purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        // Also read by isBindingTotalSubsByOtherStore.
        fun isSubscribedFromOtherStores() = this.purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isReadyForDownUpGradeFromOtherStore() = this.purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        // Compares against "duplicated_subscribe". Ptv's matching enum entry uses a different
        // string.
        fun isMultiSubscribe() = this.purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        fun isNotSupportedCountry() = this.purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        fun isSubscribedTotalSubsButCanPurchase() = this.purchaseStatus == PurchasableStatus.SubscribedTotalSubsButCanPurchase.value
        fun isSubscribedTotalSubsByOtherPidButCanPurchase() = this.purchaseStatus == PurchasableStatus.SubscribedTotalSubsByOtherPidButCanPurchase.value
        fun isRequireLoginWhenPurchaseSubs() = this.purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        // The following names read "SubsTotal" while their enum entries read "TotalSubs". Each
        // pairs with the entry named on its own line.
        fun isSubscribedTotalSubsByOtherPid() = this.purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        fun isSubscribedSubsTotalByCurrentPidAndRequireLogin() = this.purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByCurrentPidAndRequireLogin.value
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = this.purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isPurchasedNcItemByOtherPidAndRequireLogin() = this.purchaseStatus == UnPurchasableStatus.PurchasedNcItemByOtherPidAndRequireLogin.value
        fun isSubscribedSubsRequireLogin() = this.purchaseStatus == UnPurchasableStatus.SubscribedSubsRequireLogin.value
        fun isUnSubscribedSubsRequireLogin() = this.purchaseStatus == PurchasableStatus.UnSubscribedSubsRequireLogin.value
        fun isPurchasedNcItemByOtherPidButCanPurchase() = this.purchaseStatus == PurchasableStatus.PurchasedNcItemByOtherPidButCanPurchase.value
        fun isAlreadySubscribed() = this.purchaseStatus == UnPurchasableStatus.AlreadySubscribed.value
        fun isAlreadyPurchased() = this.purchaseStatus == UnPurchasableStatus.AlreadyPurchased.value

        // Lists the statuses grouped as purchasable. Only the predicate methods use the string
        // values.
        enum class PurchasableStatus(val value: String): PurchaseStatus {
            /**
             * Ptv's DifferentMarket entry uses the same string.
             */
            DifferentMarket("duplicated_purchase_different_market"),
            /**
             * This value differs from Ptv's DuplicateSubscribe value, so the same JSON status
             * string matches only one of the two.
             */
            DuplicateSubscribe("duplicated_subscribe"),
            SubscribedTotalSubsButCanPurchase("subscribed_total_subs_but_can_purchase"),
            SubscribedTotalSubsByOtherPidButCanPurchase("subscribed_total_subs_by_other_pid_but_can_purchase"),
            PurchasedNcItemByOtherPidButCanPurchase("purchased_nc_item_by_other_pid_but_can_purchase"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            UnSubscribedSubsRequireLogin("unsubscribed_subs_require_login")
        }

        // Lists the statuses grouped as unpurchasable. Several of these strings also appear in
        // Ptv's UnPurchasableStatus.
        enum class UnPurchasableStatus(val value: String): PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            NotSupportedCountry("not_supported_country"),
            SubscribedSubsRequireLogin("subscribed_subs_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            /**
             * The wire value spells "subs_total" even though the entry name says TotalSubs.
             */
            SubscribedTotalSubsByCurrentPidAndRequireLogin("subscribed_subs_total_by_current_pid_and_require_login"),
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_subs_total_by_other_pid_and_require_login"),
            PurchasedNcItemByOtherPidAndRequireLogin("purchased_nc_item_by_other_pid_and_require_login"),
            AlreadySubscribed("already_subscribed"),
            AlreadyPurchased("already_purchased")
        }

        // Shows a toast naming the popup label for the current purchaseStatus. Outside test mode
        // it returns before any work is done.
        fun debugForPopup(context: Context) {
            // MembershipManager.isTest is read on every call, so switching it at run time takes
            // effect at the next call.
            if(!MembershipManager.isTest) return

            // Since at most one predicate can be true, branch order only decides which label
            // appears, and some labels are shared. A null or unknown status reaches the else
            // label.
            val msg = when {
                isDifferentMarket() -> "[J] 팝업"
                isMultiSubscribe() -> "[J] 팝업"
                isSubscribedTotalSubsButCanPurchase() -> "[D] 팝업"
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> "[C-1] 팝업"
                isPurchasedNcItemByOtherPidButCanPurchase() -> "[C-3] 팝업"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"
                isUnSubscribedSubsRequireLogin() -> "[W-2] 팝업"
                isSubscribedSubsRequireLogin() -> "[W-3] 팝업"
                isScheduledSale() -> "[L] 팝업"
                isReadyForDownUpGrade() -> "[H] 팝업"
                isSubscribedFromOtherStores() -> "[GEK] 팝업"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업"
                isNotSupportedCountry() -> "[A] 팝업"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z-2] 팝업"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> "[Z-1] 팝업"
                isPurchasedNcItemByOtherPidAndRequireLogin() -> "[C-2] 팝업"
                isAlreadySubscribed() -> "[GEK] 팝업"
                isAlreadyPurchased() -> "[X] 팝업"
                else -> "[???] 팝업"
            }

            // toast is the package's own helper, and it is handed the caller's Context unchanged.
            toast(context, msg)
        }

        // Four parameter names match class properties, so inside this method they shadow them. The
        // summary shows the values passed in, not the object's own flags.
        fun debugForPopup(context: Context, isSubscribed: Boolean, isBindingOtherId: Boolean, isBindingCurrentId: Boolean, hasOwnerUID: Boolean) {
            // Example: arguments (true, false, true, false) give "true | false | true | false".
            // This string is built before the test-mode check.
            val temp = "$isSubscribed | $isBindingOtherId | $isBindingCurrentId | $hasOwnerUID"
            if(!MembershipManager.isTest) return

            // Uses the same predicate order as the single-argument overload, with the summary
            // appended to each label.
            val msg = when {
                isDifferentMarket() -> "[J] 팝업 - $temp"
                isMultiSubscribe() -> "[J] 팝업 - $temp"
                isSubscribedTotalSubsButCanPurchase() -> "[D] 팝업 - $temp"
                isSubscribedTotalSubsByOtherPidButCanPurchase() -> "[C-1] 팝업 - $temp"
                isPurchasedNcItemByOtherPidButCanPurchase() -> "[C-3] 팝업 - $temp"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업 - $temp"
                isUnSubscribedSubsRequireLogin() -> "[W-2] 팝업 - $temp"
                isSubscribedSubsRequireLogin() -> "[W-3] 팝업 - $temp"
                isScheduledSale() -> "[L] 팝업 - $temp"
                isReadyForDownUpGrade() -> "[H] 팝업 - $temp"
                isSubscribedFromOtherStores() -> "[GEK] 팝업 - $temp"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업 - $temp"
                isNotSupportedCountry() -> "[A] 팝업 - $temp"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업 - $temp"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z-2] 팝업 - $temp"
                isSubscribedSubsTotalByCurrentPidAndRequireLogin() -> "[Z-1] 팝업 - $temp"
                isPurchasedNcItemByOtherPidAndRequireLogin() -> "[Z-2] 팝업 - $temp"
                isAlreadySubscribed() -> "[GEK] 팝업 - $temp"
                isAlreadyPurchased() -> "[X] 팝업 - $temp"
                else -> "[???] 팝업 - $temp"
            }

            // Only reached in test mode.
            toast(context, msg)
        }
    }

    /**
     * Product variant with types "subs" and "total-subs". It does not override equals, so the
     * data-class equals compares every constructor property, including the mutable purchaseStatus
     * and both transient detail fields. Setting saleDetail can therefore change equality and hash.
     */
    data class Ptv(
        @Expose @SerializedName("display_id") override val displayId: String = "",
        @Expose @SerializedName("product_id") override val productId: String = "",
        @Expose @SerializedName("status") override val status: String = "",
        @Expose @SerializedName("level") val level: String = "",
        @Expose @SerializedName("title") override val title: String = "",
        @Expose @SerializedName("owned_item") override val ownedItem: OwnedItem? = null,
        @Expose @SerializedName("latest_update_date") override val latestUpdate: Long = -1,
        @Expose @SerializedName("badge") override val badge: String? = null,
        @Expose @SerializedName("type") override val type: String,
        @Expose @SerializedName("is_binding_by_current_pid") override val isBindingCurrentId: Boolean = false,
        @Expose @SerializedName("thumbnail") override val thumbnail: ImageUrl? = null,
        @Expose @SerializedName("purchasable") override val isPurchasable: Boolean = false,
        @Expose @SerializedName("purchase_status") override var purchaseStatus: String? = null,
        @Expose @SerializedName("inapp") override val inApp: InApp? = null,
        @Expose @SerializedName("seq") override val sequence: Int = -1,

        @Expose @SerializedName("original_price_inapp") override val originalPriceInApp: InApp? = null,
        @Expose @SerializedName("is_subscribed") override val isSubscribed: Boolean = false,
        @Expose @SerializedName("is_stress") override val isStress: Boolean = false,
        @Expose @SerializedName("is_speech_bubble") override val isSpeechBubble: Boolean = false,
        @Expose @SerializedName("has_owner_uid") override val hasOwnerUID: Boolean = false,
        @Transient override var originalDetail: ProductDetail? = null,
        @Transient override var saleDetail: ProductDetail? = null,

    ) : Product() {

        // The same rule as Interactive: subscribed and of type "total-subs".
        override fun isBindingTotalSubsByAnyId(): Boolean = isSubscribed and isTotalSubs()
        // The Ptv counterparts below swap the type for "subs", using isPtvSubs.
        fun isBindingPtvSubsByAnyId(): Boolean = isSubscribed and isPtvSubs()
        override fun isBindingTotalSubsByOtherId(): Boolean = isSubscribed and !isBindingCurrentId and isTotalSubs()
        override fun isBindingTotalSubsByCurrentId(): Boolean = isSubscribed and isBindingCurrentId and isTotalSubs()
        // Needs both a current-id total-subs binding and status "subscribed_from_other_stores".
        override fun isBindingTotalSubsByOtherStore(): Boolean = isBindingTotalSubsByCurrentId() and isSubscribedFromOtherStores()
        // hasPtvSubsInOtherId and hasAnySubsInOtherId use this check.
        fun isBindingPtvSubsByOtherId(): Boolean = isSubscribed and !isBindingCurrentId and isPtvSubs()
        // hasPtvSubsInCurrentId uses this check.
        fun isBindingPtvSubsByCurrentId(): Boolean = isSubscribed and isBindingCurrentId and isPtvSubs()

        // "total-subs" is spelled the same way as in Interactive.Type.
        fun isTotalSubs(): Boolean = type == Type.TotalSubs.value
        // Matches exactly "subs", so "total-subs" is not a PtvSubs type.
        fun isPtvSubs(): Boolean = type == Type.PtvSubs.value

        // Each check compares purchaseStatus with a Ptv enum value. A null status makes every
        // check false.
        fun isDifferentMarket() = this.purchaseStatus == PurchasableStatus.DifferentMarket.value
        override fun isScheduledSale() = this.purchaseStatus == UnPurchasableStatus.ScheduledSale.value
        fun isReadyForDownUpGrade() = this.purchaseStatus == UnPurchasableStatus.ReadyForDownUpGrade.value
        // Also read by isBindingTotalSubsByOtherStore.
        fun isSubscribedFromOtherStores() = this.purchaseStatus == UnPurchasableStatus.SubscribedFromOtherStores.value
        fun isReadyForDownUpGradeFromOtherStore() = this.purchaseStatus == UnPurchasableStatus.ReadyForDownUpGradeFromOtherStore.value
        // Compares against "duplicate_subscribe", which is Ptv's own DuplicateSubscribe value.
        fun isMultiSubscribe() = this.purchaseStatus == PurchasableStatus.DuplicateSubscribe.value
        fun isNotSupportedCountry() = this.purchaseStatus == UnPurchasableStatus.NotSupportedCountry.value
        fun isRequireLoginWhenPurchaseSubs() = this.purchaseStatus == PurchasableStatus.RequireLoginWhenPurchaseTotalSubs.value
        fun isSubscribedSubsTotalByOtherPidAndRequireLogin() = this.purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPidAndRequireLogin.value
        fun isSubscribedTotalSubsByOtherPid() = this.purchaseStatus == UnPurchasableStatus.SubscribedTotalSubsByOtherPid.value
        // The wire value for this entry ends with "by_current_id_but_can_purchase", not "pid".
        fun isSubscribedTotalSubsByCurrentPidButCanPurchase() = this.purchaseStatus == PurchasableStatus.SubscribedTotalSubsByCurrentPidButCanPurchase.value
        fun isSubscribedPtvSubsByOtherPidAndRequireLogin() = this.purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPidAndRequireLogin.value
        fun isSubscribedPtvSubsByOtherPid() = this.purchaseStatus == UnPurchasableStatus.SubscribedPtvSubsByOtherPid.value
        // Compares against "already_subs_subscribed", a status found only in Ptv.
        fun isAlreadySubsSubscribed() = this.purchaseStatus == UnPurchasableStatus.AlreadySubsSubscribed.value


        // PtvSubs matches the JSON type "subs", and TotalSubs matches "total-subs". Any other
        // string matches neither.
        enum class Type(val value: String) {
            PtvSubs("subs"),
            TotalSubs("total-subs");
        }


        // Only the predicate methods read these values, and the values are distinct within Ptv, so
        // at most one check holds.
        enum class PurchasableStatus(val value: String): PurchaseStatus {
            DifferentMarket("duplicated_purchase_different_market"),
            DuplicateSubscribe("duplicate_subscribe"),
            RequireLoginWhenPurchaseTotalSubs("require_login_when_purchase_total_subs"),
            SubscribedTotalSubsByCurrentPidButCanPurchase("subscribed_total_subs_by_current_id_but_can_purchase")
        }

        // Its first entries share strings with Interactive's enum, and the PTV entries are found
        // only here.
        enum class UnPurchasableStatus(val value: String): PurchaseStatus {
            ScheduledSale("scheduled_for_sale"),
            ReadyForDownUpGrade("ready_for_down_up_grade"),
            ReadyForDownUpGradeFromOtherStore("ready_for_down_up_grade_from_other_store"),
            SubscribedFromOtherStores("subscribed_from_other_stores"),
            NotSupportedCountry("not_supported_country"),
            /**
             * Here the wire value reads "total_subs". Interactive's similar entry reads
             * "subs_total", so the two do not match each other.
             */
            SubscribedTotalSubsByOtherPidAndRequireLogin("subscribed_total_subs_by_other_pid_and_require_login"),
            SubscribedTotalSubsByOtherPid("subscribed_total_subs_by_other_pid"),
            SubscribedPtvSubsByOtherPidAndRequireLogin("subscribed_ptv_subs_by_other_pid_and_require_login"),
            SubscribedPtvSubsByOtherPid("subscribed_ptv_subs_by_other_pid"),
            AlreadySubsSubscribed("already_subs_subscribed")
        }

        // Same pattern as Interactive's debug method: it returns unless in test mode, then shows
        // the label of the one matching status. An unmatched or null status gives the else label.
        fun debugForPopup(context: Context) {
            if(!MembershipManager.isTest) return

            val msg = when {
                isDifferentMarket() -> "[J] 팝업"
                isMultiSubscribe() -> "[J] 팝업"
                isRequireLoginWhenPurchaseSubs() -> "[W-1] 팝업"
                isScheduledSale() -> "[L] 팝업"
                isReadyForDownUpGrade() -> "[H] 팝업"
                isReadyForDownUpGradeFromOtherStore() -> "[GEK] 팝업"
                isSubscribedFromOtherStores() -> "[G] 팝업"
                isNotSupportedCountry() -> "[A] 팝업"
                isSubscribedSubsTotalByOtherPidAndRequireLogin() -> "[Z] 팝업"
                isSubscribedTotalSubsByOtherPid() -> "[C-2] 팝업"
                isSubscribedTotalSubsByCurrentPidButCanPurchase() -> "[D] 팝업"
                isSubscribedPtvSubsByOtherPidAndRequireLogin() -> "[Z-3] 팝업"
                isSubscribedPtvSubsByOtherPid() -> "[Z-2] 팝업"
                isAlreadySubsSubscribed() -> "[GEK] 팝업"
                else -> "[???] 팝업"
            }

            // Only reached when MembershipManager.isTest is true.
            toast(context, msg)
        }
    }

    /**
     * Marker interface with no members. It lets both subclasses' purchasable and unpurchasable
     * enums share one supertype.
     */
    interface PurchaseStatus
    /**
     * Maps each badge to its lowercase string. Matching a product's badge field requires comparing
     * with value.
     */
    enum class Badge(val value: String) {
        Recommend("recommend"),
        Sale("sale"),
        Event("event"),
        Popular("popular"),
        /**
         * "none" is an explicit value, so a null badge and a "none" badge are different inputs.
         */
        None("none")
    }
}

/**
 * Collects every price id, sale ids first and then original ids, skipping products whose inApp or
 * originalPriceInApp is null. Duplicates are kept.
 */
fun List<Product>.allProducts(): List<String> {
    if (this.isEmpty()) return emptyList()
    // Example: products A(inApp "p1", original "p0") and B(inApp "p2", no original) give ["p1",
    // "p2", "p0"].
    val salePriceIds = this.mapNotNull { it.inApp?.product }
    val originalPriceIds = this.mapNotNull { it.originalPriceInApp?.product }
    return salePriceIds + originalPriceIds
}

/**
 * Attaches fetched details to the products in place and returns nothing. A null or empty receiver,
 * or an empty items list, leaves everything untouched.
 */
fun List<Product>?.mergePrice(items: List<ProductDetail>) {
    if (this.isNullOrEmpty() || items.isEmpty()) return
    // Checks every product against every detail. For a field that is already set, later matches
    // are ignored, so the first matching detail wins.
    this.forEach { product ->
        items.forEach { item ->
            if (product.inApp?.product == item.productId && product.saleDetail == null) {
                product.saleDetail = item
            } else if (product.originalPriceInApp?.product == item.productId && product.originalDetail == null) {
                product.originalDetail = item
            }
        }
    }
}

/**
 * 전체 상품에 대해 현재 사용자가 구매한 구독 여부를 확인한다.
 */
fun List<Product>?.hasTotalSubs(): Boolean {
    // A null or empty list counts as having no subscription.
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        // Stops at the first product bound to total-subs, whichever id holds it.
        if (product.isBindingTotalSubsByAnyId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        // True as soon as one total-subs product is subscribed and not bound to the current id.
        if (product.isBindingTotalSubsByOtherId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        // True as soon as one total-subs product is subscribed and bound to the current id.
        if (product.isBindingTotalSubsByCurrentId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 사용자가 구매한 구독 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        // Only "subs" products count here. Total-subs products are ignored.
        if (ptv.isBindingPtvSubsByAnyId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        // True as soon as one "subs" product is subscribed and not bound to the current id.
        if (ptv.isBindingPtvSubsByOtherId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        // Either type counts: a "subs" or a "total-subs" subscription bound to another id makes
        // this true.
        if (ptv.isBindingPtvSubsByOtherId() || ptv.isBindingTotalSubsByOtherId()) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        // True as soon as one "subs" product is subscribed and bound to the current id.
        if (ptv.isBindingPtvSubsByCurrentId()) return true
    }
    return false
}


/**
 * Only Interactive lists have nc-item products, so this extension is limited to them.
 */
fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (interactive in this) {
        // True as soon as one "nc-item" product is subscribed and not bound to the current id.
        if (interactive.isBindingNcItemByOtherId()) return true
    }
    return false
}

/**
 * Looks up by the sale price id in inApp, not by productId or the original price id. The generic T
 * keeps the caller's subclass in the result.
 */
fun <T : Product> List<T>?.getProduct(product: String): T? {
    if (this.isNullOrEmpty()) return null
    for (item in this) {
        // Returns the first match, so later products with the same inApp id are never returned.
        // Products with a null inApp never match.
        if (item.inApp?.product == product) return item
    }
    // Returns null both when the list is null or empty and when no inApp id matches.
    return null
}
