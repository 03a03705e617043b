/*
 * Forwards a checkbox change to one of three static handlers on PermissionDialog, chosen by type:
 * 0 for full control, 1 for read, any other value for write. The dialog, button and new checked
 * state are passed on unchanged.
 */
package net.garnelia.windows.fileexplorer;

import android.widget.CompoundButton;

public final class PermissionCheckedListener implements CompoundButton.OnCheckedChangeListener {
    public final int type;
    public final WindowsFilePropertiesPermissions.PermissionDialog dialog;

    public PermissionCheckedListener(WindowsFilePropertiesPermissions.PermissionDialog dialog, int type) {
        this.type = type;
        this.dialog = dialog;
    }

    @Override
    public final void onCheckedChanged(CompoundButton button, boolean checked) {
        WindowsFilePropertiesPermissions.PermissionDialog dialog = this.dialog;
        switch (this.type) {
            case 0 -> WindowsFilePropertiesPermissions.PermissionDialog.onFullControlToggled(dialog, button, checked);
            case 1 -> WindowsFilePropertiesPermissions.PermissionDialog.onReadToggled(dialog, button, checked);
            // The default branch covers every type other than 0 and 1, so any out-of-range value
            // reaches the write handler.
            default -> WindowsFilePropertiesPermissions.PermissionDialog.onWriteToggled(dialog, button, checked);
        }
    }
}
