/*
 * Shows the permissions of a SSPermissionParam as images in a sectioned list, with a confirm
 * button. onCreate adds sections in a fixed order: required permissions if any, optional
 * permissions plus a description row if any, and then a notice row in every case. Each permission
 * becomes an image only through a string resource named "<permission>_IMAGE", whose value is then
 * looked up as a drawable name. Pressing confirm calls the caller's listener and then dismisses
 * the dialog. show hands the real super.show() to showWithCurrentSystemUI.
 */
package kr.co.sysavan.sspermission

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import androidx.appcompat.app.AppCompatDialog
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kr.co.sysavan.sscore.ktx.showWithCurrentSystemUI
import kr.co.sysavan.sspermission.ui.SectionParameters
import kr.co.sysavan.sspermission.ui.SectionedRecyclerViewAdapter
import kr.co.sysavan.sspermission.ui.StatelessSection

class SSPermissionPopupDialog(
    private val param: SSPermissionParam,
    private val confirmListener: View.OnClickListener
) : AppCompatDialog(param.activity) {

    private lateinit var permissionView: RelativeLayout
    private lateinit var btnConfirm: ImageButton
    private lateinit var sectionAdapter: SectionedRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.sspermission_dialog)

        permissionView = findViewById(R.id.permission_main)!!
        btnConfirm = findViewById(R.id.confirm)!!
        // The listener runs before dismiss(), so it is called while the dialog is still showing.
        btnConfirm.setOnClickListener { view ->
            confirmListener.onClick(view)
            dismiss()
        }
        val sectionAdapter = SectionedRecyclerViewAdapter()
        // Sections appear in the order they are added, and an empty list adds no section, so with
        // both lists empty only the notice row is shown.
        if (param.requiredPerms.isNotEmpty()) {
            sectionAdapter.addSection(PermissionSection(R.drawable.sspermission_required_title, param.requiredPerms))
        }
        if (param.optionalPerms.isNotEmpty()) {
            sectionAdapter.addSection(PermissionSection(R.drawable.sspermission_optional_title, param.optionalPerms))
            sectionAdapter.addSection(OptionDescriptionSection())
        }
        sectionAdapter.addSection(NoticeSection())
        this.sectionAdapter = sectionAdapter

        recyclerView = findViewById<RecyclerView>(R.id.recyclerview)!!.apply {
            layoutManager = LinearLayoutManager(context)
            adapter = this@SSPermissionPopupDialog.sectionAdapter
        }
    }

    override fun show() {
        // super.show() runs inside the lambda given to showWithCurrentSystemUI together with
        // param.activity.
        showWithCurrentSystemUI(param.activity) { super.show() }
    }

    /**
     * Shows a title image header and one image row per permission whose image name could be
     * resolved.
     */
    private inner class PermissionSection internal constructor(
        var mSectionTitleId: Int,
        list: List<String>?
    ) : StatelessSection(SectionParameters.Builder(R.layout.sspermission_item).headerResourceId(R.layout.sspermission_header).build()) {
        var mListImage: MutableList<String> = ArrayList()

        init {
            // A null list throws at `!!`; getIdentifier returns 0 when no "<permission>_IMAGE"
            // string exists, and that permission is skipped, so three permissions with one missing
            // string give two rows.
            list!!.forEach { permission ->
                val id = param.activity.resources.getIdentifier("${permission}_IMAGE", "string", param.activity.packageName)
                if (id != 0) {
                    mListImage.add(param.activity.getString(id))
                }
            }
        }

        override fun getContentItemsTotal(): Int {
            // Counts resolved image names, not permissions, so row positions index mListImage.
            return mListImage.size
        }

        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return ItemViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val itemHolder = holder as ItemViewHolder
            // The stored string is looked up again, this time as a drawable name in the app
            // package.
            val resId = param.activity.resources.getIdentifier(mListImage[position], "drawable", param.activity.packageName)
            itemHolder.imgItem.setImageResource(resId)
        }

        override fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder {
            return HeaderViewHolder(view)
        }

        override fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {
            val headerHolder = holder as HeaderViewHolder
            // Uses the title drawable passed in, which tells the required and optional sections
            // apart.
            headerHolder.ivTitle.setImageResource(mSectionTitleId)
        }
    }

    private inner class HeaderViewHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        val ivTitle: ImageView = view.findViewById(R.id.ivTitle)
    }

    private inner class ItemViewHolder internal constructor(private val rootView: View) :
        RecyclerView.ViewHolder(rootView) {
        val imgItem: ImageView = rootView.findViewById(R.id.imgItem)
    }

    /**
     * Has a single row with no header and nothing to bind; it is added only after the optional
     * permissions section.
     */
    private inner class OptionDescriptionSection :
        StatelessSection(SectionParameters.Builder(R.layout.sspermission_option_description).build()) {
        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return OptionDescriptionHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }
    }

    private inner class OptionDescriptionHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        private val ivNotice: ImageView = view.findViewById(R.id.ivOptionDesc)
    }

    /**
     * Has a single row with no header and nothing to bind; it is the last section in every dialog.
     */
    private inner class NoticeSection :
        StatelessSection(SectionParameters.Builder(R.layout.sspermission_notice).build()) {
        override fun getItemViewHolder(view: View): RecyclerView.ViewHolder {
            return NoticeViewHolder(view)
        }

        override fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        }

        override fun getContentItemsTotal(): Int {
            return 1
        }
    }

    private inner class NoticeViewHolder internal constructor(view: View) :
        RecyclerView.ViewHolder(view) {
        private val ivNotice: ImageView = view.findViewById(R.id.ivNotice)
    }
}
