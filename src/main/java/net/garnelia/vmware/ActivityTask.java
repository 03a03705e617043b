/*
 * Wraps one of several UI actions in a single Runnable class, chosen by the integer kind given at
 * construction, so one class can serve in place of several separate Runnables. run casts target to
 * the type that its kind expects, so a mismatched pair throws ClassCastException only when the
 * task runs, not when it is built.
 */
package net.garnelia.vmware;

import android.app.AlertDialog;

public final class ActivityTask implements Runnable {
    public final int kind;
    public final Object target;

    public ActivityTask(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ((VirtualMachineActivity.MigrationAdapter) this.target).notifyDataSetChanged();
                break;
            case 1:
                DatacenterActivity.completeRefresh((DatacenterActivity) this.target);
                break;
            case 2:
                ((DatacentersActivity) this.target).refresh();
                break;
            case 3:
                DatastoresActivity.completeRefresh((DatastoresActivity) this.target);
                break;
            case 4:
                ((AlertDialog) this.target).show();
                break;
            case 5:
                VirtualMachineActivity.showTasks((VirtualMachineActivity) this.target);
                break;
            // Every kind other than 0 to 5 lands here and treats target as a
            // VirtualMachinesActivity.
            default:
                ((VirtualMachinesActivity) this.target).refresh();
                break;
        }
    }
}
