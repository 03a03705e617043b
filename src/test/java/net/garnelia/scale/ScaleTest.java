package net.garnelia.scale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.UUID;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.monitoring.MonitorViewActivity;
import net.garnelia.scale.controlcenter.ScaleUserActivity;
import net.garnelia.scale.controlcenter.ScaleUsersActivity;
import net.garnelia.scale.thrift.VirDomain;
import net.garnelia.scale.thrift.VirDomainState;
import net.garnelia.scale.vms.ScaleVMPowerMenu;
import net.garnelia.services.Service;
import net.garnelia.stubs.ScaleCluster;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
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
		dashboard(service("wrong"));
		waitForDialog("Invalid username or password");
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
}
