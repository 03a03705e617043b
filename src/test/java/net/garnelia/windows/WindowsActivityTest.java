package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;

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
