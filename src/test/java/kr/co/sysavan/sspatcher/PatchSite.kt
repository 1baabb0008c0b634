package kr.co.sysavan.sspatcher

import java.io.File
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject
import stubs.PatchServer

/** The patch server's folder as a test lays it out: files, the list data and the version config. */
class PatchSite(private val server: PatchServer) {
    /**
     * The digest is written as lowercase hex, two digits per byte, in the form the list data
     * carries.
     */
    fun md5(text: String) = MessageDigest.getInstance("MD5").digest(text.toByteArray()).joinToString("") { "%02x".format(it) }

    /**
     * Parent folders are created, so nested paths such as "songs/a.txt" can be written.
     */
    fun file(path: String, text: String) = File(server.root, path).apply { parentFile!!.mkdirs(); writeText(text) }

    /** The list data names each file with the MD5 it should have; the app's listener reads it. */
    fun listData(vararg files: Triple<String, String, String>): String {
        val list = JSONArray(files.map { (path, md5, local) -> JSONObject().put("url", server.url + path).put("md5", md5).put("path", local) })
        // It is also saved as list.json, which version() reads for its checksum. listData must
        // therefore come before version().
        return JSONObject().put("data", JSONObject().put("files", list)).toString().also { file("list.json", it) }
    }

    fun version(appVersion: Double = 1.0, forceUpdate: Boolean = false, events: JSONArray = JSONArray()) {
        val list = File(server.root, "list.json").readText()
        file("version/sample_android_googlemarket_phone", JSONObject()
            .put("listdata", JSONObject().put("url", server.url + "list.json").put("checksum", md5(list)))
            .put("app_info", JSONObject().put("version", appVersion).put("force_update", if (forceUpdate) 1 else 0).put("notice", "A new version is out"))
            .put("event", events).toString())
    }

    companion object {
        /** The app's part: it picks every file the list data names. */
        val pickAll = object : SSPatcher.OnCheckToBeUpdatedFileListener {
            override suspend fun onCheck(listData: kr.co.sysavan.sspatcher.vo.ListData, listToUpdate: SSPatcher.DownloadList) {
                val files = listData.jsonData.getJSONArray("files")
                // Every file is picked without checking anything. The patcher itself compares
                // MD5s.
                for (i in 0 until files.length()) files.getJSONObject(i).let {
                    listToUpdate.add(kr.co.sysavan.sspatcher.vo.DownloadElement(it.getString("url"), it.getString("md5"), it.getString("path")))
                }
            }
        }
    }
}
