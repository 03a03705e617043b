package net.garnelia.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

import java.util.Date;
import java.util.HashMap;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.add.AddMonitorActivity;
import net.garnelia.monitoring.add.MonitorAddNotifyActivity;
import net.garnelia.monitoring.add.MonitorAddPingActivity;
import net.garnelia.monitoring.add.MonitorAddSNMPActivity;
import net.garnelia.monitoring.add.MonitorBulkEditActivity;
import net.garnelia.stubs.MonitorApi;
import net.garnelia.utils.LocalSettings;
import net.garnelia.windows.WindowsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** The monitors tab, one monitor, adding and editing, copy/move/delete/bulk edit. */
public class MonitorsTest extends MonitorTestSupport {
	//----------------------------------------------------------------------------------------------

	@Test
	public void monitorsTabShowsUpAndDownTimesAndOpensAGroup() {
		logIn();
		String tag = " " + System.nanoTime();
		long now = System.currentTimeMillis();
		JsonObject group = addMonitor("group", "Racks" + tag, null);
		JsonObject web = addMonitor("ping", "Web" + tag, group);
		JsonObject db = addMonitor("ping", "Db" + tag, group);
		api.monitorApi.record(web, result(true, 3, null), now - 2 * HOUR - 10000);
		api.monitorApi.record(db, result(true, 3, null), now - 3 * HOUR);
		api.monitorApi.record(db, result(false, null, "timeout"), now - 5 * MINUTE - 10000);

		MainActivity main = openMain(null);
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the group row", () -> row(list, "Racks" + tag) != null);
		assertEquals("1 Down For: 0 days, 0 hours, 5 minutes", status(row(list, "Racks" + tag)));
		assertTrue(LocalSettings.getString("monitorCache", "").contains("Racks" + tag));

		row(list, "Racks" + tag).performClick();
		MonitorGroupActivity groupScreen = startedForResult(main, MonitorGroupActivity.class);
		Fragment inGroup = groupScreen.getSupportFragmentManager().findFragmentByTag("fragment1");
		waitFor("the group's monitors", () -> inGroup.getView() != null && row(inGroup, "Web" + tag) != null);
		assertEquals("Up For: 0 days, 2 hours, 0 minutes", status(row(inGroup, "Web" + tag)));
		assertEquals("Down For: 0 days, 0 hours, 5 minutes", status(row(inGroup, "Db" + tag)));
		assertNull(row(inGroup, "Racks" + tag));
	}

	@Test
	public void monitorViewShowsUptimeAndItsOutageShowsTheFailedChecks() {
		logIn();
		String name = "Site " + System.nanoTime();
		long now = System.currentTimeMillis();
		JsonObject site = addMonitor("ping", name, null);
		api.monitorApi.record(site, result(true, 12, null), now - 50 * MINUTE);
		api.monitorApi.record(site, result(false, null, "timeout"), now - 20 * MINUTE);
		api.monitorApi.record(site, result(false, null, "host unreachable"), now - 15 * MINUTE);
		api.monitorApi.record(site, result(true, 15, null), now - 10 * MINUTE);

		MainActivity main = openMain(null);
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the row", () -> row(list, name) != null);
		row(list, name).performClick();
		MonitorViewActivity view = startedForResult(main, MonitorViewActivity.class);

		// 40 minutes up and 10 down in the last hour.
		waitFor("the uptime", () -> {
			TextView uptime = view.findViewById(R.id.textTotalUptime);
			return uptime != null && uptime.getText().toString().startsWith("80");
		});
		assertEquals("10m", ((TextView) view.findViewById(R.id.textTotalDowntime)).getText().toString());

		RecyclerView events = view.findViewById(R.id.recyclerView);
		waitFor("the events", () -> events.getAdapter().getItemCount() == 4);
		events.measure(0, 0);
		events.layout(0, 0, 480, 6000);
		View down = null;
		for (int i = 0; i < events.getChildCount(); i++) {
			TextView t = events.getChildAt(i).findViewById(R.id.textName);
			if (t != null && t.getText().toString().equals("Service is DOWN")) down = events.getChildAt(i);
		}
		assertNotNull(down);
		down.performClick();
		Intent outageIntent = shadowOf(view).getNextStartedActivity();
		MonitorEventViewActivity outage = Robolectric.buildActivity(MonitorEventViewActivity.class, outageIntent).setup().get();
		RecyclerView responses = outage.findViewById(R.id.recyclerView);
		waitFor("the outage's checks", () -> responses.getAdapter().getItemCount() == 3);
	}

	@Test
	public void anOutageThatFailsToLoadStopsItsSpinnerAndSaysSo() {
		logIn();
		long now = System.currentTimeMillis();
		// A monitor deleted elsewhere: the stand-in answers 404.
		JsonObject gone = new JsonObject();
		gone.addProperty("monitorId", "gone-" + now);
		gone.addProperty("type", "ping");
		JsonObject event = result(false, null, "timeout");
		event.addProperty("startDate", now - 20 * MINUTE);
		event.addProperty("endDate", now - 10 * MINUTE);
		MonitorEventViewActivity outage = Robolectric.buildActivity(MonitorEventViewActivity.class,
				new Intent().putExtra("monitor", gone.toString()).putExtra("event", event.toString())).setup().get();
		waitFor("the failure", () -> latestDialogMessage() != null);
		assertFalse(((androidx.swiperefreshlayout.widget.SwipeRefreshLayout) outage.findViewById(R.id.swipeLayout)).isRefreshing());
	}

	@Test
	public void anOutageThatEndsWhileOpenShowsItsEndOnRefresh() {
		logIn();
		long now = System.currentTimeMillis();
		JsonObject site = addMonitor("ping", "Site " + System.nanoTime(), null);
		api.monitorApi.record(site, result(false, null, "timeout"), now - 20 * MINUTE);
		JsonObject event = site.getAsJsonObject("lastEvent");
		MonitorEventViewActivity outage = Robolectric.buildActivity(MonitorEventViewActivity.class,
				new Intent().putExtra("monitor", site.toString()).putExtra("event", event.toString())).setup().get();
		RecyclerView responses = outage.findViewById(R.id.recyclerView);
		waitFor("the ongoing outage", () -> responses.getAdapter().getItemCount() == 2 && "Ongoing".equals(summaryEnd(responses)));
		api.monitorApi.record(site, result(true, 5, null), now - MINUTE);
		outage.refresh();
		String ended = new java.text.SimpleDateFormat("MMM d h:mm a").format(new Date(now - MINUTE));
		waitFor("the outage's end", () -> ended.equals(summaryEnd(responses)));
	}

	/** The end time that the laid-out event screen's summary row shows, or null before it has one. */
	private static String summaryEnd(RecyclerView responses) {
		responses.measure(0, 0);
		responses.layout(0, 0, 480, 6000);
		if (responses.getChildCount() == 0) return null;
		return ((TextView) responses.getChildAt(0).findViewById(R.id.textEnd)).getText().toString();
	}

	@Test
	public void monitorViewLoadsTheRangePickedInTheCalendar() {
		logIn();
		String name = "Nas " + System.nanoTime();
		JsonObject nas = addMonitor("ping", name, null);
		java.util.Calendar day = java.util.Calendar.getInstance();
		day.add(java.util.Calendar.DAY_OF_MONTH, -3);
		day.set(java.util.Calendar.HOUR_OF_DAY, 10);
		day.set(java.util.Calendar.MINUTE, 0);
		long ten = day.getTimeInMillis();
		api.monitorApi.record(nas, result(true, 5, null), ten);
		api.monitorApi.record(nas, result(false, null, "timeout"), ten + 30 * MINUTE);
		api.monitorApi.record(nas, result(true, 6, null), ten + 45 * MINUTE);
		api.monitorApi.record(nas, result(false, null, "timeout"), ten + 24 * HOUR);

		MainActivity main = openMain(null);
		// The main screen stores who is logged in; the monitor's screen offers Edit to its owner.
		waitFor("the login", () -> LocalSettings.getInt("loginId", 0) == api.accounts.get(EMAIL).get("loginId").getAsInt());
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the row", () -> row(list, name) != null);
		row(list, name).performClick();
		MonitorViewActivity view = startedForResult(main, MonitorViewActivity.class);
		RecyclerView events = view.findViewById(R.id.recyclerView);
		// The last hour holds fewer than 25 events, so the latest 25 follow the list's first row: all four.
		waitFor("the latest events", () -> events.getAdapter() != null && events.getAdapter().getItemCount() == 5);

		waitFor("the range spinner", () -> view.findViewById(R.id.spinner) != null);
		Spinner range = view.findViewById(R.id.spinner);
		range.setSelection(3);
		idle();
		android.app.Dialog picker = ShadowDialog.getLatestDialog();
		java.util.List<android.widget.DatePicker> dates = new java.util.ArrayList<>();
		android.view.ViewGroup fields = (android.view.ViewGroup) shadowOf((AlertDialog) picker).getView();
		for (int i = 0; i < fields.getChildCount(); i++)
			if (fields.getChildAt(i) instanceof android.widget.DatePicker) dates.add((android.widget.DatePicker) fields.getChildAt(i));
		assertEquals(2, dates.size());
		for (android.widget.DatePicker d : dates)
			d.updateDate(day.get(java.util.Calendar.YEAR), day.get(java.util.Calendar.MONTH), day.get(java.util.Calendar.DAY_OF_MONTH));
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// That day: up, down, up.
		waitFor("the day's events", () -> events.getAdapter().getItemCount() == 4);

		// Its owner edits it from here; the screen takes the saved record.
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(view);
		view.onCreateOptionsMenu(menu);
		assertNotNull(menu.findItem(R.id.action_edit));
		assertTrue(shadowOf(view).clickMenuItem(R.id.action_edit));
		Intent editing = shadowOf(view).peekNextStartedActivityForResult().intent;
		MonitorAddPingActivity edit = startedForResult(view, MonitorAddPingActivity.class);
		assertEquals(name, ((EditText) edit.findViewById(R.id.editName)).getText().toString());
		((EditText) edit.findViewById(R.id.editName)).setText(name + " renamed");
		waitFor("the networks", () -> ((Spinner) edit.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
		waitFor("the save", () -> hasMonitorNamed(name + " renamed") && edit.isFinishing());
		assertEquals(nas.get("monitorId").getAsString(), monitorNamed(name + " renamed").get("monitorId").getAsString());
		returnResult(view, edit, editing);
		assertEquals(name + " renamed", view.getTitle().toString());
	}

	@Test
	public void windowsGroupDashboardShowsItsChecksAndManagesTheServer() {
		logIn();
		String tag = " " + System.nanoTime();
		JsonObject group = new JsonObject();
		group.addProperty("type", "windowsgroup");
		group.addProperty("name", "Winsrv" + tag);
		group.addProperty("host", "127.0.0.1");
		group.addProperty("auth", "win-auth");
		group = addMonitor(group);
		String[][] metrics = { { "CPU", "42" }, { "Memory", "75" }, { "Disk Space", "91" } };
		for (String[] metric : metrics) {
			JsonObject child = addMonitor("windows", metric[0] + tag, group);
			child.addProperty("metric", metric[0]);
			api.monitorApi.record(child, result(true, Integer.parseInt(metric[1]), null), System.currentTimeMillis() - MINUTE);
		}

		MainActivity main = openMain(null);
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the row", () -> row(list, "Winsrv" + tag) != null);
		assertTrue(status(row(list, "Winsrv" + tag)).startsWith("3 Up"));
		row(list, "Winsrv" + tag).performClick();
		MonitorWindowsGroupActivity dashboard = startedForResult(main, MonitorWindowsGroupActivity.class);
		waitFor("the last checks", () -> "42%".equals(((TextView) dashboard.findViewById(R.id.textCpuState)).getText().toString())
				&& "75%".equals(((TextView) dashboard.findViewById(R.id.textRamState)).getText().toString())
				&& "91%".equals(((TextView) dashboard.findViewById(R.id.textDiskState)).getText().toString()));

		dashboard.findViewById(R.id.buttonManage).performClick();
		Intent manage = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(WindowsActivity.class.getName(), manage.getComponent().getClassName());
	}

	@Test
	public void addAPingMonitorWithANotificationRule() {
		logIn();
		String name = "Gateway " + System.nanoTime();
		MainActivity main = openMain(null);
		openMonitorsTab(main);
		main.clickAddMonitor(null);
		AddMonitorActivity chooser = startedForResult(main, AddMonitorActivity.class);
		chooser.findViewById(R.id.buttonPing).performClick();
		Intent pingIntent = shadowOf(chooser).peekNextStartedActivityForResult().intent;
		MonitorAddPingActivity ping = startedForResult(chooser, MonitorAddPingActivity.class);
		((EditText) ping.findViewById(R.id.editName)).setText(name);
		((EditText) ping.findViewById(R.id.editHostname)).setText("127.0.0.1");
		((EditText) ping.findViewById(R.id.editFailTime)).setText("250");

		// The rule's editor needs the customer's logins, loaded from the API.
		waitFor("the logins", () -> LocalSettings.getString("userCache", "[]").contains(EMAIL));
		ping.clickAddNotify(null);
		Intent notifyIntent = shadowOf(ping).peekNextStartedActivityForResult().intent;
		MonitorAddNotifyActivity notify = startedForResult(ping, MonitorAddNotifyActivity.class);
		((EditText) notify.findViewById(R.id.editStart)).setText("3");
		((EditText) notify.findViewById(R.id.editRepeat)).setText("30");
		assertTrue(shadowOf(notify).clickMenuItem(R.id.action_save));
		assertEquals(Activity.RESULT_OK, shadowOf(notify).getResultCode());
		returnResult(ping, notify, notifyIntent);

		waitFor("the networks", () -> ((Spinner) ping.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		assertTrue(shadowOf(ping).clickMenuItem(R.id.action_save));
		waitFor("the save", () -> hasMonitorNamed(name) && ping.isFinishing());
		JsonObject saved = monitorNamed(name);
		assertEquals("ping", saved.get("type").getAsString());
		assertEquals("127.0.0.1", saved.get("host").getAsString());
		assertEquals(250, saved.get("failureTime").getAsInt());
		assertFalse(saved.has("agent"));
		JsonArray rules = saved.getAsJsonArray("notify");
		assertEquals(1, rules.size());
		assertEquals("email", rules.get(0).getAsJsonObject().get("method").getAsString());
		assertEquals(3, rules.get(0).getAsJsonObject().get("start").getAsInt());
		assertEquals(api.accounts.get(EMAIL).get("loginId").getAsInt(), rules.get(0).getAsJsonObject().get("loginId").getAsInt());

		// The saved form's result closes the chooser with RESULT_OK, so the list reloads.
		returnResult(chooser, ping, pingIntent);
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
	}

	@Test
	public void snmpEditorListsTheAgentsInterfacesAndSavesTheChosenCounter() throws Exception {
		Snmpd.ensureRunning();
		logIn();
		JsonObject item = new JsonObject();
		item.addProperty("authID", "snmp-v2");
		item.addProperty("type", "snmp");
		item.addProperty("name", "Switch community");
		item.addProperty("version", 2);
		item.addProperty("community", Snmpd.COMMUNITY);
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		String name = "Loopback traffic " + System.nanoTime();

		MonitorAddSNMPActivity snmp = Robolectric.buildActivity(MonitorAddSNMPActivity.class).setup().get();
		((EditText) snmp.findViewById(R.id.editName)).setText(name);
		((EditText) snmp.findViewById(R.id.editHostname)).setText(Snmpd.HOST);
		waitFor("the credentials", () -> ((Spinner) snmp.findViewById(R.id.spinnerAuth)).getCount() == 2);
		((Spinner) snmp.findViewById(R.id.spinnerAuth)).setSelection(1);
		waitFor("the networks", () -> ((Spinner) snmp.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);

		// Saving without an interface is refused.
		assertTrue(shadowOf(snmp).clickMenuItem(R.id.action_save));
		waitForDialog("You must select a Network Interface to monitor.");

		Spinner interfaces = snmp.findViewById(R.id.spinnerNetworkInterface);
		interfaces.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor("the interfaces", () -> interfaces.getCount() > 1);
		int lo = -1;
		for (int i = 0; i < interfaces.getCount(); i++)
			if ("lo".equals(interfaces.getItemAtPosition(i).toString())) lo = i;
		assertTrue(lo > 0);
		interfaces.setSelection(lo);
		shadowOf(android.os.Looper.getMainLooper()).idle();

		assertTrue(shadowOf(snmp).clickMenuItem(R.id.action_save));
		waitFor("the save", () -> hasMonitorNamed(name));
		JsonObject saved = monitorNamed(name);
		assertEquals("snmp", saved.get("type").getAsString());
		assertEquals("2", saved.get("version").getAsString());
		assertEquals("change", saved.get("snmpMethod").getAsString());
		assertEquals("lo", saved.get("ifName").getAsString());
		assertEquals("1.3.6.1.2.1.2.2.1.10.1", saved.get("oid").getAsString());
		assertEquals("snmp-v2", saved.get("auth").getAsString());
	}

	@Test
	public void copyMoveBulkEditAndDeleteMonitors() {
		logIn();
		String tag = " " + System.nanoTime();
		JsonObject folder = addMonitor("group", "Folder" + tag, null);
		addMonitor("tcp", "Mail" + tag, null).addProperty("port", 25);
		addMonitor("ping", "Router" + tag, null);

		MainActivity main = openMain(null);
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the rows", () -> row(list, "Router" + tag) != null && row(list, "Mail" + tag) != null);

		// Copy: the editor opens on a copy, which is saved as a new monitor.
		int position = -1;
		for (int i = 0; i < list.monitors.length; i++)
			if (("Router" + tag).equals(MonitorUtils.Companion.getDisplayName(list.monitors[i]))) position = i;
		list.copyMonitor(position);
		MonitorAddPingActivity copy = startedForResult(main, MonitorAddPingActivity.class);
		assertEquals("Router" + tag + " - Copy", ((EditText) copy.findViewById(R.id.editName)).getText().toString());
		waitFor("the networks", () -> ((Spinner) copy.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		assertTrue(shadowOf(copy).clickMenuItem(R.id.action_save));
		waitFor("the copy", () -> hasMonitorNamed("Router" + tag + " - Copy") && hasMonitorNamed("Router" + tag));

		// Move into the folder.
		list.showMoveMonitor(monitorNamed("Mail" + tag).deepCopy());
		AlertDialog move = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView folders = (ListView) shadowOf(move).getView();
		for (int i = 0; i < folders.getAdapter().getCount(); i++) {
			View folderRow = folders.getAdapter().getView(i, null, folders);
			if (((TextView) folderRow.findViewById(R.id.textView)).getText().toString().equals("Folder" + tag)) folderRow.performClick();
		}
		move.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String folderId = folder.get("monitorId").getAsString();
		waitFor("the move", () -> monitorNamed("Mail" + tag).has("parentid")
				&& folderId.equals(monitorNamed("Mail" + tag).get("parentid").getAsString()));

		// Bulk edit: pause the router and its copy.
		list.forceRefresh();
		waitFor("the reload", () -> row(list, "Router" + tag + " - Copy") != null);
		list.changeToMultiEditMode();
		row(list, "Router" + tag + " - Copy").performClick();
		row(list, "Router" + tag).performClick();
		list.clickBulkEdit();
		MonitorBulkEditActivity bulk = startedForResult(main, MonitorBulkEditActivity.class);
		assertEquals("Bulk Edit (2)", bulk.getTitle().toString());
		// The copy says "not paused" and the router says nothing, so "Keep Current Settings" comes first.
		Spinner paused = bulk.findViewById(R.id.switchPaused);
		for (int i = 0; i < paused.getCount(); i++)
			if ("Yes".equals(paused.getItemAtPosition(i))) paused.setSelection(i);
		assertEquals("Yes", paused.getSelectedItem());
		waitFor("the networks", () -> ((Spinner) bulk.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(bulk).clickMenuItem(R.id.action_save);
		waitFor("the bulk save", () -> bulk.isFinishing());
		assertTrue(monitorNamed("Router" + tag).get("paused").getAsBoolean());
		assertTrue(monitorNamed("Router" + tag + " - Copy").get("paused").getAsBoolean());

		// Delete the folder with what it holds.
		list.showDeleteMonitor(monitorNamed("Folder" + tag));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> !hasMonitorNamed("Folder" + tag) && !hasMonitorNamed("Mail" + tag));
		assertTrue(hasMonitorNamed("Router" + tag));
		waitFor("the list's reload", () -> row(list, "Folder" + tag) == null && row(list, "Router" + tag) != null);
	}

	@Test
	public void multiEditModeOffersToMoveTheSelectedMonitors() {
		logIn();
		String tag = " " + System.nanoTime();
		addMonitor("group", "Shelf" + tag, null);
		addMonitor("ping", "Printer" + tag, null);
		MainActivity main = openMain(null);
		MonitorListFragment list = openMonitorsTab(main);
		waitFor("the rows", () -> row(list, "Printer" + tag) != null);
		list.changeToMultiEditMode();
		row(list, "Printer" + tag).performClick();
		assertTrue(list.getBulkActionMode().getMenu().performIdentifierAction(R.id.move, 0));
		assertEquals("Move", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString());
	}

	@Test
	public void deletingAMonitorRunFromTheInternetClosesItsScreen() {
		logIn();
		JsonObject site = addMonitor("ping", "Shop " + System.nanoTime(), null);
		// As the cloud lists a monitor that no connector runs.
		site.add("agent", JsonNull.INSTANCE);
		openMain(null);
		waitFor("the login", () -> LocalSettings.getInt("loginId", 0) == api.accounts.get(EMAIL).get("loginId").getAsInt());
		MonitorViewActivity view = Robolectric.buildActivity(MonitorViewActivity.class, new Intent().putExtra("monitor", site.toString())).setup().get();
		shadowOf(view).clickMenuItem(R.id.action_delete);
		waitForDialog("Are you sure you want to delete this monitor?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", view::isFinishing);
		assertFalse(hasMonitorNamed(site.get("name").getAsString()));
	}

	@Test
	public void deepLinkOpensTheMonitorFromTheCache() {
		logIn();
		JsonObject m = addMonitor("ping", "Linked " + System.nanoTime(), null);
		JsonArray cache = new JsonArray();
		cache.add(m);
		LocalSettings.setString("monitorCache", cache.toString());
		Intent link = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/#/monitor/" + m.get("monitorId").getAsString()));
		MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
		Intent opened = shadowOf(main).getNextStartedActivity();
		assertEquals(MonitorViewActivity.class.getName(), opened.getComponent().getClassName());

		Intent unknown = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/#/monitor/no-such-id"));
		Robolectric.buildActivity(MainActivity.class, unknown).setup();
		// The licence check's own message may show after it.
		waitFor("a dialog saying \"Monitor not found.\"", () -> {
			for (android.app.Dialog d : ShadowDialog.getShownDialogs()) {
				TextView message = d.findViewById(android.R.id.message);
				if (d.isShowing() && message != null && message.getText().toString().equals("Monitor not found.")) return true;
			}
			return false;
		});
	}

	@Test
	public void deepLinkToAWindowsCheckWhoseGroupIsNotCachedSaysSo() {
		JsonObject check = new JsonObject();
		check.addProperty("monitorId", "cpu-" + System.nanoTime());
		check.addProperty("windowsparentid", "not-cached");
		JsonArray cache = new JsonArray();
		cache.add(check);
		LocalSettings.setString("monitorCache", cache.toString());
		Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, android.net.Uri.parse("https://app.example/#/monitor/" + check.get("monitorId").getAsString()))).setup();
		assertEquals("Monitor not found.", latestDialogMessage());
	}
}
