/*
 * Serves the monitor list fragment both as an activity-result callback and as its pull-to-refresh
 * listener. The code picks which fragment handler receives the result code and returned intent,
 * while refreshing ignores the code, so one instance can be handed to both APIs.
 */
package net.garnelia.monitoring;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.garnelia.BaseActivity;

public final class MonitorListResultListener implements BaseActivity.OnActivityResult, SwipeRefreshLayout.OnRefreshListener {
    public final int action;
    public final MonitorListFragment fragment;

    public MonitorListResultListener(MonitorListFragment monitorListFragment, int action) {
        this.action = action;
        this.fragment = monitorListFragment;
    }

    @Override // net.garnelia.BaseActivity.OnActivityResult
    public final void onActivityResult(int resultCode, Intent intent) {
        int action = this.action;
        MonitorListFragment monitorListFragment = this.fragment;
        // Code 2 has no case of its own, so it and any other unlisted code reach the monitor type
        // handler.
        switch (action) {
            case 0:
                MonitorListFragment.onAddMonitorResult(monitorListFragment, resultCode, intent);
                return;
            case 1:
                MonitorListFragment.onEditMonitorResult(monitorListFragment, resultCode, intent);
                return;
            case 3:
                MonitorListFragment.onCopyMonitorResult(monitorListFragment, resultCode, intent);
                return;
            case 4:
                MonitorListFragment.onMonitorSettingsResult(monitorListFragment, resultCode, intent);
                return;
            default:
                MonitorListFragment.onMonitorTypeResult(monitorListFragment, resultCode, intent);
                return;
        }
    }

    /**
     * Refresh behaves the same whatever code this instance was built with.
     */
    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        MonitorListFragment.refreshMonitors(this.fragment);
    }
}
