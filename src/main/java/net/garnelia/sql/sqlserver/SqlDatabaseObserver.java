/*
 * Watches four text properties of a database and hands each new value to the matching
 * SqlDatabaseActivity handler.
 */
package net.garnelia.sql.sqlserver;

public final class SqlDatabaseObserver implements androidx.lifecycle.Observer {

    public final int selector;
    public final SqlDatabaseActivity activity;


    public SqlDatabaseObserver(SqlDatabaseActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        // 0 handles status, 1 owner, 2 size, and any other value the created date. Each value is
        // cast to String, so null passes but any other type throws.
        switch (selector) {
            case 0:
                SqlDatabaseActivity.onStatusChanged((String) obj, activity);
                break;
            case 1:
                SqlDatabaseActivity.onOwnerChanged((String) obj, activity);
                break;
            case 2:
                SqlDatabaseActivity.onSizeChanged((String) obj, activity);
                break;
            default:
                SqlDatabaseActivity.onCreatedChanged((String) obj, activity);
                break;
        }
    }
}
