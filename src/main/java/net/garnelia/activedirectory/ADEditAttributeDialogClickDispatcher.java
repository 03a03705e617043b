/*
 * Forwards a dialog button click to one of three static handlers of ADEditAttributeDialog. It
 * passes the dialog instance stored at construction together with the clicked dialog and button.
 */
package net.garnelia.activedirectory;

import android.content.DialogInterface;

public final class ADEditAttributeDialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final ADEditAttributeDialog target;

    public ADEditAttributeDialogClickDispatcher(ADEditAttributeDialog target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int caseIndex = this.caseIndex;
        ADEditAttributeDialog target = this.target;
        // Any index other than 0 or 1 reaches the default branch, so 2 and every out-of-range
        // value run onClearValuesConfirmed.
        switch (caseIndex) {
            case 0: ADEditAttributeDialog.onClearValuesClicked(target, dialog, which); return;
            case 1: ADEditAttributeDialog.onSaveListClicked(target, dialog, which); return;
            default: ADEditAttributeDialog.onClearValuesConfirmed(target, dialog, which); return;
        }
    }
}
