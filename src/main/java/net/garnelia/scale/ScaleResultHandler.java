/*
 * Relays two kinds of events to static ScaleActivity hooks, each call passing the same stored
 * activity: activity results arriving through the BaseActivity result interface, and observed list
 * changes.
 */
package net.garnelia.scale;

import android.content.Intent;

import androidx.lifecycle.Observer;

import java.util.List;

import net.garnelia.BaseActivity;

public final class ScaleResultHandler implements Observer, BaseActivity.OnActivityResult {
    public final ScaleActivity eventEmitter;

    public ScaleResultHandler(ScaleActivity activity) {
        this.eventEmitter = activity;
    }

    @Override
    public final void onActivityResult(int i, Intent intent) {
        ScaleActivity.onActivityResultReceived(this.eventEmitter, i, intent);
    }

    @Override
    public final void onChanged(Object obj) {
        // The cast assumes the observed value is a List.
        ScaleActivity.onResultListChanged(this.eventEmitter, (List) obj);
    }
}
