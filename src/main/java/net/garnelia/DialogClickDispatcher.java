package net.garnelia;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.garnelia.activedirectory.ADEditGroupActivity;
import net.garnelia.agents.NetworksFragment;
import net.garnelia.remotedesktop.ScriptDialog;
import net.garnelia.settings.SettingsFragment;
import net.garnelia.utils.ItemListActivity;
import net.garnelia.utils.MoveDialog;
import net.garnelia.vmware.HostActivity;
import net.garnelia.windows.dns.DNSRecordActivity;
import net.garnelia.windows.fileexplorer.WindowsFilePropertiesPermissions;

/**
 * Routes every click from the dialogs listed in onClick to its handler, chosen by dialogType, so
 * one listener class serves many dialogs.
 */
public final class DialogClickDispatcher implements DialogInterface.OnClickListener
{
	public final int dialogType;
	/**
	 * Its runtime type must match the cast for dialogType, or onClick throws ClassCastException.
	 */
	public final Object target;

	public DialogClickDispatcher(int dialogType, Object target)
	{
		this.dialogType = dialogType;
		this.target = target;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		// Any dialogType other than 0 to 9, negative values included, goes to the default
		// PermissionDialog delete handler.
		switch (dialogType)
		{
			case 0: MainActivity.selectCursorMode((View)target, dialog, which); return;
			case 1: MainActivity.startTwoFactorSetup((MainActivity)target, dialog, which); return;
			case 2: ADEditGroupActivity.onConfirmDeleteClicked((ADEditGroupActivity)target, dialog, which); return;
			case 3: NetworksFragment.onAddNetworkActivate((NetworksFragment)target, dialog, which); return;
			case 4: ScriptDialog.onNewScriptClicked((ScriptDialog)target, dialog, which); return;
			case 5: SettingsFragment.saveApiServerFromDialog((EditText)target, dialog, which); return;
			case 6: ItemListActivity.applySortChoice((ItemListActivity)target, dialog, which); return;
			case 7: MoveDialog.onMoveConfirmed((MoveDialog)target, dialog, which); return;
			case 8: HostActivity.disconnectOnConfirm((HostActivity)target, dialog, which); return;
			case 9: DNSRecordActivity.confirmDelete((DNSRecordActivity)target, dialog, which); return;
			default: WindowsFilePropertiesPermissions.PermissionDialog.onDeleteClicked((WindowsFilePropertiesPermissions.PermissionDialog)target, dialog, which); return;
		}
	}
}
