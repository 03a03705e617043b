package net.garnelia.windows.xenapp;

/**
 * Runnable that runs an XenAppDeliveryGroupActivity action chosen by an integer code, with no
 * further arguments.
 */
public final class DeliveryGroupOptionTask implements Runnable {
    public final int action;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupOptionTask(XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity, int i) {
        this.action = i;
        this.activity = xenAppDeliveryGroupActivity;
    }

    public final void run() {
        int action = this.action;
        XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity = this.activity;
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.enableGroup(xenAppDeliveryGroupActivity);
                return;
            // Code 0 enables the delivery group; every other code opens the add-user dialog.
            default:
                XenAppDeliveryGroupActivity.askUserName(xenAppDeliveryGroupActivity);
                return;
        }
    }
}
