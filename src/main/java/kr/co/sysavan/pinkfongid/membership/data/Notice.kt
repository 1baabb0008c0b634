/*
 * Gson model of a notice entry with id, title, description, last update date, status and display
 * sequence; the companion builds a one-item fallback list from string resources.
 */
package kr.co.sysavan.pinkfongid.membership.data

import android.content.Context
import com.google.gson.annotations.Expose
import com.google.gson.annotations.SerializedName
import kr.co.sysavan.pinkfongid.membership.R

data class Notice(
    @Expose
    @SerializedName("id")
    val id: Int,
    @Expose
    @SerializedName("title")
    val title: String,
    @Expose
    @SerializedName("description")
    val description: String,
    @Expose
    @SerializedName("latest_update_date")
    val latestUpdate: String,
    @Expose
    @SerializedName("status")
    val status: String = "live",
    @Expose
    @SerializedName("seq")
    val sequence: Int
) {
    companion object {
        fun makeDefault(context: Context): List<Notice> {
            val title = context.getString(R.string.default_notice_title_1_for_interactive)
            val desc = context.getString(R.string.default_notice_desc_1_for_interactive)
            // The fallback uses id and sequence 0 and passes empty date and status strings
            // explicitly, so its status is empty rather than "live".
            return listOf(
                Notice(0, title, desc, "", "", 0)
            )
        }
    }
}
