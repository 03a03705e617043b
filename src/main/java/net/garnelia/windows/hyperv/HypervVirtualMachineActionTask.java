/*
 * Wraps one of fourteen HypervVirtualMachineActivity operations as a Runnable, picked by an
 * integer code given at construction, so one class can stand for start, pause, resume, reset,
 * shutdown, refresh, screenshot and property-loading work. run only forwards to the activity, and
 * all state lives there.
 */
package net.garnelia.windows.hyperv;

public final class HypervVirtualMachineActionTask implements Runnable {
    /**
     * Selects the branch taken in run and stays fixed for the life of the task.
     */
    public final int actionId;
    public final HypervVirtualMachineActivity activity;

    public HypervVirtualMachineActionTask(HypervVirtualMachineActivity hypervVirtualMachineActivity, int i) {
        this.actionId = i;
        this.activity = hypervVirtualMachineActivity;
    }

    @Override
    public final void run() {
        // Codes 9 and 10 call instance methods on the activity. Every other code calls a static
        // method that takes the activity as its argument.
        int i = this.actionId;
        HypervVirtualMachineActivity hypervVirtualMachineActivity = this.activity;
        switch (i) {
            case 0:
                HypervVirtualMachineActivity.runUptimeLoop(hypervVirtualMachineActivity);
                return;
            case 1:
                HypervVirtualMachineActivity.refreshDetailsTask(hypervVirtualMachineActivity);
                return;
            case 2:
                HypervVirtualMachineActivity.pauseVmTask(hypervVirtualMachineActivity);
                return;
            case 3:
                HypervVirtualMachineActivity.shutdownVm2008Task(hypervVirtualMachineActivity);
                return;
            case 4:
                HypervVirtualMachineActivity.resetVmTask(hypervVirtualMachineActivity);
                return;
            case 5:
                HypervVirtualMachineActivity.showFullScreenImage(hypervVirtualMachineActivity);
                return;
            case 6:
                HypervVirtualMachineActivity.showPoweredOffScreenshot(hypervVirtualMachineActivity);
                return;
            case 7:
                HypervVirtualMachineActivity.updateMenuAndUi(hypervVirtualMachineActivity);
                return;
            case 8:
                HypervVirtualMachineActivity.loadSystemPropertiesTask(hypervVirtualMachineActivity);
                return;
            case 9:
                hypervVirtualMachineActivity.shutdownVM();
                return;
            case 10:
                hypervVirtualMachineActivity.resetVM();
                return;
            case 11:
                HypervVirtualMachineActivity.resumeVmTask(hypervVirtualMachineActivity);
                return;
            case 12:
                HypervVirtualMachineActivity.startVmTask(hypervVirtualMachineActivity);
                return;
            // Any code outside 0 to 12, negative values included, falls through to refreshTask, so
            // an unknown code still does a refresh instead of failing.
            default:
                HypervVirtualMachineActivity.refreshTask(hypervVirtualMachineActivity);
                return;
        }
    }
}
