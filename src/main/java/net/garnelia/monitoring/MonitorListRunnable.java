/*
 * Completion steps for the monitor list, run with the stored fragment: code 0 finishes loading
 * monitors through the load helper, and any other code finishes a pull-to-refresh.
 */
package net.garnelia.monitoring;

public final class MonitorListRunnable implements Runnable {
    public final int action;
    public final MonitorListFragment fragment;

    public MonitorListRunnable(MonitorListFragment monitorListFragment, int action) {
        this.action = action;
        this.fragment = monitorListFragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        MonitorListFragment monitorListFragment = this.fragment;
        switch (action) {
            case 0:
                MonitorListFragment$loadMonitors$2.finishMonitorLoad(monitorListFragment);
                return;
            default:
                MonitorListFragment.finishRefresh(monitorListFragment);
                return;
        }
    }
}
