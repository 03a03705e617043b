package net.garnelia;

import android.widget.Switch;

import net.garnelia.settings.SettingsFragment;

/**
 * One Runnable class for deferred work handed to a confirm dialog; the kind selects the target.
 * Kind 7 turns on "Logout on exit" for a SettingsFragment switch.
 */
public final class HostLookupTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public HostLookupTask(Object first, Object second, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 7:
                SettingsFragment.handleLockEnabled((Switch) this.first, (SettingsFragment) this.second);
                return;
        }
    }
}
