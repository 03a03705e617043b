/*
 * Runnable that either runs a NuGet module install or pauses the service on SqlServerActivity.
 */
package net.garnelia.sql.sqlserver;

public final class SqlServerPromptRunnable implements Runnable {

    public final int selector;
    public final SqlServerActivity activity;


    public SqlServerPromptRunnable(SqlServerActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 runs the install. Any other value pauses the service.
        switch (selector) {
            case 0:
                SqlServerActivity$promptInstallModule$2.runNuGetInstall(activity);
                break;
            default:
                SqlServerActivity.pauseService(activity);
                break;
        }
    }
}
