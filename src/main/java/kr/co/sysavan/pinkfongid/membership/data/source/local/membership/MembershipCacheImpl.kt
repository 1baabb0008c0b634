/*
 * Keeps membership data in Storage under versioned keys, with owned items stored as Gson JSON.
 * Owned items are served only while the offline expiry, in seconds, is set and not yet past, so
 * setOfflineExpiresDate must be called with a future value before cached items can be read.
 * Owned-item reads and writes and expiry writes share the instance lock; token accessors and
 * expiry reads do not.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local.membership

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kr.co.sysavan.pinkfongid.membership.data.OwnedItem
import kr.co.sysavan.pinkfongid.membership.data.filterActive
import kr.co.sysavan.pinkfongid.membership.data.source.local.Storage
import kr.co.sysavan.pinkfongid.membership.util.Common

internal class MembershipCacheImpl(
    private val storage: Storage
) : MembershipCache {

    companion object {
        const val OWNED_ITEM = "owned_item_v2"
        const val TOKEN_HASH = "token_hash_v2"
        const val RG_TOKEN = "rg_token_v2"
        const val OFFLINE_EXPIRES_DATE = "offline_expires_date_v2"
    }

    private val gson = Gson()

    @Suppress("UNCHECKED_CAST")
    @Synchronized
    override fun getOwnedItems(): List<OwnedItem>? {
        // A missing or past expiry also deletes the stored list, so reads stay null even if the
        // expiry is extended afterwards.
        if (isExpiredOwnedItem()) {
            storage.setString(OWNED_ITEM, null)
            return null
        }
        val string = storage.getString(OWNED_ITEM, null)
        return if (string != null) {
            val type = TypeToken.getParameterized(List::class.java, OwnedItem::class.java).type
            val ownedItems = try {
                // The stored text "null" (see setOwnedItems) reads back as no list.
                gson.fromJson<List<OwnedItem>?>(string, type).also {
                    Common.logd { "[Local owned item] $it" }
                } ?: return null
            } catch (e: Exception) {
                e.printStackTrace()
                // Unparseable JSON is erased so the same parse failure does not recur on every
                // read.
                storage.setString(OWNED_ITEM, null)
                return null
            }
            // Callers get the filtered list; when the count is unchanged, storage is not
            // rewritten.
            ownedItems.filterActive().let {
                // Drop expired entries from the stored copy as well
                if (ownedItems.size != it.size) {
                    storage.setString(OWNED_ITEM, gson.toJson(it))
                }
                it
            }
        } else {
            Common.logd { "[Local owned item] is null" }
            null
        }
    }

    @Synchronized
    override fun setOwnedItems(value: List<OwnedItem>?) {
        val string = gson.toJson(value)
        storage.setString(OWNED_ITEM, string)
    }

    override fun getRgToken(): String? {
        return storage.getString(RG_TOKEN, null)
    }

    override fun setRgToken(value: String?) {
        storage.setString(RG_TOKEN, value)
    }

    override fun getTokenHash(): String? {
        return storage.getString(TOKEN_HASH, null)
    }

    override fun setTokenHash(value: String?) {
        storage.setString(TOKEN_HASH, value)
    }

    override fun isRegister(tokenHash: String): Boolean {
        // No stored hash counts as not registered; otherwise the match must be exact.
        return storage.getString(TOKEN_HASH, null)?.let {
            tokenHash == it
        } ?: false
    }

    override fun getOfflineExpiresDate(): Long {
        return storage.getLong(OFFLINE_EXPIRES_DATE, -1)
    }

    @Synchronized
    override fun setOfflineExpiresDate(value: Long) {
        storage.setLong(OFFLINE_EXPIRES_DATE, value)
    }

    private fun isExpiredOwnedItem(): Boolean {
        return storage.getLong(OFFLINE_EXPIRES_DATE, -1).let {
            if (it == -1L) {
                Common.logd { "[Is expired owned] null" }
                true
            } else {
                (it < (System.currentTimeMillis() / 1000)).also {
                    Common.logd { "[Is expired owned] owned item is expired? $it" }
                }
            }
        }
    }

    override fun clear() {
        // Owned items become the text "null", which getOwnedItems reads as no list, and an expiry
        // of -1 marks it unset.
        setOwnedItems(null)
        setOfflineExpiresDate(-1)
        setRgToken(null)
        setTokenHash(null)
    }
}
