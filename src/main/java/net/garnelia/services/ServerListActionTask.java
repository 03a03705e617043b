/*
 * Runnable that defers one of three ServerListFragment callbacks, chosen by switching_field: 0
 * runs onServicesLoading, 1 runs onAddServiceResult, and any other value runs the bulk-delete
 * confirmation handler of the fragment's bulk action-mode callback.
 */
package net.garnelia.services;

public final class ServerListActionTask implements Runnable {
    public final int switching_field;
    public final ServerListFragment fragment;

    public ServerListActionTask(ServerListFragment fragment, int switchingField) {
        this.switching_field = switchingField;
        this.fragment = fragment;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.switching_field) {
            case 0:
                ServerListFragment.onServicesLoading(this.fragment);
                return;
            case 1:
                ServerListFragment.onAddServiceResult(this.fragment);
                return;
            default:
                ServerListFragment$bulkActionModeCallback$1.onBulkDeleteConfirmed(this.fragment);
                return;
        }
    }
}
