/*
 * Deferred work for the event view screen: code 0 loads responses through the activity's static
 * loader, and any other code runs the activity's refresh.
 */
package net.garnelia.monitoring;

public final class MonitorEventViewTask implements Runnable {
    public final int action;
    public final MonitorEventViewActivity activity;

    /**
     * The activity reference is kept until the task runs.
     */
    public MonitorEventViewTask(MonitorEventViewActivity monitorEventViewActivity, int action) {
        this.action = action;
        this.activity = monitorEventViewActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.action) {
            case 0:
                MonitorEventViewActivity.runLoadResponses(this.activity);
                return;
            default:
                this.activity.refresh();
                return;
        }
    }
}
