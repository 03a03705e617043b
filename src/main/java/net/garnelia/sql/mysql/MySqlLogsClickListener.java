/*
 * Sends a click on the MySQL server logs screen to MySqlServerLogsActivity's general or error logs
 * handler.
 */
package net.garnelia.sql.mysql;

import android.view.View;

public final class MySqlLogsClickListener implements View.OnClickListener {

    public final int selector;
    public final MySqlServerLogsActivity activity;


    public MySqlLogsClickListener(MySqlServerLogsActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 shows general logs. Any other value falls through to error logs.
        switch (selector) {
            case 0:
                MySqlServerLogsActivity.onGeneralLogsClick(activity, view);
                break;
            default:
                MySqlServerLogsActivity.onErrorLogsClick(activity, view);
                break;
        }
    }
}
