/*
 * Routes a click to one of three static handlers chosen by switching_field: 0 goes to the server
 * list adapter's item handler, 1 to the column list's click handler, and any other value to the
 * member list's delete handler. The three Object fields and the holder are passed through cast to
 * the types the chosen handler expects. The constructor's arguments must therefore match the case,
 * or onClick throws ClassCastException.
 */
package net.garnelia.services;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.sql.sqlserver.SqlCol;
import net.garnelia.sql.sqlserver.SqlEditColumnsActivity;
import net.garnelia.sql.sqlserver.SqlSecurityRoleActivity;
import net.garnelia.utils.RecyclerViewHolder;

public final class ServerListClickListener implements View.OnClickListener {
    public final int switching_field;
    /**
     * The roles of first, second and third depend on switching_field: the adapter comes first in
     * case 0, while in case 1 and the default case the activity comes first and the adapter third.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final RecyclerView.ViewHolder holder;

    public ServerListClickListener(Object first, Object second, Object third, RecyclerView.ViewHolder holder, int switchingField) {
        this.switching_field = switchingField;
        this.first = first;
        this.second = second;
        this.third = third;
        this.holder = holder;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Only 0 and 1 are tested, so every other value, negatives included, takes the default
        // branch.
        switch (this.switching_field) {
            case 0:
                ServerListFragment.ServerInfoListAdapter.onItemClickListener((ServerListFragment.ServerInfoListAdapter) this.first,
                        (ServerListFragment) this.second, (Service) this.third, (RecyclerViewHolder) this.holder, view);
                return;
            case 1:
                SqlEditColumnsActivity.SqlColListAdapter.onColumnClick((SqlEditColumnsActivity) this.first, (SqlCol) this.second,
                        (SqlEditColumnsActivity.SqlColListAdapter) this.third,
                        (SqlEditColumnsActivity.SqlColListAdapter.ViewHolder) this.holder, view);
                return;
            default:
                SqlSecurityRoleActivity.MembersListAdapter.onDeleteMemberClick((SqlSecurityRoleActivity) this.first, (String) this.second,
                        (SqlSecurityRoleActivity.MembersListAdapter) this.third,
                        (SqlSecurityRoleActivity.MembersListAdapter.ViewHolder) this.holder, view);
                return;
        }
    }
}
