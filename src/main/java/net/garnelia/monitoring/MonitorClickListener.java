/*
 * Routes clicks from list rows on several screens to a static handler chosen by an integer code,
 * so one listener class serves monitor rows, MySQL and SQL Server table lists, scripts and
 * shared-folder permissions. Each constructor stores the code and three untyped references, and
 * onClick casts them back to the types that code's handler expects and passes along the clicked
 * view. A code paired with the wrong objects fails with ClassCastException only when the row is
 * clicked, not when the listener is built.
 */
package net.garnelia.monitoring;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import net.garnelia.sql.mysql.MySqlCreateTableActivity;
import net.garnelia.sql.sqlserver.SqlCreateTableActivity;
import net.garnelia.terminal.ScriptListActivity;
import net.garnelia.utils.RecyclerViewHolder;
import net.garnelia.windows.shares.SharedFoldersShareActivity;

public final class MonitorClickListener implements View.OnClickListener {
    /**
     * Codes: 0 monitor row, 1 MySQL table, 2 SQL Server table, 3 script, and 4 or any other value
     * shared-folder permission.
     */
    public final int action;
    public final Object owner;
    public final Object item;
    public final Object holder;

    /**
     * General form used for codes 0 to 2; for codes 1 and 2 the item slot carries the table list
     * adapter, while owner is the activity.
     */
    public MonitorClickListener(Object owner, Object item, RecyclerView.ViewHolder viewHolder, int action) {
        this.action = action;
        this.owner = owner;
        this.item = item;
        this.holder = viewHolder;
    }

    /**
     * Fixes code 3, so script rows need no explicit action argument.
     */
    public MonitorClickListener(ScriptListActivity scriptListActivity, ScriptListActivity.ViewHolder viewHolder, JsonObject jsonObject) {
        this.action = 3;
        this.owner = scriptListActivity;
        this.holder = viewHolder;
        this.item = jsonObject;
    }

    /**
     * Fixes code 4 and stores the adapter in the holder slot, which the permission handler takes
     * as its third argument.
     */
    public MonitorClickListener(SharedFoldersShareActivity sharedFoldersShareActivity, JsonObject jsonObject, SharedFoldersShareActivity.Adapter adapter) {
        this.action = 4;
        this.item = jsonObject;
        this.owner = sharedFoldersShareActivity;
        this.holder = adapter;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int action = this.action;
        Object holder = this.holder;
        Object item = this.item;
        Object owner = this.owner;
        // Codes 1 and 2 share a handler shape but reach different activity classes, so swapping
        // them breaks the casts.
        switch (action) {
            case 0:
                MonitorListFragment.MonitorListAdapter.onMonitorClicked((MonitorListFragment.MonitorListAdapter) owner, (JsonObject) item, (RecyclerViewHolder) holder, view);
                return;
            case 1:
                MySqlCreateTableActivity.SqlTableListAdapter.onTableClicked((MySqlCreateTableActivity) owner, (MySqlCreateTableActivity.SqlTableListAdapter) item, (MySqlCreateTableActivity.SqlTableListAdapter.ViewHolder) holder, view);
                return;
            case 2:
                SqlCreateTableActivity.SqlTableListAdapter.onTableClicked((SqlCreateTableActivity) owner, (SqlCreateTableActivity.SqlTableListAdapter) item, (SqlCreateTableActivity.SqlTableListAdapter.ViewHolder) holder, view);
                return;
            case 3:
                ScriptListActivity.Adapter.onScriptClicked((ScriptListActivity) owner, (ScriptListActivity.ViewHolder) holder, (JsonObject) item, view);
                return;
            default:
                SharedFoldersShareActivity.Adapter.onPermissionClicked((JsonObject) item, (SharedFoldersShareActivity) owner, (SharedFoldersShareActivity.Adapter) holder, view);
                return;
        }
    }
}
