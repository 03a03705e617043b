/*
 * Carries what is needed to finish removing a list row after confirmation: either a column in the
 * column editor or a member of a role.
 */
package net.garnelia.sql.sqlserver;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.BaseActivity;

public final class SqlMembersAdapterRunnable implements Runnable {

    public final int selector;
    public final BaseActivity activity;
    public final Object value;
    public final RecyclerView.Adapter adapter;
    public final RecyclerView.ViewHolder viewHolder;


    /**
     * value is the removed item, a SqlCol or a String member name. adapter and viewHolder must
     * belong to the same screen as activity.
     */
    public SqlMembersAdapterRunnable(BaseActivity activity, Object value, RecyclerView.Adapter adapter, RecyclerView.ViewHolder viewHolder, int selector) {
        this.selector = selector;
        this.activity = activity;
        this.value = value;
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    @Override
    public final void run() {
        // Selector 0 uses the column editor types, and any other value uses the role member types.
        // All four stored references must match the chosen branch or a cast throws.
        switch (selector) {
            case 0:
                SqlEditColumnsActivity.SqlColListAdapter.onRemoveColumnConfirmed((SqlEditColumnsActivity) activity, (SqlCol) value, (SqlEditColumnsActivity.SqlColListAdapter) adapter, (SqlEditColumnsActivity.SqlColListAdapter.ViewHolder) viewHolder);
                break;
            default:
                SqlSecurityRoleActivity.MembersListAdapter.onRemoveMemberConfirmed((SqlSecurityRoleActivity) activity, (String) value, (SqlSecurityRoleActivity.MembersListAdapter) adapter, (SqlSecurityRoleActivity.MembersListAdapter.ViewHolder) viewHolder);
                break;
        }
    }
}
