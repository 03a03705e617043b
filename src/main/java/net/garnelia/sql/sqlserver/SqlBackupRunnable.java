/*
 * Runnable holding an untyped target for either the backup dialog layout or a job deletion.
 */
package net.garnelia.sql.sqlserver;

public final class SqlBackupRunnable implements Runnable {

    public final int selector;
    public final Object target;


    public SqlBackupRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        // 0 expects a SqlDatabaseBackupFragment. Any other selector expects a SqlJobActivity.
        switch (selector) {
            case 0:
                SqlDatabaseBackupFragment.setDialogLayout((SqlDatabaseBackupFragment) target);
                break;
            default:
                SqlJobActivity.runDeleteJob((SqlJobActivity) target);
                break;
        }
    }
}
