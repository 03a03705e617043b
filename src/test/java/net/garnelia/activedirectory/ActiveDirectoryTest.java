package net.garnelia.activedirectory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.unboundid.ldap.sdk.Entry;
import com.unboundid.ldap.sdk.LDAPConnection;
import com.unboundid.ldap.sdk.LDAPException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.stubs.ActiveDirectoryServer;
import net.garnelia.stubs.WindowsServer;
import net.garnelia.windows.AddWindowsActivity;
import net.garnelia.utils.LocalSettings;
import net.garnelia.windows.WinRM;
import net.garnelia.windows.WindowsActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Active Directory from the Windows server's screen, against UnboundID's in-memory
 * directory on 127.0.0.1:389 (the port the app's code names), shaped like a small domain.
 */
public class ActiveDirectoryTest extends AppTestBase {
	private static final String BASE = ActiveDirectoryServer.BASE;
	private ActiveDirectoryServer ad;
	private WindowsServer windows;

	@Before
	public void startServers() throws Exception {
		ad = new ActiveDirectoryServer();
		ad.start(389);
		windows = new WindowsServer().start(5985);
		logIn();
	}

	@After
	public void stopServers() throws Exception {
		// The app's WinRM sessions outlive the test in this JVM; the next test's server knows none of them.
		WinRM.cleanAllSessions();
		ad.stop();
		windows.stop();
	}

	/** The Windows server's screen, logged in, with a paid tier set in test code alone; then its Active Directory button. */
	private ADListActivity openActiveDirectory() {
		return openActiveDirectory(null);
	}

	/** As above, through the named agent's tunnel when one is given. */
	private ADListActivity openActiveDirectory(String agent) {
		JsonObject item = new JsonObject();
		item.addProperty("authID", "dc-admin");
		item.addProperty("type", "password");
		item.addProperty("name", "Domain admin");
		item.addProperty("login", ActiveDirectoryServer.ADMIN);
		item.addProperty("password", ActiveDirectoryServer.ADMIN_PASSWORD);
		item.addProperty("domain", "");
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		Service dc = new Service();
		dc.setProperty("type", "windows");
		dc.setProperty("name", "dc01");
		dc.setProperty("hostname", "127.0.0.1");
		dc.setProperty("authID", "dc-admin");
		if (agent != null) dc.setProperty("Agent", agent);
		// The app drops its cached LDAP connection when the domain's screen closes; a fresh start has none.
		ADUtils.disconnect(dc);
		LocalSettings.setDate("expiry", new Date(System.currentTimeMillis() + 86400000L));
		LocalSettings.setInt("tier", 30);
		WindowsActivity hub = Robolectric.buildActivity(WindowsActivity.class, new Intent(context, WindowsActivity.class).putExtra("serverInfo", dc)).setup().get();
		waitFor("the Windows login", () -> hub.findViewById(R.id.buttonDHCP).getVisibility() == View.VISIBLE);
		hub.openActiveDirectory(null);
		return started(hub, ADListActivity.class, false);
	}

	private static <T extends Activity> T started(Activity from, Class<T> expected, boolean forResult) {
		waitFor("a screen to open", () -> forResult ? shadowOf(from).peekNextStartedActivityForResult() != null : shadowOf(from).peekNextStartedActivity() != null);
		Intent intent = forResult ? shadowOf(from).getNextStartedActivityForResult().intent : shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(expected, intent).setup().get();
	}

	private static ADListFragment list(Activity a) {
		return (ADListFragment) ((androidx.fragment.app.FragmentActivity) a).getSupportFragmentManager().findFragmentById(R.id.activedirectorylist_fragment);
	}

	private static List<String> names(Activity a) {
		List<String> names = new ArrayList<>();
		ADListFragment list = list(a);
		if (list == null || list.adapter == null || list.adapter.entries == null) return names;
		for (Entry e : new ArrayList<>(list.adapter.entries)) names.add(e.getAttributeValue("name"));
		return names;
	}

	private static void waitForNames(Activity a, String... expected) {
		waitFor("the entries " + String.join(", ", expected), () -> names(a).equals(java.util.Arrays.asList(expected)));
	}

	/** Taps the row of the entry with the name and starts the screen it opens. */
	private static <T extends Activity> T open(Activity a, String name, Class<T> expected) {
		int position = names(a).indexOf(name);
		assertTrue(name, position >= 0);
		list(a).getListView().performItemClick(null, position, position);
		return started(a, expected, true);
	}

	private Entry entry(String dn) throws LDAPException {
		return ad.directory().getEntry(dn);
	}

	@Test
	public void browseTheDomainOneLevelAtATimeSortedByName() {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		assertEquals("corp.example.com", domain.getTitle().toString());

		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
	}

	@Test
	public void aLargeContainerLoadsAHundredRowsAPage() throws Exception {
		ad.directory().add("dn: OU=Kiosks," + BASE, "objectClass: top", "objectClass: organizationalUnit", "ou: Kiosks", "name: Kiosks");
		for (int i = 0; i < 130; i++)
			ad.directory().add(String.format("dn: CN=Kiosk %03d,OU=Kiosks,%s", i, BASE), "objectClass: top", "objectClass: contact",
					String.format("cn: Kiosk %03d", i), String.format("name: Kiosk %03d", i));
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Kiosks", "Sales", "Users");
		ADListActivity kiosks = open(domain, "Kiosks", ADListActivity.class);
		waitFor("the first page", () -> names(kiosks).size() == 100);
		assertEquals("Kiosk 099", names(kiosks).get(99));
		// The row after the page loads the next one.
		ListView rows = list(kiosks).getListView();
		assertEquals(101, rows.getAdapter().getCount());
		rows.performItemClick(null, 100, 100);
		waitFor("the second page", () -> names(kiosks).size() == 130);
		assertEquals("Kiosk 129", names(kiosks).get(129));
		assertEquals(130, rows.getAdapter().getCount());
	}

	@Test
	public void browseThroughAnAgentsTunnel() throws Exception {
		relay();
		activateAgent("Lab", "DC-BOX");
		try {
			ADListActivity domain = openActiveDirectory("Lab");
			waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
			assertTrue(relay().connections.contains("Lab 127.0.0.1:389"));
		} finally {
			synchronized (api) {
				api.agents.remove(api.agents.size() - 1);
			}
			net.garnelia.agents.TunnelManager.getAgents(true);
		}
	}

	@Test
	public void searchLockedUsersAndFindABitLockerKey() {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");

		domain.startActivity(new Intent(Intent.ACTION_SEARCH).setClass(context, ADSearchActivity.class).putExtra(SearchManager.QUERY, "maj"));
		ADSearchActivity search = started(domain, ADSearchActivity.class, false);
		waitForNames(search, "Mary Major");

		domain.clickLockedUsers(null);
		ADLockedUsersActivity locked = started(domain, ADLockedUsersActivity.class, false);
		waitForNames(locked, "Mary Major");

		domain.showFindBitLocker();
		waitForDialog("BitLocker Password ID");
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) shadowOf(ask).getView()).setText("A1B2C3D4");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the computers found", () -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && d.getListView() != null && shadowOf(d).getItems().length == 1;
		});
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems()[0].toString().startsWith("PC01 A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90"));
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		waitForDialog("Recovery Password:");
		String message = latestDialogMessage();
		assertTrue(message, message.contains("123456-234567-345678-456789-\n567890-678901-789012-890123"));
		assertTrue(message, message.contains("Computer: PC01"));
	}

	@Test
	public void resetAUsersPasswordThenDisableTheAccount() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUserActivity john = open(sales, "John Doe", ADEditUserActivity.class);

		// A password the domain refuses is reported as such.
		john.resetPassword("short");
		waitForDialog("Cannot reset password, perhaps the password does not match the password complexity rules.");

		john.showResetPassword();
		AlertDialog reset = (AlertDialog) ShadowDialog.getLatestDialog();
		LinearLayout fields = (LinearLayout) shadowOf(reset).getView();
		((EditText) fields.getChildAt(0)).setText("N3w!Passw0rd");
		((EditText) fields.getChildAt(1)).setText("N3w!Passw0rd");
		reset.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the new password to work", () -> {
			try (LDAPConnection c = new LDAPConnection("127.0.0.1", 389)) {
				c.bind("CORP\\jdoe", "N3w!Passw0rd");
				return true;
			} catch (LDAPException e) {
				return false;
			}
		});

		assertTrue(shadowOf(john).clickMenuItem(R.id.action_disable));
		waitFor("the account to be disabled", john::isFinishing);
		assertEquals(514, (int) entry("CN=John Doe,OU=Sales," + BASE).getAttributeValueAsInteger("userAccountControl"));
		assertEquals(Activity.RESULT_OK, shadowOf(john).getResultCode());
	}

	@Test
	public void aDisabledUserIsOfferedEnableAndEnabled() throws Exception {
		String dn = "CN=John Doe,OU=Sales," + BASE;
		ad.directory().modify(dn, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "userAccountControl", "514"));
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUserActivity john = open(sales, "John Doe", ADEditUserActivity.class);
		assertEquals("DISABLED John Doe", john.getTitle().toString());
		android.view.Menu menu = new org.robolectric.fakes.RoboMenu(john);
		john.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.action_disable));
		assertNotNull(menu.findItem(R.id.action_enable));
		assertTrue(shadowOf(john).clickMenuItem(R.id.action_enable));
		waitFor("the account to be enabled", john::isFinishing);
		assertEquals(512, (int) entry(dn).getAttributeValueAsInteger("userAccountControl"));
	}

	@Test
	public void unlockALockedUser() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		domain.clickLockedUsers(null);
		ADLockedUsersActivity locked = started(domain, ADLockedUsersActivity.class, false);
		waitForNames(locked, "Mary Major");
		ADEditUserActivity mary = open(locked, "Mary Major", ADEditUserActivity.class);
		assertTrue(shadowOf(mary).clickMenuItem(R.id.action_unlock));
		waitFor("the unlock", mary::isFinishing);
		assertEquals("0", entry("CN=Mary Major,OU=Sales," + BASE).getAttributeValue("lockoutTime"));
	}

	@Test
	public void newUserGetsItsLogonNameWithTheChosenSuffix() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		assertTrue(shadowOf(domain).clickMenuItem(R.id.action_new_user));
		ADNewUserActivity add = started(domain, ADNewUserActivity.class, true);
		waitFor("the UPN suffixes", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerDomain)).getCount() == 2);
		assertEquals("CORP\\", ((android.widget.TextView) add.findViewById(R.id.textDomain)).getText().toString());
		((EditText) add.findViewById(R.id.editFirstName)).setText("Ann");
		((EditText) add.findViewById(R.id.editLastName)).setText("Lee");
		((EditText) add.findViewById(R.id.editFullName)).setText("Ann Lee");
		((EditText) add.findViewById(R.id.editLogonName)).setText("alee");
		((EditText) add.findViewById(R.id.editLogonNamePre2000)).setText("alee");
		((EditText) add.findViewById(R.id.editPassword)).setText("Ann!Passw0rd");
		((EditText) add.findViewById(R.id.editPasswordConfirm)).setText("Ann!Passw0rd");
		assertTrue(shadowOf(add).clickMenuItem(R.id.action_save));
		waitFor("the new user", () -> {
			try {
				return entry("CN=Ann Lee," + BASE) != null && add.isFinishing();
			} catch (LDAPException e) {
				return false;
			}
		});
		Entry ann = entry("CN=Ann Lee," + BASE);
		assertEquals("alee@corp.example.com", ann.getAttributeValue("userPrincipalName"));
		assertEquals("alee", ann.getAttributeValue("sAMAccountName"));
		try (LDAPConnection c = new LDAPConnection("127.0.0.1", 389)) {
			c.bind("CORP\\alee", "Ann!Passw0rd");
		}
		assertNull(entry("CN=Nobody," + BASE));
	}

	/** Opens the editor's tab and waits for the page to be laid out. */
	private static void tab(Activity a, int position) {
		((TabLayout) a.findViewById(R.id.tabLayout)).getTabAt(position).select();
		RecyclerView pages = (RecyclerView) ((android.view.ViewGroup) a.findViewById(R.id.pager)).getChildAt(0);
		waitFor("tab " + position, () -> pages.findViewHolderForAdapterPosition(position) != null
				&& ((android.view.ViewGroup) pages.findViewHolderForAdapterPosition(position).itemView).getChildCount() > 0);
	}

	/** Types into the search dialog the fragment opened, then picks the named result. */
	private static void searchAndPick(String query, String name) {
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		((EditText) ((LinearLayout) shadowOf(ask).getView()).getChildAt(0)).setText(query);
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the results", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
				&& shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView() instanceof ListView);
		ListView results = (ListView) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		for (int i = 0; i < results.getAdapter().getCount(); i++)
			if (name.equals(((Entry) results.getAdapter().getItem(i)).getAttributeValue("name"))) {
				results.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError("no " + name);
	}

	private static List<String> listed(Activity a) {
		ListView list = a.findViewById(R.id.listView);
		List<String> rows = new ArrayList<>();
		for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) rows.add(list.getAdapter().getItem(i).toString());
		return rows;
	}

	private static void checkRow(Activity a, String row) {
		ListView list = a.findViewById(R.id.listView);
		int i = listed(a).indexOf(row);
		assertTrue(row, i >= 0);
		list.performItemClick(null, i, i);
	}

	@Test
	public void editAUsersGeneralAccountAndGroupsTabsRenamesIt() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUserActivity john = open(sales, "John Doe", ADEditUserActivity.class);

		// Account: the suffixes come from the Partitions container; the logon hours grid shows all denied.
		tab(john, 1);
		Spinner suffixes = john.findViewById(R.id.spinnerDomain);
		waitFor("the UPN suffixes", () -> suffixes.getCount() == 2 && "@corp.example.com".equals(suffixes.getSelectedItem()));
		suffixes.setSelection(1 - suffixes.getSelectedItemPosition());
		assertEquals("@example.org", suffixes.getSelectedItem());
		john.clickLogonHours(null);
		LinearLayout grid = (LinearLayout) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
		assertEquals(8, grid.getChildCount());
		assertEquals(0xffffffff, ((android.graphics.drawable.ColorDrawable) ((LinearLayout) grid.getChildAt(3)).getChildAt(10).getBackground()).getColor());
		ShadowDialog.getLatestDialog().dismiss();

		// Member Of: the primary group found by SID; join Domain Admins, leave Sales Team.
		tab(john, 2);
		waitFor("the primary group", () -> "Domain Users".equals(((TextView) john.findViewById(R.id.textPrimaryGroup)).getText().toString()));
		assertEquals(java.util.Arrays.asList("Sales Team"), listed(john));
		john.findViewById(R.id.buttonAdd).performClick();
		searchAndPick("Admins", "Domain Admins");
		waitFor("the new group", () -> listed(john).size() == 2);
		checkRow(john, "Sales Team");
		john.findViewById(R.id.buttonRemove).performClick();
		assertEquals(java.util.Arrays.asList("Domain Admins"), listed(john));

		tab(john, 0);
		((EditText) john.findViewById(R.id.editDescription)).setText("Account manager");
		((EditText) john.findViewById(R.id.editFullName)).setText("John A. Doe");
		assertTrue(shadowOf(john).clickMenuItem(R.id.action_save));
		waitFor("the save", john::isFinishing);
		String dn = "CN=John A. Doe,OU=Sales," + BASE;
		Entry renamed = entry(dn);
		assertNotNull(renamed);
		assertNull(entry("CN=John Doe,OU=Sales," + BASE));
		assertEquals("Account manager", renamed.getAttributeValue("description"));
		assertEquals("jdoe@example.org", renamed.getAttributeValue("userPrincipalName"));
		assertTrue(entry("CN=Domain Admins,CN=Users," + BASE).hasAttributeValue("member", dn));
		assertTrue(!entry("CN=Sales Team,OU=Sales," + BASE).hasAttribute("member"));
		// Listed under the new name.
		waitForNames(open(domain, "Sales", ADListActivity.class), "John A. Doe", "Mary Major", "Pat Vendor", "Sales Team");
	}

	@Test
	public void renamingAUserOrAGroupAloneIsSaved() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUserActivity john = open(sales, "John Doe", ADEditUserActivity.class);
		((EditText) john.findViewById(R.id.editFullName)).setText("John A. Doe");
		assertTrue(shadowOf(john).clickMenuItem(R.id.action_save));
		waitFor("the user's rename", john::isFinishing);
		assertNotNull(entry("CN=John A. Doe,OU=Sales," + BASE));
		ADEditGroupActivity team = open(sales, "Sales Team", ADEditGroupActivity.class);
		((EditText) team.findViewById(R.id.editGroupName)).setText("Sales Staff");
		assertTrue(shadowOf(team).clickMenuItem(R.id.action_save));
		waitFor("the group's rename", team::isFinishing);
		assertNotNull(entry("CN=Sales Staff,OU=Sales," + BASE));
	}

	@Test
	public void editAGroupsMembersThenCreateAndDeleteANewGroup() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditGroupActivity team = open(sales, "Sales Team", ADEditGroupActivity.class);
		((EditText) team.findViewById(R.id.editDescription)).setText("Everyone in sales");
		((EditText) team.findViewById(R.id.editGroupName)).setText("Sales Staff");
		tab(team, 1);
		waitFor("the members", () -> listed(team).equals(java.util.Arrays.asList("John Doe")));
		team.findViewById(R.id.buttonAdd).performClick();
		// A current member is not offered again.
		searchAndPick("o", "Mary Major");
		waitFor("the new member", () -> listed(team).size() == 2);
		checkRow(team, "John Doe");
		team.findViewById(R.id.buttonRemove).performClick();
		waitFor("the removal", () -> listed(team).equals(java.util.Arrays.asList("Mary Major")));
		assertTrue(shadowOf(team).clickMenuItem(R.id.action_save));
		waitFor("the save", team::isFinishing);
		assertNull(entry("CN=Sales Team,OU=Sales," + BASE));
		Entry saved = entry("CN=Sales Staff,OU=Sales," + BASE);
		assertEquals("Everyone in sales", saved.getAttributeValue("description"));
		assertEquals(java.util.Arrays.asList("CN=Mary Major,OU=Sales," + BASE), java.util.Arrays.asList(saved.getAttributeValues("member")));

		// New group in the domain's root, then deleted from its editor.
		assertTrue(shadowOf(domain).clickMenuItem(R.id.action_new_group));
		Intent launched = shadowOf(domain).peekNextStartedActivityForResult().intent;
		ADNewGroupActivity add = started(domain, ADNewGroupActivity.class, true);
		((EditText) add.findViewById(R.id.editGroupName)).setText("Helpdesk");
		assertEquals("Helpdesk", ((EditText) add.findViewById(R.id.editGroupNamePre2000)).getText().toString());
		((android.widget.RadioButton) add.findViewById(R.id.radioGlobal)).setChecked(true);
		((android.widget.RadioButton) add.findViewById(R.id.radioSecurity)).setChecked(true);
		assertTrue(shadowOf(add).clickMenuItem(R.id.action_save));
		waitFor("the new group", add::isFinishing);
		Entry helpdesk = entry("CN=Helpdesk," + BASE);
		assertEquals(0x80000002, (int) helpdesk.getAttributeValueAsInteger("groupType"));
		assertEquals("Helpdesk", helpdesk.getAttributeValue("sAMAccountName"));
		shadowOf(domain).receiveResult(launched, Activity.RESULT_OK, null);
		ADListActivity root = domain;
		waitForNames(root, "Builtin", "Computers", "Configuration", "Helpdesk", "Sales", "Users");

		ADEditGroupActivity edit = open(root, "Helpdesk", ADEditGroupActivity.class);
		assertTrue(shadowOf(edit).clickMenuItem(R.id.action_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", edit::isFinishing);
		assertNull(entry("CN=Helpdesk," + BASE));
	}

	@Test
	public void computerShowsItsBitLockerKeysSavesAndIsAddedAsAService() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity computers = open(domain, "Computers", ADListActivity.class);
		waitForNames(computers, "PC01");
		ADEditComputerActivity pc = open(computers, "PC01", ADEditComputerActivity.class);
		assertEquals("pc01.corp.example.com", ((EditText) pc.findViewById(R.id.editDNSName)).getText().toString());
		ListView keys = pc.findViewById(R.id.listView4);
		waitFor("the BitLocker keys", () -> keys.getAdapter().getCount() == 1 && keys.getVisibility() == View.VISIBLE);
		View key = keys.getAdapter().getView(0, null, keys);
		assertEquals("A1B2C3D4-E5F6-0718-293A-4B5C6D7E8F90", ((TextView) key.findViewById(R.id.textView)).getText().toString());
		key.performClick();
		waitForDialog("Recovery Password:");

		assertTrue(shadowOf(pc).clickMenuItem(R.id.action_add_machine));
		Intent service = shadowOf(pc).getNextStartedActivity();
		assertEquals(AddWindowsActivity.class.getName(), service.getComponent().getClassName());
		AddWindowsActivity add = Robolectric.buildActivity(AddWindowsActivity.class, service).setup().get();
		assertEquals("PC01", ((EditText) add.findViewById(R.id.editDisplayName)).getText().toString());
		assertEquals("pc01.corp.example.com", ((EditText) add.findViewById(R.id.editHostname)).getText().toString());

		((EditText) pc.findViewById(R.id.editDescription)).setText("Front desk");
		assertTrue(shadowOf(pc).clickMenuItem(R.id.action_save));
		waitFor("the save", pc::isFinishing);
		assertEquals("Front desk", entry("CN=PC01,OU=Computers," + BASE).getAttributeValue("description"));
	}

	@Test
	public void editAnotherObjectInTheAttributeEditorThenMoveIt() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUnknownObjectActivity pat = open(sales, "Pat Vendor", ADEditUnknownObjectActivity.class);
		assertEquals("Supplier", ((EditText) pat.findViewById(R.id.editDescription)).getText().toString());
		((EditText) pat.findViewById(R.id.editDescription)).setText("Paper supplier");

		// The attribute editor lists what the schema allows, with its values.
		tab(pat, 1);
		RecyclerView attributes = pat.findViewById(R.id.recyclerView);
		waitFor("the attributes", () -> attributes.getAdapter().getItemCount() > 10);
		View info = null;
		for (int i = 0; i < attributes.getAdapter().getItemCount() && info == null; i++) {
			attributes.scrollToPosition(i);
			idle();
			RecyclerView.ViewHolder h = attributes.findViewHolderForAdapterPosition(i);
			if (h != null && "info".equals(((TextView) h.itemView.findViewById(R.id.textViewAttributeName)).getText().toString())) info = h.itemView;
		}
		assertNotNull(info);
		info.performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(((TextView) editor.findViewById(R.id.textViewAttributeName)).getText().toString().endsWith("info"));
		RecyclerView values = editor.findViewById(R.id.recyclerViewAttributeValues);
		values.measure(0, 0);
		values.layout(0, 0, 400, 400);
		((EditText) values.getChildAt(0).findViewById(R.id.textAttributeValue)).setText("Pays in 30 days");
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(pat).clickMenuItem(R.id.action_save));
		waitFor("the save", pat::isFinishing);
		Entry saved = entry("CN=Pat Vendor,OU=Sales," + BASE);
		assertEquals("Paper supplier", saved.getAttributeValue("description"));
		assertEquals("Pays in 30 days", saved.getAttributeValue("info"));

		// Move: open Users in the container picker and move there.
		ADEditUnknownObjectActivity again = Robolectric.buildActivity(ADEditUnknownObjectActivity.class, pat.getIntent()).setup().get();
		assertTrue(shadowOf(again).clickMenuItem(R.id.action_move));
		waitFor("the containers", () -> {
			AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
			ListView l = d == null ? null : findList(d.getWindow().getDecorView());
			return l != null && l.getAdapter().getCount() == 4;
		});
		ListView containers = findList(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		for (int i = 0; i < containers.getAdapter().getCount(); i++)
			if ("Users".equals(((Entry) containers.getAdapter().getItem(i)).getAttributeValue("name"))) containers.performItemClick(null, i, i);
		waitFor("the Users container", () -> "Users".equals(String.valueOf(shadowOf(ShadowDialog.getLatestDialog()).getTitle())));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the move", again::isFinishing);
		assertNotNull(entry("CN=Pat Vendor,CN=Users," + BASE));
		assertNull(entry("CN=Pat Vendor,OU=Sales," + BASE));
	}

	@Test
	public void aComputerTurnedWithTheScreenStillSaves() throws Exception {
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity computers = open(domain, "Computers", ADListActivity.class);
		waitForNames(computers, "PC01");
		list(computers).getListView().performItemClick(null, 0, 0);
		waitFor("the computer's screen", () -> shadowOf(computers).peekNextStartedActivityForResult() != null);
		// Turning the device makes the screen anew, with the pages that the fragment manager kept.
		ADEditComputerActivity pc = Robolectric.buildActivity(ADEditComputerActivity.class, shadowOf(computers).getNextStartedActivityForResult().intent).setup().recreate().get();
		((EditText) pc.findViewById(R.id.editDescription)).setText("Front desk");
		assertTrue(shadowOf(pc).clickMenuItem(R.id.action_save));
		waitFor("the save", pc::isFinishing);
		assertEquals("Front desk", entry("CN=PC01,OU=Computers," + BASE).getAttributeValue("description"));
	}

	@Test
	public void removingAValueAndUpdatingAtOnceKeepsTheOthers() throws Exception {
		ad.directory().modify("CN=Pat Vendor,OU=Sales," + BASE, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "proxyAddresses", "smtp:pat@old.example", "smtp:pat@example.com"));
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		ADEditUnknownObjectActivity pat = open(sales, "Pat Vendor", ADEditUnknownObjectActivity.class);
		tab(pat, 1);
		RecyclerView attributes = pat.findViewById(R.id.recyclerView);
		waitFor("the attributes", () -> attributes.getAdapter().getItemCount() > 10);
		View row = null;
		for (int i = 0; i < attributes.getAdapter().getItemCount() && row == null; i++) {
			attributes.scrollToPosition(i);
			idle();
			RecyclerView.ViewHolder h = attributes.findViewHolderForAdapterPosition(i);
			if (h != null && "proxyAddresses".equals(((TextView) h.itemView.findViewById(R.id.textViewAttributeName)).getText().toString())) row = h.itemView;
		}
		row.performClick();
		idle();
		AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
		RecyclerView values = editor.findViewById(R.id.recyclerViewAttributeValues);
		values.measure(0, 0);
		values.layout(0, 0, 400, 400);
		// The update is tapped while the removed row is still on its way out.
		values.getChildAt(1).findViewById(R.id.buttonRemoveItem).performClick();
		editor.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(shadowOf(pat).clickMenuItem(R.id.action_save));
		waitFor("the save", pat::isFinishing);
		assertEquals(java.util.Arrays.asList("smtp:pat@old.example"), java.util.Arrays.asList(entry("CN=Pat Vendor,OU=Sales," + BASE).getAttributeValues("proxyAddresses")));
	}

	@Test
	public void aLockoutThatHasRunOutIsNotShownAsLocked() throws Exception {
		String dn = "CN=John Doe,OU=Sales," + BASE;
		ad.directory().modify(dn, new com.unboundid.ldap.sdk.Modification(com.unboundid.ldap.sdk.ModificationType.REPLACE, "lockoutTime", String.valueOf(ActiveDirectoryServer.fileTime(System.currentTimeMillis() - 3600000))));
		ADListActivity domain = openActiveDirectory();
		waitForNames(domain, "Builtin", "Computers", "Configuration", "Sales", "Users");
		ADListActivity sales = open(domain, "Sales", ADListActivity.class);
		waitForNames(sales, "John Doe", "Mary Major", "Pat Vendor", "Sales Team");
		assertEquals("John Doe", open(sales, "John Doe", ADEditUserActivity.class).getTitle().toString());
		assertEquals("LOCKED Mary Major", open(sales, "Mary Major", ADEditUserActivity.class).getTitle().toString());
	}

	private static ListView findList(View v) {
		if (v instanceof ListView) return (ListView) v;
		if (v instanceof android.view.ViewGroup)
			for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
				ListView l = findList(((android.view.ViewGroup) v).getChildAt(i));
				if (l != null) return l;
			}
		return null;
	}
}
