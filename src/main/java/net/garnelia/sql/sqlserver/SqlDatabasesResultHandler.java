/*
 * Adapts BaseActivity callbacks for several SQL Server screens and casts the stored activity to
 * the type each path needs.
 */
package net.garnelia.sql.sqlserver;

import android.content.Intent;

import net.garnelia.BaseActivity;

public final class SqlDatabasesResultHandler implements BaseActivity.OnActivityResult, BaseActivity.OneStringOperator {

    public final int selector;
    public final BaseActivity activity;


    public SqlDatabasesResultHandler(BaseActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    /**
     * Ignores the selector. Here activity must be a SqlDatabasesActivity.
     */
    @Override
    public final void onActivityResult(int resultCode, Intent data) {
        SqlDatabasesActivity$onOptionsItemSelected$2$1.onAttachResult((SqlDatabasesActivity) activity, resultCode, data);
    }

    @Override
    public final void op(String str) {
        // Selector 1 renames a job on SqlJobActivity. Every other value, including 0, renames a
        // role on SqlSecurityRoleActivity.
        switch (selector) {
            case 1:
                SqlJobActivity.runRenameJob((SqlJobActivity) activity, str);
                break;
            default:
                SqlSecurityRoleActivity.onRenameConfirmed((SqlSecurityRoleActivity) activity, str);
                break;
        }
    }
}
