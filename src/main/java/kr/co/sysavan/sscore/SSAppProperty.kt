package kr.co.sysavan.sscore

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import java.util.HashSet
import kotlin.jvm.JvmStatic

/**
 * 애플리케이션 속성값을 관리합니다.
 *
 * key 와 value 는 모두 문자열 형태로 관리합니다.
 * key 는 소문자로 자동 변환되어 저장되며, 모든 key 에 대한 조작은 소문자로만 처리됩니다.
 *
 * 다음의 경우는 속성값을 변경하지 않습니다.
 * - 새로운 value 가 null 인 경우
 * - 기존 value 와 새로운 value 가 동일한 경우
 *
 * 속성값이 변경되면 등록된 리스너들에게 이를 알립니다.
 */
object SSAppProperty {

    fun interface SSAppPropertyOnChangeListener {
        fun onChangedSSAppPropertyValue(key: String, newValue: String, oldValue: String)
    }

    private val logger by lazy {
        SSLogger.getLogger {
        }
    }

    private val listeners: HashSet<SSAppPropertyOnChangeListener> = hashSetOf()

    @Synchronized
    fun addSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
        listeners.add(listener)
    }

    @Synchronized
    fun removeSSAppPropertyOnChangeListener(listener: SSAppPropertyOnChangeListener) {
        listeners.remove(listener)
    }

    @Synchronized
    private fun notifyChanged(key: String, newValue: String, oldValue: String) {
        listeners.forEach { listener ->
            if (newValue != oldValue) { // 값이 변경되는 경우만 알림
                listener.onChangedSSAppPropertyValue(key, newValue, oldValue)
            }
        }
    }

    private val prefs: SharedPreferences by lazy {
        SSShared.appctx.getSharedPreferences("sspatcher_app_property", Context.MODE_PRIVATE)
    }

    /** 기존 저장 값을 모두 제거하고 Property 변경 이벤트를 발생시킵니다. */
    @Synchronized
    fun clearProps() {
        // Every stored key is reported as changing to an empty string before the store is cleared;
        // a non-string value fails the cast and is skipped silently.
        prefs.all.forEach { (key, oldValue) ->
            try {
                notifyChanged(key, "", oldValue as String)
            } catch (ex: ClassCastException) {
                // nop
            }
        }
        prefs.edit {
            clear()
        }
    }


    /** 특정 속성값을 직접 설정합니다. (null 은 설정 불가능하며, key 는 자동 소문자 변환됩니다 */
    @Synchronized
    @JvmStatic
    fun setProp(key: String, value: String) {
        val keyName = key.lowercase()
        // A missing key reads as empty, so listeners see an empty old value for a first write.
        val oldValue = (prefs.getString(keyName, "") ?: "")

        prefs.edit {
            // The value is written even when unchanged; only the notification is suppressed.
            putString(keyName, value)
        }

        notifyChanged(keyName, value, oldValue)

        logger.debug("setAppProperty: ${keyName}=${value}")
    }

    /** 특정 속성값을 읽습니다. 값이 없는 경우 defaultValue 를 반환합니다. (key 는 자동 소문자 변환됩니다 */
    @Synchronized
    @JvmStatic
    @JvmOverloads
    fun getProp(key: String, defaultValue: String = ""): String {
        val keyName = key.lowercase()
        // A stored null or a null default both come back as an empty string.
        return prefs.getString(keyName, defaultValue) ?: ""
    }

    private const val K_PAIDUSER = "paid_user"
    var propPaidUser: Boolean
        get() {
            // Anything other than exactly "paid", including a missing key, counts as not paid.
            return "paid" == getProp(K_PAIDUSER, "free")
        }
        set(value) {
            setProp(K_PAIDUSER, if (value) "paid" else "free")
        }

    private const val K_LINKED_POPUP_EVENT_ID_PREFIX = "sspatcher_linked_popup_event_id_prefix"
    var propLinkedPopupEventIdPrefix: String
        get() {
            return getProp(K_LINKED_POPUP_EVENT_ID_PREFIX)
        }
        set(value) {
            setProp(K_LINKED_POPUP_EVENT_ID_PREFIX, value)
        }

    private const val K_LINKED_POPUP_EVENT_EXPIRED_TIME = "sspatcher_linked_popup_expired_time"
    var propLinkedPopupEventExpiredTime: Long
        get() {
            // Throws NumberFormatException if the stored text is not a valid Long, for example an
            // empty string written through setProp.
            return getProp(K_LINKED_POPUP_EVENT_EXPIRED_TIME, "0").toLong()
        }
        set(value) {
            setProp(K_LINKED_POPUP_EVENT_EXPIRED_TIME, value.toString())
        }


}
