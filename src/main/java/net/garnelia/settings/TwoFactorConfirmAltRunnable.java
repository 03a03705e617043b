/*
 * Runs one of two TwoFactorConfirmActivity static methods for the stored activity: kind 0 calls
 * enableAppLock, and every other value calls runCheckCode. It runs on whichever thread the caller
 * posts it to.
 */
package net.garnelia.settings;

public final /* synthetic */ class TwoFactorConfirmAltRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ TwoFactorConfirmActivity activity;

    public /* synthetic */ TwoFactorConfirmAltRunnable(TwoFactorConfirmActivity twoFactorConfirmActivity, int i) {
        this.kind = i;
        this.activity = twoFactorConfirmActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TwoFactorConfirmActivity.enableAppLock(this.activity);
                return;
            default:
                TwoFactorConfirmActivity.runCheckCode(this.activity);
                return;
        }
    }
}
