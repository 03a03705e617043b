/*
 * Work on a single monitor's JSON for the monitor list fragment, chosen by code: 0 shows its
 * details, 1 updates its row, 2 removes it, and any other code shows its error.
 */
package net.garnelia.monitoring;

import com.google.gson.JsonObject;

public final class MonitorListTask implements Runnable {
    public final int action;
    public final MonitorListFragment fragment;
    public final JsonObject monitor;

    /**
     * The monitor object is passed to the handler unchanged, so it must be the one the fragment's
     * lists hold.
     */
    public MonitorListTask(MonitorListFragment monitorListFragment, JsonObject jsonObject, int action) {
        this.action = action;
        this.fragment = monitorListFragment;
        this.monitor = jsonObject;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        JsonObject jsonObject = this.monitor;
        MonitorListFragment monitorListFragment = this.fragment;
        switch (action) {
            case 0:
                MonitorListFragment.showMonitorDetails(monitorListFragment, jsonObject);
                return;
            case 1:
                MonitorListFragment.updateMonitorRow(monitorListFragment, jsonObject);
                return;
            case 2:
                MonitorListFragment.removeMonitor(monitorListFragment, jsonObject);
                return;
            // Codes other than 0 to 2 all land here.
            default:
                MonitorListFragment.showMonitorError(monitorListFragment, jsonObject);
                return;
        }
    }
}
