/*
 * Packages a call to one of two ItemListActivity callbacks as a Runnable, with the callback chosen
 * by mode.
 */
package net.garnelia.utils;

public final class ItemListTask implements Runnable {
    public final int mode;
    public final ItemListActivity activity;

    public ItemListTask(ItemListActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Mode 0 notifies that items changed; every other mode value runs the done-refreshing
        // callback.
        switch (mode) {
            case 0: ItemListActivity.notifyItemsChanged(activity); break;
            default: ItemListActivity.runDoneRefreshing(activity); break;
        }
    }
}
