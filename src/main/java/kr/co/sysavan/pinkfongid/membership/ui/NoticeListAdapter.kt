/*
 * Shows a list of notices in which tapping a row's title or arrow expands or collapses its HTML
 * description. setNotices replaces the whole list and rebinds every row. Each NoticeViewHolder
 * gets the adapter's callback, and bind resets the row to closed and wires both click targets to
 * one shared toggle listener. The callback receives the notice id as a string, and only when a row
 * is being opened.
 */
package kr.co.sysavan.pinkfongid.membership.ui

import android.graphics.Color
import android.os.Build
import android.text.Html
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.pinkfongid.membership.R
import kr.co.sysavan.pinkfongid.membership.data.Notice

class NoticeListAdapter(private val onClickNotice: (String) -> Unit) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Owned by the adapter and changed only through setNotices. onBindViewHolder and getItemCount
     * both read it, so each change must be followed by a notify call.
     */
    private val notices = mutableListOf<Notice>()

    /**
     * Expanded state lives only in view visibility, so a rebound holder starts closed.
     */
    class NoticeViewHolder(view: View, private val onClickNotice: (String) -> Unit) : RecyclerView.ViewHolder(view) {
        private val noticeItem = view.findViewById<ConstraintLayout>(R.id.notice_item)
        private val noticeTitle = view.findViewById<TextView>(R.id.notice_title)
        private val noticeDescription = view.findViewById<TextView>(R.id.notice_description)
        private val noticeNarrow = view.findViewById<ImageView>(R.id.notice_narrow)

        fun bind(item: Notice) {
            // Resetting background, visibility and rotation keeps a recycled holder from showing
            // the expanded state of the row it last displayed.
            noticeItem.setBackgroundColor(Color.parseColor("#FFFFFF"))
            noticeDescription.visibility = View.GONE
            noticeNarrow.rotation = 0f
            with(noticeTitle) {
                text = item.title
                setOnClickListener {
                    // Visibility is checked before the toggle runs, so a tap on a closed row
                    // reports its id and then opens it, while a tap on an open row only closes it.
                    if (noticeDescription.visibility != View.VISIBLE) onClickNotice(item.id.toString())
                    noticeClickListener.onClick(it)
                }
            }

            with(noticeNarrow) {
                setOnClickListener {
                    if (noticeDescription.visibility != View.VISIBLE) onClickNotice(item.id.toString())
                    noticeClickListener.onClick(it)
                }
            }

            with(noticeDescription) {
                @Suppress("DEPRECATION")
                text = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                    Html.fromHtml(item.description)
                } else {
                    Html.fromHtml(item.description, Html.FROM_HTML_MODE_LEGACY)
                }
            }
        }

        // Toggles the description open or closed and rotates the arrow accordingly
        private val noticeClickListener = View.OnClickListener {
            if (noticeDescription.visibility != View.VISIBLE) {
                with(noticeItem) {
                    setBackgroundColor(Color.parseColor("#FAFAFA"))
                }
                with(noticeDescription) {
                    visibility = View.VISIBLE
                }
                with(noticeNarrow) {
                    // Both calls reach the view's single ViewPropertyAnimator, so the 200 ms
                    // duration applies to the rotation that follows.
                    animate().setDuration(200)
                    animate().rotation(180f)
                }
            } else {
                with(noticeItem) {
                    setBackgroundColor(Color.parseColor("#FFFFFF"))
                }
                with(noticeDescription) {
                    visibility = View.GONE
                }
                with(noticeNarrow) {
                    animate().setDuration(200)
                    animate().rotation(0f)
                }
            }
        }
    }

    /**
     * Null is treated as an empty list, and every row is rebound, so all rows come back closed.
     */
    fun setNotices(items: List<Notice>?) {
        notices.clear()
        notices.addAll(items ?: listOf())
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.content_notice_item_view, parent, false).let { itemView ->
            NoticeViewHolder(itemView, onClickNotice)
        }
    }

    /**
     * The cast holds because onCreateViewHolder only creates NoticeViewHolder.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        (holder as NoticeViewHolder).bind(notices[position])
    }

    override fun getItemCount() = notices.size

    init {
        if (notices.isNotEmpty()) notices.clear()
        notifyDataSetChanged()
    }
}
