/*
 * Routes a dialog button click to one of seven static handlers across several screens, picked by
 * the index fixed at construction. No target object is held, so each handler receives only the
 * dialog and the button value.
 */
package net.garnelia.activedirectory;

import android.content.DialogInterface;

import net.garnelia.agents.NetworksFragment;
import net.garnelia.custom.CustomServiceActivity;
import net.garnelia.login.LoginActivity;
import net.garnelia.windows.dhcp.DHCPAddressPoolActivity;
import net.garnelia.windows.localusers.NewLocalUser;

public final class ADDialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int caseIndex;

    public ADDialogClickDispatcher(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int caseIndex = this.caseIndex;
        // Index 6 and every index outside 0 to 5 land on the default branch, so an unexpected
        // value calls NewLocalUser.onCancelClick rather than failing.
        switch (caseIndex) {
            case 0: ADEditAttributeDialog.onCancelExitClicked(dialog, which); return;
            case 1: ADEditUserActivity.onResetPasswordCancelClick(dialog, which); return;
            case 2: NetworksFragment.onCancelDialog(dialog, which); return;
            case 3: CustomServiceActivity.onCloseClick(dialog, which); return;
            case 4: LoginActivity.onCancelClicked(dialog, which); return;
            case 5: DHCPAddressPoolActivity.cancelDialog(dialog, which); return;
            default: NewLocalUser.onCancelClick(dialog, which); return;
        }
    }
}
