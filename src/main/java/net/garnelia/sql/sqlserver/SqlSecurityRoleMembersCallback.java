/*
 * Captures a role screen, its members adapter and a view holder, so text given to op is added as a
 * member with that list context.
 */
package net.garnelia.sql.sqlserver;

import net.garnelia.BaseActivity;

public final class SqlSecurityRoleMembersCallback implements BaseActivity.OneStringOperator {

    public final SqlSecurityRoleActivity activity;
    public final SqlSecurityRoleActivity.MembersListAdapter adapter;
    public final SqlSecurityRoleActivity.MembersListAdapter.ViewHolder viewHolder;


    public SqlSecurityRoleMembersCallback(SqlSecurityRoleActivity activity, SqlSecurityRoleActivity.MembersListAdapter adapter, SqlSecurityRoleActivity.MembersListAdapter.ViewHolder viewHolder) {
        this.activity = activity;
        this.adapter = adapter;
        this.viewHolder = viewHolder;
    }

    /**
     * There is no selector: each call forwards the same three captured objects along with the new
     * text.
     */
    @Override
    public final void op(String str) {
        SqlSecurityRoleActivity.onAddMemberInput(activity, str, adapter, viewHolder);
    }
}
