package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.stubs.WindowsServerModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Adding a Windows server, the hub's log-in and role buttons, shutdown and restart. */
public class WindowsActivityTest extends WindowsTestBase {

	@Test
	public void addWindowsServerSavesTheService() {
		AddWindowsActivity add = start(AddWindowsActivity.class, new Intent(RuntimeEnvironment.getApplication(), AddWindowsActivity.class));
		((EditText) add.findViewById(R.id.editDisplayName)).setText("File server");
		((EditText) add.findViewById(R.id.editHostname)).setText("203.0.113.7");
		((EditText) add.findViewById(R.id.editPort)).setText("3390");
		((Spinner) add.findViewById(R.id.spinnerWindowSize)).setSelection(2);
		waitFor("the networks", () -> ((Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);

		assertTrue(add.isFinishing());
		Service saved = null;
		for (Service s : ServiceStore.getServices())
			if ("File server".equals(s.getStringProperty("name"))) saved = s;
		assertEquals("windows", saved.getStringProperty("type"));
		assertEquals("203.0.113.7", saved.getStringProperty("hostname"));
		assertEquals(3390, saved.getIntProperty("port"));
		assertEquals(2, saved.getIntProperty("termWidth"));
	}

	@Test
	public void logInShowsTheRolesTheServerRuns() {
		WindowsActivity hub = openHub();
		assertEquals(View.VISIBLE, hub.findViewById(R.id.buttonHyperV).getVisibility());
		assertEquals(View.VISIBLE, hub.findViewById(R.id.buttonSqlServer).getVisibility());
		assertEquals(View.VISIBLE, hub.findViewById(R.id.buttonLocalUsersAndGroups).getVisibility());
		// RDP (3389) is closed on the stand-in's host.
		assertEquals(View.GONE, hub.findViewById(R.id.buttonRDP).getVisibility());
	}

	@Test
	public void typedLogInTickedToSaveIsKeptForTheService() {
		Keychain.keychain = new JsonArray();
		service.setProperty("authID", (String) null);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WindowsActivity.class);
		intent.putExtra("serverInfo", service);
		WindowsActivity hub = start(WindowsActivity.class, intent);
		waitFor("the log-in form", () -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView() instanceof LinearLayout);
		AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
		LinearLayout form = (LinearLayout) shadowOf(login).getView();
		String[] typed = { WindowsServerModel.ADMIN, WindowsServerModel.ADMIN_PASSWORD, "" };
		for (int i = 0, e = 0; i < form.getChildCount(); i++) {
			View v = form.getChildAt(i);
			if (v instanceof CheckBox) ((CheckBox) v).setChecked(true);
			else if (v instanceof EditText) ((EditText) v).setText(typed[e++]);
		}
		login.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the login", () -> hub.findViewById(R.id.buttonDHCP).getVisibility() == View.VISIBLE);

		JsonObject kept = Keychain.getItem(service);
		assertNotNull("no keychain item is linked to the service", kept);
		assertEquals(WindowsServerModel.ADMIN, kept.get("login").getAsString());
		assertEquals(WindowsServerModel.ADMIN_PASSWORD, kept.get("password").getAsString());
		assertTrue(Keychain.keychain.contains(kept));
	}

	@Test
	public void wrongPasswordIsRefusedAndAskedAgain() {
		service = windowsService("not-the-password");
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WindowsActivity.class);
		intent.putExtra("serverInfo", service);
		WindowsActivity hub = start(WindowsActivity.class, intent);
		waitForMessage("401");
		assertEquals(View.GONE, hub.findViewById(R.id.buttonDHCP).getVisibility());

		// A tool needs the log-in, so it asks for it again instead of opening.
		int shown = ShadowDialog.getShownDialogs().size();
		hub.findViewById(R.id.buttonServices).performClick();
		assertEquals(null, shadowOf(hub).getNextStartedActivity());
		waitFor("a second log-in", () -> ShadowDialog.getShownDialogs().size() > shown);
		// the user is asked for the password now, as when it was typed
		net.garnelia.redfish.BoardTestSupport.typeLogin(net.garnelia.stubs.WindowsServerModel.ADMIN, net.garnelia.stubs.WindowsServerModel.ADMIN_PASSWORD);
		waitFor("the login", () -> hub.findViewById(R.id.buttonDHCP).getVisibility() == View.VISIBLE);
	}

	@Test
	public void shutdownNowAndRestartLater() {
		WindowsActivity hub = openHub();
		shadowOf(hub).clickMenuItem(R.id.action_shutdown);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the shutdown", () -> model.powerRequests.contains("shutdown"));
		waitForMessage("has been sent the shutdown command");

		WindowsActivity again = openHub();
		shadowOf(again).clickMenuItem(R.id.action_restart);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		date.updateDate(2031, 0, 5);
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		time.updateTime(9, 7);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the scheduled restart", () -> model.scheduledTasks.containsKey("garnelia reboot"));
		assertEquals("01/05/2031", model.scheduledTasks.get("garnelia reboot").get("date"));
		assertEquals("09:07", model.scheduledTasks.get("garnelia reboot").get("time"));
		assertEquals("shutdown /r /t 0", model.scheduledTasks.get("garnelia reboot").get("command"));
	}
}
