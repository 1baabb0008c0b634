package kr.co.sysavan.pinkfongid.membership.data

/**
 * Sale ids come first, then original-price ids. Products missing either id add nothing, and
 * duplicate ids are kept.
 */
fun List<Product>.allProducts(): List<String> {
    if (this.isEmpty()) return emptyList()
    val salePriceIds = this.mapNotNull { it.inApp?.product }
    val originalPriceIds = this.mapNotNull { it.originalPriceInApp?.product }
    return salePriceIds + originalPriceIds
}

/**
 * Fills details on the products in place and returns nothing. Each slot is set once, so the first
 * matching item wins and later matches are ignored. An item is checked against the sale id first
 * and goes to the original slot only if it was not taken as the sale detail.
 */
fun List<Product>?.mergePrice(items: List<ProductDetail>) {
    if (this.isNullOrEmpty() || items.isEmpty()) return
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
    // A null or empty list counts as having no subscription. All the checks below share this rule.
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        if (product.isBindingTotalSubsByAnyId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product>?.hasTotalSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        if (product.isBindingTotalSubsByOtherId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product>?.hasTotalSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (product in this) {
        if (product.isBindingTotalSubsByCurrentId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 사용자가 구매한 구독 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubs(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        if (ptv.isBindingPtvSubsByAnyId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubsInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        if (ptv.isBindingPtvSubsByOtherId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 다른 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasAnySubsInOtherId(): Boolean {
    // True if any entry is bound by another id through either its ptv or its total subscription.
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        if (ptv.isBindingPtvSubsByOtherId || ptv.isBindingTotalSubsByOtherId) return true
    }
    return false
}

/**
 * 전체 상품에 대해 현재 id 로 구매한 구독 존재 여부를 확인한다.
 */
fun List<Product.Ptv>?.hasPtvSubsInCurrentId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (ptv in this) {
        if (ptv.isBindingPtvSubsByCurrentId) return true
    }
    return false
}


/**
 * True if any interactive product holds an nc item bound by another id.
 */
fun List<Product.Interactive>?.hasNcItemInOtherId(): Boolean {
    if (this.isNullOrEmpty()) return false
    for (interactive in this) {
        if (interactive.isBindingNcItemByOtherId) return true
    }
    return false
}

/**
 * Matches on the sale id (inApp) only, never on the original-price id, and returns the first
 * match. Returns null when nothing matches.
 */
fun <T : Product> List<T>?.getProduct(product: String): T? {
    if (this.isNullOrEmpty()) return null
    for (item in this) {
        if (item.inApp?.product == product) return item
    }
    return null
}
