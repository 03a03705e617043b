/*
 * Binds an ADListFragment to one of three of its static methods as a Runnable. Its shape matches
 * ADListFragmentRefreshRunnable, but it maps indexes to different methods.
 */
package net.garnelia.activedirectory;

public final class ADListFragmentRunnable implements Runnable {
    public final int caseIndex;
    public final ADListFragment target;

    public ADListFragmentRunnable(ADListFragment target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        ADListFragment target = this.target;
        // Index 0 goes to refreshOnClick and 1 to onLoadStarted; 2 and all other values go to
        // onLoadFinished.
        switch (caseIndex) {
            case 0: ADListFragment.refreshOnClick(target); return;
            case 1: ADListFragment.onLoadStarted(target); return;
            default: ADListFragment.onLoadFinished(target); return;
        }
    }
}
