package net.garnelia.windows.xenapp;

/**
 * Runnable that runs one XenAppDeliveryGroupActivity action chosen by an integer code, so one
 * class serves several callbacks.
 */
public final class DeliveryGroupTask implements Runnable {
    public final int action;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupTask(XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity, int i) {
        this.action = i;
        this.activity = xenAppDeliveryGroupActivity;
    }

    public final void run() {
        int action = this.action;
        XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity = this.activity;
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.exitMaintenanceMode(xenAppDeliveryGroupActivity);
                return;
            case 1:
                XenAppDeliveryGroupActivity.enterMaintenanceMode(xenAppDeliveryGroupActivity);
                return;
            case 2:
                XenAppDeliveryGroupActivity.askMachineName(xenAppDeliveryGroupActivity);
                return;
            case 3:
                XenAppDeliveryGroupActivity.refreshDetails(xenAppDeliveryGroupActivity);
                return;
            case 4:
                XenAppDeliveryGroupActivity.disableGroup(xenAppDeliveryGroupActivity);
                return;
            // Codes: 0 exits maintenance, 1 enters maintenance, 2 opens the add-machine dialog, 3
            // updates the details UI, 4 disables. Any other value refreshes.
            default:
                XenAppDeliveryGroupActivity.reloadDeliveryGroup(xenAppDeliveryGroupActivity);
                return;
        }
    }
}
