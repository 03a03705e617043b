package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import net.garnelia.R;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.windows.eventlogs.WindowsEventLogActivity;
import net.garnelia.windows.eventlogs.WindowsEventLogsActivity;
import net.garnelia.windows.eventlogs.WindowsEventLogsEntriesActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** System information, remote desktop sessions, event logs and the PowerShell console. */
public class WindowsToolsTest extends WindowsTestBase {

	private static java.util.List<EditText> editTexts(View view) {
		java.util.List<EditText> found = new java.util.ArrayList<>();
		if (view instanceof EditText) found.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(editTexts(((ViewGroup) view).getChildAt(i)));
		return found;
	}

	@Test
	public void systemInformation() {
		WindowsInfoActivity info = open(openHub(), R.id.buttonSystemInfo, WindowsInfoActivity.class);
		waitFor("the information", () -> text(info, R.id.textName).equals("WINSRV01"));
		assertEquals("WINSRV01.garnelia.test", text(info, R.id.textFullName));
		assertEquals("Microsoft Windows Server 2019 Standard", text(info, R.id.textOperatingSystem));
		assertEquals("1 (4 Logical)", text(info, R.id.textProcessors));
		assertEquals(2, ((RecyclerView) info.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
	}

	@Test
	@SuppressWarnings({"unchecked", "rawtypes"})
	public void aProcessorRowShowsItsDeviceAndSpeed() {
		WindowsInfoActivity info = open(openHub(), R.id.buttonSystemInfo, WindowsInfoActivity.class);
		RecyclerView list = info.findViewById(R.id.recyclerView);
		waitFor("the rows", () -> list.getAdapter().getItemCount() == 2);
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder cpu = adapter.createViewHolder(list, adapter.getItemViewType(0));
		adapter.bindViewHolder(cpu, 0);
		assertEquals("CPU0", ((android.widget.TextView) cpu.itemView.findViewById(R.id.textDevice)).getText().toString());
		assertEquals("2.4 GHz", ((android.widget.TextView) cpu.itemView.findViewById(R.id.textSpeed)).getText().toString());
	}

	@Test
	public void sessionsListLogOffAndMessage() {
		WindowsSessionsActivity sessions = open(openHub(), R.id.buttonWindowsSessionManager, WindowsSessionsActivity.class);
		waitFor("the sessions", () -> sessions.getItems() != null && sessions.getItems().size() == 4);
		WindowsSessionsActivity.WindowsSession jsmith = sessions.getItems().get(2);
		assertEquals("jsmith", jsmith.getUsername());

		sessions.onItemClick(jsmith);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		AlertDialog compose = ShadowAlertDialog.getLatestAlertDialog();
		// the title line, then the message
		editTexts(compose.getWindow().getDecorView()).get(1).setText("Please save your work");
		compose.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the message", () -> !model.sessionMessages.isEmpty());
		assertTrue(model.sessionMessages.get(0).startsWith("2: Message from: Administrator"));
		assertTrue(model.sessionMessages.get(0).endsWith("\r\n\r\nPlease save your work"));

		sessions.logoffUser(jsmith);
		waitFor("the log-off", () -> sessions.getItems().size() == 3);
		assertFalse(model.rdSessions.stream().anyMatch(s -> s.get("user").equals("jsmith")));
	}

	@Test
	public void eventLogsEntriesAndOneEntry() {
		WindowsEventLogsActivity logs = open(openHub(), R.id.buttonEventLogs, WindowsEventLogsActivity.class);
		ListView list = logs.findViewById(R.id.listView);
		waitFor("the logs", () -> list.getAdapter().getCount() == 3);
		// sorted by display name: Application, Security, System
		View application = list.getAdapter().getView(0, null, list);
		application.performClick();
		WindowsEventLogsEntriesActivity entries = next(logs, WindowsEventLogsEntriesActivity.class);
		ListView entryList = entries.findViewById(R.id.listView);
		waitFor("the entries", () -> entryList.getAdapter().getCount() == 3);
		entryList.getAdapter().getView(0, null, entryList).performClick();
		WindowsEventLogActivity entry = next(entries, WindowsEventLogActivity.class);
		// the newest entry first
		assertEquals("Application Error", text(entry, R.id.textEventLogName));
		assertEquals("Error", text(entry, R.id.textTypeOutput));
		assertEquals("Faulting application name: app.exe, version: 1.0.0.0", text(entry, R.id.textDescriptionOutput));
		assertEquals("Event ID 1000", entry.getTitle().toString());
	}

	@Test
	public void powerShellConsoleRunsCommands() {
		TerminalActivity console = open(openHub(), R.id.buttonPowershell, TerminalActivity.class);
		waitFor("the prompt", () -> server.scripts.contains("pwd"));
		long shown = System.currentTimeMillis();
		waitFor("the prompt to settle", () -> System.currentTimeMillis() - shown > 500);
		// the keyboard sends one character a key
		for (char c : "cd c:\\data\n".toCharArray()) console.inputText(String.valueOf(c));
		waitFor("the command", () -> server.scripts.contains("cd c:\\data | Out-String -Stream"));
		waitFor("the new prompt", () -> server.scripts.stream().filter("pwd"::equals).count() == 2);
	}

	@Test
	public void uptimeIsRightWhenThePhoneIsInAnotherTimeZone() {
		java.util.TimeZone zone = java.util.TimeZone.getDefault();
		java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+02:00"));
		try {
			WindowsInfoActivity info = open(openHub(), R.id.buttonSystemInfo, WindowsInfoActivity.class);
			waitFor("the information", () -> text(info, R.id.textName).equals("WINSRV01"));
			// the stand-in (in UTC) booted 3 days and 5 hours ago
			assertTrue(text(info, R.id.textUptime), text(info, R.id.textUptime).startsWith("3 days, 5 hours, "));
		} finally {
			java.util.TimeZone.setDefault(zone);
		}
	}

	@Test
	public void anEntryWithAUserShowsItAfterOneWithout() {
		com.google.gson.JsonArray list = new com.google.gson.JsonArray();
		for (String user : new String[] { null, "GARNELIA\\jsmith" }) {
			com.google.gson.JsonObject e = new com.google.gson.JsonObject();
			e.addProperty("EventID", 1000);
			e.addProperty("Source", "Application Error");
			e.addProperty("TimeGenerated", 1700000000L);
			e.addProperty("EntryType", "Error");
			e.addProperty("Category", "(0)");
			e.addProperty("UserName", user);
			e.addProperty("MachineName", "winsrv01.garnelia.test");
			e.addProperty("Message", "Faulting application name: app.exe");
			list.add(e);
		}
		android.content.Intent intent = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), WindowsEventLogActivity.class);
		intent.putExtra("index", 0);
		intent.putExtra("eventLogEntries", list.toString());
		intent.putExtra("LogDisplayName", "Application");
		WindowsEventLogActivity entry = start(WindowsEventLogActivity.class, intent);
		assertEquals(View.GONE, entry.findViewById(R.id.textUser).getVisibility());

		shadowOf(entry).clickMenuItem(R.id.action_next_log);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, entry.findViewById(R.id.textUser).getVisibility());
		assertEquals(View.VISIBLE, entry.findViewById(R.id.textUserOutput).getVisibility());
		assertEquals("GARNELIA\\jsmith", text(entry, R.id.textUserOutput));
	}
}
