package net.garnelia.monitoring;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

/**
 * The owner is untyped; onRefresh casts it to MonitorEventViewActivity. The result handlers its
 * other codes named exist nowhere, and only the refresh role is created.
 */
public final class MonitorEventResultListener implements SwipeRefreshLayout.OnRefreshListener {
    public final int action;
    public final Object owner;

    public MonitorEventResultListener(int action, Object owner) {
        this.action = action;
        this.owner = owner;
    }

    @Override // androidx.swiperefreshlayout.widget.SwipeRefreshLayout.OnRefreshListener
    public final void onRefresh() {
        ((MonitorEventViewActivity) this.owner).refresh();
    }
}
