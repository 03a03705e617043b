/*
 * Turns one of two ADListActivity static methods into a Runnable for a given activity, selected by
 * index when run.
 */
package net.garnelia.activedirectory;

public final class ADListActivityRunnable implements Runnable {
    public final int caseIndex;
    public final ADListActivity target;

    public ADListActivityRunnable(ADListActivity target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        ADListActivity target = this.target;
        // Index 0 calls refreshFromMenuNew; any other value runs disconnectOnFinish.
        switch (caseIndex) {
            case 0: ADListActivity.refreshFromMenuNew(target); return;
            default: ADListActivity.disconnectOnFinish(target); return;
        }
    }
}
