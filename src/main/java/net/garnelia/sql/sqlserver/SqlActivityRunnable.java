/*
 * Runs one of six SQL Server screen actions, most of them delete confirmations, on a target held
 * as Object.
 */
package net.garnelia.sql.sqlserver;

public final class SqlActivityRunnable implements Runnable {

    public final int selector;
    public final Object target;


    public SqlActivityRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        // The selector sets the required target type. 0 needs SqlDatabaseRestoreFragment, 1
        // SqlDatabaseTableActivity, 2 SqlProcedureFunctionActivity, 3
        // SqlSecurityCredentialActivity, 4 SqlSecurityLoginActivity, and anything else
        // SqlServerAgentActivity. A mismatch throws ClassCastException when run.
        switch (selector) {
            case 0:
                SqlDatabaseRestoreFragment.setDialogMatchWidth((SqlDatabaseRestoreFragment) target);
                break;
            case 1:
                SqlDatabaseTableActivity.runDeleteTable((SqlDatabaseTableActivity) target);
                break;
            case 2:
                SqlProcedureFunctionActivity.runDeleteProcedure((SqlProcedureFunctionActivity) target);
                break;
            case 3:
                SqlSecurityCredentialActivity.deleteCredential((SqlSecurityCredentialActivity) target);
                break;
            case 4:
                SqlSecurityLoginActivity.onDeleteConfirmed((SqlSecurityLoginActivity) target);
                break;
            default:
                SqlServerAgentActivity.runAgentAction((SqlServerAgentActivity) target);
                break;
        }
    }
}
