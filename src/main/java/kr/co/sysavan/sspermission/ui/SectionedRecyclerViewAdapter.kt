package kr.co.sysavan.sspermission.ui

import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

/**
 * Shows its sections one after another, in the order added: each section's header (where it has
 * one), then its items.
 */
class SectionedRecyclerViewAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
	private val sections = mutableListOf<Section>()

	fun addSection(section: Section) {
		// Sections only go on the end, so earlier indices, and the view types built from them,
		// stay valid. Adding does not notify the adapter.
		sections += section
	}

	/** The section at adapter [position], and the row within it: -1 for its header. */
	private fun locate(position: Int): Pair<Int, Int> {
		// Example: a section with header and 2 items, then one of 3 without header: position 0
		// gives (0, -1), position 3 gives (1, 0).
		var start = 0
		sections.forEachIndexed { index, section ->
			val header = if (section.headerResourceId != null) 1 else 0
			val size = header + section.getContentItemsTotal()
			if (position < start + size) return index to position - start - header
			start += size
		}
		// Position at or past the total row count.
		throw IndexOutOfBoundsException("position $position of $start")
	}

	override fun getItemCount(): Int =
		sections.sumOf { (if (it.headerResourceId != null) 1 else 0) + it.getContentItemsTotal() }

	/** Even types are a section's header, odd ones its items. */
	override fun getItemViewType(position: Int): Int =
		locate(position).let { (index, row) -> index * 2 + if (row < 0) 0 else 1 }

	override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
		// viewType / 2 is the section index; even means header.
		val section = sections[viewType / 2]
		val header = viewType % 2 == 0
		val view = LayoutInflater.from(parent.context)
			.inflate(if (header) section.headerResourceId!! else section.itemResourceId, parent, false)
		return if (header) section.getHeaderViewHolder(view) else section.getItemViewHolder(view)
	}

	override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
		val (index, row) = locate(position)
		if (row < 0) sections[index].onBindHeaderViewHolder(holder) else sections[index].onBindItemViewHolder(holder, row)
	}
}
