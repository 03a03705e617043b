/*
 * Forwards a dialog button press, with the pressed button index, to a disk-selection handler or a
 * snapshot-schedule handler. Each constructor fixes which one by setting type and storing the
 * matching fragment, list and target.
 */
package net.garnelia.scale.vms;

import android.content.DialogInterface;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import java.util.List;

import net.garnelia.scale.thrift.VirDomainBlockDevice;

public final class ScaleVmDialogClickListener implements DialogInterface.OnClickListener {
    public final int type;
    public final Fragment fragment;
    public final List items;
    public final Object target;

    /**
     * Type 0: target is the block device being changed and items is the list offered in the
     * dialog.
     */
    public ScaleVmDialogClickListener(ScaleVMDeviceFragment scaleVMDeviceFragment, List disks, VirDomainBlockDevice disk) {
        int i = 0;
        this.type = i;
        this.fragment = scaleVMDeviceFragment;
        this.items = disks;
        this.target = disk;
    }

    /**
     * Type 1: target is the Spinner the handler reads and items holds the schedule policies.
     */
    public ScaleVmDialogClickListener(ScaleVMSnapshotFragment scaleVMSnapshotFragment, Spinner spinner, List schedulePolicies) {
        int i = 1;
        this.type = i;
        this.fragment = scaleVMSnapshotFragment;
        this.target = spinner;
        this.items = schedulePolicies;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        int type = this.type;
        List list = this.items;
        Object obj = this.target;
        Fragment fragment = this.fragment;
        // The casts below rely on the pairing made by the constructors. Only type 0 carries a
        // device target, so every other value is treated as the snapshot case.
        switch (type) {
            case 0:
                ScaleVMDeviceFragment$injectDisk$1$1.onIsoSelected((ScaleVMDeviceFragment) fragment, list, (VirDomainBlockDevice) obj, dialogInterface, i);
                return;
            default:
                ScaleVMSnapshotFragment.onScheduleUpdateClicked((ScaleVMSnapshotFragment) fragment, (Spinner) obj, list, dialogInterface, i);
                return;
        }
    }
}
