package net.garnelia.scale.vms;

import android.view.View;

/**
 * Serves five more dialog buttons by type; any value outside 0 to 3 falls through to the delete
 * confirmation.
 */
public final class ScaleVmDialogActionListener implements View.OnClickListener {
    public final int type;
    public final ScaleVmDialog dialog;

    public ScaleVmDialogActionListener(ScaleVmDialog scaleVmDialog, int i) {
        this.type = i;
        this.dialog = scaleVmDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int type = this.type;
        ScaleVmDialog scaleVmDialog = this.dialog;
        switch (type) {
            case 0:
                scaleVmDialog.showSummaryFragment(view);
                return;
            case 1:
                scaleVmDialog.showSnapshotsFragment(view);
                return;
            case 2:
                scaleVmDialog.openCloneActivity(view);
                return;
            case 3:
                scaleVmDialog.connectConsole2(view);
                return;
            default:
                scaleVmDialog.confirmDelete(view);
                return;
        }
    }
}
