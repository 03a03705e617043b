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

/** Issue 12: vCenter and ESXi through the app's screens, against the vSphere SOAP stand-in. */
public class VMwareTest extends AppTestBase {
	private VSphereServer server;
	private VSphereServer.Obj esx01, esx02, datastore, web, db;

	private void start(boolean vCenter) throws Exception {
		server = new VSphereServer("administrator", "vs-secret", vCenter, VmServers.HOST, VmServers.VNC_PORT);
		esx01 = server.addHost("esx01.example.test");
		if (vCenter) esx02 = server.addHost("esx02.example.test");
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
		AddVMwareActivity add = Robolectric.buildActivity(AddVMwareActivity.class, new Intent()).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Lab vCenter");
		((EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1:" + server.port());
		shadowOf(add).clickMenuItem(R.id.action_save);
		// a private address asks whether to go on without a connector
		if (!add.isFinishing()) clickDialogButton(DialogInterface.BUTTON_POSITIVE);
		waitFor("the save", add::isFinishing);
		Service saved = null;
		for (Service s : ServiceStore.getServices(null))
			if ("Lab vCenter".equals(s.getStringProperty("name"))) saved = s;
		assertEquals("vmware", saved.getStringProperty("type"));
		assertEquals("127.0.0.1:" + server.port(), saved.getStringProperty("hostname"));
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
		waitFor("the sensors", () -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
		List<String> names = new ArrayList<>();
		for (int i = 0; i < 3; i++) names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.textView)).getText().toString());
		assertTrue(names.toString(), names.contains("esx02.example.test PSU 1"));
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
		Robolectric.buildActivity(RemoteDesktopActivity.class, viewer).setup();
		waitFor("the relay to the VM's console", () -> server.calls.contains("mks " + web.id));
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
	public void alarmsAreAcknowledgedResetAndOpenTheirHost() throws Exception {
		start(true);
		VSphereServer.Obj space = server.addAlarm("Datastore usage on disk", "Free space is low");
		VSphereServer.AlarmState onDatastore = server.trigger(space, datastore, "yellow");
		server.trigger(server.addAlarm("Host CPU usage", "CPU above 90%"), esx01, "red");
		VMwareAPI vmware = session();
		AlarmsActivity alarms = Robolectric.buildActivity(AlarmsActivity.class, new Intent().putExtra("vmware", vmware)).setup().resume().get();
		alarms.forceRefresh();
		RecyclerView list = alarms.findViewById(R.id.recyclerView);
		waitFor("the alarms", () -> {
			layout(list);
			return list.getChildCount() == 2;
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

		// the host's alarm opens the host
		waitFor("the list", () -> {
			layout(list);
			return list.getChildCount() == 1;
		});
		list.getChildAt(0).performClick();
		Intent opened = shadowOf(alarms).getNextStartedActivity();
		assertEquals(HostActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(esx01.id, opened.getStringExtra("hostId"));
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
		VCenterActivity vc = Robolectric.buildActivity(VCenterActivity.class, new Intent().putExtra("serverInfo", vmware.serverInfo)).setup().resume().get();
		RecyclerView list = vc.findViewById(R.id.recyclerView);
		waitFor("the tasks", () -> {
			layout(list);
			return list.getVisibility() == View.VISIBLE && list.getChildCount() == 2;
		});
		List<String> details = rowTexts(list, R.id.textView2);
		assertTrue(details.toString(), details.toString().contains("success"));
		assertTrue(details.toString(), details.toString().contains("The attempted operation cannot be performed in the current state (Powered on)."));
	}
}
