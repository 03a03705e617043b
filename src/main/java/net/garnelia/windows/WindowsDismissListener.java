/*
 * Handles dialog button clicks for WindowsActivity. Kind 0 calls showShutdownDatePicker and any
 * other kind calls onRebootConfirmed, each with the activity, dialog and button index.
 * WindowsClickListener pairs the kinds the other way round: confirmation is kind 0 for shutdown
 * and the date picker is the default for reboot.
 */
package net.garnelia.windows;

import android.content.DialogInterface;

public final class WindowsDismissListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final WindowsActivity activity;

    public WindowsDismissListener(WindowsActivity windowsActivity, int i) {
        this.kind = i;
        this.activity = windowsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                WindowsActivity.showShutdownDatePicker(this.activity, dialogInterface, i);
                return;
            default:
                WindowsActivity.onRebootConfirmed(this.activity, dialogInterface, i);
                return;
        }
    }
}
