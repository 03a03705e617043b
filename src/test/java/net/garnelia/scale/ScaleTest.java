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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.DataInputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import androidx.recyclerview.widget.RecyclerView;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.MainActivity;
import net.garnelia.monitoring.DeviceMonitoring;
import net.garnelia.monitoring.MonitorGroupActivity;
import net.garnelia.monitoring.MonitorListFragment;
import net.garnelia.monitoring.MonitorUtils;
import net.garnelia.monitoring.MonitorViewActivity;
import net.garnelia.monitoring.add.AddMonitorActivity;
import net.garnelia.monitoring.add.MonitorAddNotifyActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.scale.controlcenter.ScaleControlCenterActivity;
import net.garnelia.scale.controlcenter.ScaleMediaActivity;
import net.garnelia.scale.controlcenter.ScaleRemoteClustersActivity;
import net.garnelia.scale.controlcenter.ScaleScheduleActivity;
import net.garnelia.scale.controlcenter.ScaleSchedulesActivity;
import net.garnelia.scale.controlcenter.ScaleSettingsActivity;
import net.garnelia.scale.controlcenter.ScaleSupportActivity;
import net.garnelia.scale.controlcenter.ScaleUpdatesActivity;
import net.garnelia.scale.controlcenter.ScaleUserActivity;
import net.garnelia.scale.controlcenter.ScaleUsersActivity;
import net.garnelia.scale.thrift.Node;
import net.garnelia.scale.thrift.VirDomain;
import net.garnelia.scale.thrift.VirDomainActionType;
import net.garnelia.scale.thrift.VirDomainBlockDevice;
import net.garnelia.scale.thrift.VirDomainBlockDeviceType;
import net.garnelia.scale.thrift.VirDomainState;
import net.garnelia.scale.thrift.VirDomainUIState;
import net.garnelia.scale.vms.ScaleCloneVMActivity;
import net.garnelia.scale.vms.ScaleCreateVMActivity;
import net.garnelia.scale.vms.ScaleEditVMActivity;
import net.garnelia.scale.vms.ScaleReplicatedVMDialog;
import net.garnelia.scale.vms.ScaleSnapshotsActivity;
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

/** A Scale HC3 cluster against the Thrift stand-in on 127.0.0.1:443. */
public class ScaleTest extends AppTestBase {
	private ScaleCluster cluster;

	@Before
	public void cluster() throws Exception {
		ScaleSession.Companion.destroy();
		cluster = new ScaleCluster("admin", "hc3-secret", VmServers.HOST, VmServers.OPEN_VNC_PORT);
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
		// an account of its own: its monitors leave the shared account's list as it was
		logInNewAccount();
		// the cluster's monitors as AddScaleActivity saves them: a group and its sub-monitors by subtype, then the list reloaded
		JsonObject group = new JsonObject();
		group.addProperty("type", "hc3cluster");
		String groupId = postMonitor(group);
		for (String subtype : new String[] {"ram", "disk", "iops", "lat", "nodes", "vms"}) {
			JsonObject sub = new JsonObject();
			sub.addProperty("type", "hc3");
			sub.addProperty("subtype", subtype);
			sub.addProperty("parentid", groupId);
			sub.addProperty("paused", false);
			postMonitor(sub);
		}
		MonitorUtils.Companion.getMonitorsFromServer();
		Service service = service("hc3-secret");
		service.setProperty("monitorId", groupId);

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

		// a tap on the RAM gauge opens its monitor, once the monitors are loaded (they mark the VM count)
		waitFor("the monitors", () -> ((TextView) activity.findViewById(R.id.textVMState)).getCompoundDrawables()[2] != null);
		activity.ramGauge.performClick();
		Intent opened = shadowOf(activity).getNextStartedActivity();
		assertEquals(MonitorViewActivity.class.getName(), opened.getComponent().getClassName());
		assertTrue(opened.getStringExtra("monitor").contains("\"subtype\":\"ram\""));
		// and a tap on the VM count opens the VMs' monitor
		activity.findViewById(R.id.textVMState).performClick();
		assertTrue(shadowOf(activity).getNextStartedActivity().getStringExtra("monitor").contains("\"subtype\":\"vms\""));
	}

	/** A search lists its VMs in full, though a tag group was collapsed before. */
	@Test
	public void searchShowsTheVmsOfACollapsedGroup() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		layOut(list);
		// the first row heads the untagged group (test01): a tap collapses it
		list.getChildAt(0).performClick();
		((EditText) activity.findViewById(R.id.search)).setText("01");
		layOut(list);
		List<String> shown = new ArrayList<>();
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).getVisibility() == View.VISIBLE) shown.add(text(list.getChildAt(i), R.id.textName));
		Collections.sort(shown);
		assertEquals(List.of("db01", "test01", "web01"), shown);
	}

	@Test
	public void wrongPasswordClosesTheDashboard() {
		logIn();
		ScaleActivity activity = dashboard(service("wrong"));
		waitForDialog("Invalid username or password").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void dashboardRefreshesItsStats() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		// two running VMs, each 1.5 reads and 0.5 writes a second
		waitFor("the IOPS", () -> "4".equals(activity.iopsGauge.getMTextInfo()));
		// web01 stops behind the app's back; the dashboard's timer reads the stats again
		synchronized (cluster) {
			VirDomain web = cluster.vm("web01");
			cluster.vms.put(web.uuid, new VirDomain.Builder(web).state(VirDomainState.SHUTOFF).uiState(VirDomainUIState.SHUTOFF).build());
		}
		waitFor("the refreshed IOPS", () -> "2".equals(activity.iopsGauge.getMTextInfo()));
	}

	/** The device's own check of a cluster whose agent is this device. */
	@Test
	public void deviceCheckPostsTheClustersNodesVmsAndRam() {
		// an account of its own: the worker runs only this test's monitors
		logInNewAccount();
		JsonObject item = keychainItem("admin", "hc3-secret");
		JsonObject clusterMonitor = new JsonObject();
		clusterMonitor.addProperty("type", "hc3cluster");
		clusterMonitor.addProperty("name", "Lab " + System.nanoTime());
		clusterMonitor.addProperty("host", "127.0.0.1");
		clusterMonitor.addProperty("auth", item.get("authID").getAsString());
		clusterMonitor.addProperty("agent", MainActivity.getDeviceName());
		String clusterId = postMonitor(clusterMonitor);
		Map<String, String> subs = new HashMap<>();
		for (String subtype : new String[] {"nodes", "vms", "ram"}) {
			JsonObject sub = new JsonObject();
			sub.addProperty("type", "hc3");
			sub.addProperty("subtype", subtype);
			sub.addProperty("parentid", clusterId);
			// the RAM in use may be at most 10 %
			if (subtype.equals("ram")) sub.addProperty("failureTime", 10);
			subs.put(subtype, postMonitor(sub));
		}
		MonitorUtils.Companion.getMonitorsFromServer();

		WorkManager.getInstance(context).enqueue(OneTimeWorkRequest.from(DeviceMonitoring.class));
		waitFor("the results", () -> subs.values().stream().allMatch(id -> api.monitorApi.responses.get(id) != null));
		JsonObject nodes = api.monitorApi.responses.get(subs.get("nodes")).get(0), vms = api.monitorApi.responses.get(subs.get("vms")).get(0),
				ram = api.monitorApi.responses.get(subs.get("ram")).get(0);
		assertEquals(2, nodes.get("responseTime").getAsInt());
		assertTrue(nodes.get("success").getAsBoolean());
		assertEquals(2, vms.get("responseTime").getAsInt());
		// 16 GiB for the nodes and 8 GiB for the running VMs, of 128 GiB
		assertEquals(18, ram.get("responseTime").getAsInt());
		assertTrue(!ram.get("success").getAsBoolean());
	}

	private static String postMonitor(JsonObject monitor) {
		return api.monitorApi.handle("POST", "/monitor", new HashMap<>(), monitor.toString(), api.accounts.get(LocalSettings.getString("login_email", EMAIL))).body.getAsJsonObject().get("monitorId").getAsString();
	}

	/** Taps a view of one VM's row on the dashboard (the row itself for 0). */
	private static void tapVm(ScaleActivity activity, String name, int viewId) {
		waitFor("the VMs", () -> text(activity, R.id.textVMState).startsWith("VMs "));
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		waitFor("the row of " + name, () -> {
			layOut(list);
			for (int i = 0; i < list.getChildCount(); i++) {
				View row = list.getChildAt(i);
				TextView rowName = row.findViewById(R.id.textName);
				if (rowName != null && name.contentEquals(rowName.getText())) return (viewId == 0 ? row : row.findViewById(viewId)).performClick();
			}
			return false;
		});
	}

	/** The dashboard logged in, with the dialog of one VM open as a tap on its row opens it. */
	private static ScaleVmDialog openVm(ScaleActivity activity, String name) {
		tapVm(activity, name, 0);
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

	/** A memory figure past the Int range is refused as out of range, not a crash. */
	@Test
	public void editRefusesAMemoryPastTheIntRange() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		openVm(activity, "test01").getView().findViewById(R.id.imageEdit).performClick();
		ScaleEditVMActivity edit = started(activity, ScaleEditVMActivity.class);
		EditText memory = edit.findViewById(R.id.editMemory);
		memory.setText("99999999999");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		assertEquals("Memory must be between 1 and 58 GB!", String.valueOf(memory.getError()));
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

	/** A clone that failed can be tried again under the same name. */
	@Test
	public void cloneRetriedUnderTheSameName() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		openVm(activity, "web01").getView().findViewById(R.id.imageClone).performClick();
		ScaleCloneVMActivity clone = started(activity, ScaleCloneVMActivity.class);
		VirDomain web = cluster.vms.remove(cluster.vm("web01").uuid);
		shadowOf(clone).clickMenuItem(R.id.action_save);
		waitForDialog("No such VM");
		cluster.vms.put(web.uuid, web);
		shadowOf(clone).clickMenuItem(R.id.action_save);
		waitForDialog("VM cloned.");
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
		// the cluster refuses a name it holds already, and says why
		((EditText) user.findViewById(R.id.editUsername)).setText("admin");
		((EditText) user.findViewById(R.id.editFullName)).setText("Operations");
		((EditText) user.findViewById(R.id.editPassword)).setText("pw1");
		((EditText) user.findViewById(R.id.editPasswordConfirm)).setText("pw1");
		shadowOf(user).clickMenuItem(R.id.action_add);
		waitForDialog("Error: User already exists").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(1, cluster.users.size());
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

	@Test
	public void vmSummaryShowsItsDescriptionAndUse() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VM stats", () -> ScaleSession.Companion.getInstance().getVirDomainStats().getValue() != null);
		View summary = openVm(activity, "web01").getView();
		waitFor("the summary", () -> summary.findViewById(R.id.textDescription) != null && text(summary, R.id.textDescription).equals("Web server"));
		ScaleGaugeView cpu = summary.findViewById(R.id.gaugeCpu), disk = summary.findViewById(R.id.gaugeDisk), iops = summary.findViewById(R.id.gaugeIOPS);
		assertEquals("12.5%", cpu.getMTextInfo());
		assertEquals("2 cores", cpu.getMTextDetail());
		// the disk's 10 of 50 GB; the CD-ROM drive does not count
		assertEquals("20%", disk.getMTextInfo());
		assertEquals("10 GB / 50 GB", disk.getMTextDetail());
		assertEquals("2.0", iops.getMTextInfo());
	}

	/** The dashboard of a cluster saved from the add form with its keychain item, as EDIT needs it. */
	private ScaleActivity savedClusterDashboard() {
		logIn();
		keychainItem("admin", "hc3-secret");
		AddScaleActivity add = Robolectric.buildActivity(AddScaleActivity.class, new Intent()).setup().get();
		((EditText) add.findViewById(R.id.editName)).setText("Lab");
		((EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1");
		Spinner auth = add.findViewById(R.id.spinnerAuth);
		waitFor("the keychain items", () -> auth.getCount() > 1);
		auth.setSelection(1);
		waitFor("the agents", () -> ((Spinner) add.findViewById(R.id.spinnerAgent)).getCount() > 0);
		add.save();
		waitFor("the save", add::isFinishing);
		return dashboard((Service) shadowOf(add).getResultIntent().getSerializableExtra(add.getString(R.string.server_info)));
	}

	/** EDIT on the dashboard: the form renamed "Lab 2" and saved, its result handed back. */
	private static void editAndSave(ScaleActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		Intent editIntent = shadowOf(activity).peekNextStartedActivityForResult().intent;
		AddScaleActivity edit = startedForResult(activity, AddScaleActivity.class);
		((EditText) edit.findViewById(R.id.editName)).setText("Lab 2");
		Spinner editAuth = edit.findViewById(R.id.spinnerAuth);
		waitFor("the saved keychain item", () -> editAuth.getSelectedItemPosition() == 1);
		waitFor("the networks", () -> ((Spinner) edit.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		edit.save();
		waitFor("the save", edit::isFinishing);
		shadowOf(activity).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
	}

	@Test
	public void editFromTheDashboardLogsInToTheSavedCluster() {
		ScaleActivity activity = savedClusterDashboard();
		waitFor("the title", () -> text(activity, R.id.textServer).equals("Lab"));
		editAndSave(activity);
		// a new session logs in and shows the saved cluster
		waitFor("the new title", () -> text(activity, R.id.textServer).equals("Lab 2"));
		assertEquals(2, Collections.frequency(cluster.calls, "SessionCreate"));
		waitFor("the VMs", () -> ScaleSession.Companion.getInstance().getVirDomains().getValue() != null);
	}

	/** A message after a log-in that worked (a VM deleted) leaves the next log-in to the linked item, unasked. */
	@Test
	public void editAfterAMessageLogsInWithoutAsking() {
		ScaleActivity activity = savedClusterDashboard();
		openVm(activity, "test01").getView().findViewById(R.id.imageDelete).performClick();
		waitForDialog("Are you sure you want to delete test01?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("VM deleted").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		editAndSave(activity);
		waitFor("the second log-in", () -> Collections.frequency(cluster.calls, "SessionCreate") == 2);
	}

	/** Picks an item of the power menu that a tap on the anchor opens; gives the items offered. */
	private static int power(View anchor, int item) {
		anchor.performClick();
		PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
		shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(item));
		return menu.getMenu().size();
	}

	private int tasksPolled() {
		synchronized (cluster.calls) {
			return Collections.frequency(cluster.calls, "TaskTagStatusRead");
		}
	}

	@Test
	public void powerMenuRebootsShutsDownAndStopsRunningVms() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog web = openVm(activity, "web01");
		assertEquals(3, power(web.getView().findViewById(R.id.imagePower), R.id.action_reboot));
		// each action's task is polled until it completes (the stand-in's tasks run once, then complete)
		waitFor("the reboot", () -> tasksPolled() == 2);
		waitFor("the status to close", () -> !activity.isShowingStatus());
		assertEquals(VirDomainActionType.REBOOT, cluster.actions.get(0).actionType);
		assertEquals(VirDomainState.RUNNING, cluster.vm("web01").state);

		power(web.getView().findViewById(R.id.imagePower), R.id.action_shutdown);
		waitFor("the VM shut down", () -> text(activity, R.id.textVMState).equals("VMs 1/3"));
		assertEquals(VirDomainActionType.SHUTDOWN, cluster.actions.get(1).actionType);
		waitFor("the shutdown task polled", () -> tasksPolled() == 4);
		// the dialog follows the VM: stopped, its power menu offers Start alone
		web.getView().findViewById(R.id.imagePower).performClick();
		assertEquals(R.id.action_start, ShadowPopupMenu.getLatestPopupMenu().getMenu().getItem(0).getItemId());
		assertEquals(1, ShadowPopupMenu.getLatestPopupMenu().getMenu().size());

		// the power button on a VM's row of the dashboard
		power(findRowButton(activity, "db01"), R.id.action_power_off);
		waitFor("the VM stopped", () -> text(activity, R.id.textVMState).equals("VMs 0/3"));
		assertEquals(VirDomainActionType.STOP, cluster.actions.get(2).actionType);
		assertEquals(VirDomainState.SHUTOFF, cluster.vm("db01").state);
	}

	/** The power button of one VM's row on the dashboard. */
	private static View findRowButton(ScaleActivity activity, String name) {
		RecyclerView list = activity.findViewById(R.id.recyclerView);
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView rowName = list.getChildAt(i).findViewById(R.id.textName);
			if (rowName != null && name.contentEquals(rowName.getText())) return list.getChildAt(i).findViewById(R.id.buttonPower);
		}
		throw new AssertionError("no row of " + name);
	}

	@Test
	public void replicatedVmOpensItsOwnDialogAndIsDeleted() {
		logIn();
		VirDomain source = cluster.vm("web01");
		VirDomain replica = cluster.addVm("web01-dr", "Replica", "dr", source.nodeUUID, false);
		cluster.vms.put(replica.uuid, new VirDomain.Builder(replica).sourceVirDomainUUID(source.uuid).build());
		cluster.addSnapshot(replica.uuid, "replicated", 1_700_000_000L);
		ScaleActivity activity = dashboard(service("hc3-secret"));
		tapVm(activity, "web01-dr", 0);
		waitFor("the replica's dialog", () -> activity.getSupportFragmentManager().findFragmentByTag("scale") instanceof ScaleReplicatedVMDialog
				&& activity.getSupportFragmentManager().findFragmentByTag("scale").getView() != null);
		View dialog = activity.getSupportFragmentManager().findFragmentByTag("scale").getView();
		assertNull(activity.getSupportFragmentManager().findFragmentByTag("scale vm"));
		assertEquals("web01-dr", text(dialog, R.id.textName));
		waitFor("its snapshots", () -> dialog.findViewById(R.id.textSnapshotNum) != null && text(dialog, R.id.textSnapshotNum).equals("1"));

		dialog.findViewById(R.id.imageClone).performClick();
		ScaleCloneVMActivity clone = started(activity, ScaleCloneVMActivity.class);
		assertEquals("web01-dr-clone", ((EditText) clone.findViewById(R.id.editName)).getText().toString());

		dialog.findViewById(R.id.imageDelete).performClick();
		waitForDialog("Are you sure you want to delete web01-dr?").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("VM deleted");
		assertNull(cluster.vm("web01-dr"));
		assertTrue(cluster.vm("web01") != null);
	}

	@Test
	public void snapshotsListShowsTheVmsSnapshotsNewestFirst() {
		logIn();
		String web = cluster.vm("web01").uuid;
		cluster.addSnapshot(web, "before upgrade", 1_700_000_000L);
		cluster.addSnapshot(web, "after upgrade", 1_700_086_400L);
		cluster.addSnapshot(cluster.vm("db01").uuid, "db nightly", 1_700_090_000L);
		ScaleActivity activity = dashboard(service("hc3-secret"));
		ScaleVmDialog dialog = openVm(activity, "web01");
		dialog.getView().findViewById(R.id.imageSnapshots).performClick();
		waitFor("the snapshot count", () -> dialog.getView().findViewById(R.id.textSnapshotNum) != null
				&& text(dialog.getView(), R.id.textSnapshotNum).equals("2"));
		dialog.getView().findViewById(R.id.textSnapshots).performClick();
		ScaleSnapshotsActivity list = started(activity, ScaleSnapshotsActivity.class);
		waitFor("the snapshots", () -> rowTexts(list, R.id.text3).equals(List.of("after upgrade", "before upgrade")));
	}

	/** The text of one view of each row that a list screen shows. */
	private static List<String> rowTexts(Activity screen, int textId) {
		RecyclerView list = screen.findViewById(R.id.recyclerView);
		layOut(list);
		List<String> texts = new ArrayList<>();
		// a loading row holds no texts
		for (int i = 0; i < list.getChildCount(); i++) if (list.getChildAt(i).findViewById(textId) != null) texts.add(text(list.getChildAt(i), textId));
		return texts;
	}

	private static View row(Activity screen, int textId, String value) {
		RecyclerView list = screen.findViewById(R.id.recyclerView);
		layOut(list);
		for (int i = 0; i < list.getChildCount(); i++) {
			if (list.getChildAt(i).findViewById(textId) != null && value.equals(text(list.getChildAt(i), textId))) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + value);
	}

	private ScaleControlCenterActivity controlCenter() {
		logIn();
		ScaleActivity activity = dashboard(service("hc3-secret"));
		waitFor("the VMs", () -> text(activity, R.id.textVMState).equals("VMs 2/3"));
		activity.findViewById(R.id.buttonControlCenter).performClick();
		return started(activity, ScaleControlCenterActivity.class);
	}

	/** Taps the control center's button with that label. */
	private static <T extends Activity> T open(ScaleControlCenterActivity center, String label, Class<T> type) {
		ViewGroup buttons = (ViewGroup) ((ViewGroup) center.findViewById(android.R.id.content)).getChildAt(0);
		buttons = (ViewGroup) buttons.getChildAt(0);
		for (int i = 0; i < buttons.getChildCount(); i++) {
			if (label.contentEquals(((TextView) buttons.getChildAt(i)).getText())) buttons.getChildAt(i).performClick();
		}
		return started(center, type);
	}

	@Test
	public void controlCenterListsRemoteClustersMediaUpdatesAndSupportLinks() {
		ScaleControlCenterActivity center = controlCenter();
		ScaleRemoteClustersActivity remote = open(center, "Remote Clusters", ScaleRemoteClustersActivity.class);
		waitFor("the remote clusters", () -> rowTexts(remote, R.id.text1).equals(List.of("DR Cluster")));
		assertEquals(List.of("Established"), rowTexts(remote, R.id.text3));

		ScaleMediaActivity media = open(center, "Media", ScaleMediaActivity.class);
		waitFor("the media", () -> rowTexts(media, R.id.text1).equals(List.of("debian-12.iso", "virtio-tools.iso")));
		assertEquals(ScaleSession.Companion.formatDisk(650L << 20), rowTexts(media, R.id.text3).get(0));

		ScaleUpdatesActivity updates = open(center, "Updates", ScaleUpdatesActivity.class);
		waitFor("the updates", () -> rowTexts(updates, R.id.text1).equals(List.of("Feature release")));
		row(updates, R.id.text1, "Feature release").performClick();
		assertEquals("Fixes", latestDialogMessage());

		ScaleSupportActivity support = open(center, "Support", ScaleSupportActivity.class);
		Set<String> links = new HashSet<>();
		for (int id : new int[] {R.id.textContact, R.id.textCustomer, R.id.textRoleHelp, R.id.textCommunity, R.id.textDocumentation, R.id.textMatrix}) {
			support.findViewById(id).performClick();
			Intent browser = shadowOf(support).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, browser.getAction());
			assertEquals("https", browser.getData().getScheme());
			links.add(browser.getDataString());
		}
		assertEquals(6, links.size());
	}

	@Test
	public void controlCenterSchedulesShowTheirRules() {
		ScaleControlCenterActivity center = controlCenter();
		ScaleSchedulesActivity schedules = open(center, "Schedules", ScaleSchedulesActivity.class);
		waitFor("the schedules", () -> rowTexts(schedules, R.id.textView).equals(List.of("Daily")));
		row(schedules, R.id.textView, "Daily").performClick();
		ScaleScheduleActivity schedule = started(schedules, ScaleScheduleActivity.class);
		assertEquals("Daily", text(schedule, R.id.editName));
		RecyclerView rules = schedule.findViewById(R.id.recyclerView);
		assertEquals(1, layOutAndCount(rules));
		View rule = rules.getChildAt(0);
		assertEquals("Nightly", text(rule, R.id.textLine1));
		assertEquals("2024-01-01 01:00 AM", text(rule, R.id.textLine2));
		assertEquals("FREQ=DAILY;INTERVAL=1", text(rule, R.id.textLine3));
		assertEquals("1 Week(s)", text(rule, R.id.textLine4));
	}

	private net.garnelia.scale.thrift.User clusterUser(String username) {
		for (net.garnelia.scale.thrift.User u : cluster.users.values()) if (username.equals(u.username)) return u;
		return null;
	}

	@Test
	public void controlCenterChangesAUsersPasswordRolesAndName() {
		cluster.addUser("ops", "pw1", "Operations", List.of("role-read"));
		ScaleControlCenterActivity center = controlCenter();
		ScaleUsersActivity users = open(center, "Users", ScaleUsersActivity.class);
		waitFor("the users", () -> rowTexts(users, R.id.text1).equals(List.of("admin", "ops")));
		row(users, R.id.text1, "ops").performClick();
		ScaleUserActivity user = started(users, ScaleUserActivity.class);
		waitFor("the roles", () -> text(user, R.id.textRole).equals("Read Only"));

		// a new password: the two fields must match
		shadowOf(user).clickMenuItem(R.id.action_reset_password);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.editPassword)).setText("pw2");
		((EditText) ask.findViewById(R.id.editPasswordConfirm)).setText("pw3");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("Passwords do not match").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(user).clickMenuItem(R.id.action_reset_password);
		ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ask.findViewById(R.id.editPassword)).setText("pw2");
		((EditText) ask.findViewById(R.id.editPasswordConfirm)).setText("pw2");
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitForDialog("Password changed").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals("pw2", clusterUser("ops").password);

		// roles: a tap on a role's row toggles it
		user.findViewById(R.id.textRole).performClick();
		AlertDialog roles = (AlertDialog) ShadowDialog.getLatestDialog();
		RecyclerView roleList = roles.findViewById(R.id.recyclerView);
		assertEquals(2, layOutAndCount(roleList));
		roleList.getChildAt(0).performClick();
		roles.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Admin, Read Only", text(user, R.id.textRole));

		((EditText) user.findViewById(R.id.editFullName)).setText("Ops Team");
		shadowOf(user).clickMenuItem(R.id.action_save);
		waitForDialog("Saved user.");
		net.garnelia.scale.thrift.User saved = clusterUser("ops");
		assertEquals("Ops Team", saved.fullName);
		assertEquals(List.of("role-read", "role-admin"), saved.roleUUIDs);
		assertEquals("pw2", saved.password);
	}

	/** A Scale cluster added from the monitor chooser of a folder, then edited and copied from that folder. */
	@Test
	public void scaleMonitorAddedToAFolderEditedAndCopiedThere() {
		logIn();
		keychainItem("admin", "hc3-secret");
		JsonObject folder = new JsonObject();
		folder.addProperty("type", "group");
		folder.addProperty("name", "Racks " + System.nanoTime());
		String folderId = api.monitorApi.handle("POST", "/monitor", new HashMap<>(), folder.toString(), api.accounts.get(EMAIL))
				.body.getAsJsonObject().get("monitorId").getAsString();
		folder.addProperty("monitorId", folderId);
		MonitorGroupActivity group = Robolectric.buildActivity(MonitorGroupActivity.class, new Intent().putExtra("group", folder.toString())).setup().get();
		group.clickAddMonitor(null);
		waitFor("the chooser", () -> shadowOf(group).peekNextStartedActivityForResult() != null);
		Intent chooserIntent = shadowOf(group).peekNextStartedActivityForResult().intent;
		AddMonitorActivity chooser = startedForResult(group, AddMonitorActivity.class);
		chooser.findViewById(R.id.buttonScale).performClick();
		Intent addIntent = shadowOf(chooser).peekNextStartedActivityForResult().intent;
		AddScaleActivity add = startedForResult(chooser, AddScaleActivity.class);
		String name = "HC3 " + System.nanoTime();
		((EditText) add.findViewById(R.id.editName)).setText(name);
		((EditText) add.findViewById(R.id.editHostname)).setText("127.0.0.1");
		((EditText) add.findViewById(R.id.editFailLat)).setText("900");
		// a notification rule (its editor needs the customer's logins)
		waitFor("the logins", () -> LocalSettings.getString("userCache", "[]").contains(EMAIL));
		add.clickAddNotify(null);
		waitFor("the rule editor", () -> shadowOf(add).peekNextStartedActivityForResult() != null);
		Intent notifyIntent = shadowOf(add).peekNextStartedActivityForResult().intent;
		MonitorAddNotifyActivity notify = startedForResult(add, MonitorAddNotifyActivity.class);
		((EditText) notify.findViewById(R.id.editStart)).setText("3");
		((EditText) notify.findViewById(R.id.editRepeat)).setText("30");
		shadowOf(notify).clickMenuItem(R.id.action_save);
		shadowOf(add).receiveResult(notifyIntent, shadowOf(notify).getResultCode(), shadowOf(notify).getResultIntent());
		Spinner auth = add.findViewById(R.id.spinnerAuth);
		waitFor("the keychain items", () -> auth.getCount() > 1);
		auth.setSelection(1);
		waitFor("the agents", () -> ((Spinner) add.findViewById(R.id.spinnerAgent)).getCount() > 0);
		shadowOf(add).clickMenuItem(R.id.action_save);
		waitFor("the save", add::isFinishing);
		JsonObject cluster = monitorNamed(name);
		assertEquals("hc3cluster", cluster.get("type").getAsString());
		assertEquals(folderId, cluster.get("parentid").getAsString());
		assertEquals(900, subMonitor(cluster, "lat").get("failureTime").getAsInt());
		// the rule goes to the cluster and to each of its monitors
		assertEquals(3, cluster.getAsJsonArray("notify").get(0).getAsJsonObject().get("start").getAsInt());
		assertEquals(3, subMonitor(cluster, "vms").getAsJsonArray("notify").get(0).getAsJsonObject().get("start").getAsInt());
		// the saved form closes the chooser with RESULT_OK, so the folder reloads
		shadowOf(chooser).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
		shadowOf(group).receiveResult(chooserIntent, Activity.RESULT_OK, null);

		// edited from the folder's list: the same monitors change, and the cluster stays in the folder
		MonitorListFragment list = (MonitorListFragment) group.getSupportFragmentManager().findFragmentByTag("fragment1");
		list.editMonitor(cluster);
		AddScaleActivity edit = startedForResult(group, AddScaleActivity.class);
		assertEquals("900", ((EditText) edit.findViewById(R.id.editFailLat)).getText().toString());
		((EditText) edit.findViewById(R.id.editFailLat)).setText("1500");
		Spinner editAuth = edit.findViewById(R.id.spinnerAuth);
		waitFor("the saved keychain item", () -> editAuth.getSelectedItemPosition() == 1);
		waitFor("the networks", () -> ((Spinner) edit.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the save", edit::isFinishing);
		JsonObject edited = monitorNamed(name);
		assertEquals(cluster.get("monitorId").getAsString(), edited.get("monitorId").getAsString());
		assertEquals(folderId, edited.get("parentid").getAsString());
		assertEquals(1500, subMonitor(edited, "lat").get("failureTime").getAsInt());
		int subs = 0;
		for (JsonElement m : api.monitors) if (m.getAsJsonObject().has("parentid") && !m.getAsJsonObject().get("parentid").isJsonNull()
				&& cluster.get("monitorId").getAsString().equals(m.getAsJsonObject().get("parentid").getAsString())) subs++;
		assertEquals(6, subs);

		// copied from the folder's list: a cluster of its own, with its own service and monitors, in the same folder
		waitFor("the cluster in the folder", () -> position(list, cluster) >= 0);
		list.copyMonitor(position(list, cluster));
		AddScaleActivity copy = startedForResult(group, AddScaleActivity.class);
		assertEquals(name + " - Copy", ((EditText) copy.findViewById(R.id.editName)).getText().toString());
		assertEquals("1500", ((EditText) copy.findViewById(R.id.editFailLat)).getText().toString());
		Spinner copyAuth = copy.findViewById(R.id.spinnerAuth);
		waitFor("the keychain item", () -> copyAuth.getSelectedItemPosition() == 1);
		waitFor("the networks", () -> ((Spinner) copy.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(copy).clickMenuItem(R.id.action_save);
		waitFor("the save", copy::isFinishing);
		JsonObject copied = monitorNamed(name + " - Copy");
		assertTrue(!copied.get("monitorId").getAsString().equals(cluster.get("monitorId").getAsString()));
		assertTrue(!copied.get("serviceId").getAsString().equals(cluster.get("serviceId").getAsString()));
		assertEquals(folderId, copied.get("parentid").getAsString());
		assertEquals(1500, subMonitor(copied, "lat").get("failureTime").getAsInt());
		assertEquals(1500, subMonitor(monitorNamed(name), "lat").get("failureTime").getAsInt());
	}

	private static int position(MonitorListFragment list, JsonObject monitor) {
		if (list.getView() == null) return -1;
		JsonObject[] shown = list.getMonitors();
		for (int i = 0; i < shown.length; i++) if (monitor.get("monitorId").equals(shown[i].get("monitorId"))) return i;
		return -1;
	}

	private static JsonObject monitorNamed(String name) {
		for (JsonElement e : api.monitors)
			if (e.getAsJsonObject().has("name") && name.equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject();
		return null;
	}

	private static JsonObject subMonitor(JsonObject cluster, String subtype) {
		for (JsonElement e : api.monitors) {
			JsonObject m = e.getAsJsonObject();
			if (m.has("subtype") && subtype.equals(m.get("subtype").getAsString()) && m.has("parentid") && !m.get("parentid").isJsonNull()
					&& cluster.get("monitorId").getAsString().equals(m.get("parentid").getAsString())) return m;
		}
		return null;
	}

	private static <T extends Activity> T startedForResult(Activity from, Class<T> expected) {
		waitFor("a screen to open", () -> shadowOf(from).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}
}
