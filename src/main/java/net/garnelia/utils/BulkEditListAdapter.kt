/*
 * Base adapter that adds multi-select to a list. A call to multiSelectClick switches to multi-edit
 * mode and toggles the item in multiSelectedItems. Subclasses call applyBulkVisuals while binding
 * to show the highlight and the checkbox. Entering the mode hides the add button in view, leaving
 * it shows the button again and clears the selection, and both refresh every row.
 */
package net.garnelia.utils

import android.graphics.Color
import android.util.TypedValue
import android.view.View
import android.widget.CheckBox
import android.widget.LinearLayout
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.floatingactionbutton.FloatingActionButton
import net.garnelia.R

abstract class BulkEditListAdapter<T>(
    var view: View?,
    val finishedSendingData
        : (() -> Unit)? = null
) : RecyclerView.Adapter<RecyclerViewHolder>() {

    /**
     * Membership uses equals, unless a subclass overrides isInMultiSelectedItems.
     */
    var multiSelectedItems: MutableList<T> = mutableListOf()
    var multiEditMode: Boolean = false

    fun changeToMultiEditMode() {
        // Returning early avoids a full refresh when the mode is already on.
        if (multiEditMode) return
        multiEditMode = true

        view?.findViewById<FloatingActionButton>(R.id.add_button)
            ?.visibility = View.GONE

        notifyDataSetChanged()
    }

    fun changeToNormalMode() {
        if (!multiEditMode) return
        multiEditMode = false

        view?.findViewById<FloatingActionButton>(R.id.add_button)
            ?.visibility = View.VISIBLE

        // Cleared before the refresh, so every row is redrawn as unselected.
        multiSelectedItems.clear()

        notifyDataSetChanged()
    }

    open fun isInMultiSelectedItems(item: T): Boolean {
        return multiSelectedItems.contains(item)
    }

    /**
     * Adds without checking, so a direct call can store duplicates; multiSelectClick checks
     * membership first.
     */
    fun addToMultiSelect(item: T, holder: RecyclerViewHolder) {
        multiSelectedItems.add(item)
        notifyItemChanged(holder.absoluteAdapterPosition)
    }

    fun removeFromMultiSelect(item: T, holder: RecyclerViewHolder) {
        // Removes only the first equal entry, then refreshes that row and stops.
        for ((index, it) in multiSelectedItems.withIndex()) {
            if (it == item) {
                multiSelectedItems.removeAt(index)
                notifyItemChanged(holder.absoluteAdapterPosition)
                return
            }
        }
    }

    open fun applyBulkVisuals(item: T, holder: RecyclerViewHolder) {
        if (isInMultiSelectedItems(item)) {
            holder.itemView.findViewById<LinearLayout>(R.id.rowLayout)?.setBackgroundColor(
                Color.parseColor("#d0e4ec")
            )
            holder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton)?.isChecked = true
        } else {
            // Unselected rows get the theme's selectable background back, which replaces any
            // earlier highlight.
            holder.itemView.findViewById<LinearLayout>(R.id.rowLayout)?.apply { addRipple() }
            holder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton)?.isChecked = false
        }

        // The checkbox shows only in multi-edit mode, so the same binding serves both modes.
        if (multiEditMode) {
            holder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton)?.visibility = View.VISIBLE
        } else {
            holder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton)?.visibility = View.GONE
        }
    }

    fun multiSelectClick(vaultItem: T, holder: RecyclerViewHolder) {
        // The first click enters the mode, which refreshes all rows, and then selects the clicked
        // item.
        changeToMultiEditMode()
        if (!isInMultiSelectedItems(vaultItem)) {
            addToMultiSelect(vaultItem, holder)
        } else {
            removeFromMultiSelect(vaultItem, holder)
        }
    }

    /**
     * Resolves the theme attribute to a drawable resource id and applies it as the background.
     */
    fun View.addRipple() {
        val outValue =  TypedValue()
        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }
}
