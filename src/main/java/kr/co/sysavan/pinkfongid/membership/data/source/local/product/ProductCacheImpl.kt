/*
 * Persists the product page as Gson JSON, choosing the storage key and the concrete ProductPage
 * subtype from the server fixed at construction; a page that fails to parse is erased and read as
 * null.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.product

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.Config
import kr.co.sysavan.pinkfongid.membership.data.ProductPage
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage

internal class ProductCacheImpl(
    private val storage: Storage,
    private val server: Config.Server
) : ProductCache {

    private val gson = Gson()

    override fun getPage(): ProductPage? {
        // Every server other than Pinkfongtv shares the interactive key.
        val key = when (server) {
            is Config.Server.Pinkfongtv -> ProductCache.PTV_PRODUCT_PAGE
            else -> ProductCache.INTERACTIVE_PRODUCT_PAGE
        }
        // Deserialization needs the concrete subtype. A server that is neither Pinkfongtv nor
        // Interactive throws IllegalArgumentException here, outside the try, so the caller
        // receives it.
        return storage.getString(key, null)?.let { json ->
            val type = TypeToken.getParameterized(
                when (server) {
                    is Config.Server.Pinkfongtv -> ProductPage.Ptv::class.java
                    is Config.Server.Interactive -> ProductPage.Interactive::class.java
                    else -> throw IllegalArgumentException()
                }
            ).type
            try {
                gson.fromJson<ProductPage>(json, type)
            } catch (e: Exception) {
                e.printStackTrace()
                storage.setString(key, null)
                null
            }
        }
    }

    override fun setPage(value: ProductPage?) {
        val key = when (server) {
            is Config.Server.Pinkfongtv -> ProductCache.PTV_PRODUCT_PAGE
            else -> ProductCache.INTERACTIVE_PRODUCT_PAGE
        }
        // A null page is stored as the text "null", which Gson reads back as null.
        storage.setString(key, gson.toJson(value))
    }

    override fun isPreLive(): Boolean {
        return storage.getBoolean(ProductCache.PRE_LIVE_MODE, false)
    }

    override fun setPreLive(value: Boolean) {
        storage.setBoolean(ProductCache.PRE_LIVE_MODE, value)
    }

    override fun clear() {
        // Only the page is reset; the pre-live flag keeps its value.
        setPage(null)
    }
}
