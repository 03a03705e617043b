/*
 * Routes a dialog button click to the handler chosen by an integer dialog type, casting the stored
 * target object to the type that handler expects. Types 0, 1, 2, 3 and 5 each have a handler; any
 * other type, including 4, makes the click do nothing.
 */
package net.garnelia;

import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;

import net.garnelia.activedirectory.ADEditGroupActivity;
import net.garnelia.agents.NetworksFragment;
import net.garnelia.settings.SettingsFragment;

public final class DialogClickDispatcher implements DialogInterface.OnClickListener
{
	public final int dialogType;
	/**
	 * Receiver for the click; its runtime type must match the cast in the matching case, or
	 * onClick throws ClassCastException.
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
		// The other dialogs that once shared this class handle their clicks in place.
		switch (dialogType)
		{
			case 0: MainActivity.applyCursorMode((View)target, dialog, which); return;
			case 1: ((MainActivity)target).launchTwoFactorSetup(dialog, which); return;
			case 2: ADEditGroupActivity.onConfirmDeleteClicked((ADEditGroupActivity)target, dialog, which); return;
			case 3: ((NetworksFragment)target).activateIfSubscribed(dialog, which); return;
			case 5: SettingsFragment.saveApiServerFromDialog((EditText)target, dialog, which); return;
		}
	}
}
