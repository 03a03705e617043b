/*
 * Runnable that carries a name string to the delivery group activity. Code 0 passes the name to
 * addUserToGroup and every other code passes it to addMachineToGroup. The activity, name and code
 * are fixed at construction.
 */
package net.garnelia.windows.xenapp;

public final class DeliveryGroupStringTask implements Runnable {
    public final int action;
    public final String name;
    public final XenAppDeliveryGroupActivity activity;

    public DeliveryGroupStringTask(XenAppDeliveryGroupActivity activity, String name, int action) {
        this.action = action;
        this.activity = activity;
        this.name = name;
    }

    public final void run() {
        switch (action) {
            case 0:
                XenAppDeliveryGroupActivity.addUserToGroup(activity, name);
                return;
            default:
                XenAppDeliveryGroupActivity.addMachineToGroup(activity, name);
                return;
        }
    }
}
