/*
 * Runs one of three SignupScanActivity actions as a Runnable, chosen by the selector given at
 * construction.
 */
package net.garnelia.signup;

public final class SignupScanActionRunnable implements Runnable {

    public final int selector;
    public final SignupScanActivity activity;


    public SignupScanActionRunnable(SignupScanActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 calls doSave directly on the instance, 1 finishes the scan, and any other value
        // reloads agents.
        switch (selector) {
            case 0:
                activity.doSave();
                break;
            case 1:
                SignupScanActivity.invokeDoneScan(activity);
                break;
            default:
                SignupScanActivity.invokeLoadAgents(activity);
                break;
        }
    }
}
