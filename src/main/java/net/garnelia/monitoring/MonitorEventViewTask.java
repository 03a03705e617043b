package net.garnelia.monitoring;

/**
 * Runnable chosen by action code. Code 0 loads events and any other value refreshes the activity.
 */
public final class MonitorEventViewTask implements Runnable {
    public final int action;
    public final MonitorEventViewActivity activity;

    public MonitorEventViewTask(MonitorEventViewActivity monitorEventViewActivity, int action) {
        this.action = action;
        this.activity = monitorEventViewActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        int action = this.action;
        MonitorEventViewActivity monitorEventViewActivity = this.activity;
        switch (action) {
            case 0:
                MonitorEventViewActivity.runLoadResponses(monitorEventViewActivity);
                return;
            default:
                monitorEventViewActivity.refresh();
                return;
        }
    }
}
