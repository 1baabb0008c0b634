/*
 * Holds the "data" object of a JSON document, parsed from a file, a string or a JSONObject. The
 * overloads chain file to text to JSONObject. The file and string forms return null for a null or
 * unreadable file or for invalid JSON. A missing or non-object "data" field gives an empty
 * JSONObject.
 */
package kr.co.sysavan.sspatcher.vo

import java.io.File
import kr.co.sysavan.sscore.ktx.readTextSafe
import org.json.JSONObject

data class ListData(
    val jsonData: JSONObject
) {
    companion object {

        fun parse(file: File?): ListData? {
            file?.readTextSafe()?.let { txt ->
                return parse(txt)
            }
            return null
        }

        fun parse(txt: String): ListData? {
            return runCatching { parse(JSONObject(txt)) }.getOrNull()
        }

        fun parse(jo: JSONObject): ListData {
            return ListData(jsonData = jo.optJSONObject("data") ?: JSONObject())
        }
    }

    private var cachedJsonData: String? = null

    @Deprecated("Use .jsonData")
    val data: String
        get() {
            // The string is built on first access and reused afterwards, so later changes to
            // jsonData do not appear in it.
            if (cachedJsonData == null) {
                cachedJsonData = jsonData.toString()
            }
            return cachedJsonData!!
        }
}
