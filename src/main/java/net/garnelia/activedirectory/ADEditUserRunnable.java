/*
 * Packages one of four account operations of ADEditUserActivity, such as save or unlock, as a
 * Runnable tied to one activity instance.
 */
package net.garnelia.activedirectory;

public final class ADEditUserRunnable implements Runnable {
    public final int caseIndex;
    public final ADEditUserActivity target;

    public ADEditUserRunnable(ADEditUserActivity target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        ADEditUserActivity target = this.target;
        // Index 3 and any value outside 0 to 2 fall through to disableAccountAction, so the
        // disable path is also the fallback for unexpected indexes.
        switch (caseIndex) {
            case 0: ADEditUserActivity.saveAction(target); return;
            case 1: ADEditUserActivity.enableAccountAction(target); return;
            case 2: ADEditUserActivity.unlockAccountAction(target); return;
            default: ADEditUserActivity.disableAccountAction(target); return;
        }
    }
}
