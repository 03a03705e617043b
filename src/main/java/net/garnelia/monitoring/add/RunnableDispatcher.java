package net.garnelia.monitoring.add;

import net.garnelia.BaseActivity;
import net.garnelia.windows.hyperv.HypervVirtualMachineActivity;

/** Runs the activity callback selected by {@code kind} with an int argument. */
public final class RunnableDispatcher implements Runnable {
    /**
     * Kind 0 calls the SNMP callback and any other value the Hyper-V one. The activity must be of
     * the matching class or the cast throws.
     */
    public final int kind;
    public final BaseActivity activity;
    /**
     * Passed unchanged to the selected callback.
     */
    public final int arg;
    public RunnableDispatcher(BaseActivity activity, int arg, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.arg = arg;
    }
    @Override public final void run() {
        switch (kind) {
            case 0: MonitorAddSNMPActivity.refreshInterfaceSpinnerAfterLoad((MonitorAddSNMPActivity)activity, arg); break;
            default: HypervVirtualMachineActivity.runWithValue((HypervVirtualMachineActivity)activity, arg); break;
        }
    }
}
