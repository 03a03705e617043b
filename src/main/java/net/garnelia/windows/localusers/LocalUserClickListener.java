/*
 * Click listener that passes the clicked view and the user screen to one of two NewLocalUser
 * handlers: code 0 runs clearCantChangeAndNeverExpires, and any other code runs
 * clearPasswordChangeBox.
 */
package net.garnelia.windows.localusers;

import android.view.View;

public final class LocalUserClickListener implements View.OnClickListener {
    public final int actionId;
    public final NewLocalUser user;

    public LocalUserClickListener(NewLocalUser newLocalUser, int i) {
        this.actionId = i;
        this.user = newLocalUser;
    }

    @Override
    public final void onClick(View view) {
        int i = this.actionId;
        NewLocalUser newLocalUser = this.user;
        switch (i) {
            case 0:
                NewLocalUser.clearCantChangeAndNeverExpires(newLocalUser, view);
                return;
            default:
                NewLocalUser.clearPasswordChangeBox(newLocalUser, view);
                return;
        }
    }
}
