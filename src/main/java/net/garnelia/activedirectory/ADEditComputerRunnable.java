/*
 * Wraps one of two ADEditComputerActivity background operations as a Runnable bound to a given
 * activity, and chooses the operation by index when run.
 */
package net.garnelia.activedirectory;

public final class ADEditComputerRunnable implements Runnable {
    public final int caseIndex;
    public final ADEditComputerActivity target;

    public ADEditComputerRunnable(ADEditComputerActivity target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        ADEditComputerActivity target = this.target;
        // Only index 0 selects disableAccountInBackground; every other value, e.g. 1, runs
        // saveInBackground.
        switch (caseIndex) {
            case 0: ADEditComputerActivity.disableAccountInBackground(target); return;
            default: ADEditComputerActivity.saveInBackground(target); return;
        }
    }
}
