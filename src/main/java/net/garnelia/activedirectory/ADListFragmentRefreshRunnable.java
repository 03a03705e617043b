/*
 * Binds an ADListFragment to one of two of its static methods, so the call can be passed wherever
 * a Runnable is expected.
 */
package net.garnelia.activedirectory;

public final class ADListFragmentRefreshRunnable implements Runnable {
    public final int caseIndex;
    public final ADListFragment target;

    public ADListFragmentRefreshRunnable(ADListFragment target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        ADListFragment target = this.target;
        // Index 0 calls refreshViewAction; every other index calls reloadEntries.
        switch (caseIndex) {
            case 0: ADListFragment.refreshViewAction(target); return;
            default: ADListFragment.reloadEntries(target); return;
        }
    }
}
