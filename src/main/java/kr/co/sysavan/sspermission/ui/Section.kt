package kr.co.sysavan.sspermission.ui

import android.view.View
import androidx.recyclerview.widget.RecyclerView

/**
 * One section of a [SectionedRecyclerViewAdapter]: an optional header, then its items, each
 * inflated from the layouts of its [SectionParameters].
 */
abstract class Section(sectionParameters: SectionParameters) {
	/**
	 * Null means no header row; the adapter then never inflates one or calls the header methods.
	 */
	val headerResourceId: Int? = sectionParameters.headerResourceId
	val itemResourceId: Int = sectionParameters.itemResourceId

	/** How many items the section shows now. */
	abstract fun getContentItemsTotal(): Int

	abstract fun getItemViewHolder(view: View): RecyclerView.ViewHolder

	/** Binds the item at [position], counted within this section. */
	abstract fun onBindItemViewHolder(holder: RecyclerView.ViewHolder, position: Int)

	/**
	 * A plain holder, enough for a header with nothing to bind.
	 */
	open fun getHeaderViewHolder(view: View): RecyclerView.ViewHolder = object : RecyclerView.ViewHolder(view) {}

	open fun onBindHeaderViewHolder(holder: RecyclerView.ViewHolder) {}
}
