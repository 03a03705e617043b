/*
 * Dialog button listener that forwards the dialog, the pressed button index, and the stored
 * fragment and service to ServerListFragment. switching_field 0 selects onConfirmDelete, and any
 * other value selects onConfirmDeleteAll.
 */
package net.garnelia.services;

import android.content.DialogInterface;

public final class ServerListDialogListener implements DialogInterface.OnClickListener {
    public final int switching_field;
    public final ServerListFragment fragment;
    public final Service service;

    public ServerListDialogListener(ServerListFragment fragment, Service service, int switchingField) {
        this.switching_field = switchingField;
        this.fragment = fragment;
        this.service = service;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The same service reference is passed in both branches; only the handler differs.
        switch (this.switching_field) {
            case 0:
                ServerListFragment.onConfirmDelete(this.fragment, this.service, dialogInterface, i);
                return;
            default:
                ServerListFragment.onConfirmDeleteAll(this.fragment, this.service, dialogInterface, i);
                return;
        }
    }
}
