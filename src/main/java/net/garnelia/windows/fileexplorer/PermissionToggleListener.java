/*
 * Forwards a checkbox change to a static PermissionDialog handler: type 0 goes to the modify
 * handler, and any other value goes to read-and-execute.
 */
package net.garnelia.windows.fileexplorer;

import android.widget.CompoundButton;

public final class PermissionToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final WindowsFilePropertiesPermissions.PermissionDialog dialog;

    public PermissionToggleListener(WindowsFilePropertiesPermissions.PermissionDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        WindowsFilePropertiesPermissions.PermissionDialog dialog = this.dialog;
        switch (this.type) {
            case 0 -> WindowsFilePropertiesPermissions.PermissionDialog.onModifyToggled(dialog, button, checked);
            // Both fields are final, so one instance always calls the same handler for the same
            // dialog.
            default -> WindowsFilePropertiesPermissions.PermissionDialog.onReadAndExecuteToggled(dialog, button, checked);
        }
    }
}
