/*
 * Runnable that tells the sessions activity its data set changed. Both branches make the same
 * call, so the action code does not change what happens.
 */
package net.garnelia.windows.xenapp;

public final class SessionTask implements Runnable {
    public final int action;
    public final XenAppSessionsActivity activity;

    public SessionTask(XenAppSessionsActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void run() {
        switch (action) {
            case 0:
                activity.notifyDataSetChanged();
                return;
            default:
                activity.notifyDataSetChanged();
                return;
        }
    }
}
