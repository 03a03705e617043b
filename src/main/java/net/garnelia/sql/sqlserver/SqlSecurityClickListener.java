/*
 * Sends a click to a backup, system procedures or login roles handler, casting target to the type
 * that owns it.
 */
package net.garnelia.sql.sqlserver;

import android.view.View;

public final class SqlSecurityClickListener implements View.OnClickListener {

    public final int selector;
    public final Object target;


    public SqlSecurityClickListener(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        // 0 needs SqlDatabaseBackupFragment, 1 SqlProceduresActivity, and any other value
        // SqlSecurityLoginActivity. The clicked view is passed on as received.
        switch (selector) {
            case 0:
                SqlDatabaseBackupFragment.onBackupClick((SqlDatabaseBackupFragment) target, view);
                break;
            case 1:
                SqlProceduresActivity.openSystemOnClick((SqlProceduresActivity) target, view);
                break;
            default:
                SqlSecurityLoginActivity.onRolesLabelClicked((SqlSecurityLoginActivity) target, view);
                break;
        }
    }
}
