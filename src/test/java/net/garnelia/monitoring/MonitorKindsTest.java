package net.garnelia.monitoring;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.util.Base64;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.add.AddMonitorActivity;
import net.garnelia.monitoring.add.MonitorAddCustomActivity;
import net.garnelia.monitoring.add.MonitorAddGroupActivity;
import net.garnelia.monitoring.add.MonitorAddHTTPActivity;
import net.garnelia.monitoring.add.MonitorAddNetworkActivity;
import net.garnelia.monitoring.add.MonitorAddNotifyActivity;
import net.garnelia.monitoring.add.MonitorAddSpeedTestActivity;
import net.garnelia.monitoring.add.MonitorAddTCPActivity;
import net.garnelia.monitoring.add.MonitorAddWindowsActivity;
import net.garnelia.monitoring.add.MonitorAddWindowsGroupActivity;
import net.garnelia.stubs.WindowsServerModel;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

/** The other kinds of monitor, each added from the chooser, and an edit. */
public class MonitorKindsTest extends MonitorTestSupport {
	/** Long enough for the editors' key (the first 32 characters of the ID). */
	private static final String AUTH_ID = "0f3c2a9e-5b7d-4e61-9a08-c4d2e7f1b6a3";

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static void save(Activity a) {
		assertTrue(shadowOf(a).clickMenuItem(R.id.action_save));
	}

	/** The spinner once its items (loaded in the background) hold one that shows the text. */
	private static Spinner loaded(Activity a, int id, String text) {
		Spinner spinner = a.findViewById(id);
		waitFor("the spinner's items", () -> {
			for (int i = 0; spinner.getAdapter() != null && i < spinner.getAdapter().getCount(); i++)
				if (spinner.getAdapter().getItem(i).toString().contains(text)) return true;
			return false;
		});
		return spinner;
	}

	private static void select(Spinner spinner, String item) {
		for (int i = 0; i < spinner.getAdapter().getCount(); i++)
			if (item.equals(spinner.getAdapter().getItem(i).toString())) spinner.setSelection(i, false);
		idle();
		assertEquals(item, spinner.getSelectedItem().toString());
	}

	private static AddMonitorActivity chooser() {
		MainActivity main = openMain(null);
		openMonitorsTab(main);
		main.clickAddMonitor(null);
		return startedForResult(main, AddMonitorActivity.class);
	}

	private static JsonObject savedAs(Activity form, String name) {
		waitFor("the save", () -> hasMonitorNamed(name) && form.isFinishing());
		return monitorNamed(name);
	}

	@Test
	public void addHttpTcpCustomAndGroupMonitors() {
		logIn();
		String tag = " " + System.nanoTime();
		AddMonitorActivity chooser = chooser();

		chooser.findViewById(R.id.buttonHttp).performClick();
		MonitorAddHTTPActivity http = startedForResult(chooser, MonitorAddHTTPActivity.class);
		type(http, R.id.editName, "Site" + tag);
		loaded(http, R.id.spinnerAgent, "Internet");
		// A private address needs a connector, with a port too.
		type(http, R.id.editURL, "http://192.168.11.20:8080/health");
		save(http);
		waitForDialog("appears to be on a private network");
		type(http, R.id.editURL, "127.0.0.1:8080/health");
		type(http, R.id.editResponseCode, "200");
		type(http, R.id.editContains, "OK");

		// A rule, then edited from its row: SMS is refused for a login without a cell number.
		waitFor("the logins", () -> LocalSettings.getString("userCache", "[]").contains(EMAIL));
		http.clickAddNotify(null);
		Intent added = shadowOf(http).peekNextStartedActivityForResult().intent;
		MonitorAddNotifyActivity rule = startedForResult(http, MonitorAddNotifyActivity.class);
		type(rule, R.id.editStart, "2");
		save(rule);
		returnResult(http, rule, added);
		ListView rules = http.findViewById(R.id.listViewNotifications);
		rules.getAdapter().getView(0, null, rules).findViewById(R.id.layoutRow).performClick();
		Intent edited = shadowOf(http).peekNextStartedActivityForResult().intent;
		MonitorAddNotifyActivity edit = startedForResult(http, MonitorAddNotifyActivity.class);
		assertEquals("2", ((EditText) edit.findViewById(R.id.editStart)).getText().toString());
		((Spinner) edit.findViewById(R.id.spinnerMethod)).setSelection(1);
		save(edit);
		waitForDialog("The selected user does not have a cell phone number configured!");
		((Spinner) edit.findViewById(R.id.spinnerMethod)).setSelection(0);
		type(edit, R.id.editStart, "5");
		save(edit);
		returnResult(http, edit, edited);
		save(http);
		JsonObject site = savedAs(http, "Site" + tag);
		assertEquals("http", site.get("type").getAsString());
		assertEquals("http://127.0.0.1:8080/health", site.get("url").getAsString());
		assertEquals(200, site.get("statusCode").getAsInt());
		assertEquals("OK", site.get("responseContains").getAsString());
		assertEquals(1, site.getAsJsonArray("notify").size());
		assertEquals(5, site.getAsJsonArray("notify").get(0).getAsJsonObject().get("start").getAsInt());

		chooser.findViewById(R.id.buttonCustom).performClick();
		MonitorAddCustomActivity custom = startedForResult(chooser, MonitorAddCustomActivity.class);
		type(custom, R.id.editName, "Queue" + tag);
		type(custom, R.id.editURL, "127.0.0.1:9000/status.json");
		loaded(custom, R.id.spinnerAgent, "Internet");
		save(custom);
		JsonObject queue = savedAs(custom, "Queue" + tag);
		assertEquals("custom", queue.get("type").getAsString());
		assertEquals("http://127.0.0.1:9000/status.json", queue.get("url").getAsString());

		chooser.findViewById(R.id.buttonGroups).performClick();
		MonitorAddGroupActivity group = startedForResult(chooser, MonitorAddGroupActivity.class);
		save(group);
		assertEquals("Name is required", ((EditText) group.findViewById(R.id.editName)).getError().toString());
		type(group, R.id.editName, "Rack" + tag);
		save(group);
		JsonObject rack = savedAs(group, "Rack" + tag);
		assertEquals("group", rack.get("type").getAsString());

		// Added from inside the group, a monitor is saved in it.
		MonitorGroupActivity inRack = Robolectric.buildActivity(MonitorGroupActivity.class,
				new Intent(context, MonitorGroupActivity.class).putExtra("group", rack.toString())).setup().get();
		inRack.clickAddMonitor(null);
		chooser = startedForResult(inRack, AddMonitorActivity.class);
		chooser.findViewById(R.id.buttonTcp).performClick();
		MonitorAddTCPActivity tcp = startedForResult(chooser, MonitorAddTCPActivity.class);
		type(tcp, R.id.editName, "Mail" + tag);
		type(tcp, R.id.editHostname, "127.0.0.1");
		type(tcp, R.id.editPort, "70000");
		loaded(tcp, R.id.spinnerAgent, "Internet");
		save(tcp);
		assertEquals("Port must be between 1 and 65535", ((EditText) tcp.findViewById(R.id.editPort)).getError().toString());
		type(tcp, R.id.editPort, "25");
		save(tcp);
		JsonObject mail = savedAs(tcp, "Mail" + tag);
		assertEquals("tcp", mail.get("type").getAsString());
		assertEquals(25, mail.get("port").getAsInt());

		assertEquals(rack.get("monitorId").getAsString(), mail.get("parentid").getAsString());
	}

	@Test
	public void addNetworkSpeedTestWindowsAndWindowsGroupMonitors() throws Exception {
		logIn();
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String[][] boxes = { { "Branch box", "192.0.2.10" }, { "Office box", "192.0.2.20" } };
		synchronized (api) {
			for (String[] box : boxes) {
				JsonObject agent = new JsonObject();
				agent.addProperty("AgentName", box[0]);
				agent.addProperty("TunnelHost", box[1]);
				JsonObject info = new JsonObject();
				info.addProperty("directAddress", box[1]);
				agent.addProperty("AgentInfo", info.toString());
				agent.addProperty("ModifiedDate", format.format(new Date()));
				api.agents.add(agent);
			}
		}
		JsonObject item = new JsonObject();
		item.addProperty("authID", AUTH_ID);
		item.addProperty("type", "password");
		item.addProperty("name", "Server admin");
		item.addProperty("login", WindowsServerModel.ADMIN);
		item.addProperty("password", WindowsServerModel.ADMIN_PASSWORD);
		item.addProperty("domain", "CORP");
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		try {
			TunnelManager.getAgents(true);
			String tag = " " + System.nanoTime();
			AddMonitorActivity chooser = chooser();

			// A network monitor watches one of the customer's connectors.
			chooser.findViewById(R.id.buttonNetwork).performClick();
			MonitorAddNetworkActivity network = startedForResult(chooser, MonitorAddNetworkActivity.class);
			type(network, R.id.editName, "Branch link" + tag);
			Spinner networks = loaded(network, R.id.spinnerAgent, "Branch box");
			save(network);
			waitForDialog("You must select a Private Network to monitor.");
			select(networks, "Branch box");
			save(network);
			JsonObject link = savedAs(network, "Branch link" + tag);
			assertEquals("network", link.get("type").getAsString());
			assertEquals("Branch box", link.get("network").getAsString());
			assertFalse(link.has("agent"));

			// A speed test from one connector to another.
			chooser.findViewById(R.id.buttonSpeedTest).performClick();
			MonitorAddSpeedTestActivity speed = startedForResult(chooser, MonitorAddSpeedTestActivity.class);
			type(speed, R.id.editName, "Wan speed" + tag);
			Spinner from = loaded(speed, R.id.spinnerAgent, "Branch box");
			Spinner to = loaded(speed, R.id.spinnerDest, "Office box");
			save(speed);
			assertEquals("Need to select server from", ShadowToast.getTextOfLatestToast());
			select(from, "Branch box");
			select(to, "Office box");
			type(speed, R.id.editInterval, "60");
			type(speed, R.id.editTextDownloadCondition, "50");
			save(speed);
			JsonObject wan = savedAs(speed, "Wan speed" + tag);
			assertEquals("speedtest", wan.get("type").getAsString());
			assertEquals("Branch box", wan.get("agent").getAsString());
			assertEquals("Office box", wan.get("target").getAsString());
			assertEquals("192.0.2.20", wan.get("server").getAsString());
			assertEquals(60, wan.get("interval").getAsInt());
			assertEquals(50, wan.get("failureTime").getAsInt());

			// A Windows disk check run by this device, with the credentials sealed for it.
			chooser.findViewById(R.id.buttonWindows).performClick();
			MonitorAddWindowsActivity windows = startedForResult(chooser, MonitorAddWindowsActivity.class);
			type(windows, R.id.editName, "Data disk" + tag);
			type(windows, R.id.editHostname, "127.0.0.1");
			select(loaded(windows, R.id.spinnerAuth, "Server admin"), item.toString());
			Spinner agents = loaded(windows, R.id.spinnerAgent, MainActivity.getDeviceName());
			select(windows.findViewById(R.id.spinnerMetric), "Disk Space");
			type(windows, R.id.editDrive, "D:");
			type(windows, R.id.editFailTime, "90");
			save(windows);
			waitForDialog("You must select a Private Network Connector");
			select(agents, MainActivity.getDeviceName());
			save(windows);
			JsonObject disk = savedAs(windows, "Data disk" + tag);
			assertEquals("windows", disk.get("type").getAsString());
			assertEquals("Disk Space", disk.get("metric").getAsString());
			assertEquals("D:", disk.get("drive").getAsString());
			assertEquals(90, disk.get("failureTime").getAsInt());
			assertEquals(MainActivity.getDeviceName(), disk.get("agent").getAsString());
			assertEquals(AUTH_ID, disk.get("auth").getAsString());
			byte[] sealed = Base64.decode(disk.get("authData").getAsString(), Base64.NO_WRAP);
			assertEquals("CORP\\" + WindowsServerModel.ADMIN + ":" + WindowsServerModel.ADMIN_PASSWORD,
					new String(Keychain.decrypt(AUTH_ID.substring(0, 32).getBytes(), sealed)));

			// A Windows group saves itself with its port, CPU, memory and disk checks.
			chooser.findViewById(R.id.buttonWindowsGroup).performClick();
			MonitorAddWindowsGroupActivity group = startedForResult(chooser, MonitorAddWindowsGroupActivity.class);
			type(group, R.id.editName, "Winsrv" + tag);
			type(group, R.id.editHostname, "127.0.0.1");
			type(group, R.id.editCpuFailTime, "80");
			select(loaded(group, R.id.spinnerAuth, "Server admin"), item.toString());
			loaded(group, R.id.spinnerAgent, MainActivity.getDeviceName());
			save(group);
			waitFor("the group and its checks", () -> hasMonitorNamed("Winsrv" + tag + " (Disk)") && group.isFinishing());
			assertEquals(Activity.RESULT_OK, shadowOf(group).getResultCode());
			String groupId = monitorNamed("Winsrv" + tag).get("monitorId").getAsString();
			assertEquals("windowsgroup", monitorNamed("Winsrv" + tag).get("type").getAsString());
			JsonObject port = monitorNamed("Winsrv" + tag + " (Port)");
			assertEquals(135, port.get("port").getAsInt());
			assertEquals(groupId, port.get("parentid").getAsString());
			JsonObject cpu = monitorNamed("Winsrv" + tag + " (CPU)");
			assertEquals("CPU", cpu.get("metric").getAsString());
			assertEquals(80, cpu.get("failureTime").getAsInt());
			assertEquals(groupId, cpu.get("windowsparentid").getAsString());
			assertEquals("Memory", monitorNamed("Winsrv" + tag + " (Ram)").get("metric").getAsString());
			assertEquals("C:", monitorNamed("Winsrv" + tag + " (Disk)").get("drive").getAsString());
			// Editing the group from the list changes its checks in place.
			MainActivity main = openMain(null);
			MonitorListFragment list = openMonitorsTab(main);
			waitFor("the group's row", () -> row(list, "Winsrv" + tag) != null);
			list.editMonitor(monitorNamed("Winsrv" + tag).deepCopy());
			MonitorAddWindowsGroupActivity edit = startedForResult(main, MonitorAddWindowsGroupActivity.class);
			assertEquals("80", ((EditText) edit.findViewById(R.id.editCpuFailTime)).getText().toString());
			loaded(edit, R.id.spinnerAuth, "Server admin");
			type(edit, R.id.editCpuFailTime, "70");
			loaded(edit, R.id.spinnerAgent, MainActivity.getDeviceName());
			save(edit);
			waitFor("the edit", () -> monitorNamed("Winsrv" + tag + " (CPU)").get("failureTime").getAsInt() == 70);
			int count = 0;
			for (com.google.gson.JsonElement e : api.monitors)
				if (e.getAsJsonObject().has("name") && e.getAsJsonObject().get("name").getAsString().startsWith("Winsrv" + tag)) count++;
			assertEquals(5, count);

			// Edited, the network monitor keeps its network. The editor's look-ups of the networks wait
			// for the API until it is up, then each fill of its spinner is run on its own: there is one.
			TunnelManager.agentLoadTime = 0;
			MonitorAddNetworkActivity relink;
			synchronized (api) {
				list.editMonitor(link.deepCopy());
				relink = startedForResult(main, MonitorAddNetworkActivity.class);
			}
			Spinner linked = relink.findViewById(R.id.spinnerAgent);
			Set<Object> fills = new HashSet<>();
			ShadowLooper looper = shadowOf(Looper.getMainLooper());
			for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; ) {
				if (!looper.isIdle()) looper.runOneTask();
				if (linked.getAdapter() != null && fills.add(linked.getAdapter()) && fills.size() == 1) end = System.currentTimeMillis() + 1000;
			}
			assertEquals("fills of the spinner", 1, fills.size());
			assertEquals("Branch box", linked.getSelectedItem());
			save(relink);
			waitFor("the edit", relink::isFinishing);
			assertEquals("Branch box", monitorNamed("Branch link" + tag).get("network").getAsString());
		} finally {
			synchronized (api) {
				api.agents.remove(api.agents.size() - 1);
				api.agents.remove(api.agents.size() - 1);
			}
			TunnelManager.getAgents(true);
		}
	}
}
