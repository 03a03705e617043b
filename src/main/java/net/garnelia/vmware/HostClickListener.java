/*
 * Routes a dialog button click to one of two static handlers by kind. Kind 0 goes to
 * HostHealthActivity.SensorInfoListAdapter.onSensorDialogClick and any other value goes to
 * HostActivity.cancelDialog, with the dialog and button index passed through unchanged.
 */
package net.garnelia.vmware;

import android.content.DialogInterface;

public final class HostClickListener implements DialogInterface.OnClickListener {
    public final int kind;

    public HostClickListener(int i) {
        this.kind = i;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (this.kind) {
            case 0:
                HostHealthActivity.SensorInfoListAdapter.onSensorDialogClick(dialogInterface, i);
                return;
            default:
                HostActivity.cancelDialog(dialogInterface, i);
                return;
        }
    }
}
