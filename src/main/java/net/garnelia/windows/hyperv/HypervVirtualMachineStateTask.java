/*
 * Wraps one of eleven HypervVirtualMachineActivity operations as a Runnable, picked by an integer
 * code fixed at construction. The operations include turn-off, shutdown, pause, thumbnail and
 * network-adapter loading, uptime display and the 2008 WMI refresh. run only forwards the activity
 * to the chosen method.
 */
package net.garnelia.windows.hyperv;

public final class HypervVirtualMachineStateTask implements Runnable {
    public final int actionId;
    public final HypervVirtualMachineActivity activity;

    public HypervVirtualMachineStateTask(HypervVirtualMachineActivity hypervVirtualMachineActivity, int i) {
        this.actionId = i;
        this.activity = hypervVirtualMachineActivity;
    }

    @Override
    public final void run() {
        // Codes 7 and 8 call instance methods. The other codes call static methods that take the
        // activity as argument.
        int i = this.actionId;
        HypervVirtualMachineActivity hypervVirtualMachineActivity = this.activity;
        switch (i) {
            case 0:
                HypervVirtualMachineActivity.turnOffVmTask(hypervVirtualMachineActivity);
                return;
            case 1:
                HypervVirtualMachineActivity.runRefreshLoop(hypervVirtualMachineActivity);
                return;
            case 2:
                HypervVirtualMachineActivity.loadThumbnailTask(hypervVirtualMachineActivity);
                return;
            case 3:
                HypervVirtualMachineActivity.loadNetworkAdapterTask(hypervVirtualMachineActivity);
                return;
            case 4:
                HypervVirtualMachineActivity.applySystemProperties(hypervVirtualMachineActivity);
                return;
            case 5:
                HypervVirtualMachineActivity.shutdownVmTask(hypervVirtualMachineActivity);
                return;
            case 6:
                HypervVirtualMachineActivity.updateUptimeDisplay(hypervVirtualMachineActivity);
                return;
            case 7:
                hypervVirtualMachineActivity.turnOffVM();
                return;
            case 8:
                hypervVirtualMachineActivity.pauseVM();
                return;
            case 9:
                HypervVirtualMachineActivity.refreshWmi2008Task(hypervVirtualMachineActivity);
                return;
            // Any code other than 0 to 9 runs updateUi2008AndMenu.
            default:
                HypervVirtualMachineActivity.updateUi2008AndMenu(hypervVirtualMachineActivity);
                return;
        }
    }
}
