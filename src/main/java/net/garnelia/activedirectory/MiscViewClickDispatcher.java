package net.garnelia.activedirectory;

import android.view.View;

import net.garnelia.settings.SettingsFragment;

/**
 * This view listener carries a single object whose type is fixed by the index. A wrong type fails
 * with a ClassCastException on click, not at construction.
 */
public final class MiscViewClickDispatcher implements View.OnClickListener {
    public final int caseIndex;
    public final Object target;

    /**
     * The argument order here is index first, then target, unlike most of the sibling dispatchers.
     */
    public MiscViewClickDispatcher(int caseIndex, Object target) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        // Only index 6 is created (SettingsFragment); the handlers of the other indexes exist nowhere.
        switch (caseIndex) {
            default: SettingsFragment.handleTwoFactorClick((SettingsFragment) target, v); return;
        }
    }
}
