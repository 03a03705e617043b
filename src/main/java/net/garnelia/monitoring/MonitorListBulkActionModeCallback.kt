/*
 * Runs the contextual action bar shown while several monitors are selected: starting it hides the
 * tabs and inflates the bulk menu, each item forwards to the fragment or its adapter's selection,
 * and ending it restores normal mode and the tabs and clears the fragment's bulkActionMode.
 */
package net.garnelia.monitoring

import android.view.ActionMode
import android.view.Menu
import android.view.MenuItem
import android.view.View
import com.google.android.material.tabs.TabLayout
import net.garnelia.BaseActivity
import net.garnelia.R

class MonitorListBulkActionModeCallback(val fragment: MonitorListFragment): ActionMode.Callback {
    companion object {
        /**
         * Deletes whatever the adapter holds as multi-selected at the moment the confirm callback
         * runs.
         */
        fun deleteSelectedMonitors(fragment: MonitorListFragment) {
            val adapter = fragment.recyclerViewAdapter
            fragment.deleteAllMonitors(adapter.multiSelectedItems)
        }
    }
    
    /**
     * Returning false tells the framework the menu was not changed.
     */
    override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
        return false
    }
    
    override fun onDestroyActionMode(mode: ActionMode) {
        fragment.changeToNormalMode()
        // This will bring back the tab layout
        fragment.activity?.findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.VISIBLE
        fragment.bulkActionMode = null
    }
    
    override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
        // This will get rid of the tab layout and bring the contextual menu
        fragment.activity?.findViewById<TabLayout>(R.id.tabLayout)?.visibility = View.GONE
        mode.menuInflater.inflate(R.menu.context_bulk_edit, menu)
        
        return true
    }
    
    override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_edit -> {
                fragment.clickBulkEdit()
            }
            R.id.action_move -> {
                fragment.showBulkMoveDialog()
            }
            R.id.action_select_all -> {
                val adapter = fragment.recyclerViewAdapter
                // This works as a toggle: with 5 monitors, 3 selected becomes all 5, and 5
                // selected becomes none.
                if (adapter.multiSelectedItems.size == fragment.monitors.size) {
                    adapter.multiSelectedItems = arrayListOf()
                } else {
                    adapter.multiSelectedItems = fragment.monitors.toMutableList()
                }
                // A full refresh is used because any number of rows may have changed their
                // selection state.
                fragment.recyclerViewAdapter.notifyDataSetChanged()
            }
            // Deletion runs only after confirmation, and only if the activity is a BaseActivity.
            R.id.action_delete -> {
                (fragment.activity as? BaseActivity)?.confirm("Are you sure you want to delete these monitors/folders?", Runnable { deleteSelectedMonitors(fragment) })
            }
            else -> { return false }
        }
        // Unknown ids return false above, so the framework can handle them.
        return true
    }
}
