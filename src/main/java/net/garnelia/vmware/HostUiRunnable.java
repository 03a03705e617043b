/*
 * Calls one HostActivity instance method, picked by the action code given at construction: 0 runs
 * updateUI, 1 showTaskViews, and any other value refresh, on whichever thread executes run.
 */
package net.garnelia.vmware;

public final class HostUiRunnable implements Runnable {
    public final int action;
    public final HostActivity host;

    public HostUiRunnable(HostActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        HostActivity host = this.host;
        switch (action) {
            case 0:
                host.updateUI();
                break;
            case 1:
                host.showTaskViews();
                break;
            default:
                host.refresh();
                break;
        }
    }
}
