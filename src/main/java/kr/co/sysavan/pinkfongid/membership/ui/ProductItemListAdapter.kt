/*
 * Shows membership products in a RecyclerView, with subscriptions listed ahead of one-time
 * purchases. setProducts filters the incoming list by product type, drops duplicates and fixes the
 * order. getItemViewType then picks a layout for each position, and onCreateViewHolder inflates
 * it. onBindViewHolder hands each bundle to ProductViewHolder.bind, along with whether any listed
 * product is subscribed and whether the bundle is the first of its type, which decides if the type
 * title shows. bind resets every view it touches. It then chooses prices, card styling,
 * description text and the purchase button image from the product's subscription, login and
 * binding flags.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.content.Context
import android.graphics.Color
import android.graphics.Paint
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.core.view.isGone
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.google.android.material.card.MaterialCardView

import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Product
import kr.co.sysavan.pinkfongid.membership.data.ProductDetail
import kr.co.sysavan.pinkfongid.membership.util.Common.logd
import kr.co.sysavan.sscore.SSCoreUtils

/**
 * onClickPurchase is passed to every holder and receives the bundle whose purchase button was
 * tapped.
 */
internal class ProductItemListAdapter(
  private val onClickPurchase: (ProductBundle<*>) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

  /**
   * The values must match what getItemViewType returns and what onCreateViewHolder checks; fromInt
   * throws NoSuchElementException for any other number, because it uses first.
   */
  enum class ViewType(val value: Int) {
    ITEM_SUBSCRIPTION(0), ITEM_NON_CONSUMABLE(1);

    companion object {
      fun fromInt(value: Int) = values().first { it.value == value }
    }
  }

  /**
   * The strings are compared with product.type, both in isSubscription and in getFirstItem.
   */
  enum class ItemType(val value: String) {
    SUBSCRIPTION("total-subs"), NON_CONSUMABLE("nc-item");
  }

  /**
   * Both item layouts share this holder, so each of them must contain every view id looked up
   * below.
   */
  class ProductViewHolder(
    view: View,
    private val context: Context,
    private val onClickPurchase: (ProductBundle<*>) -> Unit
  ) : RecyclerView.ViewHolder(view) {
    private val productItemCard = view.findViewById<MaterialCardView>(R.id.product_item_card)
    private val productItemTypeTitle = view.findViewById<TextView>(R.id.product_type_title)
    private val productItemTitle = view.findViewById<TextView>(R.id.item_title)
    private val productItemSticker = view.findViewById<ImageView>(R.id.product_sticker)
    private val productItemOriginPrice = view.findViewById<TextView>(R.id.item_origin_price)
    private val productItemDiscountRatio = view.findViewById<TextView>(R.id.item_discount_ratio)
    private val productItemDiscountRatioArrow =
      view.findViewById<ImageView>(R.id.item_discount_ratio_arrow)
    private val productItemPrice = view.findViewById<TextView>(R.id.item_price)
    private val productItemThumbnail = view.findViewById<ImageView>(R.id.item_thumbnail)
    private val productDescription = view.findViewById<TextView>(R.id.item_description)
    private val productItemBubble = view.findViewById<ImageView>(R.id.product_bubble)
    private val productItemPurchase = view.findViewById<ImageView>(R.id.item_purchase)

    private fun isAnnualSubscription(item: ProductBundle<*>): Boolean {
      // A subscriptionPeriod containing the ISO 8601 one-year period P1Y counts as annual, and so
      // does one containing the Amazon enum's P1Y period string; anything else, including a null
      // saleDetail or period, gives false.
      if (item.product.saleDetail?.subscriptionPeriod?.contains("P1Y") == true) {
        return true
      }
      if (item.product.saleDetail?.subscriptionPeriod?.contains(ProductDetail.Amazon.SubscriptionPeriod.P1Y.period) == true) {
        return true
      }
      return false
    }

    fun bind(
      isSubscribedUser: Boolean,
      isSubscription: Boolean,
      item: ProductBundle<*>,
      hasTypeTitle: Boolean
    ) {
      productItemTypeTitle.isVisible = hasTypeTitle
      context.getString(R.string.discount_ratio)

      productItemTitle.text = item.product.title
      // A TextView only scrolls a marquee-ellipsized title while it is selected.
      productItemTitle.isSelected = true
      // Strike-through is added to the flags the text already has, such as anti-aliasing.
      productItemOriginPrice.setPaintFlags(productItemOriginPrice.paintFlags or Paint.STRIKE_THRU_TEXT_FLAG)

      // A recycled holder may have hidden these for an earlier item, so each bind sets them again;
      // a discount with no rate shows no ratio.
      val discountRate = item.checkDiscountRate()
      // The original price, ratio and arrow hide when the bundle asks for it or when there is no
      // original price. For example, original price "10" with a null rate shows the struck-through
      // price but hides the ratio and arrow.
      if (item.isOriginalPriceInvisible()) {
        productItemOriginPrice.isGone = true
        productItemDiscountRatio.isGone = true
        productItemDiscountRatioArrow.isGone = true
      } else if (item.product.originalDetail?.price.isNullOrBlank()) {
        productItemOriginPrice.isGone = true
        productItemDiscountRatio.isGone = true
        productItemDiscountRatioArrow.isGone = true
      } else {
        productItemOriginPrice.isGone = false
        productItemDiscountRatio.isGone = discountRate == null
        productItemDiscountRatioArrow.isGone = discountRate == null
      }

      // The origin price and ratio texts are only refreshed when a sale price exists; otherwise
      // they keep whatever text the holder had.
      if (item.product.saleDetail?.price.isNullOrBlank()) {
        productItemPrice.isGone = true
      } else {
        productItemPrice.isGone = false
        productItemOriginPrice.text = item.product.originalDetail?.price
        productItemDiscountRatio.text =
          context.getString(R.string.discount_ratio, discountRate)
        productItemPrice.text = item.product.saleDetail?.price
      }

      // The placeholder image depends on the list kind, and a failed load shows the load-fail
      // image instead.
      Glide.with(context)
        .load(item.product.thumbnail?.medium)
        .placeholder(
          if (isSubscription)
            R.drawable.membership_product_subscription_thumbnail_default
          else
            R.drawable.membership_product_purchase_thumbnail_default
        )
        .error(R.drawable.product_img_load_fail_img)
        .into(productItemThumbnail)

      // Stress styling is reset for other products, as a recycled holder may carry it.
      if (item.product.isStress) {
        productItemCard.setStrokeColor(Color.parseColor("#FF6EAF"))
        productItemCard.strokeWidth = SSCoreUtils.dpToPx(1.8f)
        productDescription.isVisible = true
      } else {
        productItemCard.strokeWidth = 0
        productDescription.isVisible = false
      }

      // The bubble hides for every item once any listed product is subscribed, and also when this
      // product has no speech bubble.
      productItemBubble.isGone = isSubscribedUser || item.product.isSpeechBubble.not()

      logd("Membership") {
        "Period: ${item.product.saleDetail?.subscriptionPeriod} - ${item.product.title}"
      }

      // Only a subscribed annual product gets a different text: the subscribed text when logged
      // in, or the login text when not. Every other case gets the cancel text.
      productDescription.setText(when {
        item.product.isSubscribed -> {
          if (isAnnualSubscription(item)) {
            if (item.isLoggedIn)
              R.string.membership_item_subscribed_description
            else
              R.string.membership_item_login_description
          } else {
            R.string.membership_item_cancel_description
          }
        }
        else -> R.string.membership_item_cancel_description
      })

      // Coming-soon wins over everything. For example, a subscribed subscription product, logged
      // in and bound to the current id, shows the current-plan image if
      // isBindingTotalSubsByOtherStore is true and the subscribed image otherwise.
      val purchaseButtonBackground = when {
        item.product.isScheduledSale() -> {
          R.drawable.membership_btn_comningsoon
        }
        item.product.isSubscribed -> {
          if (isSubscription) {
            if (item.isLoggedIn) {
              if (item.product.isBindingCurrentId) {
                if (item.product.isBindingTotalSubsByOtherStore()) {
                  R.drawable.membership_btn_currentplan_subscription
                } else {
                  R.drawable.membership_btn_subscribed
                }
              } else {
                R.drawable.membership_btn_subscribe
              }
            } else {
              // When logged out, an owned subscription shows the subscribe image and an unowned
              // one shows get-benefits.
              if (item.product.hasOwnerUID) R.drawable.membership_btn_subscribe else R.drawable.membership_btn_getbenefits
            }
          } else {
            if (item.isLoggedIn) {
              if (item.product.isBindingCurrentId) {
                if (item.product.isBindingTotalSubsByOtherStore()) {
                  R.drawable.membership_btn_currentplan_inapp
                } else {
                  R.drawable.membership_btn_purchased
                }
              } else {
                R.drawable.membership_btn_purchase
              }
            } else {
              // The order matters here: binding to the current id is checked before ownership, so
              // a product with both flags shows purchased.
              if (item.product.isBindingCurrentId) R.drawable.membership_btn_purchased
              else if (item.product.hasOwnerUID) R.drawable.membership_btn_currentplan_inapp
              else if (item.product.isSubscribed) R.drawable.membership_btn_purchased
              else R.drawable.membership_btn_purchase
            }
          }
        }
        else -> {
          // Unsubscribed subscription products always show subscribe; for one-time items, binding
          // or a subscribed flag shows purchased.
          if (isSubscription) {
            R.drawable.membership_btn_subscribe
          } else {
            if (item.product.isBindingCurrentId) R.drawable.membership_btn_purchased
            else if (item.product.hasOwnerUID) R.drawable.membership_btn_purchase
            else if (item.product.isSubscribed) R.drawable.membership_btn_purchased
            else R.drawable.membership_btn_purchase
          }
        }
      }
      productItemPurchase.setBackgroundResource(purchaseButtonBackground)

      // Subscribed products never show a sticker. When logged in but not bound to the current id,
      // this repeats the price hiding that was done earlier, overriding the visibility set above.
      if (item.product.isSubscribed) {
        productItemSticker.isGone = true
        if (isSubscription) {
          if (item.isLoggedIn && item.product.isBindingCurrentId.not()) {
            productItemOriginPrice.isGone = true
            productItemDiscountRatio.isGone = true
            productItemDiscountRatioArrow.isGone = true
          }
        } else {
          if (item.isLoggedIn && item.product.isBindingCurrentId.not()) {
            productItemOriginPrice.isGone = true
            productItemDiscountRatio.isGone = true
            productItemDiscountRatioArrow.isGone = true
          }
        }
      } else {
        // Unknown badge strings set background 0, which clears the sticker image; a null badge
        // leaves it untouched.
        item.product.badge?.let { badge ->
          productItemSticker.setBackgroundResource(
            when (badge) {
              "most popular" -> R.drawable.membership_sticker_mostpopular
              "best value" -> R.drawable.membership_sticker_bestvalue
              "best" -> R.drawable.membership_sticker_best
              "sale" -> R.drawable.membership_sticker_sale
              else -> 0
            }
          )
        }
      }

      // The listener is set again on each bind so a tap reports the item now shown, not one the
      // holder showed before.
      productItemPurchase.setOnClickListener { onClickPurchase(item) }
    }
  }

  /**
   * setProducts is the only writer, and it sends no change notification itself.
   */
  private val products = mutableListOf<DrawableProduct>()

  /**
   * Any view type other than the two ViewType values throws IllegalArgumentException.
   */
  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
    return when {
      viewType == ViewType.ITEM_SUBSCRIPTION.value -> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.content_product_subscription_item, parent, false)
        ProductViewHolder(view, parent.context, onClickPurchase)
      }
      viewType == ViewType.ITEM_NON_CONSUMABLE.value -> {
        val view = LayoutInflater.from(parent.context)
          .inflate(R.layout.content_product_non_consumable_item, parent, false)
        ProductViewHolder(view, parent.context, onClickPurchase)
      }
      else -> throw IllegalArgumentException()
    }
  }

  override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
    // Items that are not ProductBundle are skipped without binding.
    val item = products[position]
    when (item) {
      is ProductBundle<*> -> {
        when {
          // The two calls differ only in the type used to decide whether this item is the first of
          // its group and so shows the type title.
          item.isSubscription() -> (holder as ProductViewHolder).bind(
            isSubscribedUser(),
            item.isSubscription(),
            item,
            item.getFirstItem(ItemType.SUBSCRIPTION)
          )
          else -> (holder as ProductViewHolder).bind(
            isSubscribedUser(),
            item.isSubscription(),
            item,
            item.getFirstItem(ItemType.NON_CONSUMABLE)
          )
        }
      }
    }
  }

  /**
   * Every item must be a ProductBundle, or the cast throws ClassCastException. A null list leaves
   * the adapter empty, and items of any other type are dropped. toSet removes equal bundles, and
   * subscriptions are added before non-consumables.
   */
  fun setProducts(items: List<DrawableProduct>?) {
    products.clear()

    val subscriptions = items?.filter {
      val product = it as ProductBundle<*>
      product.product.type == Product.Interactive.Type.TotalSubs.value ||
        product.product.type == Product.Ptv.Type.TotalSubs.value ||
        product.product.type == Product.Ptv.Type.PtvSubs.value
    }?.toSet() ?: listOf()

    val nonConsumables = items?.filter {
      val product = it as ProductBundle<*>
      product.product.type == Product.Interactive.Type.NcItem.value
    }?.toSet() ?: listOf()

    products.addAll(subscriptions)
    products.addAll(nonConsumables)
  }

  // 여러가지 type 으로 나뉘면 해당 type 마다
  // 첫 번째 item 인지 구분해서 title 보이도록 설정해야됨
  override fun getItemViewType(position: Int): Int {
    // The layout choice matches the same isSubscription test that onBindViewHolder uses; a
    // non-bundle item throws NoWhenBranchMatchedException.
    return when (val item = products[position]) {
      is ProductBundle<*> -> {
        when {
          item.isSubscription() -> ViewType.ITEM_SUBSCRIPTION.value
          else -> ViewType.ITEM_NON_CONSUMABLE.value
        }
      }
      else -> throw NoWhenBranchMatchedException()
    }
  }

  override fun getItemCount() = products.size

  /**
   * This scans the whole list on every bind, so it is true for every row as soon as one product is
   * subscribed.
   */
  private fun isSubscribedUser() = products.any { (it as ProductBundle<*>).product.isSubscribed }

  /**
   * The types that setProducts files as subscriptions: "total-subs", and Ptv's "subs".
   */
  private fun ProductBundle<*>.isSubscription() =
    product.type == ItemType.SUBSCRIPTION.value || product.type == Product.Ptv.Type.PtvSubs.value

  /**
   * This compares by equality with the first product whose type equals type.value; first throws
   * NoSuchElementException when no product has that type.
   */
  private fun ProductBundle<*>.getFirstItem(type: ItemType) =
    this == products.first { (it as ProductBundle<*>).product.type == type.value }

}
