/*
 * Runnable for a MySQL table screen that either deletes or refreshes, depending on its selector.
 */
package net.garnelia.sql.mysql;

public final class MySqlTableRunnable implements Runnable {

    public final int selector;
    public final MySqlDatabaseTableActivity activity;


    public MySqlTableRunnable(MySqlDatabaseTableActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 launches the delete. Every other value refreshes, so an unexpected selector never
        // deletes.
        switch (selector) {
            case 0:
                MySqlDatabaseTableActivity.launchDelete(activity);
                break;
            default:
                MySqlDatabaseTableActivity.launchRefresh(activity);
                break;
        }
    }
}
