package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;

import net.garnelia.R;
import net.garnelia.windows.dhcp.DHCPLeasesActivity;
import net.garnelia.windows.dhcp.DHCPManagerActivity;
import net.garnelia.windows.dhcp.DHCPScopeActivity;
import net.garnelia.windows.dhcp.DHCPServerActivity;
import net.garnelia.windows.dns.DNSManagerActivity;
import net.garnelia.windows.dns.DNSRecordActivity;
import net.garnelia.windows.dns.DNSRecordsActivity;
import net.garnelia.windows.dns.DNSZonesActivity;
import net.garnelia.windows.exchange.ExchangeActivity;
import net.garnelia.windows.exchange.ExchangeGroupsActivity;
import net.garnelia.windows.exchange.ExchangeMessagesActivity;
import net.garnelia.windows.exchange.ExchangeQueuesActivity;
import net.garnelia.windows.hyperv.HyperVActivity;
import net.garnelia.windows.hyperv.HypervVirtualMachineActivity;
import net.garnelia.windows.localusers.LocalUsers;
import net.garnelia.windows.localusers.LocalUsersAndGroups;
import net.garnelia.windows.localusers.NewLocalUser;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** DHCP, DNS, Exchange, Hyper-V and local users, each opened from its role button. */
public class WindowsRolesTest extends WindowsTestBase {

	@Test
	public void dhcpScopeLeases() {
		DHCPManagerActivity dhcp = open(openHub(), R.id.buttonDHCP, DHCPManagerActivity.class);
		DHCPServerActivity server = open(dhcp, R.id.buttonIPv4, DHCPServerActivity.class);
		ListView scopes = server.findViewById(R.id.listView);
		// the scope, then "Server Options" and "Filters"
		waitFor("the scopes", () -> scopes.getAdapter().getCount() == 3);
		scopes.getAdapter().getView(0, null, scopes).performClick();
		DHCPScopeActivity scope = next(server, DHCPScopeActivity.class);
		DHCPLeasesActivity leases = open(scope, R.id.buttonLeases, DHCPLeasesActivity.class);
		ListView list = leases.findViewById(R.id.listView);
		waitFor("the leases", () -> list.getAdapter().getCount() == 2);
		assertTrue(((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.textView)).getText().toString().startsWith("192.168.10.61"));
	}

	@Test
	public void dnsAddHostRecord() {
		DNSManagerActivity dns = open(openHub(), R.id.buttonDNS, DNSManagerActivity.class);
		DNSZonesActivity zones = open(dns, R.id.buttonForwardZones, DNSZonesActivity.class);
		waitFor("the zones", () -> zones.getItems() != null && !zones.getItems().isEmpty());
		zones.onItemClick(zones.getItems().get(0));
		DNSRecordsActivity records = next(zones, DNSRecordsActivity.class);
		shadowOf(records).clickMenuItem(R.id.action_add);
		DNSRecordActivity record = next(records, DNSRecordActivity.class);
		((EditText) record.findViewById(R.id.editName)).setText("app");
		((EditText) record.findViewById(R.id.editTarget)).setText("192.168.10.9");
		shadowOf(record).clickMenuItem(R.id.action_save);
		waitFor("the new record", record::isFinishing);
		assertTrue(model.roles.dnsRecords.stream().anyMatch(r -> r.get("OwnerName").equals("app.garnelia.test") && r.get("RecordData").equals("192.168.10.9")));
	}

	@Test
	public void exchangeRemovesAQueuedMessage() {
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeGroupsActivity groups = open(exchange, R.id.buttonGroups, ExchangeGroupsActivity.class);
		ListView groupList = groups.findViewById(R.id.listView);
		waitFor("the groups", () -> groupList.getAdapter().getCount() == 1);

		ExchangeQueuesActivity queues = open(exchange, R.id.buttonQueues, ExchangeQueuesActivity.class);
		ListView queueList = queues.findViewById(R.id.listView);
		waitFor("the queues", () -> queueList.getAdapter().getCount() == 2);
		ExchangeMessagesActivity messages = open(queues, R.id.buttonAllMessages, ExchangeMessagesActivity.class);
		ListView list = messages.findViewById(R.id.listView);
		waitFor("the messages", () -> list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the removal", () -> model.roles.messages.size() == 1);
		assertEquals("EX01\\3\\12884901889: true", model.roles.removedMessages.get(0));
	}

	@Test
	public void hyperVStartsAMachine() {
		HyperVActivity hyperV = open(openHub(), R.id.buttonHyperV, HyperVActivity.class);
		waitFor("the machines", () -> hyperV.getItems() != null && hyperV.getItems().size() == 2);
		JsonObject db01 = hyperV.getItems().stream().filter(v -> v.get("Name").getAsString().equals("db01")).findFirst().get();
		hyperV.onItemClick(db01);
		HypervVirtualMachineActivity vm = next(hyperV, HypervVirtualMachineActivity.class);
		waitFor("the machine", () -> text(vm, R.id.textVMName).equals("db01"));
		shadowOf(vm).clickMenuItem(0);
		waitFor("the start", () -> "Running".equals(model.roles.vms.get(1).get("State")));
	}

	@Test
	public void localUserIsCreated() {
		LocalUsersAndGroups accounts = open(openHub(), R.id.buttonLocalUsersAndGroups, LocalUsersAndGroups.class);
		LocalUsers users = open(accounts, R.id.buttonUsers, LocalUsers.class);
		waitFor("the users", () -> users.getItems() != null && users.getItems().size() == 3);
		shadowOf(users).clickMenuItem(R.id.action_new_user);
		NewLocalUser create = next(users, NewLocalUser.class);
		((EditText) create.findViewById(R.id.editUsername)).setText("kjones");
		((EditText) create.findViewById(R.id.editFullName)).setText("Kim Jones");
		((EditText) create.findViewById(R.id.editPassword)).setText("S3cret!pw");
		((EditText) create.findViewById(R.id.editPasswordConfirm)).setText("S3cret!pw");
		shadowOf(create).clickMenuItem(R.id.action_save);
		waitFor("the new user", () -> model.roles.localUsers.containsKey("kjones"));
		assertEquals("Kim Jones", model.roles.localUsers.get("kjones").get("FullName"));
		assertEquals("S3cret!pw", model.passwords.get("kjones"));
		waitForMessage("User created.");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the screen to close", create::isFinishing);
		returnResult(users, create);
		waitFor("the list to reload", () -> users.getItems().size() == 4);
	}
}
