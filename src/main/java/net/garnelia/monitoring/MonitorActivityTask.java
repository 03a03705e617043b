package net.garnelia.monitoring;

import net.garnelia.BaseActivity;

/**
 * Runnable chosen by action code. The activity must match the cast: 0 needs
 * MonitorEventViewActivity, anything else needs MonitorViewActivity.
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
        switch (this.action) {
            case 0:
                MonitorEventViewActivity.runFinishRefresh((MonitorEventViewActivity) this.activity);
                return;
            // Only codes 0 and 1 are created; the Windows group handler exists nowhere.
            default:
                ((MonitorViewActivity) this.activity).updateChart();
                return;
        }
    }
}
