/*
 * Sends a dialog button click to one of seven static handlers that take no target, picked by the
 * index passed at construction. The handlers belong to the attribute editor, custom service,
 * sessions and new-local-group screens.
 */
package net.garnelia.activedirectory;

import android.content.DialogInterface;

import net.garnelia.custom.CustomServiceActivity;
import net.garnelia.windows.WindowsSessionsActivity;
import net.garnelia.windows.localusers.NewLocalGroup;

public final class LocalGroupDialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int caseIndex;

    public LocalGroupDialogClickDispatcher(int caseIndex) {
        this.caseIndex = caseIndex;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int caseIndex = this.caseIndex;
        // Each case forwards only the dialog and button value. Index 6 and any value beyond 0 to 5
        // fall through to NewLocalGroup.onCancelClick.
        switch (caseIndex) {
            case 0: ADEditAttributeDialog.onCancelBooleanClicked(dialog, which); return;
            case 1: ADEditAttributeDialog.onCancelEditorClicked(dialog, which); return;
            case 2: CustomServiceActivity.onCancelInputClick(dialog, which); return;
            case 3: CustomServiceActivity.onCancelConfirmClick(dialog, which); return;
            case 4: WindowsSessionsActivity.onDismissClick(dialog, which); return;
            case 5: WindowsSessionsActivity.onCancelMessageClick(dialog, which); return;
            default: NewLocalGroup.onCancelClick(dialog, which); return;
        }
    }
}
