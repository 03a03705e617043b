/*
 * Forwards lifecycle observer list updates to one of two static callbacks on a ScaleActivity,
 * picked by an int that is fixed at construction.
 */
package net.garnelia.scale;

import androidx.lifecycle.Observer;

import java.util.List;

public final class ScaleListObserver implements Observer {
    public final int action;
    public final ScaleActivity eventEmitter;

    public ScaleListObserver(ScaleActivity activity, int i) {
        this.action = i;
        this.eventEmitter = activity;
    }

    @Override
    public final void onChanged(Object list) {
        // action selects which list callback of the activity receives the update
        switch (this.action) {
            // Only 0 picks the main callback; every other value, negatives included, goes to the
            // alternate one.
            case 0:
                ScaleActivity.onListChanged(this.eventEmitter, (List) list);
                return;
            default:
                ScaleActivity.onAlternateListChanged(this.eventEmitter, (List) list);
                return;
        }
    }
}
