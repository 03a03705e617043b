package net.garnelia.signup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.net.InetAddress;
import java.net.ServerSocket;

import net.garnelia.AppTestBase;
import net.garnelia.MainActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.scanner.HostInfo;
import net.garnelia.scanner.HostInfoActivity;
import net.garnelia.scanner.SubnetSelectActivity;
import net.garnelia.stubs.VendorApiServer;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Sign-up from the welcome screen to the network scan; the scan itself. */
public class SignupTest extends AppTestBase {

	private static void type(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/** Walks welcome, e-mail and test notification screens; returns the intent that opens the scan. */
	private Intent signUpTo(String email) {
		SignupWelcomeActivity welcome = Robolectric.buildActivity(SignupWelcomeActivity.class).setup().get();
		welcome.clickSignupEmail(null);
		SignupEmailActivity form = Robolectric.buildActivity(SignupEmailActivity.class, shadowOf(welcome).getNextStartedActivity()).setup().get();
		type(form, R.id.editEmail, email);
		type(form, R.id.editPassword, "secret12");
		type(form, R.id.editName, "Grace Hopper");
		type(form, R.id.editCompany, "Navy");
		type(form, R.id.editPhone, "5550100");
		form.onClickNext(null);

		SignupTestNotificationsActivity notify = Robolectric.buildActivity(SignupTestNotificationsActivity.class, shadowOf(form).getNextStartedActivity()).setup().get();
		assertEquals(email, ((TextView) notify.findViewById(R.id.editPushEmail)).getText().toString());
		notify.onClickSendNotifications(null);
		AlertDialog sent = waitForDialog("You should receive a notification");
		sent.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the scan screen", () -> shadowOf(notify).peekNextStartedActivityForResult() != null);
		return shadowOf(notify).getNextStartedActivityForResult().intent;
	}

	@Test
	public void signUpCreatesTheAccountThenScans() throws Exception {
		Intent scanIntent = signUpTo("grace@example.com");

		// The test notification went out to the entered contacts and this device's push token.
		JsonObject test = api.testRegistrations.get(api.testRegistrations.size() - 1).getAsJsonObject();
		assertEquals("grace@example.com", test.get("email").getAsString());
		assertEquals("Grace", test.get("firstName").getAsString());
		assertFalse(test.get("android").getAsString().isEmpty());

		// The range a user picks on the subnet screen; the sign-up extras come from the chain above.
		scanIntent.putExtra("start", "127.0.0.1").putExtra("end", "127.0.0.1");
		SignupScanActivity scan = Robolectric.buildActivity(SignupScanActivity.class, scanIntent).setup().get();
		waitFor("the account", () -> LocalSettings.getString("login_token", null) != null);
		assertEquals("grace@example.com", api.tokens.get(LocalSettings.getString("login_token", null)));
		JsonObject registration = api.registrations.get(api.registrations.size() - 1).getAsJsonObject();
		assertEquals("Navy", registration.get("companyName").getAsString());
		assertEquals(test.get("android").getAsString(), registration.get("android").getAsString());

		waitFor("the scan", () -> ((TextView) scan.findViewById(R.id.textView)).getText().toString().contains("found"));
		scan.clickDone(null);
		assertEquals(MainActivity.class.getName(), shadowOf(scan).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void signUpWithAKnownEmailIsRefused() {
		Intent scanIntent = signUpTo(EMAIL);
		scanIntent.putExtra("start", "127.0.0.1").putExtra("end", "127.0.0.1");
		Robolectric.buildActivity(SignupScanActivity.class, scanIntent).setup();

		waitForDialog("already exists");
		assertNull(LocalSettings.getString("login_token", null));
	}

	@Test
	public void scanListsHostsWithServicesAndOpensThem() throws Exception {
		logIn();
		// Something listening on the ARD port of the scanned address.
		try (ServerSocket ard = new ServerSocket(3283, 5, InetAddress.getByName("127.0.0.1"))) {
			SubnetSelectActivity subnet = Robolectric.buildActivity(SubnetSelectActivity.class).setup().get();
			type(subnet, R.id.editIP, "127.0.0.1");
			type(subnet, R.id.editEnd, "127.0.0.1");
			shadowOf(subnet).clickMenuItem(R.id.action_start);
			Intent intent = shadowOf(subnet).getNextStartedActivity();
			assertTrue(intent.getBooleanExtra("localScan", false));

			SignupScanActivity scan = Robolectric.buildActivity(SignupScanActivity.class, intent).setup().get();
			ListView list = scan.findViewById(R.id.listView);
			waitFor("the host", () -> list.getAdapter().getCount() == 1);
			HostInfo host = (HostInfo) list.getAdapter().getItem(0);
			assertEquals("127.0.0.1", host.ipAddress);
			assertTrue(host.getServices().contains("ard"));

			list.performItemClick(null, 0, 0);
			Intent open = shadowOf(scan).getNextStartedActivityForResult().intent;
			assertEquals(HostInfoActivity.class.getName(), open.getComponent().getClassName());
			assertEquals(host.ipAddress, ((HostInfo) open.getSerializableExtra("Info")).ipAddress);
		}
	}

	@Test
	public void anIpv6PrefixGivesItsWholeMask() {
		logIn();
		SubnetSelectActivity subnet = Robolectric.buildActivity(SubnetSelectActivity.class).setup().get();
		type(subnet, R.id.editIP, "fe80::1");
		type(subnet, R.id.editPrefixLength, "64");
		assertEquals("ffff:ffff:ffff:ffff:0:0:0:0", ((TextView) subnet.findViewById(R.id.editSubnet)).getText().toString());
	}

	@Test
	public void theAgentScreenStopsLookingForAgentsOnceClosed() throws Exception {
		// A server of its own, that has no agent yet.
		VendorApiServer server = ownApiServer();
		TunnelManager.agentLoadTime = 0;
		ActivityController<SignupAgentActivity> screen = Robolectric.buildActivity(SignupAgentActivity.class).setup();
		waitFor("the first look for agents", () -> TunnelManager.agentLoadTime > 0);
		screen.pause().stop().destroy();

		// An agent shows up after the user left; the screen looked every five seconds.
		JsonObject agent = new JsonObject();
		agent.addProperty("AgentName", "Office");
		synchronized (server) {
			server.agents.add(agent);
		}
		long end = System.currentTimeMillis() + 6000;
		while (System.currentTimeMillis() < end) {
			idle();
			Thread.sleep(50);
		}
		assertEquals("Looking for a private network connector...", ((TextView) screen.get().findViewById(R.id.textView)).getText().toString());
		server.stop();
	}
}
