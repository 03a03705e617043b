/*
 * Runs one of three static HostActivity operations on the stored host, picked by the action code:
 * 0 calls shutdownHostNow, 1 hideConnectButton, and any other value hideTaskViews.
 */
package net.garnelia.vmware;

public final class HostTaskRunnable implements Runnable {
    public final int action;
    public final HostActivity host;

    public HostTaskRunnable(HostActivity host, int action) {
        this.action = action;
        this.host = host;
    }

    @Override
    public final void run() {
        HostActivity host = this.host;
        switch (action) {
            case 0:
                HostActivity.shutdownHostNow(host);
                break;
            case 1:
                HostActivity.hideConnectButton(host);
                break;
            // Every code other than 0 and 1 ends up here.
            default:
                HostActivity.hideTaskViews(host);
                break;
        }
    }
}
