/*
 * Tags that name the product, popup and hidden fragments.
 */
package kr.co.sysavan.pinkfongid.membership.ui

const val PRODUCT_FRAGMENT = "product_fragment"
const val POPUP_FRAGMENT = "popup_fragment"
const val HIDDEN_FRAGMENT = "hidden_fragment"
