package net.garnelia.windows.xenapp;

/**
 * Runnable that passes a name into an XenAppDeliveryGroupActivity action chosen by an integer
 * code.
 */
public final class DeliveryGroupStringTask implements Runnable {
    public final int action;
    public final String name;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupStringTask(XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity, String str, int i) {
        this.action = i;
        this.activity = xenAppDeliveryGroupActivity;
        this.name = str;
    }

    public final void run() {
        int action = this.action;
        String str = this.name;
        XenAppDeliveryGroupActivity xenAppDeliveryGroupActivity = this.activity;
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.addUserToGroup(xenAppDeliveryGroupActivity, str);
                return;
            // Code 0 adds the named user; every other code adds the named machine.
            default:
                XenAppDeliveryGroupActivity.addMachineToGroup(xenAppDeliveryGroupActivity, str);
                return;
        }
    }
}
