/*
 * Routes a long click to one of two SettingsFragment handlers chosen by kind: 0 goes to
 * handleLogLongClick and any other value to handleApiDialogLongClick. The handler's boolean return
 * tells Android whether the long click was consumed.
 */
package net.garnelia.settings;

import android.view.View;

public final /* synthetic */ class SettingsLongClickListener implements View.OnLongClickListener {
    public final /* synthetic */ int kind;
    public final /* synthetic */ SettingsFragment fragment;

    public /* synthetic */ SettingsLongClickListener(SettingsFragment settingsFragment, int i) {
        this.kind = i;
        this.fragment = settingsFragment;
    }

    @Override
    public final boolean onLongClick(View view) {
        switch (this.kind) {
            case 0:
                return SettingsFragment.handleLogLongClick(this.fragment, view);
            default:
                return SettingsFragment.handleApiDialogLongClick(this.fragment, view);
        }
    }
}
