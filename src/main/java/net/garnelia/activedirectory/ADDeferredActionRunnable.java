/*
 * Runs one of five fixed actions on a stored object, chosen by the index given at construction, so
 * one Runnable type can carry several callers' deferred work.
 */
package net.garnelia.activedirectory;

public final class ADDeferredActionRunnable implements Runnable {
    public final int caseIndex;
    public final Object target;

    public ADDeferredActionRunnable(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        int caseIndex = this.caseIndex;
        Object target = this.target;
        // Indexes 0 to 3 each cast target to a specific type. Any other index, such as 4 or -1,
        // falls to the default and calls performSave, so a target of the wrong type throws
        // ClassCastException when run.
        switch (caseIndex) {
            case 0: ADListActivity$1.updateTitleFromEntry((ADListActivity$1) target); return;
            case 1: ADListFragment$1.finishLoading((ADListFragment$1) target); return;
            case 2: ADEditComputerActivity.enableAccountInBackground((ADEditComputerActivity) target); return;
            case 3: ADEditComputerGeneralFragment.loadBitLockerKeysInBackground((ADEditComputerGeneralFragment) target); return;
            default: ADEditGroupActivity.performSave((ADEditGroupActivity) target); return;
        }
    }
}
