/*
 * Pairs a string with SqlDatabaseActivity and either runs it as a command or shows it as a
 * message, depending on which constructor built it.
 */
package net.garnelia.sql.sqlserver;

public final class SqlDatabaseStringRunnable implements Runnable {

    public final int selector;
    public final String value;
    public final SqlDatabaseActivity activity;


    /**
     * Argument order picks the action: putting the string first sets selector 1, the message path.
     */
    public SqlDatabaseStringRunnable(String str, SqlDatabaseActivity sqlDatabaseActivity) {
        this.selector = 1;
        this.value = str;
        this.activity = sqlDatabaseActivity;
    }

    /**
     * Putting the activity first sets selector 0, the command path.
     */
    public SqlDatabaseStringRunnable(SqlDatabaseActivity sqlDatabaseActivity, String str) {
        this.selector = 0;
        this.activity = sqlDatabaseActivity;
        this.value = str;
    }

    @Override
    public final void run() {
        switch (selector) {
            case 0:
                SqlDatabaseActivity.runDatabaseCommand(value, activity);
                break;
            default:
                SqlDatabaseActivity.showDatabaseMessage(value, activity);
                break;
        }
    }
}
