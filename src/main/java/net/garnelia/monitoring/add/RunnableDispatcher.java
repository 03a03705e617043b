package net.garnelia.monitoring.add;

import net.garnelia.BaseActivity;

/** Runs the activity callback selected by {@code kind} with an int argument. */
public final class RunnableDispatcher implements Runnable {
    /**
     * Every kind calls the SNMP callback. The activity must be of
     * the matching class or the cast throws.
     */
    public final int kind;
    public final BaseActivity activity;
    /**
     * Passed unchanged to the selected callback.
     */
    public final int arg;
    public RunnableDispatcher(BaseActivity activity, int arg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg = arg;
    }
    @Override public final void run() {
        switch (kind) {
            // Only kind 0 is created; the handler of the other kind exists nowhere.
            default: MonitorAddSNMPActivity.refreshInterfaceSpinnerAfterLoad((MonitorAddSNMPActivity)activity, arg); break;
        }
    }
}
