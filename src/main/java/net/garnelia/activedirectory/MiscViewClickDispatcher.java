package net.garnelia.activedirectory;

import android.view.View;

import net.garnelia.scale.ScaleActivity;
import net.garnelia.scale.ScaleGaugeView;
import net.garnelia.scale.controlcenter.ScaleUserActivity;
import net.garnelia.scale.vms.ScaleVMSnapshotFragment;
import net.garnelia.scanner.SubnetSelectActivity;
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
        int caseIndex = this.caseIndex;
        Object target = this.target;
        // Unmatched indexes reach the two-factor settings handler.
        switch (caseIndex) {
            case 0: ADEditAttributeDialog.onNewItemClicked((ADEditAttributeDialog) target, v); return;
            case 1: ScaleActivity.onHeaderClick((ScaleActivity) target, v); return;
            case 2: ScaleGaugeView.openMonitor((ScaleGaugeView) target, v); return;
            case 3: ScaleUserActivity.onSaveClick((ScaleUserActivity) target, v); return;
            case 4: ScaleVMSnapshotFragment.onScheduleClicked((ScaleVMSnapshotFragment) target, v); return;
            case 5: SubnetSelectActivity.onLoadInterfacesClick((SubnetSelectActivity) target, v); return;
            default: SettingsFragment.handleTwoFactorClick((SettingsFragment) target, v); return;
        }
    }
}
