/*
 * Sends text from a string input to one of four create or rename actions, casting the stored
 * activity to the screen that owns the action.
 */
package net.garnelia.sql.sqlserver;

import net.garnelia.BaseActivity;

public final class SqlStringOperatorRouter implements BaseActivity.OneStringOperator {

    public final int selector;
    public final BaseActivity activity;


    public SqlStringOperatorRouter(BaseActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void op(String str) {
        // 0 renames a table, 1 creates a database, 2 renames a procedure, and any other value
        // confirms a new role. The activity must be the matching type or the cast throws.
        switch (selector) {
            case 0:
                SqlDatabaseTableActivity.runRenameTable((SqlDatabaseTableActivity) activity, str);
                break;
            case 1:
                SqlDatabasesActivity.createDatabaseFromInput((SqlDatabasesActivity) activity, str);
                break;
            case 2:
                SqlProcedureFunctionActivity.runRenameProcedure((SqlProcedureFunctionActivity) activity, str);
                break;
            default:
                SqlSecurityRolesActivity.confirmNewRole((SqlSecurityRolesActivity) activity, str);
                break;
        }
    }
}
