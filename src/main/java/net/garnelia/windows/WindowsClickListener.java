/*
 * Dialog click listener for the shutdown and reboot flows of WindowsActivity, chosen by kind. Kind
 * 0 calls onShutdownConfirmed and any other kind calls showRebootDatePicker, each receiving the
 * activity, the dialog and the index of the clicked button.
 */
package net.garnelia.windows;

import android.content.DialogInterface;

public final class WindowsClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final WindowsActivity activity;

    public WindowsClickListener(WindowsActivity windowsActivity, int i) {
        this.kind = i;
        this.activity = windowsActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                WindowsActivity.onShutdownConfirmed(this.activity, dialogInterface, i);
                return;
            default:
                WindowsActivity.showRebootDatePicker(this.activity, dialogInterface, i);
                return;
        }
    }
}
