package net.garnelia.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.MonitorViewActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.scale.controlcenter.ScaleSettingsActivity;
import net.garnelia.scale.controlcenter.ScaleUserActivity;
import net.garnelia.scale.controlcenter.ScaleUsersActivity;
import net.garnelia.scale.thrift.Node;
import net.garnelia.scale.thrift.VirDomain;
import net.garnelia.scale.thrift.VirDomainBlockDevice;
import net.garnelia.scale.thrift.VirDomainBlockDeviceType;
import net.garnelia.scale.thrift.VirDomainState;
import net.garnelia.scale.vms.ScaleCloneVMActivity;
import net.garnelia.scale.vms.ScaleCreateVMActivity;
import net.garnelia.scale.vms.ScaleEditVMActivity;
import net.garnelia.scale.vms.ScaleVMPowerMenu;
import net.garnelia.scale.vms.ScaleVmDialog;
import net.garnelia.services.Service;
import net.garnelia.stubs.ScaleCluster;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** Issue 14: a Scale HC3 cluster against the Thrift stand-in on 127.0.0.1:443. */
public class ScaleTest extends AppTestBase {
	private ScaleCluster cluster;

	@Before
	public void cluster() throws Exception {
		ScaleSession.Companion.destroy();
		cluster = new ScaleCluster("admin", "hc3-secret", VmServers.HOST, VmServers.VNC_PORT);
		cluster.start();
	}

	@After
	public void stop() throws Exception {
		ScaleSession.Companion.destroy();
		cluster.stop();
	}

	private static JsonObject keychainItem(String login, String password) {
		JsonObject item = new JsonObject();
		item.addProperty("type", "password");
		item.addProperty("authID", UUID.randomUUID().toString());
		item.addProperty("login", login);
		item.addProperty("password", password);
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		return item;
	}

	private static Service service(String password) {
		Service service = new Service();
		service.setProperty("type", "hc3");
		service.setProperty("name", "Lab");
		service.setProperty("hostname", "127.0.0.1");
		Keychain.saveItemForService(keychainItem("admin", password), service);
		return service;
	}

	private static ScaleActivity dashboard(Service service) {
		return Robolectric.buildActivity(ScaleActivity.class, new Intent().putExtra("serverInfo", service)).setup().get();
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void dashboardLogsInAndShowsTheCluster() {
		logIn();
		// the cluster's monitors as AddScaleActivity saves them: a group and its sub-monitors by subtype
		JsonArray monitors = new JsonArray();
		JsonObject group = new JsonObject();
		group.addProperty("monitorId", "m-cluster");
		group.addProperty("type", "hc3cluster");
		monitors.add(group);
		for (String subtype : new String[] {"ram", "disk", "iops", "lat", "nodes", "vms"}) {
			JsonObject sub = new JsonObject();
			sub.addProperty("monitorId", "m-" + subtype);
			sub.addProperty("type", "hc3");
			sub.addProperty("subtype", subtype);
			sub.addProperty("parentid", "m-cluster");
			sub.addProperty("paused", false);
			monitors.add(sub);
		}
		LocalSettings.setString("monitorCache", monitors.toString());
		Service service = service("hc3-secret");
		service.setProperty("monitorId", "m-cluster");

		ScaleActivity activity = dashboard(service);
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		assertTrue(cluster.calls.contains("SessionCreate"));
		waitFor("the nodes", () -> text(activity, R.id.textNodes).startsWith("Nodes 2/2"));
		waitFor("the version", () -> text(activity, R.id.textVersion).equals("9.1.14.208456"));
		assertEquals(2, activity.getNodeViews().size());
		// VMs by tag: "" (test01), "db" (db01), "prod" (web01, db01), each under its header row
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		assertEquals(7, list.getAdapter().getItemCount());
		// RAM: the nodes' own use plus the running VMs' memory, of the nodes' total (2 x 64 GiB)
		waitFor("the RAM gauge", () -> activity.ramGauge.getMTextDetail().endsWith("/" + ScaleSession.Companion.formatMem(128L << 30)));
		assertEquals(ScaleSession.Companion.formatMem(24L << 30), activity.ramGauge.getMTextDetail().split("/")[0]);

		// a tap on the RAM gauge opens its monitor
		activity.ramGauge.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MonitorViewActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("monitor").contains("\"subtype\":\"ram\""));
	}

	@Test
	public void wrongPasswordClosesTheDashboard() {
		logIn();
		ScaleActivity activity = dashboard(service("wrong"));
		waitForDialog("Invalid username or password").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	/** The dashboard logged in, with the dialog of one VM open as a tap on its row opens it. */
	private static ScaleVmDialog openVm(ScaleActivity activity, String name) {
		waitFor("the VMs", () -> text(activity, R.id.textVMState).startsWith("VMs "));
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		waitFor("the row of " + name, () -> {
			layOut(list);
			for (int i = 0; i < list.getChildCount(); i++) {
				TextView row = list.getChildAt(i).findViewById(R.id.textName);
				if (row != null && name.contentEquals(row.getText())) return list.getChildAt(i).performClick();
			}
			return false;
		});
		waitFor("the VM dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("scale vm") != null
				&& ((ScaleVmDialog) activity.getSupportFragmentManager().findFragmentByTag("scale vm")).getView() != null);
		return (ScaleVmDialog) activity.getSupportFragmentManager().findFragmentByTag("scale vm");
	}

	/** Lays a list out as a screen would, so that it holds its rows. */
	private static void layOut(RecyclerView list) {
		list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 1080, 1920);
	}

	private static int layOutAndCount(RecyclerView list) {
		layOut(list);
		return list.getChildCount();
	}

	private static VirDomainBlockDevice cdrom(VirDomain vm) {
		for (VirDomainBlockDevice d : vm.blockDevs) if (d.getType() == VirDomainBlockDeviceType.IDE_CDROM) return d;
		return null;
	}

	@Test
	public void devicesInsertAndEjectAnIso() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "test01");
		dialog.getView().findViewById(R.id.imageDevices).performClick();
		waitFor("the devices", () -> dialog.getView().findViewById(R.id.recyclerView) != null);
		RecyclerView devices = dialog.getView().findViewById(R.id.recyclerView);
		// the CD-ROM drive comes first; empty, a tap offers the cluster's ISOs
		waitFor("the empty drive", () -> layOutAndCount(devices) > 0 && "(empty)".contentEquals(((TextView) devices.getChildAt(0).findViewById(R.id.textView)).getText()));
		devices.getChildAt(0).performClick();
		waitFor("the ISO list", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() != null
				&& ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getCount() == 2);
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
		waitForDialog("Drive is inserted.").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("scribe/iso-tools", cdrom(cluster.vm("test01")).getPath());

		// the refreshed VM shows the media; a tap asks to eject it
		waitFor("the inserted ISO", () -> layOutAndCount(devices) > 0 && "virtio-tools.iso".contentEquals(((TextView) devices.getChildAt(0).findViewById(R.id.textView)).getText()));
		devices.getChildAt(0).performClick();
		waitForDialog("eject virtio-tools.iso?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("Drive is ejected.");
		assertEquals("", cdrom(cluster.vm("test01")).getPath());
	}

	@Test
	public void snapshotOfAVm() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "web01");
		dialog.getView().findViewById(R.id.imageSnapshot).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText("before upgrade");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("Snapshot created.");
		VirDomain vm = cluster.vm("web01");
		assertEquals(1, vm.snapUUIDs.size());
		assertEquals("before upgrade", cluster.snapshots.get(vm.snapUUIDs.get(0)).getLabel());
	}

	@Test
	public void snapshotScheduleOfAVm() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "db01");
		dialog.getView().findViewById(R.id.imageSnapshots).performClick();
		waitFor("the schedules", () -> dialog.getView().findViewById(R.id.textSnapshotSchedule) != null
				&& text(dialog.getView(), R.id.textSnapshotSchedule).equals("Select a Schedule"));
		dialog.getView().findViewById(R.id.textSnapshotSchedule).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner schedules = (Spinner) shadowOf(ask).getView();
		assertEquals("None", schedules.getSelectedItem());
		schedules.setSelection(1);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("Schedule saved.");
		assertEquals("sched-daily", cluster.vm("db01").snapshotScheduleUUID);
		waitFor("the schedule's name", () -> text(dialog.getView(), R.id.textSnapshotSchedule).equals("Daily"));
	}

	@Test
	public void moveARunningVmToAnotherNode() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "web01");
		String from = cluster.vm("web01").nodeUUID;
		waitFor("the nodes", () -> ScaleSession.Companion.getInstance().getNodes().getValue() != null);
		dialog.getView().findViewById(R.id.imageMove).performClick();
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		Spinner nodes = (Spinner) shadowOf(ask).getView();
		// the VM's own node is preselected
		List<Node> list = ScaleSession.Companion.getInstance().getNodes().getValue();
		assertEquals(from, list.get(nodes.getSelectedItemPosition()).getUuid());
		nodes.setSelection(1 - nodes.getSelectedItemPosition());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("the move", () -> !from.equals(cluster.vm("web01").nodeUUID));
		assertTrue(cluster.calls.contains("VirDomainAction"));
	}

	@Test
	public void deleteAStoppedVm() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "test01");
		dialog.getView().findViewById(R.id.imageDelete).performClick();
		waitForDialog("Are you sure you want to delete test01?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("VM deleted");
		assertNull(cluster.vm("test01"));
		waitFor("the list without it", () -> text(activity, R.id.textVMState).equals("VMs 2/2"));
	}

	@Test
	public void powerMenuStartsAVmAndWaitsForTheTask() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		VirDomain vm = null;
		for (VirDomain v : ScaleSession.Companion.getInstance().getVirDomains().getValue()) if ("test01".equals(v.name)) vm = v;
		new ScaleVMPowerMenu(vm, activity, activity.findViewById(R.id.recyclerView)).show();
		ShadowPopupMenu popup = shadowOf(ShadowPopupMenu.getLatestPopupMenu());
		popup.getOnMenuItemClickListener().onMenuItemClick(ShadowPopupMenu.getLatestPopupMenu().getMenu().findItem(R.id.action_start));
		waitFor("the VM running", () -> text(activity, R.id.textVMState).equals("VMs 3/3"));
		assertEquals(VirDomainState.RUNNING, cluster.vm("test01").state);
		// the task was polled until it completed
		assertTrue(cluster.calls.lastIndexOf("TaskTagStatusRead") > cluster.calls.indexOf("VirDomainAction") + 1);
	}

	/** The activity that the last startActivity of the screen asked for, built from its Intent. */
	private static <T extends Activity> T started(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	@Test
	public void editAVm() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		openVm(activity, "test01").getView().findViewById(R.id.imageEdit).performClick();
		ScaleEditVMActivity edit = started(activity, ScaleEditVMActivity.class);
		assertEquals("4", ((EditText) edit.findViewById(R.id.editMemory)).getText().toString());
		((EditText) edit.findViewById(R.id.editMemory)).setText("8");
		((EditText) edit.findViewById(R.id.editTags)).setText("lab");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitForDialog("VM saved.");
		VirDomain vm = cluster.vm("test01");
		assertEquals(Long.valueOf(8L << 30), vm.mem);
		assertEquals("lab", vm.tags);
		assertEquals(Integer.valueOf(2), vm.numVCPU);
	}

	@Test
	public void cloneAVm() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		openVm(activity, "web01").getView().findViewById(R.id.imageClone).performClick();
		ScaleCloneVMActivity clone = started(activity, ScaleCloneVMActivity.class);
		shadowOf(clone).clickMenuItem(R.id.action_save);
		waitForDialog("VM cloned.");
		VirDomain copy = cluster.vm("web01-clone");
		assertEquals("prod", copy.tags);
		assertEquals(VirDomainState.SHUTOFF, copy.state);
		assertTrue(cluster.vm("web01") != null);
	}

	@Test
	public void createAVmBootingFromItsDisk() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		activity.onClickCreateVM(activity.findViewById(R.id.recyclerView));
		ScaleCreateVMActivity create = started(activity, ScaleCreateVMActivity.class);
		Spinner media = create.findViewById(R.id.spinnerMedia);
		waitFor("the media", () -> media.getCount() == 2);
		media.setSelection(1);
		((EditText) create.findViewById(R.id.editName)).setText("app01");
		((EditText) create.findViewById(R.id.editMemory)).setText("4");
		((EditText) create.findViewById(R.id.editDrive)).setText("100");
		shadowOf(create).clickMenuItem(R.id.action_add);
		waitForDialog("VM Created.");
		VirDomain vm = cluster.vm("app01");
		assertEquals("scribe/iso-tools", cdrom(vm).getPath());
		// the disk first, then the media
		assertEquals(List.of(vm.blockDevs.get(1).getUuid(), vm.blockDevs.get(0).getUuid()), vm.bootDevices);
		assertEquals(Long.valueOf(100_000_000_000L), vm.blockDevs.get(1).getCapacity());
	}

	@Test
	public void consoleBridgesTheViewerToTheVmsVnc() throws Exception {
		VmServers.ensure();
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		openVm(activity, "web01").getView().findViewById(R.id.imageConsole).performClick();
		waitFor("the viewer", () -> shadowOf(activity).peekNextStartedActivity() != null);
		Intent viewer = shadowOf(activity).getNextStartedActivity();
		assertEquals(RemoteDesktopActivity.class.getName(), viewer.getComponent().getClassName());
		Service vnc = (Service) viewer.getSerializableExtra("serverInfo");
		assertEquals("vnc", vnc.getStringProperty("type"));
		// the viewer connects to the local end; the cluster's console relays the VM's VNC server
		try (Socket socket = new Socket(vnc.getStringProperty("hostname"), vnc.getIntProperty("port"))) {
			socket.setSoTimeout(15000);
			byte[] greeting = new byte[12];
			new DataInputStream(socket.getInputStream()).readFully(greeting);
			assertTrue(new String(greeting, StandardCharsets.US_ASCII).startsWith("RFB 003."));
		}
		assertEquals(1, cluster.consoles);
	}

	@Test
	public void addClusterSavesTheServiceAndItsMonitors() {
		logIn();
		keychainItem("admin", "hc3-secret");
		ActivityController<AddScaleActivity> controller = Robolectric.buildActivity(AddScaleActivity.class, new Intent()).setup();
		AddScaleActivity add = controller.get();
		((EditText) add.findViewById(R.id.editName)).setText("Lab");
		((EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1");
		((EditText) add.findViewById(R.id.editFailRam)).setText("90");
		Spinner auth = add.findViewById(R.id.spinnerAuth);
		waitFor("the keychain items", () -> auth.getCount() > 1);
		auth.setSelection(1);
		Spinner agent = add.findViewById(R.id.spinnerAgent);
		waitFor("the agents", () -> agent.getCount() > 0);
		add.save();
		waitFor("the save", add::isFinishing);

		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		Service saved = (Service) shadowOf(add).getResultIntent().getSerializableExtra(add.getString(R.string.server_info));
		assertEquals("hc3", saved.getStringProperty("type"));
		assertNull("no agent for the Internet", saved.getStringProperty("Agent"));
		int subs = 0;
		for (JsonElement m : api.monitors) {
			JsonObject monitor = m.getAsJsonObject();
			if ("hc3".equals(monitor.get("type").getAsString()) && saved.getStringProperty("monitorId").equals(monitor.get("parentid").getAsString())) subs++;
		}
		assertEquals(6, subs);
	}

	@Test
	public void controlCenterCreatesAUser() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));

		ScaleUsersActivity users = Robolectric.buildActivity(ScaleUsersActivity.class, new Intent()).setup().get();
		waitFor("the users", () -> users.getItems() != null && users.getItems().size() == 1);

		ScaleUserActivity user = Robolectric.buildActivity(ScaleUserActivity.class, new Intent()).setup().get();
		((EditText) user.findViewById(R.id.editUsername)).setText("ops");
		((EditText) user.findViewById(R.id.editFullName)).setText("Operations");
		((EditText) user.findViewById(R.id.editPassword)).setText("pw1");
		((EditText) user.findViewById(R.id.editPasswordConfirm)).setText("pw1");
		shadowOf(user).clickMenuItem(R.id.action_add);
		waitForDialog("User saved.");
		boolean found = false;
		for (net.garnelia.scale.thrift.User u : cluster.users.values()) found |= "ops".equals(u.username) && "pw1".equals(u.password);
		assertTrue(found);
	}

	@Test
	public void controlCenterDeletesAUser() {
		logIn();
		cluster.addUser("ops", "pw1", "Operations", List.of("role-read"));
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		net.garnelia.scale.thrift.User ops = null;
		for (net.garnelia.scale.thrift.User u : cluster.users.values()) if ("ops".equals(u.username)) ops = u;
		// as the users list opens a user
		ScaleUserActivity user = Robolectric.buildActivity(ScaleUserActivity.class, new Intent(context, ScaleUserActivity.class).putExtra("user", ops)).setup().get();
		shadowOf(user).clickMenuItem(R.id.action_delete);
		waitForDialog("Are you sure you want to delete ops?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("User deleted.");
		assertEquals(1, cluster.users.size());
		assertEquals("admin", cluster.users.values().iterator().next().username);
	}

	@Test
	public void settingsShowTheClusterAndItsRegistration() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		ScaleSettingsActivity settings = Robolectric.buildActivity(ScaleSettingsActivity.class, new Intent()).setup().get();
		waitFor("the settings", () -> text(settings, R.id.textZone).equals("Europe/Berlin"));
		assertEquals("Lab Cluster", text(settings, R.id.textClusterName));
		assertEquals("Example Ltd", text(settings, R.id.textCompany));
		assertEquals("ada@example.com", text(settings, R.id.textEmail));
		assertEquals("10.0.0.2, 10.0.0.3", text(settings, R.id.textDnsHostName));
		assertEquals("pool.ntp.example", text(settings, R.id.textServer));
	}
}
