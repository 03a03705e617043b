/*
 * Runnable that runs one of six static delivery group operations by integer code: 0 exits
 * maintenance mode, 1 enters it, 2 asks for a machine name, 3 refreshes details and 4 disables the
 * group.
 */
package net.garnelia.windows.xenapp;

public final class DeliveryGroupTask implements Runnable {
    public final int action;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupTask(XenAppDeliveryGroupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void run() {
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.exitMaintenanceMode(activity);
                return;
            case 1:
                XenAppDeliveryGroupActivity.enterMaintenanceMode(activity);
                return;
            case 2:
                XenAppDeliveryGroupActivity.askMachineName(activity);
                return;
            case 3:
                XenAppDeliveryGroupActivity.refreshDetails(activity);
                return;
            case 4:
                XenAppDeliveryGroupActivity.disableGroup(activity);
                return;
            // Any code outside 0 to 4, including negative values, lands here and reloads the whole
            // delivery group.
            default:
                XenAppDeliveryGroupActivity.reloadDeliveryGroup(activity);
                return;
        }
    }
}
