/*
 * Sends a click to either the databases list or a login's server roles, based on the selector.
 */
package net.garnelia.sql.sqlserver;

import android.view.View;

import net.garnelia.BaseActivity;

public final class SqlSecurityClickRouter implements View.OnClickListener {

    public final int selector;
    public final BaseActivity activity;


    public SqlSecurityClickRouter(BaseActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // The stored BaseActivity is cast per branch: 0 needs SqlDatabasesActivity, and anything
        // else needs SqlSecurityLoginActivity.
        switch (selector) {
            case 0:
                SqlDatabasesActivity.openSystemObjects((SqlDatabasesActivity) activity, view);
                break;
            default:
                SqlSecurityLoginActivity.onServerRolesClicked((SqlSecurityLoginActivity) activity, view);
                break;
        }
    }
}
