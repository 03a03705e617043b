/*
 * Watches four more server fields (version, agent status, memory and directory) and updates the
 * matching SqlServerActivity view.
 */
package net.garnelia.sql.sqlserver;

public final class SqlServerStatusObserver implements androidx.lifecycle.Observer {

    public final int selector;
    public final SqlServerActivity activity;


    public SqlServerStatusObserver(SqlServerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onChanged(Object obj) {
        // 0 sets the version, 1 the agent status image, 2 memory, and any other value the
        // directory. Each update must be a String or null.
        switch (selector) {
            case 0:
                SqlServerActivity.setVersionText(activity, (String) obj);
                break;
            case 1:
                SqlServerActivity.updateAgentStatusImage(activity, (String) obj);
                break;
            case 2:
                SqlServerActivity.setMemoryText(activity, (String) obj);
                break;
            default:
                SqlServerActivity.setDirectoryText(activity, (String) obj);
                break;
        }
    }
}
