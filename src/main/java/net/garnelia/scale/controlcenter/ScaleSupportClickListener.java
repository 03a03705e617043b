/*
 * Routes a view click to one of three ScaleSupportActivity page openers by an int action fixed in
 * the constructor, handing the clicked view to the chosen opener.
 */
package net.garnelia.scale.controlcenter;

import android.view.View;

public final class ScaleSupportClickListener implements View.OnClickListener {
    public final int action;
    public final ScaleSupportActivity eventEmitter;

    @Override
    public final void onClick(View view) {
        switch (this.action) {
            case 0:
                this.eventEmitter.openContactPage(view);
                return;
            case 1:
                this.eventEmitter.openInfoPage(view);
                return;
            // Any action besides 0 and 1, negatives included, opens the documentation page.
            default:
                this.eventEmitter.openDocumentationPage(view);
                return;
        }
    }

    public ScaleSupportClickListener(ScaleSupportActivity scaleSupportActivity, int action) {
        this.action = action;
        this.eventEmitter = scaleSupportActivity;
    }
}
