package net.garnelia.scale.vms;

import android.view.View;

/**
 * One listener class serves five dialog buttons; type picks the action, and any value outside 0 to
 * 3 opens the move dialog.
 */
public final class ScaleVmDialogViewListener implements View.OnClickListener {
    public final int type;
    public final ScaleVmDialog dialog;

    public ScaleVmDialogViewListener(ScaleVmDialog scaleVmDialog, int i) {
        this.type = i;
        this.dialog = scaleVmDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int type = this.type;
        ScaleVmDialog scaleVmDialog = this.dialog;
        switch (type) {
            case 0:
                scaleVmDialog.showPowerMenu(view);
                return;
            case 1:
                scaleVmDialog.showDevicesFragment(view);
                return;
            case 2:
                scaleVmDialog.openEditActivity(view);
                return;
            case 3:
                scaleVmDialog.showCreateSnapshotDialog(view);
                return;
            default:
                scaleVmDialog.showMoveDialog(view);
                return;
        }
    }
}
