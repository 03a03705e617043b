package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.ListView;

import net.garnelia.R;
import net.garnelia.stubs.WindowsServerModel;
import net.garnelia.windows.rds.RDSActivity;
import net.garnelia.windows.rds.RDSRemoteAppsActivity;
import net.garnelia.windows.rds.RDSServersActivity;
import net.garnelia.windows.rds.RDSSessionCollectionActivity;
import net.garnelia.windows.rds.RDSSessionCollectionConfigurationActivity;
import net.garnelia.windows.rds.RDSSessionCollectionsActivity;
import net.garnelia.windows.rds.RDSSessionHostsActivity;
import net.garnelia.windows.rds.RDSUserSessionActivity;
import net.garnelia.windows.rds.RDSUserSessionsActivity;
import net.garnelia.windows.rds.RDSVirtualDesktopActivity;
import net.garnelia.windows.rds.RDSVirtualDesktopCollectionActivity;
import net.garnelia.windows.rds.RDSVirtualDesktopCollectionConfigurationActivity;
import net.garnelia.windows.rds.RDSVirtualDesktopsActivity;
import net.garnelia.windows.xenapp.XenAppActivity;
import net.garnelia.windows.xenapp.XenAppApplicationsActivity;
import net.garnelia.windows.xenapp.XenAppApplicationsFragment;
import net.garnelia.windows.xenapp.XenAppDeliveryGroupActivity;
import net.garnelia.windows.xenapp.XenAppDeliveryGroupsActivity;
import net.garnelia.windows.xenapp.XenAppMachineActivity;
import net.garnelia.windows.xenapp.XenAppMachineCatalogsActivity;
import net.garnelia.windows.xenapp.XenAppMachinesActivity;
import net.garnelia.windows.xenapp.XenAppMachinesFragment;
import net.garnelia.windows.xenapp.XenAppSessionsActivity;
import net.garnelia.windows.xenapp.XenAppSiteInfoActivity;
import net.garnelia.windows.xenapp.XenAppUsersFragment;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Remote Desktop Services and XenApp. */
public class WindowsRemoteAppsTest extends WindowsTestBase {

	@Test
	public void rdsLogsOffAUserSession() {
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		waitFor("the connection broker", () -> text(rds, R.id.textConnectionBroker).equals("rdcb.garnelia.test"));
		RDSUserSessionsActivity sessions = open(rds, R.id.buttonConnections, RDSUserSessionsActivity.class);
		ListView list = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		RDSUserSessionActivity session = next(sessions, RDSUserSessionActivity.class);
		String user = text(session, R.id.textUser);
		assertTrue(user.equals("GARNELIA\\jsmith") || user.equals("GARNELIA\\adavis"));
		shadowOf(session).clickMenuItem(R.id.action_logoff);
		waitFor("the log-off", () -> model.remoteApps.rdUserSessions.size() == 1);
		assertTrue(model.remoteApps.rdUserSessions.stream().noneMatch(s -> user.endsWith("\\" + s.get("UserName"))));
	}

	@Test
	public void rdsMessagesAndDisconnectsAUserSession() {
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		RDSUserSessionsActivity sessions = open(rds, R.id.buttonConnections, RDSUserSessionsActivity.class);
		ListView list = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> list.getAdapter().getItem(1) != null);
		// sorted by user name: adavis, then jsmith
		list.getAdapter().getView(1, null, list).performClick();
		RDSUserSessionActivity session = next(sessions, RDSUserSessionActivity.class);
		assertEquals("GARNELIA\\jsmith", text(session, R.id.textUser));
		shadowOf(session).clickMenuItem(R.id.action_send_message);
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) ((android.view.ViewGroup) shadowOf(d).getView()).getChildAt(1)).setText("Server restart at 6");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the message", () -> model.remoteApps.rdMessages.size() == 1);
		assertTrue(model.remoteApps.rdMessages.get(0).endsWith(": Server restart at 6"));
		shadowOf(session).clickMenuItem(R.id.action_disconnect);
		waitFor("the disconnect", () -> model.remoteApps.rdUserSessions.get(0).get("DisconnectTime") != null);
	}

	@Test
	public void xenAppEnablesADeliveryGroup() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppDeliveryGroupsActivity groups = open(xenApp, R.id.buttonDeliveryGroups, XenAppDeliveryGroupsActivity.class);
		ListView list = groups.findViewById(R.id.listView);
		waitFor("the delivery groups", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(1, null, list).performClick();
		XenAppDeliveryGroupActivity group = next(groups, XenAppDeliveryGroupActivity.class);
		shadowOf(group).clickMenuItem(R.id.action_enable);
		waitFor("the group to be enabled", () -> Boolean.TRUE.equals(model.remoteApps.deliveryGroups.get(1).get("Enabled")));
	}
	@Test
	public void rdsShowsTheConfigurationOfACollectionWithoutADescription() {
		model.remoteApps.rdCollections.get(0).put("CollectionDescription", null);
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		RDSSessionCollectionsActivity collections = open(rds, R.id.buttonCollections, RDSSessionCollectionsActivity.class);
		ListView list = collections.findViewById(R.id.listView);
		waitFor("the collections", () -> list.getAdapter().getItem(0) != null);
		list.performItemClick(null, 0, 0);
		RDSSessionCollectionActivity collection = next(collections, RDSSessionCollectionActivity.class);
		RDSSessionCollectionConfigurationActivity configuration = open(collection, R.id.buttonConfiguration, RDSSessionCollectionConfigurationActivity.class);
		waitFor("the configuration", () -> text(configuration, R.id.textName).equals("Office Apps"));
		assertEquals("", text(configuration, R.id.textDescription));
	}

	private static String rowText(ListView list, int position, int id) {
		return ((android.widget.TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
	}

	@Test
	public void rdsServersAndASessionCollection() {
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		RDSServersActivity servers = open(rds, R.id.buttonServers, RDSServersActivity.class);
		ListView serverList = servers.findViewById(R.id.listView);
		// one row for each role of each server
		waitFor("the server roles", () -> serverList.getAdapter().getCount() == 5);
		assertEquals("RDS-CONNECTION-BROKER", rowText(serverList, 0, R.id.textView2));

		RDSSessionCollectionsActivity collections = open(rds, R.id.buttonCollections, RDSSessionCollectionsActivity.class);
		ListView list = collections.findViewById(R.id.listView);
		waitFor("the collections", () -> list.getAdapter().getItem(0) != null);
		list.performItemClick(null, 0, 0);
		RDSSessionCollectionActivity collection = next(collections, RDSSessionCollectionActivity.class);
		assertEquals("Office Apps", collection.getTitle().toString());

		RDSSessionCollectionConfigurationActivity configuration = open(collection, R.id.buttonConfiguration, RDSSessionCollectionConfigurationActivity.class);
		waitFor("the client settings", () -> text(configuration, R.id.textMaxMonitors).equals("16"));
		assertEquals("Negotiate", text(configuration, R.id.textSecurityLayer));
		assertEquals("Enabled", text(configuration, R.id.textSmartCards));
		assertEquals("Disabled", text(configuration, R.id.textPlugAndPlay));
		assertEquals(2, ((ListView) configuration.findViewById(R.id.listUserGroups)).getAdapter().getCount());

		RDSSessionHostsActivity hosts = open(collection, R.id.buttonSessionHosts, RDSSessionHostsActivity.class);
		ListView hostList = hosts.findViewById(R.id.listView);
		waitFor("the session hosts", () -> hostList.getAdapter().getItem(1) != null);
		assertEquals("Allowed", rowText(hostList, 0, R.id.textView2));
		hostList.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("new connections to be denied", () -> hostList.getAdapter().getItem(0) != null && rowText(hostList, 0, R.id.textView2).equals("Denied"));

		RDSRemoteAppsActivity apps = open(collection, R.id.buttonRemoteApps, RDSRemoteAppsActivity.class);
		ListView appList = apps.findViewById(R.id.listView);
		waitFor("the remote apps", () -> appList.getAdapter().getItem(1) != null);
		assertEquals("Excel", rowText(appList, 0, R.id.textView));
	}

	@Test
	public void rdsVirtualDesktopCollection() {
		// a deployment of virtual desktops alone: the collections list shows them
		model.remoteApps.rdCollections.clear();
		model.remoteApps.rdUserSessions.add(WindowsServerModel.map("CollectionName", "Developers", "DomainName", "GARNELIA", "UserName", "dev1",
				"SessionState", new WindowsServerModel.Enum("STATE_ACTIVE", 0), "ServerName", "DEV-0", "HostServer", "hv01.garnelia.test", "SessionId", 2,
				"UnifiedSessionId", 2, "CreateTime", new java.util.Date(), "DisconnectTime", null, "IdleTime", 0));
		RDSActivity rds = open(openHub(), R.id.buttonRDS, RDSActivity.class);
		RDSSessionCollectionsActivity collections = open(rds, R.id.buttonCollections, RDSSessionCollectionsActivity.class);
		ListView list = collections.findViewById(R.id.listView);
		waitFor("the collections", () -> list.getAdapter().getItem(0) != null);
		list.performItemClick(null, 0, 0);
		RDSVirtualDesktopCollectionActivity collection = next(collections, RDSVirtualDesktopCollectionActivity.class);

		RDSVirtualDesktopCollectionConfigurationActivity configuration = open(collection, R.id.buttonConfiguration, RDSVirtualDesktopCollectionConfigurationActivity.class);
		waitFor("the client settings", () -> text(configuration, R.id.textPrinterRedirect).equals("Enabled"));
		assertEquals("CentralSmbShareStorage", text(configuration, R.id.textStorage));
		assertEquals("DEV-0", text(configuration, R.id.textNameFormat));
		assertEquals("C:\\VDI", text(configuration, R.id.textTempLocation));
		assertEquals("Enabled", text(configuration, R.id.textRollback));

		RDSVirtualDesktopsActivity desktops = open(collection, R.id.buttonVirtualDesktops, RDSVirtualDesktopsActivity.class);
		ListView desktopList = desktops.findViewById(R.id.listView);
		waitFor("the virtual desktops", () -> desktopList.getAdapter().getItem(0) != null);
		desktopList.performItemClick(null, 0, 0);
		RDSVirtualDesktopActivity desktop = next(desktops, RDSVirtualDesktopActivity.class);
		assertEquals("DEV-0", text(desktop, R.id.textName));
		assertEquals("hv01.garnelia.test", text(desktop, R.id.textServer));
		waitFor("the desktop's user", () -> text(desktop, R.id.textUser).equals("GARNELIA\\dev1"));
	}

	/** The fragment of a class that a screen shows, once its view is made. */
	private static <F extends androidx.fragment.app.Fragment> F fragment(androidx.fragment.app.FragmentActivity a, Class<F> cls) {
		shadowOf(android.os.Looper.getMainLooper()).idle();
		for (androidx.fragment.app.Fragment f : a.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f) && f.getView() != null) return cls.cast(f);
		return null;
	}

	@Test
	public void xenAppSiteAndADeliveryGroupsTabs() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		waitFor("the site", () -> xenApp.getTitle().toString().equals("Garnelia Site"));
		XenAppSiteInfoActivity site = open(xenApp, R.id.buttonSiteInformation, XenAppSiteInfoActivity.class);
		assertEquals("lic01.garnelia.test", text(site, R.id.textServer));
		assertEquals("27000", text(site, R.id.textServerPort));

		XenAppDeliveryGroupsActivity groups = open(xenApp, R.id.buttonDeliveryGroups, XenAppDeliveryGroupsActivity.class);
		ListView list = groups.findViewById(R.id.listView);
		waitFor("the delivery groups", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		XenAppDeliveryGroupActivity group = next(groups, XenAppDeliveryGroupActivity.class);
		androidx.viewpager2.widget.ViewPager2 pager = group.findViewById(R.id.pager);

		pager.setCurrentItem(1, false);
		waitFor("the users tab", () -> fragment(group, XenAppUsersFragment.class) != null);
		ListView users = fragment(group, XenAppUsersFragment.class).getView().findViewById(R.id.listView);
		waitFor("the group's users", () -> users.getAdapter().getCount() == 1);
		shadowOf(group).clickMenuItem(R.id.action_add_user);
		answerInput("Add New User", "adavis");
		waitFor("the added user", () -> users.getAdapter().getCount() == 2);
		assertEquals("GARNELIA\\adavis", model.remoteApps.groupUsers.get("Office Desktops").get(1).get("Name"));
		users.getAdapter().getView(0, null, users).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the removed user", () -> users.getAdapter().getCount() == 1);
		assertEquals("GARNELIA\\adavis", model.remoteApps.groupUsers.get("Office Desktops").get(0).get("Name"));

		pager.setCurrentItem(3, false);
		waitFor("the applications tab", () -> fragment(group, XenAppApplicationsFragment.class) != null);
		ListView apps = fragment(group, XenAppApplicationsFragment.class).getView().findViewById(R.id.listView);
		// only the applications of this group
		waitFor("the group's applications", () -> apps.getAdapter().getCount() == 1);
		assertEquals("Notepad", rowText(apps, 0, R.id.textView));

		pager.setCurrentItem(2, false);
		waitFor("the machines tab", () -> fragment(group, XenAppMachinesFragment.class) != null);
		ListView machines = fragment(group, XenAppMachinesFragment.class).getView().findViewById(R.id.listView);
		waitFor("the group's machines", () -> machines.getAdapter().getCount() == 2);
		shadowOf(group).clickMenuItem(R.id.action_add_machine);
		answerInput("Add machine", "GARNELIA\\VDA09");
		waitFor("the added machine", () -> machines.getAdapter().getCount() == 3);
		assertEquals(1, model.remoteApps.machines.get(2).get("DesktopGroupUid"));

		shadowOf(group).clickMenuItem(R.id.action_enter_maintenance);
		waitFor("maintenance mode", () -> Boolean.TRUE.equals(model.remoteApps.deliveryGroups.get(0).get("InMaintenanceMode")));
	}

	@Test
	public void xenAppSiteInformationWaitsForTheSite() {
		WindowsActivity hub = openHub();
		XenAppActivity xenApp;
		// the stand-in holds its reply to the site's query meanwhile
		synchronized (model) {
			xenApp = open(hub, R.id.buttonXenApp, XenAppActivity.class);
			xenApp.findViewById(R.id.buttonSiteInformation).performClick();
		}
		org.junit.Assert.assertNull(shadowOf(xenApp).getNextStartedActivity());
	}

	@Test
	public void xenAppDeliveryGroupRecreated() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppDeliveryGroupsActivity groups = open(xenApp, R.id.buttonDeliveryGroups, XenAppDeliveryGroupsActivity.class);
		ListView list = groups.findViewById(R.id.listView);
		waitFor("the delivery groups", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		org.robolectric.android.controller.ActivityController<XenAppDeliveryGroupActivity> controller =
				org.robolectric.Robolectric.buildActivity(XenAppDeliveryGroupActivity.class, shadowOf(groups).getNextStartedActivity()).setup();
		waitFor("the group's details", () -> controller.get().findViewById(R.id.textName) != null && text(controller.get(), R.id.textName).equals("Office Desktops"));
		// e.g. a rotation
		controller.recreate();
		XenAppDeliveryGroupActivity group = controller.get();
		waitFor("the details again", () -> group.findViewById(R.id.textMaintenanceMode) != null && text(group, R.id.textMaintenanceMode).equals("Off"));
		shadowOf(group).clickMenuItem(R.id.action_enter_maintenance);
		waitFor("maintenance mode shown", () -> text(group, R.id.textMaintenanceMode).equals("On"));
	}

	@Test
	public void xenAppCatalogMachineAndItsSessions() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppMachineCatalogsActivity catalogs = open(xenApp, R.id.buttonMachineCatalogs, XenAppMachineCatalogsActivity.class);
		ListView list = catalogs.findViewById(R.id.listView);
		waitFor("the catalogs", () -> list.getAdapter().getCount() == 2);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		XenAppMachinesActivity machines = next(catalogs, XenAppMachinesActivity.class);
		ListView machineList = fragment(machines, XenAppMachinesFragment.class).getView().findViewById(R.id.listView);
		waitFor("the catalog's machines", () -> machineList.getAdapter().getCount() == 2);
		machineList.getAdapter().getView(0, null, machineList).performClick();
		XenAppMachineActivity machine = next(machines, XenAppMachineActivity.class);
		assertEquals("vda01.garnelia.test", text(machine, R.id.textName));
		shadowOf(machine).clickMenuItem(R.id.action_enter_maintenance);
		waitFor("maintenance mode", () -> Boolean.TRUE.equals(model.remoteApps.machines.get(0).get("InMaintenanceMode")));

		XenAppSessionsActivity sessions = open(machine, R.id.buttonSessions, XenAppSessionsActivity.class);
		ListView sessionList = sessions.findViewById(R.id.listView);
		waitFor("the machine's sessions", () -> sessionList.getAdapter().getCount() == 1);
		sessionList.getAdapter().getView(0, null, sessionList).performClick();
		chooseItem("Disconnect");
		waitFor("the disconnect", () -> "Disconnected".equals(model.remoteApps.brokerSessions.get(0).get("SessionState")));
		sessionList.getAdapter().getView(0, null, sessionList).performClick();
		chooseItem("Send Message");
		answerInput("Send Message to GARNELIA\\jsmith", "Please save your work");
		waitFor("the message", () -> model.remoteApps.brokerMessages.size() == 1);
		sessionList.getAdapter().getView(0, null, sessionList).performClick();
		chooseItem("Logoff");
		waitFor("the log-off", () -> model.remoteApps.brokerSessions.size() == 1 && sessionList.getAdapter().getCount() == 0);

		// the machine leaves its delivery group; the catalog gets a machine and goes
		shadowOf(machine).clickMenuItem(R.id.action_remove);
		waitFor("the machine to leave its group", machine::isFinishing);
		assertEquals(null, model.remoteApps.machines.get(0).get("DesktopGroupUid"));
		shadowOf(machines).clickMenuItem(R.id.action_add);
		answerInput("Add machine", "GARNELIA\\VDA03");
		waitFor("the new machine", () -> machineList.getAdapter().getCount() == 3);
		shadowOf(machines).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the catalog to go", () -> model.remoteApps.catalogs.size() == 1);
	}

	@Test
	public void xenAppDeletedCatalogLeavesTheCatalogList() {
		XenAppMachineCatalogsActivity catalogs = open(open(openHub(), R.id.buttonXenApp, XenAppActivity.class), R.id.buttonMachineCatalogs, XenAppMachineCatalogsActivity.class);
		ListView list = catalogs.findViewById(R.id.listView);
		waitFor("the catalogs", () -> list.getAdapter().getCount() == 2);
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		XenAppMachinesActivity machines = next(catalogs, XenAppMachinesActivity.class);
		shadowOf(machines).clickMenuItem(R.id.action_delete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the catalog screen to close", machines::isFinishing);
		returnResult(catalogs, machines);
		waitFor("the list without it", () -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void xenAppApplicationsAndSessionSearch() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppApplicationsActivity applications = open(xenApp, R.id.buttonApplications, XenAppApplicationsActivity.class);
		ListView apps = fragment(applications, XenAppApplicationsFragment.class).getView().findViewById(R.id.listView);
		waitFor("the applications", () -> apps.getAdapter().getCount() == 2);
		apps.performItemClick(null, 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the application to be enabled", () -> Boolean.TRUE.equals(model.remoteApps.applications.get(1).get("Enabled")));
		apps.performItemClick(null, 0, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		waitFor("the application to go", () -> model.remoteApps.applications.size() == 1 && apps.getAdapter().getCount() == 1);

		XenAppSessionsActivity sessions = open(xenApp, R.id.buttonSessions, XenAppSessionsActivity.class);
		ListView sessionList = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> sessionList.getAdapter().getCount() == 2);
		androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) shadowOf(sessions).getOptionsMenu().findItem(R.id.search).getActionView();
		search.setQuery("adav", false);
		waitFor("the search", () -> sessionList.getAdapter().getCount() == 1);
		assertEquals("GARNELIA\\adavis", rowText(sessionList, 0, R.id.textView));
	}

	@Test
	public void xenAppSessionSearchKeptAfterADisconnect() {
		XenAppActivity xenApp = open(openHub(), R.id.buttonXenApp, XenAppActivity.class);
		XenAppSessionsActivity sessions = open(xenApp, R.id.buttonSessions, XenAppSessionsActivity.class);
		ListView sessionList = sessions.findViewById(R.id.listView);
		waitFor("the sessions", () -> sessionList.getAdapter().getCount() == 2);
		androidx.appcompat.widget.SearchView search = (androidx.appcompat.widget.SearchView) shadowOf(sessions).getOptionsMenu().findItem(R.id.search).getActionView();
		search.setQuery("jsm", false);
		waitFor("the search", () -> sessionList.getAdapter().getCount() == 1);
		sessionList.getAdapter().getView(0, null, sessionList).performClick();
		chooseItem("Disconnect");
		// the list reloads with the session's new state
		waitFor("the reloaded session", () -> {
			for (int i = 0; i < sessionList.getAdapter().getCount(); i++)
				if (rowText(sessionList, i, R.id.textView).equals("GARNELIA\\jsmith") && rowText(sessionList, i, R.id.textView2).equals("Disconnected")) return true;
			return false;
		});
		assertEquals(1, sessionList.getAdapter().getCount());
	}

	private void answerInput(String prompt, String value) {
		waitFor("the \"" + prompt + "\" prompt", () -> prompt.equals(latestMessage()));
		android.app.AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((android.widget.EditText) shadowOf(d).getView()).setText(value);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}
}
