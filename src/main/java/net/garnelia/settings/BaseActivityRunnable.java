package net.garnelia.settings;

import net.garnelia.BaseActivity;

/**
 * One Runnable class for three activities, and the activity must match the kind. Kind 0 saves an
 * AccountActivity, 1 loads the two-factor token, and any other value opens the authenticator store
 * for TwoFactorLoginActivity.
 */
public final /* synthetic */ class BaseActivityRunnable implements Runnable {
    public final /* synthetic */ int kind;
    public final /* synthetic */ BaseActivity activity;

    public /* synthetic */ BaseActivityRunnable(BaseActivity baseActivity, int i) {
        this.kind = i;
        this.activity = baseActivity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ((AccountActivity) this.activity).doSave();
                return;
            case 1:
                ((TwoFactorAppSetupActivity) this.activity).startLoadToken();
                return;
            default:
                TwoFactorLoginActivity.openAuthenticatorStore((TwoFactorLoginActivity) this.activity);
                return;
        }
    }
}
