package net.garnelia.monitoring;

import net.garnelia.BaseActivity;

/**
 * Runnable chosen by action code. The activity must match the cast: 0 needs
 * MonitorEventViewActivity, 1 needs MonitorViewActivity, anything else needs
 * MonitorWindowsGroupActivity.
 */
public final class MonitorActivityTask implements Runnable {
    public final int action;
    public final BaseActivity activity;

    public MonitorActivityTask(BaseActivity baseActivity, int action) {
        this.action = action;
        this.activity = baseActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        BaseActivity baseActivity = this.activity;
        switch (action) {
            case 0:
                MonitorEventViewActivity.updateEventViews((MonitorEventViewActivity) baseActivity);
                return;
            case 1:
                ((MonitorViewActivity) baseActivity).updateChart();
                return;
            default:
                MonitorWindowsGroupActivity.updateGroupViews((MonitorWindowsGroupActivity) baseActivity);
                return;
        }
    }
}
