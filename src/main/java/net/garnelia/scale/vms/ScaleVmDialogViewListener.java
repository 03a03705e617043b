/*
 * Routes a view click to one of five ScaleVmDialog actions, picked by the integer passed at
 * construction, so one class can back several buttons.
 */
package net.garnelia.scale.vms;

import android.view.View;

public final class ScaleVmDialogViewListener implements View.OnClickListener {
    public final int type;
    public final ScaleVmDialog dialog;

    public ScaleVmDialogViewListener(ScaleVmDialog scaleVmDialog, int type) {
        this.type = type;
        this.dialog = scaleVmDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 3 open the power menu, the devices view, the edit screen and the snapshot
        // dialog; every other value opens the move dialog.
        switch (this.type) {
            case 0:
                this.dialog.showPowerMenu(view);
                return;
            case 1:
                this.dialog.showDevicesFragment(view);
                return;
            case 2:
                this.dialog.openEditActivity(view);
                return;
            case 3:
                this.dialog.showCreateSnapshotDialog(view);
                return;
            default:
                this.dialog.showMoveDialog(view);
                return;
        }
    }
}
