/*
 * Routes a view click to one of five ScaleVmDialog actions, chosen by the integer given at
 * construction, so one listener class can serve several buttons.
 */
package net.garnelia.scale.vms;

import android.view.View;

public final class ScaleVmDialogActionListener implements View.OnClickListener {
    public final int type;
    public final ScaleVmDialog dialog;

    public ScaleVmDialogActionListener(ScaleVmDialog scaleVmDialog, int type) {
        this.type = type;
        this.dialog = scaleVmDialog;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        // Codes 0 to 3 select summary, snapshots, clone and console; any other value, including
        // negatives, falls through to delete confirmation.
        switch (this.type) {
            case 0:
                this.dialog.showSummaryFragment(view);
                return;
            case 1:
                this.dialog.showSnapshotsFragment(view);
                return;
            case 2:
                this.dialog.openCloneActivity(view);
                return;
            case 3:
                this.dialog.connectConsole(view);
                return;
            default:
                this.dialog.confirmDelete(view);
                return;
        }
    }
}
