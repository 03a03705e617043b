/*
 * Dialog button listener whose three untyped arguments are cast according to the selector at click
 * time. Selector 0 sends an EditText, a CustomServiceActivity and a JsonObject to
 * onInputDialogClick. Selector 1 sends a LinearLayout, an s0_2 and a SharedFoldersShareActivity to
 * onShareDialogClick. Any other value sends a String array, a XenAppSessionsActivity and a
 * JsonObject to the XenApp onSessionDialogClick.
 */
package net.garnelia.custom;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;

import d4.s0_2;

import net.garnelia.windows.shares.SharedFoldersShareActivity;
import net.garnelia.windows.xenapp.XenAppSessionsActivity;

public final class ServiceDialogClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Argument order differs per handler: for selector 1 the activity is the third argument, while
     * for the others it is the second.
     */
    public ServiceDialogClickListener(Object first, Object second, Object third, int i) {
        this.selector = i;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int selector = this.selector;
        Object thirdArg = this.third;
        Object firstArg = this.first;
        Object secondArg = this.second;
        switch (selector) {
            case 0:
                CustomServiceActivity.onInputDialogClick((EditText) firstArg, (CustomServiceActivity) secondArg, (JsonObject) thirdArg, dialogInterface, i);
                return;
            case 1:
                SharedFoldersShareActivity.onShareDialogClick((LinearLayout) firstArg, (s0_2) secondArg, (SharedFoldersShareActivity) thirdArg, dialogInterface, i);
                return;
            default:
                XenAppSessionsActivity.onSessionDialogClick((String[]) firstArg, (XenAppSessionsActivity) secondArg, (JsonObject) thirdArg, dialogInterface, i);
                return;
        }
    }
}
