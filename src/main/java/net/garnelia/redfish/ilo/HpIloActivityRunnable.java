/*
 * Packs an HpIloActivity UI step into a Runnable: action 0 calls updateUi on the held activity,
 * and every other value calls refreshUi.
 */
package net.garnelia.redfish.ilo;

public final class HpIloActivityRunnable implements Runnable {
    public final int action;
    public final HpIloActivity activity;

    public HpIloActivityRunnable(HpIloActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        HpIloActivity hpIloActivity = this.activity;
        switch (i) {
            case 0:
                HpIloActivity.updateUi(hpIloActivity);
                return;
            default:
                HpIloActivity.refreshUi(hpIloActivity);
                return;
        }
    }
}
