/*
 * Routes a dialog button click to one of four handlers by dialog type, casting the stored target
 * to the class that handler expects. No value is ignored here: types 0 to 2 have their own
 * handlers and every other value falls to the shared folder permissions save handler.
 */
package net.garnelia;

import android.content.DialogInterface;

import net.garnelia.redfish.ilo.HpIloActivity;
import net.garnelia.windows.fileexplorer.WindowsFilePropertiesPermissions;
import net.garnelia.windows.shares.SharedFoldersShareActivity;

public final class SecondaryDialogClickDispatcher implements DialogInterface.OnClickListener
{
	public final int dialogType;
	public final Object target;

	public SecondaryDialogClickDispatcher(int dialogType, Object target)
	{
		this.dialogType = dialogType;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		switch (dialogType)
		{
			case 0: MainActivity.logoutFrom2FA((MainActivity)target, dialog, which); return;
			case 1: HpIloActivity.dispatchPowerClick((HpIloActivity)target, dialog, which); return;
			case 2: WindowsFilePropertiesPermissions.PermissionDialog.onSaveClicked((WindowsFilePropertiesPermissions.PermissionDialog)target, dialog, which); return;
			// A type meant for none of the other cases still lands here, so the target must then
			// be a SharedFoldersShareActivity.PermissionsDialog or the cast throws.
			default: SharedFoldersShareActivity.PermissionsDialog.onSaveClicked((SharedFoldersShareActivity.PermissionsDialog)target, dialog, which); return;
		}
	}
}
