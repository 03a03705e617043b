package net.garnelia.xenserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.stubs.XenServerHost;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** A XenServer host and its VMs against the XML-RPC stand-in. */
public class XenServerTest extends AppTestBase {
	private XenServerHost pool;
	private XenServerHost.Vm web, db;

	@Before
	public void pool() throws Exception {
		pool = new XenServerHost("root", "xen-secret", VmServers.HOST, VmServers.OPEN_VNC_PORT);
		pool.addHost("xen01");
		web = pool.addVm("web01", "Running");
		db = pool.addVm("db01", "Halted");
		pool.start();
	}

	@After
	public void stop() throws Exception {
		pool.stop();
	}

	private Service service(String password) {
		Service service = new Service();
		service.setProperty("type", "xenserver");
		service.setProperty("name", "Pool");
		service.setProperty("hostname", "127.0.0.1:" + pool.port());
		JsonObject item = new JsonObject();
		item.addProperty("type", "password");
		item.addProperty("authID", "auth-" + System.nanoTime());
		item.addProperty("login", "root");
		item.addProperty("password", password);
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		Keychain.saveItemForService(item, service);
		return service;
	}

	@Test
	public void anAddedHostShowsItsVmsAndAVmStarts() {
		logIn();
		// the list loaded first, so that no reload begun before a save replaces the saved entries (as the host information test does)
		net.garnelia.services.ServicesTest.settleServiceStore();
		// a paid tier, for the power actions
		LocalSettings.setDate("expiry", new java.util.Date(System.currentTimeMillis() + 86400000L));
		String authID = Keychain.getItemId(service("xen-secret"));
		XenServerAddActivity add = Robolectric.buildActivity(XenServerAddActivity.class, new Intent()).setup().get();
		((android.widget.EditText) add.findViewById(R.id.editDisplayName)).setText("Lab pool");
		((android.widget.EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1:" + pool.port());
		((android.widget.Spinner) add.findViewById(R.id.spinnerAuth)).setSelection(1);
		waitFor("the networks", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());
		Service saved = null;
		for (Service s : net.garnelia.services.ServiceStore.getServices(null))
			if ("Lab pool".equals(s.getStringProperty("name"))) saved = s;
		assertEquals("xenserver", saved.getStringProperty("type"));
		assertEquals(authID, Keychain.getItemId(saved));

		// edited: the same entry is saved under its new name, with its credentials
		XenServerAddActivity edit = Robolectric.buildActivity(XenServerAddActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		((android.widget.EditText) edit.findViewById(R.id.editDisplayName)).setText("Lab pool 2");
		waitFor("the networks", () -> ((android.widget.Spinner) edit.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the save", edit::isFinishing);
		saved = null;
		for (Service s : net.garnelia.services.ServiceStore.getServices(null))
			if ("Lab pool 2".equals(s.getStringProperty("name"))) saved = s;
		assertEquals(authID, Keychain.getItemId(saved));

		XenServerHostActivity host = Robolectric.buildActivity(XenServerHostActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		ListView list = host.findViewById(R.id.listView);
		waitFor("the VMs", () -> list.getAdapter().getCount() == 2);
		assertEquals("xen01", ((TextView) host.findViewById(R.id.textName)).getText().toString());

		// db01, halted, opened from its row
		int row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString().equals("db01") ? 0 : 1;
		list.getAdapter().getView(row, null, list).performClick();
		Intent opened = shadowOf(host).getNextStartedActivity();
		XenServerVMActivity vm = Robolectric.buildActivity(XenServerVMActivity.class, opened).setup().get();
		waitFor("the VM", () -> "db01".equals(((TextView) vm.findViewById(R.id.textName)).getText().toString()));
		shadowOf(vm).clickMenuItem(R.id.action_start);
		waitFor("the start", () -> db.powerState.equals("Running"));
	}

	@Test
	public void maintenanceModeAndTheConsoleOfTheHostsControlDomain() throws Exception {
		VmServers.ensure();
		XenServerHost.Host xen01 = pool.hosts.values().iterator().next();
		pool.addHost("xen02");
		logIn();
		LocalSettings.setDate("expiry", new java.util.Date(System.currentTimeMillis() + 86400000L));
		XenServerHostActivity host = Robolectric.buildActivity(XenServerHostActivity.class, new Intent().putExtra("serverInfo", service("xen-secret"))).setup().get();
		ListView list = host.findViewById(R.id.listView);
		waitFor("the VMs", () -> list.getAdapter().getCount() == 2);

		shadowOf(host).clickMenuItem(R.id.action_enter_maintenance);
		waitFor("maintenance mode", () -> !xen01.enabled);
		waitFor("the new state", () -> ((TextView) host.findViewById(R.id.textStatus)).getText().toString().equals("DISABLED"));

		// the console of xen01's own control domain, not of the last one listed
		XenServerHost.Vm dom0 = null;
		for (XenServerHost.Vm vm : pool.vms.values()) if (vm.controlDomain && vm.residentOn.equals(xen01.ref)) dom0 = vm;
		host.openConsole(null);
		waitFor("the viewer", () -> shadowOf(host).peekNextStartedActivity() != null);
		net.garnelia.remotedesktop.RemoteDesktopActivity screen = Robolectric.buildActivity(net.garnelia.remotedesktop.RemoteDesktopActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		String console = "CONNECT " + dom0.consoleRef;
		waitFor("the console relay", () -> pool.calls.contains(console));
		// the session authorises the console: its screen shows with no VNC password asked
		waitFor("the console's screen", () -> screen.screenView.bitmapBuffer != null);

		// the reboot of the host, already in maintenance mode
		shadowOf(host).clickMenuItem(R.id.action_reboot);
		waitFor("the reboot", () -> xen01.reboots == 1);
		// the screen then waits 90 s for the host to come back: that wait is cut short so that nothing of it outlives the test
		waitFor("the wait", () -> {
			boolean waiting = false;
			for (java.util.Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
				String stack = java.util.Arrays.toString(t.getValue());
				if (stack.contains(XenServerHostActivity.class.getName()) && stack.contains(".sleep")) {
					t.getKey().interrupt();
					waiting = true;
				}
			}
			return waiting;
		});
		// its message (the console's screen may have shown dialogs of its own since)
		waitFor("the message", () -> ShadowDialog.getShownDialogs().stream().anyMatch(d -> d.isShowing() && d.findViewById(android.R.id.message) != null
				&& ((TextView) d.findViewById(android.R.id.message)).getText().toString().contains("interrupted")));
	}

	@Test
	public void aRunningVmIsForcedToRebootThenOff() {
		logIn();
		LocalSettings.setDate("expiry", new java.util.Date(System.currentTimeMillis() + 86400000L));
		XenServerHostActivity host = Robolectric.buildActivity(XenServerHostActivity.class, new Intent().putExtra("serverInfo", service("xen-secret"))).setup().get();
		ListView list = host.findViewById(R.id.listView);
		waitFor("the VMs", () -> list.getAdapter().getCount() == 2);
		int row = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString().equals("web01") ? 0 : 1;
		list.getAdapter().getView(row, null, list).performClick();
		XenServerVMActivity vm = Robolectric.buildActivity(XenServerVMActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		// its memory_actual, in bytes: 1 GiB
		waitFor("the memory", () -> ((TextView) vm.findViewById(R.id.textMemory)).getText().toString().equals("1 GB"));

		shadowOf(vm).clickMenuItem(R.id.action_reboot);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the hard reboot", () -> web.reboots == 1);
		shadowOf(vm).clickMenuItem(R.id.action_shutdown);
		((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the hard shutdown", () -> web.powerState.equals("Halted"));
		waitFor("the new state", () -> ((TextView) vm.findViewById(R.id.textStatus)).getText().toString().equals("Halted"));
	}

	@Test
	public void aWrongPasswordIsTold() {
		logIn();
		Robolectric.buildActivity(XenServerHostActivity.class, new Intent().putExtra("serverInfo", service("wrong"))).setup();
		waitForDialog("SESSION_AUTHENTICATION_FAILED");
	}
}
