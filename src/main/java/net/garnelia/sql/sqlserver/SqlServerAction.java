/*
 * Runnable that runs one static call on the given activity, chosen by actionId: 1 restarts the
 * service, 0 calls SqlServerActivity$promptInstallModule$2.closeActivity, and any other value
 * stops the service.
 */
package net.garnelia.sql.sqlserver;

/**
 * Runs one of the SqlServerActivity actions, chosen by actionId.
 */

public final class SqlServerAction implements Runnable {

    public final SqlServerActivity activity;
    public final int actionId;

    public SqlServerAction(SqlServerActivity activity, int actionId) {
        super();
        this.activity = activity;
        this.actionId = actionId;
    }

    @Override
    public final void run() {
        // default sits before case 0 but still only catches values other than 0 and 1, such as 2
        // or -1.
        switch (actionId) {
            case 1:
                SqlServerActivity.restartService(activity);
                break;
            default:
                SqlServerActivity.stopService(activity);
                break;
            case 0:
                SqlServerActivity$promptInstallModule$2.closeActivity(activity);
                break;
        }
    }

}
