/*
 * Routes a view click to one of three ScaleSupportActivity page openers, chosen by an int action
 * set once in the constructor, and passes the clicked view along.
 */
package net.garnelia.scale.controlcenter;

import android.view.View;

public final class ScaleSupportActionListener implements View.OnClickListener {
    public final int action;
    public final ScaleSupportActivity eventEmitter;

    public ScaleSupportActionListener(ScaleSupportActivity scaleSupportActivity, int action) {
        this.action = action;
        this.eventEmitter = scaleSupportActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.eventEmitter.openCommunityPage(view);
                return;
            case 1:
                this.eventEmitter.openLegionPage(view);
                return;
            // Every value other than 0 and 1 opens the support matrix.
            default:
                this.eventEmitter.openSupportMatrix(view);
                return;
        }
    }
}
