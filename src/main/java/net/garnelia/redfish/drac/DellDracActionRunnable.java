/*
 * Packs one of three DellDracActivity steps into a Runnable chosen by an integer code: 0 calls
 * DellDracActivity$powerButtonPress$1.onPowerButtonPressed, 1 calls updateUi, and every other
 * value calls refreshUi, each on the activity given to the constructor.
 */
package net.garnelia.redfish.drac;

public final class DellDracActionRunnable implements Runnable {
    public final int action;
    public final DellDracActivity activity;

    public DellDracActionRunnable(DellDracActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override
    public final void run() {
        int i = this.action;
        DellDracActivity dellDracActivity = this.activity;
        switch (i) {
            case 0:
                DellDracActivity$powerButtonPress$1.onPowerButtonPressed(dellDracActivity);
                return;
            case 1:
                DellDracActivity.updateUi(dellDracActivity);
                return;
            default:
                DellDracActivity.refreshUi(dellDracActivity);
                return;
        }
    }
}
