/*
 * Carries up to three captured objects into a dialog button click and hands them, with the dialog
 * and button value, to one of six static handlers selected by index. The three constructors fill
 * the same fields in different orders. What target, secondary and extra mean therefore depends on
 * which constructor built the instance and on the index whose branch casts them.
 */
package net.garnelia.activedirectory;

import android.content.DialogInterface;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import d4.d1_2;
import d4.s0_2;

import net.garnelia.BaseActivity;
import net.garnelia.custom.CustomServiceActivity;
import net.garnelia.windows.fileexplorer.WindowsFilePropertiesPermissions;
import net.garnelia.windows.localusers.NewLocalUser;
import net.garnelia.windows.shares.SharedFoldersShareActivity;

public final class MultiFieldDialogClickDispatcher implements DialogInterface.OnClickListener {
    public final int caseIndex;
    public final Object target;
    public final Object secondary;
    public final Object extra;

    /**
     * This constructor's layout matches the casts of indexes 0 and 4. The first EditText goes to
     * target, the second to extra, and the screen to secondary.
     */
    public MultiFieldDialogClickDispatcher(EditText captured, BaseActivity secondary, EditText extra, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = captured;
        this.secondary = secondary;
        this.extra = extra;
    }

    /**
     * Stores captured in target, the JSON object in extra and the remaining object in secondary.
     * For index 1, captured is the screen and secondary a JsonArray; for index 2, captured is a
     * JsonObject and secondary the screen.
     */
    public MultiFieldDialogClickDispatcher(Object captured, JsonObject extra, Object secondary, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = captured;
        this.extra = extra;
        this.secondary = secondary;
    }

    /**
     * Fixes the index at 3 and places the screen in extra and the EditText in target, matching the
     * casts in case 3.
     */
    public MultiFieldDialogClickDispatcher(WindowsFilePropertiesPermissions captured, d1_2 adapter, EditText extra) {
        this.caseIndex = 3;
        this.extra = captured;
        this.secondary = adapter;
        this.target = extra;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        int caseIndex = this.caseIndex;
        Object extra = this.extra;
        Object secondary = this.secondary;
        Object target = this.target;
        // Index 5 and any value outside 0 to 4 run the share-permission delete handler.
        switch (caseIndex) {
            case 0: ADEditUserActivity.onResetPasswordConfirmClick((EditText) target, (ADEditUserActivity) secondary, (EditText) extra, dialog, which); return;
            case 1: CustomServiceActivity.onOptionChosen((CustomServiceActivity) target, (JsonObject) extra, (JsonArray) secondary, dialog, which); return;
            case 2: CustomServiceActivity.onActionConfirmed((JsonObject) target, (JsonObject) extra, (CustomServiceActivity) secondary, dialog, which); return;
            case 3: WindowsFilePropertiesPermissions.onSearchConfirmed((WindowsFilePropertiesPermissions) extra, (s0_2) secondary, (EditText) target, dialog, which); return;
            case 4: NewLocalUser.onPasswordConfirmClick((EditText) target, (NewLocalUser) secondary, (EditText) extra, dialog, which); return;
            default: SharedFoldersShareActivity.Adapter.confirmDeletePermission((SharedFoldersShareActivity) target, (JsonObject) extra, (SharedFoldersShareActivity.Adapter) secondary, dialog, which); return;
        }
    }
}
