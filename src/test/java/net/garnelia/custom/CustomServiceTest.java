package net.garnelia.custom;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.util.Collections;
import java.util.Map;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.add.AddActivity;
import net.garnelia.amazon.AddAmazonByAccessKeysActivity;
import net.garnelia.keychain.Keychain;
import net.garnelia.redfish.BoardTestSupport;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.FolderActivity;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.services.ServicesTest;
import net.garnelia.stubs.CustomJsonService;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.terminal.TerminalTest;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** Custom JSON services, AWS, Google Workspace and Office 365 in CustomServiceActivity. */
public class CustomServiceTest extends AppTestBase {
	private CustomJsonService host;

	@Before
	public void startHost() throws Exception {
		host = new CustomJsonService();
		host.start();
		logIn();
		LocalSettings.setInt("tier", 40);
		ServicesTest.settleServiceStore();
	}

	@After
	public void stopHost() {
		host.stop();
	}

	/** Opens the service the way the services list does: a tap on its row in its folder. */
	private CustomServiceActivity open(Service service) {
		CustomServiceActivity activity = start(service);
		waitFor("the screen", () -> "Users".contentEquals(activity.getTitle()));
		return activity;
	}

	private CustomServiceActivity start(Service service) {
		Service folder = newFolder("Cloud");
		service.setProperty("parentid", folder.getIntProperty("id"));
		ServiceStore.save(service);
		FolderActivity list = Robolectric.buildActivity(FolderActivity.class, new Intent().putExtra("serverInfo", folder)).setup().get();
		RecyclerView rows = list.findViewById(R.id.recyclerView);
		rows.measure(0, 0);
		rows.layout(0, 0, 480, 2000);
		rows.getChildAt(0).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(CustomServiceActivity.class.getName(), intent.getComponent().getClassName());
		// The same start is also queued as one for a result; later checks look only at new ones.
		while (shadowOf(list).getNextStartedActivityForResult() != null) { }
		return Robolectric.buildActivity(CustomServiceActivity.class, intent).setup().get();
	}

	private Service customService() {
		Service service = new Service();
		service.setProperty("type", "custom");
		service.setProperty("name", "Directory");
		service.setProperty("url", host.url());
		JsonObject login = new JsonObject();
		login.addProperty("type", "password");
		login.addProperty("name", "directory admin");
		login.addProperty("login", "admin");
		login.addProperty("password", "secret");
		Keychain.saveToKeychain(login, service);
		return service;
	}

	private static JsonObject action(CustomServiceActivity activity, String name) {
		for (com.google.gson.JsonElement e : activity.getCustomJson().getAsJsonArray("actions"))
			if (e.getAsJsonObject().get("name").getAsString().equals(name)) return e.getAsJsonObject();
		throw new AssertionError("no action " + name);
	}

	@Test
	public void customScreenShowsItsPartsPagesAndRunsActions() {
		CustomServiceActivity activity = open(customService());
		assertEquals(2, ((TableLayout) activity.findViewById(R.id.tableView)).getChildCount());
		assertEquals("7 users in example.org", ((TextView) activity.findViewById(R.id.textView)).getText().toString());

		// Five items a page; showing them loads the rest through "moreurl".
		RecyclerView items = activity.findViewById(R.id.recyclerView);
		items.measure(0, 0);
		items.layout(0, 0, 480, 2000);
		waitFor("the next page", () -> items.getAdapter().getItemCount() == 7);

		// An input action posts its text; the message is shown, then the screen reloads.
		activity.doAction(action(activity, "Add User"), "input=zed");
		AlertDialog message = waitForDialog("User zed added.");
		message.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the reload", () -> activity.getCustomJson().get("text").getAsString().startsWith("8 users"));

		// A submit action sends the form.
		EditText domain = (EditText) ((android.widget.TableRow) ((TableLayout) activity.findViewById(R.id.tableView)).getChildAt(0)).getChildAt(1);
		domain.setText("corp.example");
		activity.doAction(action(activity, "Save"));
		waitFor("the new domain", () -> "corp.example".equals(host.domain));

		// An item action with a confirmation, aimed at the item's own url.
		JsonObject alice = activity.getItems().get(0).getAsJsonObject();
		activity.doItemAction(alice, activity.getCustomJson().getAsJsonArray("itemactions").get(1).getAsJsonObject());
		waitForDialog("Delete alice?").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the delete", () -> !host.users.containsKey("alice"));
	}

	@Test
	public void anItemOpensItsOwnScreenAndAFileActionSavesTheFile() {
		CustomServiceActivity activity = open(customService());
		// A tap on an item offers the page's item actions; "Details" GETs the item's screen.
		activity.itemClick(1);
		AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
		choice.getListView().performItemClick(null, 0, 0);
		waitFor("bob's screen to open", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent child = shadowOf(activity).getNextStartedActivityForResult().intent;
		CustomServiceActivity bob = Robolectric.buildActivity(CustomServiceActivity.class, child).setup().get();
		waitFor("bob's screen", () -> "bob".contentEquals(bob.getTitle()));
		bob.doAction(action(bob, "Disable"));
		waitForDialog("bob disabled.").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("bob's screen to close", bob::isFinishing);
		assertEquals(CustomServiceActivity.REFRESH_PARENT, shadowOf(bob).getResultCode());
		assertFalse(host.users.get("bob").get("enabled").getAsBoolean());

		activity.doAction(action(activity, "Export"));
		waitFor("the file chooser", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_CREATE_DOCUMENT, chooser.getAction());
		assertEquals("users.csv", chooser.getStringExtra(Intent.EXTRA_TITLE));
		Uri target = Uri.parse("content://downloads/users.csv");
		ByteArrayOutputStream written = new ByteArrayOutputStream();
		shadowOf(activity.getContentResolver()).registerOutputStream(target, written);
		shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(target));
		waitFor("the file", () -> written.toString().contains("bob,false"));
	}

	private static WebResourceRequest redirect(String url) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			public boolean isForMainFrame() { return true; }
			public boolean isRedirect() { return true; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	/** The session screen that the link item opens, and the service it is given. */
	private static Service linked(CustomServiceActivity links, int item, Class<?> screen, int port) {
		links.itemClick(item);
		Intent intent = shadowOf(links).getNextStartedActivity();
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		Service service = (Service) intent.getSerializableExtra("serverInfo");
		assertEquals(VmServers.HOST, service.getStringProperty("hostname"));
		assertEquals(port, service.getIntProperty("port"));
		return service;
	}

	@Test
	public void linksWithAPortOpenTheirSessionsOnThatPort() throws Exception {
		VmServers.ensure();
		String at = VmServers.HOST + ":";
		Collections.addAll(host.links, "telnet://" + at + VmServers.TELNET_PORT, "vnc://" + at + VmServers.OPEN_VNC_PORT,
				"ssh://" + at + VmServers.SSH_PORT, "rdp://" + at + 3390);
		Service service = customService();
		service.setProperty("url", host.url() + "links");
		CustomServiceActivity links = start(service);
		waitFor("the links", () -> "Links".contentEquals(links.getTitle()));

		TerminalActivity terminal = TerminalTest.open(linked(links, 0, TerminalActivity.class, VmServers.TELNET_PORT));
		waitFor("the server's log-in prompt", () -> TerminalTest.screen(terminal).contains("login:"));
		Service vnc = linked(links, 1, RemoteDesktopActivity.class, VmServers.OPEN_VNC_PORT);
		RemoteDesktopActivity desktop = Robolectric.buildActivity(RemoteDesktopActivity.class, new Intent().putExtra("serverInfo", vnc)).setup().get();
		waitFor("the server's screen", () -> desktop.screenView.width == 800);
		linked(links, 2, TerminalActivity.class, VmServers.SSH_PORT);
		linked(links, 3, RemoteDesktopActivity.class, 3390);
	}

	@Test
	public void googleSignInSavesTokensThatAreRefreshedWhenTheyExpire() {
		host.authScheme = "Bearer";
		AddActivity menu = Robolectric.buildActivity(AddActivity.class).setup().get();
		menu.addGSuiteService(null);
		idle();
		Intent signIn = shadowOf(menu).getNextStartedActivityForResult().intent;
		AddOAuthActivity add = Robolectric.buildActivity(AddOAuthActivity.class, signIn).setup().get();
		((EditText) add.findViewById(R.id.editHostname)).setText(host.url());
		shadowOf(add).clickMenuItem(R.id.action_save);
		WebView web = add.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().startsWith(host.url() + "authorize/"));
		// The provider's page sends the browser back with a code.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect("https://portal.example/oauth/ga/?code=" + host.issueCode())));

		waitFor("the sign-in", add::isFinishing);
		// the add menu closes with it
		shadowOf(menu).receiveResult(signIn, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		assertTrue(menu.isFinishing());
		Service google = (Service) shadowOf(add).getResultIntent().getSerializableExtra("serverInfo");
		assertEquals(host.accessToken, google.getStringProperty("access_token"));
		assertEquals("example.org", Service.getDisplayName(google));

		CustomServiceActivity activity = open(google);
		host.accessToken = "expired";
		activity.refresh();
		waitFor("the new token", () -> !"expired".equals(host.accessToken) && host.accessToken.equals(google.getStringProperty("access_token")));
		waitFor("the screen", () -> activity.getCustomJson().has("items"));
	}

	@Test
	public void aLogInTypedAtThePromptEndsItsStatus() throws Exception {
		Service service = new Service();
		service.setProperty("type", "custom");
		service.setProperty("name", "Directory");
		service.setProperty("url", host.url());
		Thread.sleep(2);
		CustomServiceActivity activity = start(service);
		BoardTestSupport.typeLogin("admin", "secret");
		waitFor("the screen", () -> "Users".contentEquals(activity.getTitle()));
		assertFalse(activity.isShowingStatus());
	}

	@Test
	public void awsServiceSendsItsAccessKeys() {
		host.authScheme = "BASIC";
		host.credentials = "AKIDEXAMPLE:wJalrXUtnFEMI";
		JsonObject keys = new JsonObject();
		keys.addProperty("type", "aws");
		keys.addProperty("name", "prod keys");
		keys.addProperty("accesskey", "AKIDEXAMPLE");
		keys.addProperty("secretkey", "wJalrXUtnFEMI");
		Keychain.saveToKeychain(keys, null);

		AddAmazonByAccessKeysActivity add = Robolectric.buildActivity(AddAmazonByAccessKeysActivity.class).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Prod AWS");
		android.widget.Spinner auth = add.findViewById(R.id.spinnerAuth);
		waitFor("the keys", () -> auth.getCount() > 1);
		auth.setSelection(1);
		shadowOf(add).clickMenuItem(R.id.action_save);
		waitFor("the save", add::isFinishing);

		Service aws = null;
		for (Service s : ServiceStore.getServices(null))
			if ("Prod AWS".equals(s.getStringProperty("name"))) aws = s;
		assertNotNull(aws);
		// The API the service talks to (the code lets a service's url replace the built-in one).
		aws.setProperty("url", host.url());
		CustomServiceActivity activity = open(aws);
		assertTrue(activity.getCustomJson().has("items"));
	}

	@Test
	public void anOffice365ServiceWhoseGrantWasRevokedSignsInAgain() throws Exception {
		host.authScheme = "Bearer";
		host.grantRevoked = true;
		Service office = new Service();
		office.setProperty("type", "office365");
		office.setProperty("name", "Tenant");
		office.setProperty("url", host.url());
		office.setProperty("access_token", "revoked");
		office.setProperty("refresh_token", "revoked");
		// A service's id is the clock's millisecond; the folder start() makes must get another.
		Thread.sleep(2);
		CustomServiceActivity activity = start(office);

		// The API refuses the grant: the user is asked to sign in again, on the sign-in screen.
		waitForDialog("You must re-authenticate").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the sign-in screen", () -> shadowOf(activity).peekNextStartedActivityForResult() != null);
		Intent signIn = shadowOf(activity).getNextStartedActivityForResult().intent;
		AddOAuthActivity add = Robolectric.buildActivity(AddOAuthActivity.class, signIn).setup().get();
		assertEquals("Office 365", add.getTitle().toString());
		shadowOf(add).clickMenuItem(R.id.action_save);
		WebView web = add.findViewById(R.id.webView);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("oauth%2Fmicrosoft"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, redirect("https://portal.example/oauth/microsoft/?code=" + host.issueCode()));
		waitFor("the sign-in", add::isFinishing);

		// The screen takes the signed-in service back and loads with its new token.
		shadowOf(activity).receiveResult(signIn, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitFor("the screen", () -> "Users".contentEquals(activity.getTitle()));
		assertEquals(host.accessToken, ServiceStore.getService(office.getStringProperty("uid")).getStringProperty("access_token"));
	}

	@Test
	public void aCustomServiceIsAddedWithItsLoginAndEdited() {
		JsonObject login = new JsonObject();
		login.addProperty("type", "password");
		login.addProperty("name", "directory admin");
		login.addProperty("login", "admin");
		login.addProperty("password", "secret");
		Keychain.saveToKeychain(login, null);
		Service folder = newFolder("Custom");

		AddCustomServiceActivity add = Robolectric.buildActivity(AddCustomServiceActivity.class, new Intent().putExtra("folder", folder)).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Directory");
		((EditText) add.findViewById(R.id.editHostname)).setText(" " + host.url() + " ");
		android.widget.Spinner auth = add.findViewById(R.id.spinnerAuth);
		android.widget.Spinner agent = add.findViewById(R.id.spinnerAgent);
		waitFor("the logins and networks", () -> auth.getCount() > 1 && agent.getSelectedItem() != null);
		auth.setSelection(1);
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());

		Service saved = ServiceStore.getServices(folder)[0];
		assertEquals(host.url(), saved.getStringProperty("url"));
		CustomServiceActivity activity = open(saved);
		assertTrue(host.requests.contains("GET /"));
		activity.finish();

		AddCustomServiceActivity edit = Robolectric.buildActivity(AddCustomServiceActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		assertEquals("Edit Custom Service", edit.getTitle().toString());
		assertEquals(host.url(), ((EditText) edit.findViewById(R.id.editHostname)).getText().toString());
	}
}
