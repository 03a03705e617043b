package net.garnelia.vmware;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.stubs.VSphereServer;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.jdom2.Element;
import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** vCenter and ESXi through the app's screens, against the vSphere SOAP stand-in. */
public class VMwareTest extends AppTestBase {
	private VSphereServer server;
	private VSphereServer.Obj esx01, esx02, datastore, web, db;

	private void start(boolean vCenter) throws Exception {
		// the console is relayed to the VNC server that asks no password: its ticket authorises it
		server = new VSphereServer("administrator", "vs-secret", vCenter, VmServers.HOST, VmServers.OPEN_VNC_PORT);
		esx01 = server.addHost("esx01.example.test", "Dell Inc.", "PowerEdge R640", "Intel(R) Xeon(R) Gold 6130 CPU @ 2.10GHz", 2, 32, 2100, 128L << 30);
		if (vCenter) esx02 = server.addHost("esx02.example.test", "HPE", "ProLiant DL360 Gen10", "Intel(R) Xeon(R) Silver 4214 CPU @ 2.20GHz", 1, 12, 2200, 64L << 30);
		datastore = server.addDatastore("datastore1");
		web = server.addVm("web01", esx01, datastore, "poweredOn");
		db = server.addVm("db01", esx01, datastore, "poweredOff");
		server.start();
		logIn();
		// a paid tier, for the actions the licence gates
		LocalSettings.setDate("expiry", new java.util.Date(System.currentTimeMillis() + 86400000L));
	}

	@After
	public void stop() throws Exception {
		if (server != null) server.stop();
	}

	private Service service(String password) {
		Service service = new Service();
		service.setProperty("type", "vmware");
		service.setProperty("name", "vSphere");
		service.setProperty("hostname", "127.0.0.1:" + server.port());
		JsonObject item = new JsonObject();
		item.addProperty("type", "password");
		item.addProperty("authID", "auth-" + System.nanoTime());
		item.addProperty("login", "administrator");
		item.addProperty("password", password);
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		Keychain.saveItemForService(item, service);
		return service;
	}

	/** The session the app's entry screen makes, for the screens it opens. */
	private VMwareAPI session() throws Exception {
		VMwareAPI vmware = new VMwareAPI();
		vmware.serverInfo = service("vs-secret");
		vmware.host = vmware.serverInfo.getStringProperty("hostname");
		vmware.login = "administrator";
		vmware.password = "vs-secret";
		vmware.retrieveServiceContent();
		vmware.login();
		vmware.isVCenter = vmware.name.contains("vCenter");
		return vmware;
	}

	private static String text(android.app.Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static List<String> rowTexts(RecyclerView list, int id) {
		List<String> texts = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(id);
			if (t != null) texts.add(t.getText().toString());
		}
		return texts;
	}

	private static void layout(View root) {
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
		root.layout(0, 0, 480, root.getMeasuredHeight());
	}

	private static void clickDialogButton(int which) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(which).performClick();
	}

	@Test
	public void addAServer() throws Exception {
		start(true);
		// the list loaded first, so that no reload begun before a save replaces the saved entries (as the XenServer test does)
		net.garnelia.services.ServicesTest.settleServiceStore();
		AddVMwareActivity add = Robolectric.buildActivity(AddVMwareActivity.class, new Intent()).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Lab vCenter");
		((EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1:" + server.port());
		waitFor("the networks", () -> ((Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		// a private address asks whether to go on without a connector
		if (!add.isFinishing()) clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the save", add::isFinishing);
		Service saved = null;
		for (Service s : ServiceStore.getServices(null))
			if ("Lab vCenter".equals(s.getStringProperty("name"))) saved = s;
		assertEquals("vmware", saved.getStringProperty("type"));
		assertEquals("127.0.0.1:" + server.port(), saved.getStringProperty("hostname"));

		// edited: the form shows the server, and the same entry is saved under its new name
		AddVMwareActivity edit = Robolectric.buildActivity(AddVMwareActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		assertEquals("127.0.0.1:" + server.port(), ((EditText) edit.findViewById(R.id.editHostname)).getText().toString());
		((EditText) edit.findViewById(R.id.editDisplayName)).setText("Lab vCenter 2");
		waitFor("the networks", () -> ((Spinner) edit.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		if (!edit.isFinishing()) clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the save", edit::isFinishing);
		List<String> names = new ArrayList<>();
		for (Service s : ServiceStore.getServices(null)) names.add(s.getStringProperty("name"));
		assertTrue(names.toString(), names.contains("Lab vCenter 2") && !names.contains("Lab vCenter"));
	}

	@Test
	public void aWrongPasswordAsksAgainThenTheSummaryShows() throws Exception {
		start(true);
		server.trigger(server.addAlarm("Host connection and power state", "Host is not responding"), esx01, "red");
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", service("wrong"))).setup().resume().get();
		waitFor("the prompt", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
				&& "Your saved login credentials are incorrect. Please try again.".equals(shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getTitle().toString()));
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> fields = new ArrayList<>();
		collect(prompt.getWindow().getDecorView(), fields);
		fields.get(0).setText("administrator");
		fields.get(1).setText("vs-secret");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		waitFor("the summary", () -> text(vc, R.id.textInstanceName).equals("vcsa.example.test"));
		assertEquals("VMware vCenter Server", text(vc, R.id.textVCenterName));
		waitFor("the alarm count", () -> text(vc, R.id.buttonAlarms).equals("Alarms: 1"));
		assertTrue(server.calls.contains("Login"));
	}

	private static void collect(View view, List<EditText> out) {
		if (view instanceof EditText) out.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
	}

	@Test
	public void anEsxiHostOpensItsHostScreenAndEntersMaintenance() throws Exception {
		start(false);
		web.powerState = "poweredOff";
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", service("vs-secret"))).setup().get();
		waitFor("the host screen", () -> shadowOf(vc).peekNextStartedActivity() != null);
		Intent opened = shadowOf(vc).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
		HostActivity host = Robolectric.buildActivity(HostActivity.class, opened).setup().get();
		waitFor("the host", () -> text(host, R.id.textState).equals("Connected"));
		assertEquals("Dell Inc. PowerEdge R640", text(host, R.id.textModel));
		// its button counts the VMs in bold, not in tags
		waitFor("the VM count", () -> text(host, R.id.buttonVirtualMachines).matches("Virtual Machines: \\d+"));

		shadowOf(host).clickMenuItem(3);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("maintenance mode", () -> esx01.inMaintenanceMode);
		waitFor("the new state", () -> text(host, R.id.textState).equals("Maintenance Mode"));
	}

	@Test
	public void aHostsSensorsAreThoseOfTheChosenHost() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("vmware", vmware).putExtra("hostId", esx02.id)).setup().get();
		waitFor("the host", () -> host.hostSystem != null);
		host.showHostHealth(null);
		Intent opened = shadowOf(host).getNextStartedActivity();
		HostHealthActivity health = Robolectric.buildActivity(HostHealthActivity.class, opened).setup().get();
		health.refresh();
		android.widget.ListView list = health.findViewById(R.id.listView);
		waitFor("the sensors", () -> list.getAdapter() != null && list.getAdapter().getCount() == esx02.sensors.size());
		java.util.Set<String> names = new java.util.HashSet<>();
		for (int i = 0; i < esx02.sensors.size(); i++) names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
		assertEquals(esx02.sensors.keySet(), names);
	}

	@Test
	public void aVirtualMachinePowersOnFromItsScreen() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", db.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		assertEquals("db01", text(vm, R.id.textVMName));
		shadowOf(vm).clickMenuItem(0);
		waitFor("the power-on", () -> db.powerState.equals("poweredOn"));
		waitFor("the new state", () -> text(vm, R.id.textVMState).equals("Powered On"));
		// the task is among the recent tasks
		assertTrue(server.calls.contains("CreateFilter"));
	}

	@Test
	public void theConsoleIsRelayedToTheVmsScreen() throws Exception {
		VmServers.ensure();
		start(true);
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered On"));
		vm.showFoundServices(null);
		waitFor("the viewer", () -> shadowOf(vm).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(vm).getNextStartedActivity();
		assertEquals(RemoteDesktopActivity.class.getName(), viewer.getComponent().getClassName());
		RemoteDesktopActivity screen = Robolectric.buildActivity(RemoteDesktopActivity.class, viewer).setup().get();
		waitFor("the relay to the VM's console", () -> server.calls.contains("mks " + web.id));
		// the ticket authorises the console: its screen shows with no VNC password asked
		waitFor("the VM's screen", () -> screen.screenView.bitmapBuffer != null);
	}

	@Test
	public void aDatastoreIsRenamedAndItsFilesBrowsed() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		Element ds = VMwareAPI.elementForName(vmware.retrieveDatastore(datastore.id, true), "returnval");
		DatastoreActivity activity = Robolectric.buildActivity(DatastoreActivity.class, new Intent().putExtra("vmware", vmware).putExtra("datastore", ds)).setup().resume().get();
		shadowOf(activity).clickMenuItem(R.id.action_rename);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		List<EditText> fields = new ArrayList<>();
		collect(dialog.getWindow().getDecorView(), fields);
		fields.get(0).setText("fast-ssd");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the rename", () -> datastore.name.equals("fast-ssd"));

		DatastoreBrowserActivity browser = Robolectric.buildActivity(DatastoreBrowserActivity.class, new Intent().putExtra("vmware", vmware)
				.putExtra("browser", "datastoreBrowser-" + datastore.id).putExtra("datastore", "fast-ssd").putExtra("path", "/").putExtra("datastoreId", datastore.id)).setup().get();
		RecyclerView list = browser.findViewById(R.id.recyclerView);
		waitFor("the files", () -> {
			layout(list);
			return rowTexts(list, R.id.textView).contains("web01");
		});
		assertTrue(rowTexts(list, R.id.textView).contains("ISO"));
	}

	@Test
	public void alarmsAreAcknowledgedResetAndOpenTheirHostOrVm() throws Exception {
		start(true);
		VSphereServer.Obj space = server.addAlarm("Datastore usage on disk", "Free space is low");
		VSphereServer.AlarmState onDatastore = server.trigger(space, datastore, "yellow");
		server.trigger(server.addAlarm("Host CPU usage", "CPU above 90%"), esx01, "red");
		server.trigger(server.addAlarm("VM memory usage", "Memory above 90%"), web, "yellow");
		VMwareAPI vmware = session();
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class, new Intent().putExtra("vmware", vmware)).setup().get();
		alarms.forceRefresh();
		RecyclerView list = alarms.findViewById(R.id.recyclerView);
		waitFor("the alarms", () -> {
			layout(list);
			return list.getChildCount() == 3;
		});

		// a row names the alarm and its entity; the datastore's alarm opens its dialog: acknowledge, then reset to green
		int row = rowTexts(list, R.id.textRowTitle).indexOf("Datastore usage on disk - datastore1");
		list.getChildAt(row).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		waitFor("the acknowledgement", () -> onDatastore.acknowledged);
		assertEquals("administrator", onDatastore.acknowledgedBy);
		layout(list);
		list.getChildAt(rowTexts(list, R.id.textRowTitle).indexOf("Datastore usage on disk - datastore1")).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reset", () -> !server.alarmStates.contains(onDatastore));

		// the host's alarm opens the host, the VM's the VM
		waitFor("the list", () -> {
			layout(list);
			return list.getChildCount() == 2;
		});
		list.getChildAt(rowTexts(list, R.id.textRowTitle).indexOf("Host CPU usage - esx01.example.test")).performClick();
		Intent opened = shadowOf(alarms).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(esx01.id, opened.getStringExtra("hostId"));
		list.getChildAt(rowTexts(list, R.id.textRowTitle).indexOf("VM memory usage - web01")).performClick();
		opened = shadowOf(alarms).getNextStartedActivity();
		assertEquals(VirtualMachineActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(web.id, opened.getStringExtra("vmId"));
	}

	@Test
	public void recentTasksAreListed() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		vmware.powerVM(db.id, "PowerOnVM_Task");
		try {
			vmware.powerVM(db.id, "PowerOnVM_Task");
		} catch (VMwareException alreadyOn) {
		}
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", vmware.serverInfo)).setup().get();
		RecyclerView list = vc.findViewById(R.id.recyclerView);
		waitFor("the tasks", () -> {
			layout(list);
			String details = rowTexts(list, R.id.textView2).toString();
			return list.getVisibility() == View.VISIBLE && details.contains("success")
					&& details.contains("The attempted operation cannot be performed in the current state (Powered on).");
		});
	}

	/** Clicks the row of the list whose text view reads text, once it shows. */
	private static void clickRow(RecyclerView list, String text) {
		waitFor(text, () -> {
			layout(list);
			return rowTexts(list, R.id.textView).contains(text);
		});
		list.getChildAt(rowTexts(list, R.id.textView).indexOf(text)).performClick();
	}

	private static String rowText(ListView list, int position, int id) {
		return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void hostsAreListedSearchedAndFoundInTheTree() throws Exception {
		start(true);
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", service("vs-secret"))).setup().get();
		waitFor("the summary", () -> text(vc, R.id.textInstanceName).equals("vcsa.example.test"));
		vc.showHosts(null);
		HostsActivity hosts = Robolectric.buildActivity(HostsActivity.class, shadowOf(vc).getNextStartedActivity()).setup().get();
		ListView list = hosts.findViewById(R.id.listView);
		waitFor("the hosts", () -> list.getAdapter().getCount() == 2);

		// a search (the filter the search box runs) lists the one host named, and its row opens that host
		((android.widget.Filterable) list.getAdapter()).getFilter().filter("ESX02");
		waitFor("the search", () -> list.getAdapter().getCount() == 1);
		assertEquals("esx02.example.test", rowText(list, 0, R.id.textRowHostName));
		list.performItemClick(null, 0, 0);
		assertEquals(esx02.id, VMwareAPI.valueForName((Element) shadowOf(hosts).getNextStartedActivity().getSerializableExtra("host"), "obj"));

		// the tree: datacenter, then its cluster, then the cluster's hosts
		vc.showHostTrees(null);
		DatacentersActivity datacenters = Robolectric.buildActivity(DatacentersActivity.class, shadowOf(vc).getNextStartedActivity()).setup().get();
		ListView dcList = datacenters.findViewById(R.id.listView);
		waitFor("the datacenters", () -> dcList.getAdapter().getCount() == 1);
		dcList.performItemClick(null, 0, 0);
		HostsActivity folder = Robolectric.buildActivity(HostsActivity.class, shadowOf(datacenters).getNextStartedActivity()).setup().get();
		ListView folderList = folder.findViewById(R.id.listView);
		waitFor("the cluster", () -> folderList.getAdapter().getCount() == 1);
		assertEquals("Hosts: 2", rowText(folderList, 0, R.id.textHosts));
		folderList.performItemClick(null, 0, 0);
		HostsActivity cluster = Robolectric.buildActivity(HostsActivity.class, shadowOf(folder).getNextStartedActivity()).setup().get();
		ListView clusterList = cluster.findViewById(R.id.listView);
		waitFor("the cluster's hosts", () -> clusterList.getAdapter().getCount() == 2);
		assertEquals("Virtual Machines: 2", rowText(clusterList, 0, R.id.textVirtualMachines));
	}

	@Test
	public void theVmListPagesAndShowsThumbnails() throws Exception {
		start(true);
		// one object a page, so that the list needs the paging tokens
		server.pageSize = 1;
		VMwareAPI vmware = session();
		VirtualMachinesActivity vms = Robolectric.buildActivity(VirtualMachinesActivity.class, new Intent().putExtra("vmware", vmware)).setup().get();
		ListView list = vms.findViewById(R.id.listView);
		waitFor("the VMs", () -> list.getAdapter().getCount() == 2);
		assertTrue(server.calls.contains("ContinueRetrievePropertiesEx"));
		// sorted by name: db01 (off), then web01 (on), whose row gets its console's thumbnail
		assertEquals("db01", rowText(list, 0, R.id.textVMRowName));
		ImageView thumbnail = list.getAdapter().getView(1, null, list).findViewById(R.id.imageView);
		android.graphics.drawable.Drawable placeholder = thumbnail.getDrawable();
		waitFor("the thumbnail", () -> thumbnail.getDrawable() != placeholder);
		assertTrue(server.calls.contains("screen " + web.id));
		assertTrue(!server.calls.contains("screen " + db.id));

		// the tree: the datacenter's VM folder lists them too
		DatacentersActivity datacenters = Robolectric.buildActivity(DatacentersActivity.class, new Intent().putExtra("vmware", vmware).putExtra("treeMode", "vm")).setup().get();
		ListView dcList = datacenters.findViewById(R.id.listView);
		waitFor("the datacenters", () -> dcList.getAdapter().getCount() == 1);
		dcList.performItemClick(null, 0, 0);
		VirtualMachinesActivity folder = Robolectric.buildActivity(VirtualMachinesActivity.class, shadowOf(datacenters).getNextStartedActivity()).setup().get();
		ListView folderList = folder.findViewById(R.id.listView);
		waitFor("the VM folder", () -> folderList.getAdapter().getCount() == 2);
		assertEquals("web01", rowText(folderList, 1, R.id.textVMRowName));
		// titled by the datacenter whose folder it lists
		assertEquals("Datacenter", folder.getTitle().toString());
	}

	@Test
	public void aDatacenterShowsItsAlarmsAndDatastoresAreListed() throws Exception {
		start(true);
		server.trigger(server.addAlarm("Host CPU usage", "CPU above 90%"), esx01, "red");
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", service("vs-secret"))).setup().get();
		waitFor("the summary", () -> text(vc, R.id.textInstanceName).equals("vcsa.example.test"));
		vc.showDatacenters(null);
		DatacentersActivity datacenters = Robolectric.buildActivity(DatacentersActivity.class, shadowOf(vc).getNextStartedActivity()).setup().get();
		ListView dcList = datacenters.findViewById(R.id.listView);
		waitFor("the datacenters", () -> dcList.getAdapter().getCount() == 1);
		dcList.performItemClick(null, 0, 0);
		DatacenterActivity datacenter = Robolectric.buildActivity(DatacenterActivity.class, shadowOf(datacenters).getNextStartedActivity()).setup().get();
		assertEquals("Datacenter", text(datacenter, R.id.textDatacenterName));
		android.widget.LinearLayout alarms = datacenter.findViewById(R.id.alarmList);
		waitFor("the alarm", () -> alarms.getChildCount() == 1
				&& ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowTitle)).getText().toString().equals("Host CPU usage - esx01.example.test"));

		vc.showDatastores(null);
		DatastoresActivity datastores = Robolectric.buildActivity(DatastoresActivity.class, shadowOf(vc).getNextStartedActivity()).setup().get();
		RecyclerView list = datastores.findViewById(R.id.recyclerView);
		waitFor("the datastores", () -> {
			layout(list);
			return rowTexts(list, R.id.textName).contains("datastore1");
		});
		assertEquals("Used: 300 GB/500 GB", ((TextView) list.getChildAt(0).findViewById(R.id.textStorage)).getText().toString());
		list.getChildAt(0).performClick();
		assertEquals(DatastoreActivity.class.getName(), shadowOf(datastores).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void aSnapshotIsTakenFromTheVmScreen() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered On"));
		shadowOf(vm).clickMenuItem(7);
		VirtualMachineSnapshotActivity snapshot = Robolectric.buildActivity(VirtualMachineSnapshotActivity.class, shadowOf(vm).getNextStartedActivity()).setup().get();
		((EditText) snapshot.findViewById(R.id.editName)).setText("before upgrade");
		shadowOf(snapshot).clickMenuItem(0);
		waitFor("the snapshot", () -> "before upgrade".equals(web.currentSnapshot));
		// the screen closes once the task is done
		waitFor("the screen to close", snapshot::isFinishing);
	}

	@Test
	public void aVmsNameCpusMemoryAndDiskAreEdited() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", db.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		shadowOf(vm).clickMenuItem(9);
		VirtualMachineEditActivity edit = Robolectric.buildActivity(VirtualMachineEditActivity.class, shadowOf(vm).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.editName)).setText("db02");
		((Spinner) edit.findViewById(R.id.spinnerCPUs)).setSelection(3);
		((EditText) edit.findViewById(R.id.editMemory)).setText("4096");
		RecyclerView drives = edit.findViewById(R.id.recyclerView);
		layout(drives);
		EditText disk = drives.getChildAt(0).findViewById(R.id.editText);
		assertEquals("16", disk.getText().toString());
		disk.setText("32");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the change", () -> db.name.equals("db02"));
		assertEquals(4, db.numCPU);
		assertEquals(4096, db.memoryMB);
		assertEquals(32L << 20, db.diskKB);
	}

	@Test
	public void aVmMigratesToAnotherHostAndDatastore() throws Exception {
		start(true);
		VSphereServer.Obj fast = server.addDatastore("fast-ssd");
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered On"));
		shadowOf(vm).clickMenuItem(R.id.action_move);
		waitFor("the chooser", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) != null);
		RecyclerView targets = ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView);
		clickRow(targets, "Datacenter");
		clickRow(targets, "cluster");
		clickRow(targets, "esx02.example.test");
		clickRow(targets, "fast-ssd");
		waitFor("the confirmation", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.recyclerView) == null);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the migration", () -> web.host == esx02 && web.datastore == fast);
	}

	@Test
	public void aHostIsDisconnectedReconnectedRebootedAndShutDown() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("vmware", vmware).putExtra("hostId", esx01.id)).setup().get();
		waitFor("the host", () -> text(host, R.id.textState).equals("Connected"));
		shadowOf(host).clickMenuItem(1);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the disconnection", () -> text(host, R.id.textState).equals("Disconnected"));
		shadowOf(host).clickMenuItem(0);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reconnection", () -> text(host, R.id.textState).equals("Connected"));
		// out of maintenance mode, a reboot and a shutdown are forced: the host's VMs go off
		shadowOf(host).clickMenuItem(5);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reboot", () -> esx01.reboots == 1);
		assertEquals("poweredOff", web.powerState);
		shadowOf(host).clickMenuItem(4);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the shutdown", () -> text(host, R.id.textState).equals("Not responding"));
	}

	@Test
	public void aVmsScreenshotShowsThenItIsResetSuspendedAndPoweredOff() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered On"));
		View fullScreen = vm.findViewById(R.id.imageViewFullScreen);
		waitFor("the screenshot", () -> {
			vm.showImage(null);
			return fullScreen.getVisibility() == View.VISIBLE;
		});
		assertTrue(server.calls.contains("screen " + web.id));

		shadowOf(vm).clickMenuItem(3);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reset", () -> web.reboots == 1);
		shadowOf(vm).clickMenuItem(2);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the suspension", () -> text(vm, R.id.textVMState).equals("Suspended"));
		shadowOf(vm).clickMenuItem(1);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the power-off", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		assertEquals("poweredOff", web.powerState);
	}

	@Test
	public void aVmsAlarmIsAcknowledgedThenResetFromItsScreen() throws Exception {
		start(true);
		VSphereServer.AlarmState state = server.trigger(server.addAlarm("VM CPU usage", "CPU above 90%"), web, "red");
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		android.widget.LinearLayout alarms = vm.findViewById(R.id.alarmList);
		waitFor("the alarm", () -> alarms.getChildCount() == 1 && ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowTitle)).getText().toString().equals("VM CPU usage"));
		alarms.getChildAt(0).performClick();
		clickDialogButton(DialogInterface.BUTTON_NEUTRAL);
		waitFor("the acknowledgement", () -> state.acknowledged);
		waitFor("the acknowledged row", () -> alarms.getChildCount() == 1
				&& ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowDetails)).getText().toString().endsWith(" - administrator")
				&& ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowTitle)).getText().toString().equals("VM CPU usage"));
		alarms.getChildAt(0).performClick();
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the reset", () -> !server.alarmStates.contains(state));
		waitFor("the list to empty", () -> alarms.getVisibility() == View.GONE);
	}

	@Test
	public void aVmsAlarmRowIsNamedWhenItFirstShows() throws Exception {
		start(true);
		server.trigger(server.addAlarm("VM CPU usage", "CPU above 90%"), web, "red");
		VMwareAPI vmware = session();
		// created, not started, so that no refresh of its own runs: its refresh ends before the screen runs what it posted
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).create().get();
		Thread refresh = new Thread(vm::refresh);
		refresh.start();
		refresh.join();
		idle();
		android.widget.LinearLayout alarms = vm.findViewById(R.id.alarmList);
		assertEquals("VM CPU usage", ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowTitle)).getText().toString());
	}

	@Test
	public void aVmListLoadedBeforeItsMenuIsMadeShows() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		// the list's load ends (its title set) before the screen has made its menu and search view
		org.robolectric.android.controller.ActivityController<VirtualMachinesActivity> screen = Robolectric.buildActivity(VirtualMachinesActivity.class, new Intent().putExtra("vmware", vmware)).create();
		waitFor("the load", () -> "Virtual Machines".contentEquals(screen.get().getTitle()));
		screen.start().resume().visible();
		ListView list = screen.get().findViewById(R.id.listView);
		waitFor("the VMs", () -> list.getAdapter().getCount() == 2);
	}

	@Test
	public void theGuestIsRestartedAndShutDownAndTheSnapshotRestored() throws Exception {
		start(true);
		web.snapshots = 1;
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", web.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered On"));
		shadowOf(vm).clickMenuItem(5);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the guest restart", () -> server.calls.contains("RebootGuest"));
		shadowOf(vm).clickMenuItem(4);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the guest shutdown", () -> web.powerState.equals("poweredOff"));
		shadowOf(vm).clickMenuItem(8);
		clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the revert", () -> server.calls.contains("RevertToCurrentSnapshot_Task"));
		// each waits 15 s for the guest before the screen is read again
		waitFor("the new state", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		assertEquals("success", VMwareAPI.valueForName(server.tasks.get(server.tasks.size() - 1).info, "state"));
		// closed, so that what is left of the other waits shows nothing once the test is over
		vm.finish();
	}

	@Test
	public void oneAlarmTriggeredOnTwoHostsNamesEachHostInTheAlarmList() throws Exception {
		start(true);
		VSphereServer.Obj cpu = server.addAlarm("Host CPU usage", "CPU above 90%");
		server.trigger(cpu, esx01, "red");
		server.trigger(cpu, esx02, "yellow");
		VMwareAPI vmware = session();
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class, new Intent().putExtra("vmware", vmware)).setup().get();
		alarms.forceRefresh();
		RecyclerView list = alarms.findViewById(R.id.recyclerView);
		waitFor("the alarms", () -> {
			layout(list);
			return list.getChildCount() == 2;
		});
		List<String> titles = rowTexts(list, R.id.textRowTitle);
		assertTrue(titles.toString(), titles.contains("Host CPU usage - esx01.example.test") && titles.contains("Host CPU usage - esx02.example.test"));
	}

	@Test
	public void aDatacenterAlarmTriggeredOnTwoHostsOpensEachWithItsOwnHost() throws Exception {
		start(true);
		VSphereServer.Obj cpu = server.addAlarm("Host CPU usage", "CPU above 90%");
		server.trigger(cpu, esx01, "red");
		server.trigger(cpu, esx02, "red");
		VMwareAPI vmware = session();
		DatacentersActivity datacenters = Robolectric.buildActivity(DatacentersActivity.class, new Intent().putExtra("vmware", vmware)).setup().get();
		ListView dcList = datacenters.findViewById(R.id.listView);
		waitFor("the datacenters", () -> dcList.getAdapter().getCount() == 1);
		dcList.performItemClick(null, 0, 0);
		DatacenterActivity datacenter = Robolectric.buildActivity(DatacenterActivity.class, shadowOf(datacenters).getNextStartedActivity()).setup().get();
		android.widget.LinearLayout alarms = datacenter.findViewById(R.id.alarmList);
		waitFor("both alarm rows named", () -> alarms.getChildCount() == 2
				&& ((TextView) alarms.getChildAt(0).findViewById(R.id.textRowTitle)).getText().toString().startsWith("Host CPU usage - ")
				&& ((TextView) alarms.getChildAt(1).findViewById(R.id.textRowTitle)).getText().toString().startsWith("Host CPU usage - "));
		// each row's dialog names the host of that row
		for (int i = 0; i < 2; i++) {
			String host = ((TextView) alarms.getChildAt(i).findViewById(R.id.textRowTitle)).getText().toString().substring("Host CPU usage - ".length());
			alarms.getChildAt(i).performClick();
			assertEquals(host + " - CPU above 90%", latestDialogMessage());
			ShadowDialog.getLatestDialog().dismiss();
		}
	}

	@Test
	public void aSessionTheServerNoLongerKnowsLogsInAgain() throws Exception {
		start(true);
		VMwareAPI vmware = session();
		// the server has dropped the session (it timed out), so its cookie is no longer known
		vmware.cookies = "vmware_soap_session=\"timed-out\"";
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", db.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		assertEquals("db01", text(vm, R.id.textVMName));
	}

	@Test
	public void aHostThatReportsNoCpuSpeedOrMemoryYetShows() throws Exception {
		start(true);
		// just added to the vCenter: its hardware summary holds no CPU speed, cores or memory yet
		VSphereServer.Obj added = server.addHost("esx03.example.test", "Dell Inc.", "PowerEdge R650", "", 0, 0, 0, 0);
		VMwareAPI vmware = session();
		HostActivity host = Robolectric.buildActivity(HostActivity.class, new Intent().putExtra("vmware", vmware).putExtra("hostId", added.id)).setup().get();
		waitFor("the host", () -> text(host, R.id.textModel).equals("Dell Inc. PowerEdge R650"));
		assertEquals("Connected", text(host, R.id.textState));
	}

	@Test
	public void aRenamedVmKeepsTheSizeOfADiskOfNoWholeGigabytes() throws Exception {
		start(true);
		// 20 GB and 100 MB, shown rounded as 20.0977 GB
		db.diskKB = 20580L << 10;
		VMwareAPI vmware = session();
		VirtualMachineActivity vm = Robolectric.buildActivity(VirtualMachineActivity.class, new Intent().putExtra("vmware", vmware).putExtra("vmId", db.id)).setup().get();
		vm.forceRefresh();
		waitFor("the VM", () -> text(vm, R.id.textVMState).equals("Powered Off"));
		shadowOf(vm).clickMenuItem(9);
		VirtualMachineEditActivity edit = Robolectric.buildActivity(VirtualMachineEditActivity.class, shadowOf(vm).getNextStartedActivity()).setup().get();
		((EditText) edit.findViewById(R.id.editName)).setText("db02");
		RecyclerView drives = edit.findViewById(R.id.recyclerView);
		layout(drives);
		assertEquals("20.0977", ((EditText) drives.getChildAt(0).findViewById(R.id.editText)).getText().toString());
		shadowOf(edit).clickMenuItem(R.id.action_save);
		// the task has ended once the screen says so
		waitForDialog("Reconfigured VM.");
		assertEquals("db02", db.name);
		assertEquals(20580L << 10, db.diskKB);
	}
}
