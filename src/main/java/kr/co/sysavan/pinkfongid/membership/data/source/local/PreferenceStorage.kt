/*
 * Implements Storage on one app-private SharedPreferences file, opened through the application
 * context so no Activity is held. Each setter uses its own editor and apply(), so reads see a new
 * value at once while the disk write runs in the background.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

import android.content.Context
import android.content.SharedPreferences

internal class PreferenceStorage(private val context: Context) : Storage {

    companion object {
        private const val STORAGE_NAME = "awesome_membership_storage"
    }

    private val pref: SharedPreferences =
        context.applicationContext.getSharedPreferences(STORAGE_NAME, Context.MODE_PRIVATE)

    override fun setBoolean(tag: String, value: Boolean) {
        pref.edit().putBoolean(tag, value).apply()
    }

    override fun getBoolean(tag: String, defValue: Boolean): Boolean {
        return pref.getBoolean(tag, defValue)
    }

    override fun setString(tag: String, value: String?) {
        // A null value removes the key, so the next getString returns defValue.
        pref.edit().putString(tag, value).apply()
    }

    override fun getString(tag: String, defValue: String?): String? {
        return pref.getString(tag, defValue)
    }

    override fun setLong(tag: String, value: Long) {
        pref.edit().putLong(tag, value).apply()
    }

    override fun getLong(tag: String, defValue: Long): Long {
        return pref.getLong(tag, defValue)
    }
}
