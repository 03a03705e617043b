/*
 * Runnable that calls one of three static task methods on CustomServiceActivity with the stored
 * activity. Selector 0 runs runPrimaryTask, 1 runs runSecondaryTask, and any other value runs
 * runFallbackTask, so an unknown selector is not an error.
 */
package net.garnelia.custom;

public final class CustomServiceTask implements Runnable {
    public final int selector;
    public final CustomServiceActivity activity;

    public CustomServiceTask(CustomServiceActivity customServiceActivity, int i) {
        this.selector = i;
        this.activity = customServiceActivity;
    }

    @Override
    public final void run() {
        int i = this.selector;
        CustomServiceActivity customServiceActivity = this.activity;
        switch (i) {
            case 0:
                CustomServiceActivity.runPrimaryTask(customServiceActivity);
                return;
            case 1:
                CustomServiceActivity.runSecondaryTask(customServiceActivity);
                return;
            default:
                CustomServiceActivity.runFallbackTask(customServiceActivity);
                return;
        }
    }
}
