/*
 * Stores push-module settings in a private SharedPreferences file, opened lazily from
 * SSShared.appctx on first use. Each typed setter reads the current value with a default that
 * cannot equal the new value, writes only when they differ, and returns whether a write was
 * queued; apply() makes the disk write asynchronous. Prop binds a key to a Kotlin class and routes
 * set and get to the matching typed method. The properties at the end declare each key with its
 * type through the reified prop helper. Every getter and setter on the object is @Synchronized.
 */
package kr.co.sysavan.sspush

import android.content.Context
import kr.co.sysavan.sscore.SSShared
import kotlin.reflect.KClass

object SSPushPref {
    private const val PREF_NAME = "kr.co.sysavan.sspush"

    /**
     * The lazy delegate first touches SSShared.appctx on the first read or write, so that context
     * must be set before any call here.
     */
    private val prefs by lazy {
        SSShared.appctx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
    }

    @JvmStatic
    @Synchronized
    fun setPref(key: String, value: String): Boolean {
        // The default "NOT" + value can never equal value, so a missing key always counts as
        // changed: saving "abc" reads the default "NOTabc", which differs, so it is stored and
        // true is returned.
        val old = prefs.getString(key, "NOT" + value)
        if (old != value) {
            val editor = prefs.edit()
            editor.putString(key, value)
            // 값이 같을 때는 저장하지 않고 넘어가기
            editor.apply()
            // True means a write was queued; false means the stored value already matched and
            // nothing was written.
            return true
        }
        return false
    }

    @JvmStatic
    @Synchronized
    fun getPref(key: String): String {
        // A missing key and a stored null both come back as "".
        return prefs.getString(key, "") ?: ""
    }

    @Synchronized
    fun getPrefFloat(key: String, defaultValue: Float): Float {
        return prefs.getFloat(key, defaultValue)
    }

    @Synchronized
    fun setPrefFloat(key: String, value: Float): Boolean {
        // The default value + 1f makes an absent key read as different: saving 2.5f reads 3.5f and
        // writes.
        val old = prefs.getFloat(key, value + 1f)
        if (old != value) {
            val editor = prefs.edit()
            editor.putFloat(key, value)
            // 값이 같을 때는 저장하지 않고 넘어가기
            editor.apply()
            return true
        }
        return false
    }

    @Synchronized
    fun getPrefInt(key: String, defaultValue: Int): Int {
        return prefs.getInt(key, defaultValue)
    }

    @Synchronized
    fun setPrefInt(key: String, value: Int): Boolean {
        // The default value + 1 still differs at the limit: Int.MAX_VALUE + 1 wraps to
        // Int.MIN_VALUE, so an absent key is written.
        val old = prefs.getInt(key, value + 1)
        if (old != value) {
            val editor = prefs.edit()
            editor.putInt(key, value)
            // 값이 같을 때는 저장하지 않고 넘어가기
            editor.apply()
            return true
        }
        return false
    }

    @Synchronized
    fun getPrefLong(key: String, defaultValue: Long): Long {
        return prefs.getLong(key, defaultValue)
    }

    @Synchronized
    fun setPrefLong(key: String, value: Long): Boolean {
        // The same value + 1 default as the Int setter; Long.MAX_VALUE wraps to Long.MIN_VALUE and
        // still differs.
        val old = prefs.getLong(key, value + 1)
        if (old != value) {
            val editor = prefs.edit()
            editor.putLong(key, value)
            // 값이 같을 때는 저장하지 않고 넘어가기
            editor.apply()
            return true
        }
        return false
    }

    @Synchronized
    fun getPrefBool(key: String, defaultValue: Boolean): Boolean {
        return prefs.getBoolean(key, defaultValue)
    }

    @Synchronized
    fun setPrefBool(key: String, b: Boolean): Boolean {
        // The default !b always differs from b, so an absent key is always written.
        val old = prefs.getBoolean(key, !b)
        if (old != b) {
            val editor = prefs.edit()
            editor.putBoolean(key, b)
            // 값이 같을 때는 저장하지 않고 넘어가기
            editor.apply()
            return true
        }
        return false
    }

    /**
     * Dispatch compares clasz against the five class literals; any other class throws
     * UnsupportedOperationException in both set and get.
     */
    class Prop<T>(private val key: String, private val clasz: KClass<*>) {
        fun set(value: T?): Boolean {
            // This is Kotlin's assert, which checks only when JVM assertions are on; a null value
            // fails isInstance.
            assert(clasz.isInstance(value))
            return when(clasz) {
                String::class -> setPref(key, value as String)
                Float::class -> setPrefFloat(key, value as Float)
                Boolean::class -> setPrefBool(key, value as Boolean)
                Int::class -> setPrefInt(key, value as Int)
                Long::class -> setPrefLong(key, value as Long)
                else -> throw UnsupportedOperationException("Not yet implemented")
            }
        }
        @Suppress("UNCHECKED_CAST")
        fun get(defaultValue: T): T {
            return when(clasz) {
                // The String branch ignores defaultValue and yields "" for a missing key.
                String::class -> getPref(key)
                Int::class -> getPrefInt(key, defaultValue as Int)
                Boolean::class -> getPrefBool(key, defaultValue as Boolean)
                Float::class -> getPrefFloat(key, defaultValue as Float)
                Long::class -> getPrefLong(key, defaultValue as Long)
                else -> throw UnsupportedOperationException("Not yet implemented")
            } as T;
        }
    }
    /**
     * Reified T supplies T::class, so prop<Boolean> stores Boolean::class, which is the literal
     * that the when branches in Prop compare against.
     */
    private inline fun <reified T> prop(key: String): Prop<T> {
        return Prop<T>(key, T::class)
    }

    val pushEnabled = prop<Boolean>("push_enabled")
    val paidUser = prop<Boolean>("paid_user")
    val campaignId = prop<String>("campaign_id_int")
    val lastSyncTime = prop<Long>("last_sync_time")
    val lastFullSyncTime = prop<Long>("last_full_sync_time")
    val adAllowed = prop<Boolean>("is_ad_allowed")
    val adAllowedConfirmTimestamp = prop<Long>("ad_allowed_confirm_timestamp")
    val pinkfongUserId = prop<Long>("pinkfong_user_id")
    val membershipRgToken = prop<String>("membership_rg_token")
}
