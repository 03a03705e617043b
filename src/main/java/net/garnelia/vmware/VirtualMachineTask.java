/*
 * Runnable over a VirtualMachineActivity. Kind 0 calls the static hideTasks and any other kind
 * calls runMigrationLookup, both taking the stored activity as their only argument.
 */
package net.garnelia.vmware;

public final class VirtualMachineTask implements Runnable {
    public final int kind;
    public final VirtualMachineActivity activity;

    public VirtualMachineTask(VirtualMachineActivity virtualMachineActivity, int i) {
        this.kind = i;
        this.activity = virtualMachineActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VirtualMachineActivity.hideTasks(this.activity);
                return;
            default:
                VirtualMachineActivity.runMigrationLookup(this.activity);
                return;
        }
    }
}
