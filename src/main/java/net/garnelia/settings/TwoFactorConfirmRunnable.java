/*
 * Dispatches to one of three TwoFactorConfirmActivity static methods on the stored activity. Kind
 * 0 calls openAuthenticatorListing, 1 calls finishWithSuccess, and any other value calls
 * confirmLogoutOnExit. It keeps no state besides the kind and the activity.
 */
package net.garnelia.settings;

public final /* synthetic */ class TwoFactorConfirmRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ TwoFactorConfirmActivity activity;

    public /* synthetic */ TwoFactorConfirmRunnable(TwoFactorConfirmActivity twoFactorConfirmActivity, int i) {
        this.kind = i;
        this.activity = twoFactorConfirmActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                TwoFactorConfirmActivity.openAuthenticatorListing(this.activity);
                return;
            case 1:
                TwoFactorConfirmActivity.finishWithSuccess(this.activity);
                return;
            default:
                TwoFactorConfirmActivity.confirmLogoutOnExit(this.activity);
                return;
        }
    }
}
