/*
 * Sends a click on the two-factor setup screen to one of three static handlers on
 * TwoFactorSetupActivity, picked by the selector given at construction.
 */
package net.garnelia.settings;

import android.view.View;

public final class TwoFactorSetupClickRouter implements View.OnClickListener {

    public final int selector;
    public final TwoFactorSetupActivity activity;


    public TwoFactorSetupClickRouter(TwoFactorSetupActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // 0 means app setup and 1 means phone setup. Every other value, including negatives,
        // reaches the disable handler.
        switch (selector) {
            case 0:
                TwoFactorSetupActivity.clickAppSetup(activity, view);
                break;
            case 1:
                TwoFactorSetupActivity.clickPhoneSetup(activity, view);
                break;
            default:
                TwoFactorSetupActivity.clickDisable(activity, view);
                break;
        }
    }
}
