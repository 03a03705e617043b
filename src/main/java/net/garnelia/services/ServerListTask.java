/*
 * Runnable that calls back into ServerListFragment with the stored fragment: switching_field 0
 * runs onServicesChanged, and any other value runs onBulkEditFinished. The fields are final, so
 * the choice is fixed at construction.
 */
package net.garnelia.services;

public final class ServerListTask implements Runnable {
    public final int switching_field;
    public final ServerListFragment fragment;

    public ServerListTask(ServerListFragment fragment, int switchingField) {
        this.switching_field = switchingField;
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.switching_field) {
            case 0:
                ServerListFragment.onServicesChanged(this.fragment);
                return;
            default:
                ServerListFragment.onBulkEditFinished(this.fragment);
                return;
        }
    }
}
