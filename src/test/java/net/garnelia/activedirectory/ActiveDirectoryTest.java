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
 * Issue 18: Active Directory from the Windows server's screen, against UnboundID's in-memory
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
		waitForNames(sales, "John Doe", "Mary Major", "Sales Team");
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
		waitForNames(sales, "John Doe", "Mary Major", "Sales Team");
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
}
