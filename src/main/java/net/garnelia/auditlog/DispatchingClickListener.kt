/*
 * Lets one View.OnClickListener class serve clicks from several screens. Each constructor stores a
 * numeric case, the object that owns the handler, a related adapter or holder, and a list
 * position. onClick uses the case to cast target and data back to the types that handler expects,
 * then passes them with the position and clicked view to a static handler.
 */
package net.garnelia.auditlog

import android.view.View
import kotlin.jvm.internal.m_2
import net.garnelia.BaseActivity
import net.garnelia.monitoring.MonitorListFragment
import net.garnelia.monitoring.add.MonitorAddActivity
import net.garnelia.redfish.drac.DellDracStorageControllersActivity
import net.garnelia.sql.SQLTableViewAdapter

// Forwards a click to one of several handlers, chosen by type.
class DispatchingClickListener : View.OnClickListener {
    val type: Int
    val target: Any
    val data: Any
    val position: Int

    /**
     * General constructor where the caller picks the case, so target and data must already have
     * the types that the matching branch of onClick casts them to, or the cast throws
     * ClassCastException.
     */
    constructor(position: Int, type: Int, data: Any, target: BaseActivity) {
        this.type = type
        this.target = target
        this.data = data
        this.position = position
    }

    /**
     * Fixes the case at 4, which onClick handles in its else branch to select the whole row at
     * this position.
     */
    constructor(position: Int, target: SQLTableViewAdapter, data: SQLTableViewAdapter.RowHeaderViewHolder) {
        this.type = 4
        this.position = position
        this.target = target
        this.data = data
    }

    /**
     * Fixes the case at 1, the move-item handler for the monitor list.
     */
    constructor(target: MonitorListFragment, position: Int, data: MonitorListFragment.MonitorMoveListAdapter) {
        this.type = 1
        this.target = target
        this.position = position
        this.data = data
    }

    override fun onClick(view: View) {
        // Only 0 to 3 have their own branches; any other value, such as 4 from the table
        // constructor, falls to the row-selection branch.
        when (type) {
            0 -> AuditLogActivity.Adapter.onLogClick(target as AuditLogActivity, data as AuditLogActivity.Adapter, position, view)
            1 -> MonitorListFragment.MonitorMoveListAdapter.onMoveItemClick(target as MonitorListFragment, position, data as MonitorListFragment.MonitorMoveListAdapter, view)
            2 -> MonitorAddActivity.NotifyListAdapter.onDeleteNotificationClick(target as MonitorAddActivity, data as m_2<*>, position, view)
            3 -> DellDracStorageControllersActivity.Adapter.openStorageController(target as DellDracStorageControllersActivity, data as DellDracStorageControllersActivity.Adapter, position, view)
            else -> SQLTableViewAdapter.selectEntireRow(position, target as SQLTableViewAdapter, data as SQLTableViewAdapter.RowHeaderViewHolder, view)
        }
    }
}
