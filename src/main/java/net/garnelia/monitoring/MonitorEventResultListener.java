package net.garnelia.monitoring;

import android.content.Intent;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import net.garnelia.BaseActivity;

/**
 * The owner is untyped. Result callbacks cast it to MonitorListFragment while onRefresh casts it
 * to MonitorEventViewActivity, so each instance suits only the role that matches its owner.
 */
public final class MonitorEventResultListener implements BaseActivity.OnActivityResult, SwipeRefreshLayout.OnRefreshListener {
    public final int action;
    public final Object owner;

    public MonitorEventResultListener(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override // net.garnelia.BaseActivity.OnActivityResult
    public final void onActivityResult(int resultCode, Intent intent) {
        int action = this.action;
        Object owner = this.owner;
        // Codes 0 to 3 are the group, alert and notification results. Every other value is treated
        // as a schedule result.
        switch (action) {
            case 0:
                MonitorListFragment.onAddGroupResult((MonitorListFragment) owner, resultCode, intent);
                return;
            case 1:
                MonitorListFragment.onEditGroupResult((MonitorListFragment) owner, resultCode, intent);
                return;
            case 2:
                MonitorListFragment.onAlertSettingsResult((MonitorListFragment) owner, resultCode, intent);
                return;
            case 3:
                MonitorListFragment.onNotificationSettingsResult((MonitorListFragment) owner, resultCode, intent);
                return;
            default:
                MonitorListFragment.onScheduleResult((MonitorListFragment) owner, resultCode, intent);
                return;
        }
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        ((MonitorEventViewActivity) this.owner).refresh();
    }
}
