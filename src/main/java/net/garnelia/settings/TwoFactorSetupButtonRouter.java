/*
 * Sends a click to one of two static handlers on TwoFactorSetupActivity, chosen by the selector
 * that is fixed at construction.
 */
package net.garnelia.settings;

import android.view.View;

public final class TwoFactorSetupButtonRouter implements View.OnClickListener {

    public final int selector;
    public final TwoFactorSetupActivity activity;


    public TwoFactorSetupButtonRouter(TwoFactorSetupActivity activity, int selector) {
        this.selector = selector;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Selector 0 starts SMS setup. Any other value, not only 1, goes to email setup.
        switch (selector) {
            case 0:
                TwoFactorSetupActivity.clickSmsSetup(activity, view);
                break;
            default:
                TwoFactorSetupActivity.clickEmailSetup(activity, view);
                break;
        }
    }
}
