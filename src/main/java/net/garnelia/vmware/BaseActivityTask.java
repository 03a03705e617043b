/*
 * Runs one of four activity actions on a stored BaseActivity, chosen by kind.
 * WindowsInfoActivity.refresh passes kind 2 to ITmanUtils.runInBackground, so loadInfo runs its
 * blocking WMI queries off the UI thread.
 */
package net.garnelia.vmware;

import net.garnelia.BaseActivity;
import net.garnelia.windows.WindowsInfoActivity;
import net.garnelia.windows.dns.DNSRecordsActivity;

/**
 * The activity is cast according to kind, so callers must pass the matching subclass. Kind 0
 * expects VirtualMachineEditActivity, 1 VirtualMachinesActivity, 2 WindowsInfoActivity and 3
 * DNSRecordsActivity.
 */
public final class BaseActivityTask implements Runnable {
    public final int kind;
    public final BaseActivity activity;

    public BaseActivityTask(BaseActivity baseActivity, int i) {
        this.kind = i;
        this.activity = baseActivity;
    }

    @Override
    public final void run() {
        // There is no default branch here, unlike the other task classes in this package, so any
        // kind outside 0 to 3 makes run do nothing.
        switch (this.kind) {
            case 0:
                VirtualMachineEditActivity.saveChanges((VirtualMachineEditActivity) this.activity);
                return;
            case 1:
                ((VirtualMachinesActivity) this.activity).refresh();
                return;
            case 2:
                WindowsInfoActivity.loadInfo((WindowsInfoActivity) this.activity);
                return;
            case 3:
                DNSRecordsActivity.runLoadRecords((DNSRecordsActivity) this.activity);
                return;
        }
    }
}
