/*
 * Packs one of two screen updates into a Runnable keyed by an integer: 0 runs updatePanel on the
 * activity as a DellDracFrontPanelActivity, and any other value runs updateLogs on it as a
 * DellDracSystemEventLogsActivity.
 */
package net.garnelia.redfish.drac;

import net.garnelia.BaseActivity;

public final class DellDracPanelRunnable implements Runnable {
    public final int action;
    public final BaseActivity activity;

    public DellDracPanelRunnable(BaseActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        BaseActivity baseActivity = this.activity;
        // If the code does not match the activity's actual type, the cast fails with
        // ClassCastException.
        switch (i) {
            case 0:
                DellDracFrontPanelActivity.updatePanel((DellDracFrontPanelActivity) baseActivity);
                return;
            default:
                DellDracSystemEventLogsActivity.updateLogs((DellDracSystemEventLogsActivity) baseActivity);
                return;
        }
    }
}
