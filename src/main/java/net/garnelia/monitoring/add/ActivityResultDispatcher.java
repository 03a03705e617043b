/*
 * Routes an activity result back into MonitorAddActivity: kind 0 goes to the add-notification
 * handler, and any other kind goes to the notification list adapter's edit handler, each receiving
 * the activity, result code and intent.
 */
package net.garnelia.monitoring.add;

import android.content.Intent;

import net.garnelia.BaseActivity;

/** Forwards an activity result to the handler selected by {@code kind}. */
public final class ActivityResultDispatcher implements BaseActivity.OnActivityResult {
    public final int kind;
    public final MonitorAddActivity activity;
    public ActivityResultDispatcher(MonitorAddActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }
    @Override public final void onActivityResult(int code, Intent result) {
        switch (kind) {
            case 0: MonitorAddActivity.onAddNotifyResult(activity, code, result); break;
            default: MonitorAddActivity.NotifyListAdapter.onEditNotificationResult(activity, code, result); break;
        }
    }
}
