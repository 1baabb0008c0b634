/*
 * Key-value contract for primitive settings, where each getter returns its defValue when nothing
 * is stored under the tag.
 */
package kr.co.sysavan.pinkfongid.membership.data.source.local

internal interface Storage {
    fun setBoolean(tag: String, value: Boolean)
    fun getBoolean(tag: String, defValue: Boolean): Boolean
    fun setString(tag: String, value: String?)
    fun getString(tag: String, defValue: String?): String?
    fun setLong(tag: String, value: Long)
    fun getLong(tag: String, defValue: Long): Long
}
