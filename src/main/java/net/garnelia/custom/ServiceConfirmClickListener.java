/*
 * Dialog button listener that hands two EditText fields, an activity and an item, plus the dialog
 * and button index, to one of two static dialog handlers. Selector 0 routes to
 * CustomServiceActivity.onTwoInputDialogClick with the item cast to JsonObject. Any other selector
 * routes to WindowsSessionsActivity.onSessionDialogClick with the item cast to WindowsSession.
 */
package net.garnelia.custom;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.windows.WindowsSessionsActivity;

public final class ServiceConfirmClickListener implements DialogInterface.OnClickListener {
    public final int selector;
    public final EditText firstText;
    public final BaseActivity activity;
    public final EditText secondText;
    public final Object item;

    /**
     * The activity and item must match the casts for the chosen selector; a mismatch is not caught
     * here and throws ClassCastException only when a button is clicked.
     */
    public ServiceConfirmClickListener(EditText editText, BaseActivity baseActivity, EditText editText2, Object item, int i) {
        this.selector = i;
        this.firstText = editText;
        this.activity = baseActivity;
        this.secondText = editText2;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        int selector = this.selector;
        Object itemArg = this.item;
        BaseActivity baseActivity = this.activity;
        EditText editText = this.firstText;
        switch (selector) {
            case 0:
                CustomServiceActivity.onTwoInputDialogClick(editText, (CustomServiceActivity) baseActivity, this.secondText, (JsonObject) itemArg, dialogInterface, i);
                return;
            default:
                WindowsSessionsActivity.onSessionDialogClick(editText, (WindowsSessionsActivity) baseActivity, this.secondText, (WindowsSessionsActivity.WindowsSession) itemArg, dialogInterface, i);
                return;
        }
    }
}
