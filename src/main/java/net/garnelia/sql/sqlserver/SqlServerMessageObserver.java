/*
 * Watches four server fields and passes each String update to the matching SqlServerActivity
 * display method.
 */
package net.garnelia.sql.sqlserver;

public final class SqlServerMessageObserver implements androidx.lifecycle.Observer {

    public final int selector;
    public final SqlServerActivity activity;


    public SqlServerMessageObserver(SqlServerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        // 0 sets the name, 1 the status image, 2 the status text, and any other value the
        // processor. Each value is cast to String.
        switch (selector) {
            case 0:
                SqlServerActivity.setNameText(activity, (String) obj);
                break;
            case 1:
                SqlServerActivity.updateStatusImage(activity, (String) obj);
                break;
            case 2:
                SqlServerActivity.setStatusText(activity, (String) obj);
                break;
            default:
                SqlServerActivity.setProcessorText(activity, (String) obj);
                break;
        }
    }
}
