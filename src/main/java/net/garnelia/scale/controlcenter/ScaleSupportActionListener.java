package net.garnelia.scale.controlcenter;

import android.view.View;

/**
 * Selects one of three pages by action code. Any code other than 0 or 1 opens the support matrix,
 * so an unknown code is never ignored.
 */
public final class ScaleSupportActionListener implements View.OnClickListener {
    public final int action;
    public final ScaleSupportActivity eventEmitter;

    public ScaleSupportActionListener(ScaleSupportActivity scaleSupportActivity, int i) {
        this.action = i;
        this.eventEmitter = scaleSupportActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                ScaleSupportActivity.openCommunityPage(this.eventEmitter, view);
                return;
            case 1:
                ScaleSupportActivity.openLegionPage(this.eventEmitter, view);
                return;
            default:
                ScaleSupportActivity.openSupportMatrix(this.eventEmitter, view);
                return;
        }
    }
}
