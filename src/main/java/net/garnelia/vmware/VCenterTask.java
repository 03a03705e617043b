/*
 * Runnable that calls one of two static VCenterActivity methods on the stored activity. Kind 0
 * calls showTaskViews and every other kind calls showVCenterHeader.
 */
package net.garnelia.vmware;

public final class VCenterTask implements Runnable {
    public final int kind;
    public final VCenterActivity activity;

    public VCenterTask(VCenterActivity vCenterActivity, int i) {
        this.kind = i;
        this.activity = vCenterActivity;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                VCenterActivity.showTaskViews(this.activity);
                return;
            default:
                VCenterActivity.showVCenterHeader(this.activity);
                return;
        }
    }
}
