package net.garnelia.settings;

import net.garnelia.BaseActivity;

/**
 * One Runnable class for two activities, and the activity must match the kind. Kind 0 saves an
 * AccountActivity and 1 loads the two-factor token. TwoFactorLoginActivity opens the authenticator
 * store from a lambda in openAuthenticator, so no kind serves it.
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
            default:
                ((TwoFactorAppSetupActivity) this.activity).startLoadToken();
                return;
        }
    }
}
