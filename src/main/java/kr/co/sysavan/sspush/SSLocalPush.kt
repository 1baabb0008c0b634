/*
 * Schedules local notifications with AlarmManager and shows them when each alarm fires.
 * reserveLocalPush stores the item as JSON in a private SharedPreferences file keyed by its
 * reqcode, then sets a broadcast alarm whose PendingIntent uses that reqcode as both its action
 * and its request code. When the alarm fires, onReceive parses the action back into the reqcode,
 * reloads the item from storage, hands it to SSPushMsgHandler and deletes the stored entry.
 * Cancelling rebuilds a matching PendingIntent from the reqcode, so AlarmManager can find and drop
 * the alarm, and then removes the stored entry.
 */
package kr.co.sysavan.sspush

import android.Manifest
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import java.io.File
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kr.co.sysavan.sscore.SSCoreUtils
import kr.co.sysavan.sscore.SSLogger
import kr.co.sysavan.sscore.SSShared
import org.json.JSONObject

/**
 * 클래스 이름 그대로 local push 를 등록하는데 사용한다.
 */

class SSLocalPush: BroadcastReceiver() {

    // 알람 시간에 호출되어 저장된 로컬푸시 항목을 노티로 처리한다.
    override fun onReceive(ctx: Context?, intent: Intent?) {
        // goAsync lets the coroutine keep working after onReceive returns; pendingResult.finish()
        // below ends the broadcast once that work is done.
        val pendingResult = goAsync()

        SSShared.applicationScope.launch{
            try {
                var reqcode: Int
                var savedItem: SSLocalPushItem?
                if(intent?.action == null) throw Exception("intent.action is null")
                // The action holds the reqcode as a decimal string set in reserveLocalPush; a
                // non-numeric action throws NumberFormatException, which the catch below logs.
                reqcode = Integer.parseInt(intent.action)
                // The item is read from storage rather than from the intent extra, so an entry
                // that was cancelled or failed to parse gives null and no notification.
                savedItem = getFromDb(reqcode)
                if(savedItem == null) throw Exception("onReceive item = null")

                logger.debug("onReceive ${savedItem.toJsonObject()}")

                val extInfo = convertLocalPushItemToSSPushExtInfo(savedItem)
                val data = Bundle()         // getExtra 같은 데이터 보관 목적
                data.putString(INTENT_EXTRA_DATA_KEY, savedItem.toJsonObject().toString())
                SSPushMsgHandler.handleMessage(extInfo, savedItem.noti_id, data, "localpush", savedItem.silentMode)
                // The entry is removed only after handleMessage returns without throwing; after
                // any earlier exception it stays in storage.
                removeFromDb(reqcode)
            } catch (e: Exception) { logger.error("", e) }
            // finish runs on the main thread whether or not the work above failed, because the
            // catch covers every Exception.
            withContext(Dispatchers.Main) {
                try { pendingResult.finish() } catch (e: Throwable) { logger.error("???", e) }
            }
        }
    }

    companion object {

        private const val INTENT_EXTRA_DATA_KEY = "localpushinfo"

        internal val logger by lazy { SSLogger.getLogger {  } }
        /**
         * Each key is reqcode.toString() and each value is the item's JSON, so there is one entry
         * per reqcode and a later add with the same code overwrites the earlier one.
         */
        private val pref by lazy { SSShared.appctx.getSharedPreferences("localpushdb", Context.MODE_PRIVATE) }

        internal fun addToDb(item: SSLocalPushItem) {
            pref.edit().let {editor ->
                editor.putString(item.reqcode.toString(), item.toJsonObject().toString())
                editor.apply()
            }
        }
        internal fun removeFromDb(reqCode: Int) {
            pref.edit().let {editor->
                editor.remove(reqCode.toString())
                editor.apply()
            }
        }
        internal fun getFromDb(reqCode: Int): SSLocalPushItem? {
            val v = pref.getString(reqCode.toString(), null) ?: return null

            // A missing key has already returned null; stored JSON that cannot be parsed is
            // logged, deleted and also gives null.
            val result = runCatching {  SSLocalPushItem.fromJsonObject(JSONObject(v))  }
            if(result.isFailure) {
                logger.error("getFromDb parsing error")
                removeFromDb(reqCode) // 파싱 실패한 항목은 삭제
            }
            return result.getOrNull()
        }

        internal fun convertLocalPushItemToSSPushExtInfo(item: SSLocalPushItem): SSPushExtInfo {
            val title = item.title
            val text = item.msg
            // A blank value becomes "", while an absolute path such as "/sdcard/a.png" becomes
            // "file:/sdcard/a.png". Any other string passes through unchanged.
            val image = if(item.pictureUri.isBlank()) ""
            else if(item.pictureUri.startsWith("/")) File(item.pictureUri).toURI().toString()   // 절대 경로인 경우 file URI 로 변환
            // relpath 로 보면 된다.
            else item.pictureUri
            return SSPushExtInfo(0, image, title, text)
        }

        // 등록된 로컬푸시 리스트를 받아간다.
        @Deprecated(message = "use getReservedLocalPushes()")
        @JvmStatic
        fun getRegisteredLocalPushes(): List<SSLocalPushItem> {
            return getReservedLocalPushes()
        }
        fun getReservedLocalPushes(): List<SSLocalPushItem> {
            // Every stored value is parsed. Values that fail to parse or cast are logged and
            // skipped, but unlike in getFromDb they are not deleted. The list order follows the
            // SharedPreferences map.
            return pref.all.values.mapNotNull { v ->
                val result = runCatching {  SSLocalPushItem.fromJsonObject(JSONObject(v as String)) }
                result.exceptionOrNull()?.let {
                    logger.warning("..", it)
                }
                result.getOrNull()
            }.toList()
        }

        @Deprecated("use reserveLocalPush()")
        @JvmStatic
        fun registerLocalPush(item: SSLocalPushItem) {
            reserveLocalPush(item)
        }

        fun reserveLocalPush(item: SSLocalPushItem) {
            // 알람매니저 등록 처리
            val c = SSShared.appctx
            val intent = Intent(c, SSLocalPush::class.java)
            intent.putExtra(INTENT_EXTRA_DATA_KEY, item.toJsonObject().toString())
            intent.action = item.reqcode.toString()     // reqcode 별로 intent 를 구분하기 위해 action 으로 사용
            // FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent that has the
            // same action and request code.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0 // 31 부터 mutability 플래그 지정이 필요하다.
            // reqcode 가 같은 요청은 나중에 등록된 것으로 덮어써진다.
            val pi = PendingIntent.getBroadcast(c, item.reqcode, intent, flags)

            // The item is saved before the alarm is set, so onReceive can find it when the alarm
            // fires.
            SSLocalPush.addToDb(item)
            val am = ContextCompat.getSystemService(c, AlarmManager::class.java)!!
            val hasExactAlarm = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) SSCoreUtils.hasPermission(Manifest.permission.SCHEDULE_EXACT_ALARM) else true // 31 미만은 true
            // Below API 23 a plain set is used. From API 23 on, the allow-while-idle variants are
            // used, and the exact one only when the exact-alarm permission is held.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.M)       am.set(AlarmManager.RTC_WAKEUP, item.firetime.timeInMillis, pi)
            else {
                if(hasExactAlarm)
                    am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.firetime.timeInMillis, pi)  // doze 모드에서도 정해진 시간에 동작하게끔 하는 함수.
                else
                    am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, item.firetime.timeInMillis, pi)       // 그냥 deferable
            }
        }

        fun cancelLocalPush(item: SSLocalPushItem) {
            cancelLocalPush(item.reqcode)
        }

        @Deprecated("use cancelLocalPush()")
        @JvmStatic
        fun unregisterLocalPush(reqCode: Int)
        {
            cancelLocalPush(reqCode)
        }

        fun cancelLocalPush(reqCode: Int)
        {
            val c = SSShared.appctx
            val item = getFromDb(reqCode)
            item?: return // 등록된 항목이 없으면 무시한다.
            val intent = Intent(c, SSLocalPush::class.java)
            intent.action = reqCode.toString()     // 등록 시와 같은 action 으로 PendingIntent 를 찾는다.
            // The flags leave out FLAG_UPDATE_CURRENT. The lookup matches on component, action and
            // request code, the same as in reserveLocalPush, and extras are not compared.
            val flags = if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0
            val pi = PendingIntent.getBroadcast(c, reqCode, intent, flags)
            val am = ContextCompat.getSystemService(c, AlarmManager::class.java)!!
            am.cancel(pi)

            removeFromDb(reqCode)
        }

        fun cancelAllLocalPushes() {
            // A list is taken first because each cancel removes entries from the same storage that
            // is being read.
            val lis = getReservedLocalPushes()
            lis.forEach { cancelLocalPush(it) }
        }

        // notiid 는 따로 받지 않는다.
        @Deprecated("use reserveLocalPush()")
        @JvmStatic
        fun registerLocalPush(reqCode: Int, fireTime: Calendar, msg: String) {
            // data defaults to "" and silentMode to false.
            registerLocalPush(reqCode, fireTime, msg, "", false)
        }
        @Deprecated("use reserveLocalPush()")
        @JvmStatic
        fun registerLocalPush(reqCode: Int, fireTime: Calendar, msg: String, data: String) {
            registerLocalPush(reqCode, fireTime, msg, data, false)
        }
        @Deprecated("use reserveLocalPush()")
        @JvmStatic
        fun registerLocalPush(reqCode: Int, fireTime: Calendar, msg: String, data: String = "", silentMode: Boolean = false) {
            // The arguments go into an SSLocalPushItem, with silentMode passed by name, and the
            // item is then scheduled.
            reserveLocalPush(SSLocalPushItem(reqCode, fireTime, msg, data, silentMode = silentMode))
        }
    }
}
