package net.garnelia.windows;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Map;

import net.garnelia.R;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.stubs.WindowsServerModel;
import net.garnelia.windows.dhcp.DHCPAddressPoolActivity;
import net.garnelia.windows.dhcp.DHCPFilterActivity;
import net.garnelia.windows.dhcp.DHCPFiltersActivity;
import net.garnelia.windows.dhcp.DHCPLeasesActivity;
import net.garnelia.windows.dhcp.DHCPManagerActivity;
import net.garnelia.windows.dhcp.DHCPOptionsActivity;
import net.garnelia.windows.dhcp.DHCPReservationsActivity;
import net.garnelia.windows.dhcp.DHCPScopeActivity;
import net.garnelia.windows.dhcp.DHCPServerActivity;
import net.garnelia.windows.dns.DNSManagerActivity;
import net.garnelia.windows.dns.DNSRecordActivity;
import net.garnelia.windows.dns.DNSRecordsActivity;
import net.garnelia.windows.dns.DNSZonesActivity;
import net.garnelia.windows.exchange.ExchangeActivity;
import net.garnelia.windows.exchange.ExchangeGroupActivity;
import net.garnelia.windows.exchange.ExchangeGroupsActivity;
import net.garnelia.windows.exchange.ExchangeMailboxActivity;
import net.garnelia.windows.exchange.ExchangeMailboxesActivity;
import net.garnelia.windows.exchange.ExchangeNewGroupActivity;
import net.garnelia.windows.exchange.ExchangeNewMailboxActivity;
import net.garnelia.windows.hyperv.HyperVActivity;
import net.garnelia.windows.hyperv.HypervVirtualMachineActivity;
import net.garnelia.windows.hyperv.HypervVirtualMachineEditActivity;
import net.garnelia.windows.localusers.LocalGroups;
import net.garnelia.windows.localusers.LocalUsers;
import net.garnelia.windows.localusers.LocalUsersAndGroups;
import net.garnelia.windows.localusers.NewLocalGroup;
import net.garnelia.windows.localusers.NewLocalUser;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

/** The edits of DHCP, DNS, Exchange, Hyper-V and local accounts, each reached from its role button. */
public class WindowsRoles2Test extends WindowsTestBase {

	private ListView list(Activity a, int id) {
		return a.findViewById(id);
	}

	private View row(ListView list, int position) {
		return list.getAdapter().getView(position, null, list);
	}

	/** The shown dialog that matches (a screen left over from another test may show its own on top). */
	private AlertDialog waitForDialog(String what, java.util.function.Predicate<AlertDialog> which) {
		AlertDialog[] found = new AlertDialog[1];
		waitFor(what, () -> (found[0] = org.robolectric.shadows.ShadowDialog.getShownDialogs().stream()
				.filter(d -> d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing()).map(d -> (AlertDialog) d)
				.filter(which).reduce((a, b) -> b).orElse(null)) != null);
		return found[0];
	}

	private void press(AlertDialog d, int button) {
		d.getButton(button).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** The edit fields of a dialog's own view, in order. */
	private List<EditText> fields(AlertDialog d) {
		List<EditText> out = new java.util.ArrayList<>();
		collect(shadowOf(d).getView(), out);
		return out;
	}

	private void collect(View v, List<EditText> out) {
		if (v instanceof EditText) out.add((EditText) v);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
	}

	private DHCPScopeActivity officeScope(DHCPServerActivity server) {
		ListView scopes = list(server, R.id.listView);
		waitFor("the scopes", () -> scopes.getCount() == 3);
		row(scopes, 0).performClick();
		return next(server, DHCPScopeActivity.class);
	}

	/** Read under the stand-in's lock: the server thread changes these lists as the app's commands run. */
	private Map<String, Object> lease(String ip) {
		synchronized (model) {
			for (Map<String, Object> l : model.roles.dhcpLeases)
				if (String.valueOf(l.get("IPAddress")).equals(ip)) return l;
			return null;
		}
	}

	private boolean filtered(String mac, String list) {
		synchronized (model) {
			return model.roles.dhcpFilters.stream().anyMatch(f -> f.get("MacAddress").equals(mac) && f.get("List").equals(list));
		}
	}

	@Test
	public void dhcpExclusionRangeAddAndRemove() {
		DHCPManagerActivity dhcp = open(openHub(), R.id.buttonDHCP, DHCPManagerActivity.class);
		DHCPScopeActivity scope = officeScope(open(dhcp, R.id.buttonIPv4, DHCPServerActivity.class));
		DHCPAddressPoolActivity pool = open(scope, R.id.buttonAddressPool, DHCPAddressPoolActivity.class);
		ListView ranges = list(pool, R.id.listView);
		waitFor("the exclusions", () -> ranges.getCount() == 1);

		shadowOf(pool).clickMenuItem(R.id.action_add);
		AlertDialog add = waitForDialog("the range dialog", d -> fields(d).size() == 2);
		fields(add).get(0).setText("192.168.10.190");
		fields(add).get(1).setText("192.168.10.199");
		press(add, DialogInterface.BUTTON_POSITIVE);
		waitFor("the new range", () -> ranges.getCount() == 2);
		assertEquals("192.168.10.190 -> 192.168.10.199", ((TextView) row(ranges, 1).findViewById(R.id.textView)).getText().toString());

		row(ranges, 0).performClick();
		press(waitForDialog("the confirmation", d -> "Would you like to delete the selected range?".equals(String.valueOf(shadowOf(d).getMessage()))), DialogInterface.BUTTON_POSITIVE);
		waitFor("the removal", () -> model.roles.dhcpExclusions.size() == 1);
		assertEquals("192.168.10.190", String.valueOf(model.roles.dhcpExclusions.get(0).get("StartRange")));
	}

	@Test
	public void dhcpReservationAndFilters() {
		DHCPManagerActivity dhcp = open(openHub(), R.id.buttonDHCP, DHCPManagerActivity.class);
		DHCPServerActivity server = open(dhcp, R.id.buttonIPv4, DHCPServerActivity.class);
		DHCPScopeActivity scope = officeScope(server);
		DHCPLeasesActivity leases = open(scope, R.id.buttonLeases, DHCPLeasesActivity.class);
		ListView leaseList = list(leases, R.id.listView);
		waitFor("the leases", () -> leaseList.getCount() == 2);

		// a lease becomes a reservation
		row(leaseList, 0).performClick();
		shadowOf(waitForDialog("the lease actions", d -> "192.168.10.61".equals(String.valueOf(shadowOf(d).getTitle())))).clickOnItem(2);
		waitFor("the reservation", () -> lease("192.168.10.61").get("LeaseExpiryTime") == null);
		assertEquals("laptop01.garnelia.test", lease("192.168.10.61").get("Name"));
		waitFor("the leases to reload", () -> ((TextView) row(leaseList, 0).findViewById(R.id.textView2)).getText().toString().equals("Reservation"));

		// the other lease's MAC goes on the allow list
		row(leaseList, 1).performClick();
		shadowOf(waitForDialog("the lease actions", d -> "192.168.10.62".equals(String.valueOf(shadowOf(d).getTitle())))).clickOnItem(0);
		waitFor("the allow filter", () -> filtered("00-15-5d-0a-01-02", "Allow"));

		DHCPReservationsActivity reservations = open(scope, R.id.buttonReservations, DHCPReservationsActivity.class);
		ListView reserved = list(reservations, R.id.listView);
		waitFor("the reservations", () -> reserved.getCount() == 1);
		row(reserved, 0).performClick();
		press(waitForDialog("the reservation", d -> "Reservation".equals(String.valueOf(shadowOf(d).getTitle()))), DialogInterface.BUTTON_POSITIVE);
		waitFor("the reservation to go", () -> lease("192.168.10.61") == null);

		// allow list: move the entry to the deny list; deny list: remove the older entry
		ListView scopes = list(server, R.id.listView);
		row(scopes, 2).performClick();
		DHCPFiltersActivity filters = next(server, DHCPFiltersActivity.class);
		DHCPFilterActivity allow = open(filters, R.id.buttonAllow, DHCPFilterActivity.class);
		ListView allowList = list(allow, R.id.listView);
		waitFor("the allow list", () -> allowList.getCount() == 1);
		row(allowList, 0).performClick();
		press(waitForDialog("the filter", d -> "00-15-5d-0a-01-02".equals(String.valueOf(shadowOf(d).getTitle()))), DialogInterface.BUTTON_NEUTRAL);
		waitFor("the move", () -> filtered("00-15-5d-0a-01-02", "Deny"));
		assertEquals("printer02.garnelia.test", model.roles.dhcpFilters.get(1).get("Description"));

		DHCPFilterActivity deny = open(filters, R.id.buttonDeny, DHCPFilterActivity.class);
		ListView denyList = list(deny, R.id.listView);
		waitFor("the deny list", () -> denyList.getCount() == 2);
		row(denyList, 0).performClick();
		press(waitForDialog("the filter", d -> "00-15-5d-99-99-99".equals(String.valueOf(shadowOf(d).getTitle()))), DialogInterface.BUTTON_POSITIVE);
		waitFor("the removal", () -> model.roles.dhcpFilters.size() == 1);
	}

	private String line(ListView list, int position, int id) {
		return ((TextView) row(list, position).findViewById(id)).getText().toString();
	}

	@Test
	public void dhcpOptionsLeaseRemovalAndIPv6Scope() {
		DHCPManagerActivity dhcp = open(openHub(), R.id.buttonDHCP, DHCPManagerActivity.class);
		DHCPServerActivity server = open(dhcp, R.id.buttonIPv4, DHCPServerActivity.class);
		DHCPScopeActivity scope = officeScope(server);
		row(list(server, R.id.listView), 1).performClick();
		DHCPOptionsActivity serverOptions = next(server, DHCPOptionsActivity.class);
		ListView options = list(serverOptions, R.id.listView);
		waitFor("the server options", () -> options.getCount() == 2);
		assertEquals("006 DNS Servers", line(options, 0, R.id.textView));
		assertEquals("192.168.10.2, 192.168.10.3", line(options, 0, R.id.textView2));
		DHCPOptionsActivity scopeOptions = open(scope, R.id.buttonScopeOptions, DHCPOptionsActivity.class);
		ListView scoped = list(scopeOptions, R.id.listView);
		waitFor("the scope options", () -> scoped.getCount() == 1);
		assertEquals("003 Router", line(scoped, 0, R.id.textView));

		DHCPLeasesActivity leases = open(scope, R.id.buttonLeases, DHCPLeasesActivity.class);
		ListView leaseList = list(leases, R.id.listView);
		waitFor("the leases", () -> leaseList.getCount() == 2);
		row(leaseList, 1).performClick();
		press(waitForDialog("the lease actions", d -> "192.168.10.62".equals(String.valueOf(shadowOf(d).getTitle()))), DialogInterface.BUTTON_POSITIVE);
		waitFor("the lease to go", () -> leaseList.getCount() == 1);
		assertNull(lease("192.168.10.62"));

		// IPv6: the scope has no address pool, and a lease is reserved by its DUID and IAID
		DHCPServerActivity v6 = open(dhcp, R.id.buttonIPv6, DHCPServerActivity.class);
		ListView v6scopes = list(v6, R.id.listView);
		waitFor("the IPv6 scopes", () -> v6scopes.getCount() == 2);
		row(v6scopes, 0).performClick();
		DHCPScopeActivity lab = next(v6, DHCPScopeActivity.class);
		assertEquals(View.GONE, lab.findViewById(R.id.buttonAddressPool).getVisibility());
		DHCPLeasesActivity v6leases = open(lab, R.id.buttonLeases, DHCPLeasesActivity.class);
		ListView v6list = list(v6leases, R.id.listView);
		waitFor("the IPv6 leases", () -> v6list.getCount() == 1);
		row(v6list, 0).performClick();
		shadowOf(waitForDialog("the lease actions", d -> "fd00:10::25".equals(String.valueOf(shadowOf(d).getTitle())))).clickOnItem(0);
		waitFor("the reservation", () -> lease("fd00:10::25").get("LeaseExpiryTime") == null);
		row(v6scopes, 1).performClick();
		DHCPOptionsActivity v6options = next(v6, DHCPOptionsActivity.class);
		ListView v6opts = list(v6options, R.id.listView);
		waitFor("the IPv6 server options", () -> v6opts.getCount() == 1);
		assertEquals("fd00:10::2", line(v6opts, 0, R.id.textView2));
	}

	/** The row showing the text, or -1 (also while a reload is replacing the list's arrays). */
	private int recordRow(ListView list, String text) {
		try {
			for (int i = 0; i < list.getAdapter().getCount(); i++) {
				TextView t = row(list, i).findViewById(R.id.textView);
				if (t != null && t.getText().toString().equals(text)) return i;
			}
		} catch (IndexOutOfBoundsException e) {
			// the background load has replaced one array and not yet the other
		}
		return -1;
	}

	private Map<String, Object> dnsRecord(String owner, String type) {
		for (Map<String, Object> r : model.roles.dnsRecords)
			if (r.get("OwnerName").equals(owner) && r.get("RecordType").equals(type)) return r;
		return null;
	}

	@Test
	public void dnsAliasAndMailExchangerAddEditDelete() {
		DNSManagerActivity dns = open(openHub(), R.id.buttonDNS, DNSManagerActivity.class);
		DNSZonesActivity zones = open(dns, R.id.buttonForwardZones, DNSZonesActivity.class);
		waitFor("the zones", () -> zones.getItems() != null && !zones.getItems().isEmpty());
		zones.onItemClick(zones.getItems().get(0));
		DNSRecordsActivity records = next(zones, DNSRecordsActivity.class);
		ListView list = list(records, R.id.listView);
		waitFor("the records", () -> recordRow(list, "www CNAME - Alias") >= 0);

		shadowOf(records).clickMenuItem(R.id.action_add_user);
		DNSRecordActivity alias = next(records, DNSRecordActivity.class);
		((EditText) alias.findViewById(R.id.editName)).setText("ftp");
		((EditText) alias.findViewById(R.id.editTarget)).setText("winsrv01.garnelia.test.");
		shadowOf(alias).clickMenuItem(R.id.action_save);
		waitFor("the alias", alias::isFinishing);
		assertEquals("winsrv01.garnelia.test.", dnsRecord("ftp.garnelia.test", "CNAME").get("RecordData"));

		shadowOf(records).clickMenuItem(R.id.action_add_machine);
		DNSRecordActivity mx = next(records, DNSRecordActivity.class);
		((EditText) mx.findViewById(R.id.editName)).setText("relay");
		((EditText) mx.findViewById(R.id.editTarget)).setText("mail2.garnelia.test.");
		((EditText) mx.findViewById(R.id.editPriority)).setText("20");
		shadowOf(mx).clickMenuItem(R.id.action_save);
		waitFor("the mail exchanger", mx::isFinishing);
		returnResult(records, mx);
		waitFor("the records to reload", () -> recordRow(list, "relay MX - Mail Exchanger") >= 0);
		assertEquals(20, dnsRecord("relay.garnelia.test", "MX").get("Preference"));

		// a long press on a row deletes it from the list
		row(list, recordRow(list, "ftp CNAME - Alias")).performLongClick();
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).startsWith("FQDN: ftp.garnelia.test")), DialogInterface.BUTTON_POSITIVE);
		okMessage("Deleted record.");
		assertNull(dnsRecord("ftp.garnelia.test", "CNAME"));
		waitFor("the records to reload", () -> recordRow(list, "ftp CNAME - Alias") < 0 && recordRow(list, "www CNAME - Alias") >= 0);

		// edit the alias target
		row(list, recordRow(list, "www CNAME - Alias")).performClick();
		DNSRecordActivity www = next(records, DNSRecordActivity.class);
		assertEquals("winsrv01.garnelia.test.", text(www, R.id.editTarget));
		assertEquals("www.garnelia.test", text(www, R.id.editFQDN));
		((EditText) www.findViewById(R.id.editTarget)).setText("web.garnelia.test.");
		shadowOf(www).clickMenuItem(R.id.action_save);
		waitFor("the edit", www::isFinishing);
		assertEquals("web.garnelia.test.", dnsRecord("www.garnelia.test", "CNAME").get("RecordData"));

		// the mail exchanger opens with its priority and is deleted
		row(list, recordRow(list, "relay MX - Mail Exchanger")).performClick();
		DNSRecordActivity relay = next(records, DNSRecordActivity.class);
		assertEquals("20", text(relay, R.id.editPriority));
		shadowOf(relay).clickMenuItem(R.id.action_delete);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).startsWith("FQDN: relay.garnelia.test")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the deletion", relay::isFinishing);
		assertNull(dnsRecord("relay.garnelia.test", "MX"));
	}

	@Test
	public void dnsReverseZoneSubdomainAndClearCache() {
		DNSManagerActivity dns = open(openHub(), R.id.buttonDNS, DNSManagerActivity.class);
		shadowOf(dns).clickMenuItem(R.id.action_clear);
		okMessage("DNS Cache Cleared.");
		assertEquals(1, model.roles.dnsCacheClears);

		DNSZonesActivity reverse = open(dns, R.id.buttonReverseZones, DNSZonesActivity.class);
		waitFor("the reverse zones", () -> reverse.getItems() != null && reverse.getItems().size() == 1);
		reverse.onItemClick(reverse.getItems().get(0));
		DNSRecordsActivity pointers = next(reverse, DNSRecordsActivity.class);
		ListView ptr = list(pointers, R.id.listView);
		waitFor("the pointer record", () -> recordRow(ptr, "2 PTR") >= 0);
		assertEquals("winsrv01.garnelia.test.", line(ptr, recordRow(ptr, "2 PTR"), R.id.textView2));

		DNSZonesActivity zones = open(dns, R.id.buttonForwardZones, DNSZonesActivity.class);
		waitFor("the zones", () -> zones.getItems() != null && !zones.getItems().isEmpty());
		zones.onItemClick(zones.getItems().get(0));
		DNSRecordsActivity records = next(zones, DNSRecordsActivity.class);
		ListView list = list(records, R.id.listView);
		waitFor("the branch folder", () -> recordRow(list, "branch.garnelia.test") == 0);
		row(list, 0).performClick();
		DNSRecordsActivity branch = next(records, DNSRecordsActivity.class);
		ListView branchList = list(branch, R.id.listView);
		waitFor("the branch records", () -> recordRow(branchList, "printer A - Host") >= 0);

		shadowOf(branch).clickMenuItem(R.id.action_add);
		DNSRecordActivity host = next(branch, DNSRecordActivity.class);
		((EditText) host.findViewById(R.id.editName)).setText("scanner");
		assertEquals("scanner.branch.garnelia.test", text(host, R.id.editFQDN));
		((EditText) host.findViewById(R.id.editTarget)).setText("192.168.20.10");
		shadowOf(host).clickMenuItem(R.id.action_save);
		waitFor("the new host", host::isFinishing);
		returnResult(branch, host);
		waitFor("the branch to reload", () -> recordRow(branchList, "scanner A - Host") >= 0);
		assertEquals("branch.garnelia.test", dnsRecord("scanner.branch.garnelia.test", "A").get("DomainName"));
	}

	@Test
	public void exchangeSearchesAndMailboxPages() {
		for (int i = 0; i < 100; i++)
			model.roles.mailboxes.add(WindowsServerModel.map("Identity", "garnelia.test/Users/User " + (100 + i), "DisplayName", "User " + (100 + i), "Alias", "user" + (100 + i),
					"PrimarySmtpAddress", "user" + (100 + i) + "@garnelia.test"));
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeMailboxesActivity mailboxes = open(exchange, R.id.buttonMailboxes, ExchangeMailboxesActivity.class);
		waitFor("the first page", () -> mailboxes.getItems() != null && mailboxes.getItems().size() == 100);
		assertTrue(mailboxes.getHasMore());
		bindRow(mailboxes.findViewById(R.id.recyclerView), 99);
		waitFor("the second page", () -> mailboxes.getItems().size() == 103);
		assertEquals("User 199", mailboxes.getItems().get(102).get("DisplayName").getAsString());
		assertFalse(mailboxes.getHasMore());
		mailboxes.onQueryTextSubmit("User 150");
		waitFor("the mailbox search", () -> mailboxes.getItems().size() == 1);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("the found mailbox stays listed", 1, mailboxes.getItems().size());
		ExchangeGroupsActivity groups = open(exchange, R.id.buttonGroups, ExchangeGroupsActivity.class);
		ListView groupList = list(groups, R.id.listView);
		waitFor("the groups", () -> groupList.getCount() == 1);
		groups.doSearch("nothing");
		waitFor("the empty search", () -> groupList.getCount() == 0);
		groups.doSearch("sal");
		waitFor("the search", () -> groupList.getCount() == 1);
		assertEquals("Sales", line(groupList, 0, R.id.textView));
	}

	@SuppressWarnings("unchecked")
	@Test
	public void exchangeNewGroupAndMemberChanges() {
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeGroupsActivity groups = open(exchange, R.id.buttonGroups, ExchangeGroupsActivity.class);
		ListView groupList = list(groups, R.id.listView);
		waitFor("the groups", () -> groupList.getCount() == 1);

		shadowOf(groups).clickMenuItem(R.id.action_add);
		ExchangeNewGroupActivity create = next(groups, ExchangeNewGroupActivity.class);
		((EditText) create.findViewById(R.id.editDisplayName)).setText("Support Team");
		((EditText) create.findViewById(R.id.editAlias)).setText("support");
		shadowOf(create).clickMenuItem(R.id.action_add);
		waitFor("the new group", create::isFinishing);
		returnResult(groups, create);
		waitFor("the groups to reload", () -> groupList.getCount() == 2);
		assertEquals("support@garnelia.test", model.roles.distributionGroups.get(1).get("PrimarySmtpAddress"));

		row(groupList, 0).performClick();
		ExchangeGroupActivity sales = next(groups, ExchangeGroupActivity.class);
		ListView members = list(sales, R.id.listView2);
		waitFor("the members", () -> members.getCount() == 1);
		sales.findViewById(R.id.buttonAddMember).performClick();
		AlertDialog ask = waitForDialog("the member prompt", d -> "Enter member name:".equals(String.valueOf(shadowOf(d).getMessage())));
		fields(ask).get(0).setText("Anne");
		press(ask, DialogInterface.BUTTON_POSITIVE);
		waitFor("the added member", () -> members.getCount() == 2);
		row(members, 0).performClick();
		press(waitForDialog("the member", d -> "John Smith".equals(String.valueOf(shadowOf(d).getMessage()))), DialogInterface.BUTTON_NEUTRAL);
		assertEquals(1, members.getAdapter().getCount());
		sales.findViewById(R.id.buttonAddEmail).performClick();
		AlertDialog address = waitForDialog("the address prompt", d -> "Enter email address:".equals(String.valueOf(shadowOf(d).getMessage())));
		fields(address).get(0).setText("team@garnelia.test");
		press(address, DialogInterface.BUTTON_POSITIVE);
		waitFor("the new address", () -> list(sales, R.id.listView).getCount() == 2);
		shadowOf(sales).clickMenuItem(R.id.action_save);
		waitFor("the save", sales::isFinishing);
		assertEquals(List.of("adavis"), model.roles.distributionGroups.get(0).get("Members"));
		assertEquals(List.of("SMTP:sales@garnelia.test", "smtp:team@garnelia.test"), model.roles.distributionGroups.get(0).get("EmailAddresses"));

		// the new group is removed again
		row(groupList, 1).performClick();
		ExchangeGroupActivity support = next(groups, ExchangeGroupActivity.class);
		shadowOf(support).clickMenuItem(R.id.action_remove);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("remove this group")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the removal", support::isFinishing);
		assertEquals(1, model.roles.distributionGroups.size());
	}

	private JsonObject named(List<JsonObject> items, String key, String value) {
		return items.stream().filter(i -> i.get(key).getAsString().equals(value)).findFirst().get();
	}

	private Map<String, Object> mailbox(String alias) {
		return model.roles.mailboxes.stream().filter(m -> m.get("Alias").equals(alias)).findFirst().orElse(null);
	}

	@Test
	public void exchangeMailboxQuotasForwardingAndAutoReply() {
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeMailboxesActivity mailboxes = open(exchange, R.id.buttonMailboxes, ExchangeMailboxesActivity.class);
		waitFor("the mailboxes", () -> mailboxes.getItems() != null && mailboxes.getItems().size() == 3);
		mailboxes.onItemClick(named(mailboxes.getItems(), "DisplayName", "John Smith"));
		ExchangeMailboxActivity box = next(mailboxes, ExchangeMailboxActivity.class);
		Switch autoReply = box.findViewById(R.id.switchOutOfOffice);
		waitFor("the mailbox", () -> text(box, R.id.editAlias).equals("jsmith") && autoReply.isChecked());

		((EditText) box.findViewById(R.id.editWarnQuota)).setText("1900");
		((EditText) box.findViewById(R.id.editSendQuota)).setText("2048");
		((Switch) box.findViewById(R.id.switchForwarding)).setChecked(true);
		AlertDialog forward = waitForDialog("the forwarding dialog", d -> "Forwarding".equals(String.valueOf(shadowOf(d).getTitle())));
		fields(forward).get(0).setText("adavis@garnelia.test");
		press(forward, DialogInterface.BUTTON_POSITIVE);
		autoReply.setChecked(false);
		AlertDialog away = waitForDialog("the auto-reply dialog", d -> "Out of Office".equals(String.valueOf(shadowOf(d).getTitle())));
		assertEquals("Out of the office until Monday.", fields(away).get(0).getText().toString());
		fields(away).get(0).setText("Back on Tuesday.");
		press(away, DialogInterface.BUTTON_POSITIVE);

		shadowOf(box).clickMenuItem(R.id.action_save);
		waitFor("the save", box::isFinishing);
		Map<String, Object> jsmith = mailbox("jsmith");
		assertEquals("1.855 GB (1,992,294,400 bytes)", jsmith.get("IssueWarningQuota"));
		assertEquals("2 GB (2,147,483,648 bytes)", jsmith.get("ProhibitSendQuota"));
		assertEquals("Unlimited", jsmith.get("ProhibitSendReceiveQuota"));
		assertEquals("adavis@garnelia.test", jsmith.get("ForwardingSmtpAddress"));
		assertEquals(true, jsmith.get("DeliverToMailboxAndForward"));
		assertEquals("Enabled", jsmith.get("AutoReplyState"));
		assertEquals("Back on Tuesday.", jsmith.get("ExternalMessage"));
		assertEquals(99, shadowOf(box).getResultCode());

		// opened again, the saved quota reads back in MB
		mailboxes.onItemClick(named(mailboxes.getItems(), "DisplayName", "John Smith"));
		ExchangeMailboxActivity again = next(mailboxes, ExchangeMailboxActivity.class);
		waitFor("the mailbox", () -> text(again, R.id.editSendQuota).equals("2048"));
		assertEquals("adavis@garnelia.test", text(again, R.id.editForwardingAddress));
	}

	@Test
	public void exchangeAutoReplySetOnceTheMailboxIsFree() {
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeMailboxesActivity mailboxes = open(exchange, R.id.buttonMailboxes, ExchangeMailboxesActivity.class);
		waitFor("the mailboxes", () -> mailboxes.getItems() != null && mailboxes.getItems().size() == 3);
		mailboxes.onItemClick(named(mailboxes.getItems(), "DisplayName", "Anne Davis"));
		ExchangeMailboxActivity anne = next(mailboxes, ExchangeMailboxActivity.class);
		waitFor("the mailbox free to use", () -> text(anne, R.id.editAlias).equals("adavis") && !anne.isShowingStatus());
		((Switch) anne.findViewById(R.id.switchOutOfOffice)).setChecked(true);
		AlertDialog away = waitForDialog("the auto-reply dialog", d -> "Out of Office".equals(String.valueOf(shadowOf(d).getTitle())));
		fields(away).get(0).setText("On leave until March.");
		press(away, DialogInterface.BUTTON_POSITIVE);
		// the user takes a moment before saving
		long saveAt = System.currentTimeMillis() + 1000;
		waitFor("a moment", () -> System.currentTimeMillis() > saveAt);
		shadowOf(anne).clickMenuItem(R.id.action_save);
		waitFor("the save", anne::isFinishing);
		assertEquals("Enabled", mailbox("adavis").get("AutoReplyState"));
		assertEquals("On leave until March.", mailbox("adavis").get("ExternalMessage"));
	}

	@Test
	public void exchangeNewMailboxDisableAndRemove() {
		ExchangeActivity exchange = open(openHub(), R.id.buttonExchange, ExchangeActivity.class);
		ExchangeMailboxesActivity mailboxes = open(exchange, R.id.buttonMailboxes, ExchangeMailboxesActivity.class);
		waitFor("the mailboxes", () -> mailboxes.getItems() != null && mailboxes.getItems().size() == 3);

		mailboxes.onOptionsItemSelected(new RoboMenuItem(1).setTitle("Create Mailbox"));
		ExchangeNewMailboxActivity create = next(mailboxes, ExchangeNewMailboxActivity.class);
		Spinner domains = create.findViewById(R.id.spinnerDomains);
		waitFor("the domains", () -> domains.getAdapter() != null && domains.getCount() == 1);
		((EditText) create.findViewById(R.id.editDisplayName)).setText("Kim Jones");
		((EditText) create.findViewById(R.id.editAlias)).setText("kjones");
		((EditText) create.findViewById(R.id.editUserName)).setText("kim.jones");
		((EditText) create.findViewById(R.id.editPassword)).setText("S3cret!pw");
		((EditText) create.findViewById(R.id.editPasswordConfirm)).setText("S3cret!pw");
		shadowOf(create).clickMenuItem(R.id.action_add);
		waitFor("the new mailbox", create::isFinishing);
		assertEquals("kim.jones@garnelia.test", mailbox("kjones").get("UserPrincipalName"));
		returnResult(mailboxes, create);
		waitFor("the list to reload", () -> mailboxes.getItems().size() == 4);

		mailboxes.onItemClick(named(mailboxes.getItems(), "DisplayName", "Kim Jones"));
		ExchangeMailboxActivity kim = next(mailboxes, ExchangeMailboxActivity.class);
		waitFor("the mailbox", () -> text(kim, R.id.editAlias).equals("kjones"));
		shadowOf(kim).clickMenuItem(R.id.action_disable);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("disable this mailbox")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the disable", kim::isFinishing);
		assertNull(mailbox("kjones"));
		returnResult(mailboxes, kim);
		waitFor("the list to reload", () -> mailboxes.getItems().size() == 3);

		mailboxes.onItemClick(named(mailboxes.getItems(), "DisplayName", "Anne Davis"));
		ExchangeMailboxActivity anne = next(mailboxes, ExchangeMailboxActivity.class);
		waitFor("the mailbox", () -> text(anne, R.id.editAlias).equals("adavis"));
		shadowOf(anne).clickMenuItem(R.id.action_remove);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("remove this mailbox")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the removal", anne::isFinishing);
		assertNull(mailbox("adavis"));
	}

	private HypervVirtualMachineActivity openVM(String name) {
		HyperVActivity hyperV = open(openHub(), R.id.buttonHyperV, HyperVActivity.class);
		waitFor("the machines", () -> hyperV.getItems() != null && hyperV.getItems().size() == 2);
		hyperV.onItemClick(named(hyperV.getItems(), "Name", name));
		HypervVirtualMachineActivity vm = next(hyperV, HypervVirtualMachineActivity.class);
		waitFor("the machine", () -> text(vm, R.id.textVMName).equals(name));
		return vm;
	}

	@Test
	public void hyperVConsolePauseAndReplication() {
		HypervVirtualMachineActivity vm = openVM("web01");
		assertTrue(text(vm, R.id.textUptime).startsWith("Uptime: "));
		Map<String, Object> web01 = model.roles.vms.get(0);
		// the guest's own properties and the thumbnail of its screen
		waitFor("the guest properties", () -> text(vm, R.id.textOperatingSystem).equals("Windows Server 2019 Datacenter"));
		assertEquals("web01.garnelia.test", text(vm, R.id.textHostname));
		waitFor("the thumbnail", () -> ((android.widget.ImageView) vm.findViewById(R.id.imageScreenshot)).getDrawable() instanceof android.graphics.drawable.BitmapDrawable
				&& ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) vm.findViewById(R.id.imageScreenshot)).getDrawable()).getBitmap().getWidth() == 80);

		shadowOf(vm).clickMenuItem(5);
		Intent console = shadowOf(vm).getNextStartedActivity();
		assertEquals(RemoteDesktopActivity.class.getName(), console.getComponent().getClassName());
		Service target = (Service) console.getSerializableExtra("serverInfo");
		assertEquals(2179, target.getIntProperty("port"));
		assertEquals(web01.get("Id"), target.getStringProperty("vmconnect"));

		shadowOf(vm).clickMenuItem(2);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("suspend the virtual machine")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the pause", () -> "Paused".equals(web01.get("State")));
		waitFor("the screen to show it", () -> text(vm, R.id.textVMState).equals("Paused"));

		shadowOf(vm).clickMenuItem(11);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("pause replication")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the replication pause", () -> "Suspended".equals(web01.get("ReplicationState")));
		waitFor("the screen to show it", () -> text(vm, R.id.textReplicationStatus).equals("Suspended"));

		shadowOf(vm).clickMenuItem(4);
		waitFor("the resume", () -> "Running".equals(web01.get("State")));
		shadowOf(vm).clickMenuItem(6);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("shutdown the virtual machine")), DialogInterface.BUTTON_POSITIVE);
		waitFor("the shutdown", () -> "Off".equals(web01.get("State")));
		assertEquals(Activity.RESULT_OK, shadowOf(vm).getResultCode());
	}

	@SuppressWarnings("unchecked")
	@Test
	public void hyperVEditCpuMemoryAndIntegrationServices() {
		HypervVirtualMachineActivity vm = openVM("db01");
		shadowOf(vm).clickMenuItem(7);
		HypervVirtualMachineEditActivity edit = next(vm, HypervVirtualMachineEditActivity.class);
		Switch guest = edit.findViewById(R.id.switchGuestServices);
		Switch time = edit.findViewById(R.id.switchTime);
		waitFor("the integration services", () -> guest.getTag() != null && time.isChecked());
		assertEquals("4096", text(edit, R.id.editMemory));
		((Spinner) edit.findViewById(R.id.spinnerCPUs)).setSelection(1);
		((EditText) edit.findViewById(R.id.editMemory)).setText("2048");
		guest.setChecked(true);
		time.setChecked(false);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the save", edit::isFinishing);
		Map<String, Object> db01 = model.roles.vms.get(1);
		assertEquals(2, db01.get("ProcessorCount"));
		assertEquals(2048L * 1048576, db01.get("MemoryStartup"));
		Map<String, Boolean> services = (Map<String, Boolean>) db01.get("integration");
		assertEquals(true, services.get("Guest Service Interface"));
		assertEquals(false, services.get("Time Synchronization"));
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private View bindRow(RecyclerView list, int position) {
		RecyclerView.Adapter adapter = list.getAdapter();
		RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
		adapter.bindViewHolder(holder, position);
		return holder.itemView;
	}

	private void okMessage(String text) {
		press(waitForDialog("the message " + text, d -> text.equals(String.valueOf(shadowOf(d).getMessage()))), DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void localUserResetPasswordEditDisableAndDelete() {
		LocalUsersAndGroups accounts = open(openHub(), R.id.buttonLocalUsersAndGroups, LocalUsersAndGroups.class);
		LocalUsers users = open(accounts, R.id.buttonUsers, LocalUsers.class);
		waitFor("the users", () -> users.getItems() != null && users.getItems().size() == 3);
		clickRow(users, 2);
		NewLocalUser edit = next(users, NewLocalUser.class);
		assertEquals("John Smith", text(edit, R.id.editFullName));

		shadowOf(edit).clickMenuItem(R.id.action_reset_password);
		AlertDialog reset = waitForDialog("the password dialog", d -> "Reset Password".equals(String.valueOf(shadowOf(d).getTitle())));
		fields(reset).get(0).setText("N3w!pass");
		fields(reset).get(1).setText("N3w!pass");
		press(reset, DialogInterface.BUTTON_POSITIVE);
		okMessage("Password reset.");
		assertEquals("N3w!pass", model.passwords.get("jsmith"));

		((EditText) edit.findViewById(R.id.editFullName)).setText("John A. Smith");
		((android.widget.CheckBox) edit.findViewById(R.id.checkboxDisabled)).setChecked(true);
		shadowOf(edit).clickMenuItem(R.id.action_save);
		okMessage("User saved.");
		waitFor("the screen to close", edit::isFinishing);
		Map<String, Object> jsmith = model.roles.localUsers.get("jsmith");
		assertEquals("John A. Smith", jsmith.get("FullName"));
		assertEquals(2, (Integer) jsmith.get("UserFlags") & 2);
		returnResult(users, edit);
		waitFor("the list to reload", () -> users.getItems().get(2).get("FullName").getAsJsonArray().get(0).getAsString().equals("John A. Smith"));

		clickRow(users, 2);
		NewLocalUser delete = next(users, NewLocalUser.class);
		assertTrue(((android.widget.CheckBox) delete.findViewById(R.id.checkboxDisabled)).isChecked());
		shadowOf(delete).clickMenuItem(R.id.action_delete);
		press(waitForDialog("the confirmation", d -> String.valueOf(shadowOf(d).getMessage()).contains("delete this user")), DialogInterface.BUTTON_POSITIVE);
		okMessage("User deleted.");
		assertFalse(model.roles.localUsers.containsKey("jsmith"));
		assertFalse(((List<?>) model.roles.localGroups.get("Users").get("Members")).contains("jsmith"));
	}

	@Test
	public void localGroupMembersAndNewGroup() {
		LocalUsersAndGroups accounts = open(openHub(), R.id.buttonLocalUsersAndGroups, LocalUsersAndGroups.class);
		LocalGroups groups = open(accounts, R.id.buttonGroups, LocalGroups.class);
		waitFor("the groups", () -> groups.getItems() != null && groups.getItems().size() == 3);
		clickRow(groups, 1);
		NewLocalGroup edit = next(groups, NewLocalGroup.class);
		RecyclerView members = edit.findViewById(R.id.recyclerView);
		waitFor("the members", () -> members.getAdapter().getItemCount() == 1 && members.getAdapter().getItemViewType(0) == 1);
		assertEquals("jsmith", ((TextView) bindRow(members, 0).findViewById(R.id.textName)).getText().toString());

		shadowOf(edit).clickMenuItem(R.id.action_add_member);
		AlertDialog search = waitForDialog("the member search", d -> "Add Member".equals(String.valueOf(shadowOf(d).getTitle())));
		fields(search).get(0).setText("admin");
		press(search, DialogInterface.BUTTON_POSITIVE);
		waitFor("the found member", () -> members.getAdapter().getItemCount() == 2);
		bindRow(members, 0).findViewById(R.id.buttonDelete).performClick();
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the save", edit::isFinishing);
		assertEquals(List.of("Administrator"), model.roles.localGroups.get("Remote Desktop Users").get("Members"));
		returnResult(groups, edit);

		shadowOf(groups).clickMenuItem(R.id.action_new_group);
		NewLocalGroup create = next(groups, NewLocalGroup.class);
		((EditText) create.findViewById(R.id.editName)).setText("Auditors");
		((EditText) create.findViewById(R.id.editDescription)).setText("Read the logs");
		shadowOf(create).clickMenuItem(R.id.action_save);
		okMessage("Group created.");
		assertEquals("Read the logs", model.roles.localGroups.get("Auditors").get("Description"));
		waitFor("the screen to close", create::isFinishing);
		returnResult(groups, create);
		waitFor("the list to reload", () -> groups.getItems().size() == 4);
	}

	@Test
	public void aMemberRemovedBeforeANewGroupIsSavedIsLeftOut() {
		LocalUsersAndGroups accounts = open(openHub(), R.id.buttonLocalUsersAndGroups, LocalUsersAndGroups.class);
		LocalGroups groups = open(accounts, R.id.buttonGroups, LocalGroups.class);
		waitFor("the groups", () -> groups.getItems() != null && groups.getItems().size() == 3);
		shadowOf(groups).clickMenuItem(R.id.action_new_group);
		NewLocalGroup create = next(groups, NewLocalGroup.class);
		RecyclerView members = create.findViewById(R.id.recyclerView);
		((EditText) create.findViewById(R.id.editName)).setText("Auditors");
		shadowOf(create).clickMenuItem(R.id.action_add_member);
		AlertDialog search = waitForDialog("the member search", d -> "Add Member".equals(String.valueOf(shadowOf(d).getTitle())));
		fields(search).get(0).setText("admin");
		press(search, DialogInterface.BUTTON_POSITIVE);
		waitFor("the found member", () -> members.getAdapter().getItemCount() == 1);
		bindRow(members, 0).findViewById(R.id.buttonDelete).performClick();
		assertEquals(0, members.getAdapter().getItemCount());
		shadowOf(create).clickMenuItem(R.id.action_save);
		okMessage("Group created.");
		assertEquals(List.of(), model.roles.localGroups.get("Auditors").get("Members"));
	}
}
