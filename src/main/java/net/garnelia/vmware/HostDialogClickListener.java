/*
 * Sends a dialog button click to one of two confirm handlers on the stored HostActivity, picked by
 * the action code fixed at construction: 0 calls reconnectOnConfirm, and any other value calls
 * shutdownOnConfirm.
 */
package net.garnelia.vmware;

import android.content.DialogInterface;

public final class HostDialogClickListener implements DialogInterface.OnClickListener {
    public final int action;
    public final HostActivity host;

    public HostDialogClickListener(HostActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void onClick(DialogInterface dialog, int pos) {
        // The dialog and clicked button position go to the handler unchanged.
        HostActivity host = this.host;
        switch (action) {
            case 0:
                host.reconnectOnConfirm(dialog, pos);
                break;
            default:
                host.shutdownOnConfirm(dialog, pos);
                break;
        }
    }
}
