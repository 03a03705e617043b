/*
 * Dispatches a delete-confirmation click to the matching edit screen. The stored
 * ADEditObjectActivity is cast to the concrete activity type the index names before its handler
 * runs.
 */
package net.garnelia.activedirectory;

import android.content.DialogInterface;

public final class ADEditObjectClickDispatcher implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final ADEditObjectActivity target;

    public ADEditObjectClickDispatcher(ADEditObjectActivity target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int caseIndex = this.caseIndex;
        ADEditObjectActivity target = this.target;
        // The index and the runtime type of target must agree; for instance, index 0 with a user
        // screen throws ClassCastException at the cast. Indexes other than 0 and 1 go to the user
        // handler.
        switch (caseIndex) {
            case 0: ADEditComputerActivity.onConfirmDeleteClick((ADEditComputerActivity) target, dialog, which); return;
            case 1: ADEditUnknownObjectActivity.onConfirmDeleteClicked((ADEditUnknownObjectActivity) target, dialog, which); return;
            default: ADEditUserActivity.onConfirmDeleteClick((ADEditUserActivity) target, dialog, which); return;
        }
    }
}
