/*
 * Holds a store product's details behind one sealed type with an Amazon and a Google variant, both
 * exposing id, price, subscription period and type as plain strings. Each variant nests its own
 * period enum. Each enum entry builds a display label by joining a count with a string resource,
 * and gives the period length in months. Nothing here turns the string field into an enum entry,
 * so callers must do that mapping themselves.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.util.getString

/**
 * Being sealed, a when over ProductDetail can be exhaustive with just Amazon and Google and needs
 * no else branch.
 */
sealed class ProductDetail {
    abstract val productId: String
    abstract val price: String
    abstract val subscriptionPeriod: String
    abstract val type: String

    data class Amazon(
        override val productId: String,
        override val price: String,
        override val type: String,
        override val subscriptionPeriod: String,
    ) : ProductDetail() {

        /**
         * Each entry carries an English period text beside its code name, and getInt gives whole
         * months, e.g. P1M gives 1 and P1Y gives 12.
         */
        enum class SubscriptionPeriod(
            val period: String,
        ) {
            P1M("Monthly") {
                override fun getString(context: Context, language: String): String {
                    return "1" + getString(context, R.string.membership_period_month)
                }

                override fun getInt(): Int {
                    return 1
                }
            },
            P1Y("Annual") {
                override fun getString(context: Context, language: String): String {
                    // Because contains is used, tags such as "ja-JP" or "zh-TW" also match. For
                    // those languages the label is the bare year resource, and for any other
                    // language "1" is put in front of it.
                    return if (language.contains("ja") || language.contains("zh"))
                        getString(context, R.string.membership_period_year)
                    else "1" + getString(context, R.string.membership_period_year)
                }

                override fun getInt(): Int {
                    return 12
                }
            },

            /**
             * This semicolon closes the entry list so the abstract members below can follow.
             */
            ;

            abstract fun getString(context: Context, language: String): String
            abstract fun getInt(): Int
        }
    }

    /**
     * Every field has a default, so this can be built with no arguments; priceAmountMicros then
     * defaults to -1 and the strings to empty.
     */
    data class Google(
        override val price: String = "",
        val priceAmountMicros: Long = -1L,
        val priceCurrencyCode: String = "",
        override val productId: String = "",
        override val subscriptionPeriod: String = "",
        val title: String = "",
        override val type: String = ""
    ) : ProductDetail() {
        enum class SubscriptionPeriod {
            /**
             * A weekly period has no label and counts as 0 months, so it adds nothing when month
             * counts are summed.
             */
            P1W {
                override fun getString(context: Context, language: String) = ""
                override fun getInt() = 0
            },
            P1M {
                override fun getString(context: Context, language: String): String {
                    return "1" + getString(context, R.string.membership_period_month)
                }

                override fun getInt(): Int {
                    return 1
                }
            },
            /**
             * The label is the month count followed by the month resource, e.g. P2M gives "2" plus
             * that string, and getInt matches the count.
             */
            P2M {
                override fun getString(context: Context, language: String): String {
                    return "2" + getString(context, R.string.membership_period_month)
                }

                override fun getInt(): Int {
                    return 2
                }
            },
            P3M {
                override fun getString(context: Context, language: String): String {
                    return "3" + getString(context, R.string.membership_period_month)
                }

                override fun getInt(): Int {
                    return 3
                }
            },
            P6M {
                override fun getString(context: Context, language: String): String {
                    return "6" + getString(context, R.string.membership_period_month)
                }

                override fun getInt(): Int {
                    return 6
                }
            },
            /**
             * This follows the same ja/zh rule as the Amazon P1Y entry and likewise counts as 12
             * months.
             */
            P1Y {
                override fun getString(context: Context, language: String): String {
                    return if (language.contains("ja") || language.contains("zh"))
                        getString(context, R.string.membership_period_year)
                    else "1" + getString(context, R.string.membership_period_year)
                }

                override fun getInt(): Int {
                    return 12
                }
            };

            abstract fun getString(context: Context, language: String): String
            abstract fun getInt(): Int
        }
    }


}
