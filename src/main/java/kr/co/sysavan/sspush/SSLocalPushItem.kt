package kr.co.sysavan.sspush

import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.Random
import java.util.TimeZone

import kr.co.sysavan.sscore.ktx.put

import org.json.JSONObject

class SSLocalPushItem(
        var reqcode:Int,
        var firetime:Calendar,
        var msg:String,
        var data:String = "",
        var pictureUri :String = "",
        var title:String = "",
        var silentMode:Boolean = false,
        var noti_id:Int = Random().nextInt(),
) {

    fun setPictureUrl(url: String) {
        pictureUri = url
    }
    fun setPictureFromAsset(assetName: String) {
        // file:///android_asset/<assetName>
        pictureUri = "file:///android_asset/${assetName.trimStart('/')}"
    }
    fun setPictureFromFile(file: File) {
        // Gives a file: URI string, the same form the asset setter builds.
        pictureUri = file.toURI().toString()
    }

    fun toJsonObject():JSONObject {

        // Keys here must match those read in fromJsonObject; the picture is stored under
        // "picturepath".
        return JSONObject().put(
                "reqcode" to reqcode,
                "firetime" to DateFormat.format( firetime.time ),
                "msg" to msg,
                "data" to data,
                "picturepath" to pictureUri,
                "silentmode" to silentMode,
                "noti_id" to noti_id,
                "title" to title,
        )
    }

    companion object {
        /**
         * Firetime is stored as GMT "yyyyMMddHHmmss" with Locale.US, so a stored value reads back
         * the same on any device zone or locale, e.g. 20240101093000. A new one is made for each
         * use: SimpleDateFormat is not thread-safe, and alarms that go off together are read at once.
         */
        private val DateFormat get() = SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply {
            timeZone = TimeZone.getTimeZone("GMT")
        }
        fun fromJsonObject(jobj: JSONObject): SSLocalPushItem {
            // "reqcode" is required: getInt throws when it is absent, unlike the optional fields
            // below.
            val reqcode = jobj.getInt("reqcode")
            val firetime = Calendar.getInstance().apply {
                // Throws if "firetime" is missing or unparseable; the parsed instant is put into a
                // Calendar in the device's default zone.
                time = DateFormat.parse( jobj.getString("firetime") )!!
            }
            val msg = jobj.optString("msg", "")
            val data = jobj.optString("data", "")
            val picturepath = jobj.optString("picturepath", "")
            val silentmode = jobj.optBoolean("silentmode", false)
            // A missing "noti_id" becomes 0 instead of a fresh random id, so such items share one
            // id.
            val notiId = jobj.optInt("noti_id", 0)
            val title = jobj.optString("title", "")
            return SSLocalPushItem(reqcode, firetime, msg, data, picturepath, title, silentmode, notiId)
        }
    }

}
