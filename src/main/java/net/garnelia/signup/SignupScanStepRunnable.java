/*
 * Wraps four SignupScanActivity steps in one Runnable and picks one by the selector set at
 * construction.
 */
package net.garnelia.signup;

public final class SignupScanStepRunnable implements Runnable {

    public final int selector;
    public final SignupScanActivity activity;


    public SignupScanStepRunnable(SignupScanActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // 0 detects the Wi-Fi network, 1 saves, 2 hides the progress bar, and any other value
        // closes the web socket.
        switch (selector) {
            case 0:
                activity.detectWifiNetwork();
                break;
            case 1:
                SignupScanActivity.invokeDoSave(activity);
                break;
            case 2:
                activity.hideProgressBar();
                break;
            default:
                SignupScanActivity.invokeCloseWebSocket(activity);
                break;
        }
    }
}
