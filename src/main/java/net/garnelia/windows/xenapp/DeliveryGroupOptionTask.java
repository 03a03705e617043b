/*
 * Runnable that forwards to one of two static handlers on the delivery group activity, picked by
 * an integer code: 0 enables the group, and any other value asks for a user name.
 */
package net.garnelia.windows.xenapp;

public final class DeliveryGroupOptionTask implements Runnable {
    public final int action;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupOptionTask(XenAppDeliveryGroupActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    public final void run() {
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.enableGroup(activity);
                return;
            default:
                XenAppDeliveryGroupActivity.askUserName(activity);
                return;
        }
    }
}
