package net.garnelia.windows.xenapp;

/**
 * Runnable that notifies the sessions adapter through one of two paths chosen by an integer code.
 */
public final class SessionTask implements Runnable {
    public final int action;
    public final XenAppSessionsActivity activity;

    public SessionTask(XenAppSessionsActivity xenAppSessionsActivity, int i) {
        this.action = i;
        this.activity = xenAppSessionsActivity;
    }

    public final void run() {
        int action = this.action;
        XenAppSessionsActivity xenAppSessionsActivity = this.activity;
        switch (action) {
            case 0:
                xenAppSessionsActivity.notifyDataSetChanged();
                return;
            // Every code other than 0 goes through the options-menu helper.
            default:
                xenAppSessionsActivity.notifyDataSetChanged();
                return;
        }
    }
}
