/*
 * Runs one of two unrelated signup callbacks on a target stored as Object. The selector decides
 * both the call and the cast.
 */
package net.garnelia.signup;

import com.google.gson.JsonObject;

public final class SignupTaskRunnable implements Runnable {

    public final int selector;
    public final Object target;


    public SignupTaskRunnable(int selector, Object target) {
        this.selector = selector;
        this.target = target;
    }

    @Override
    public final void run() {
        // 0 needs a SignupTestNotificationsActivity as target. Any other selector treats target as
        // a JsonObject.
        switch (selector) {
            case 0:
                SignupTestNotificationsActivity$sendTest$2.invokeNextScreen((SignupTestNotificationsActivity) target);
                break;
            default:
                SignupScanActivity.invokeSaveMonitor((JsonObject) target);
                break;
        }
    }
}
