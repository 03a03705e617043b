package net.garnelia.remotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.terminal.KnownHostsActivity;
import net.garnelia.terminal.TerminalTest;
import net.garnelia.terminal.VmServers;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;

/** A VNC session against x11vnc on Xvfb; an RDP session through Debian's FreeRDP against xrdp. */
public class RemoteDesktopTest extends AppTestBase {

	private static Service service(String type, String hostname, int port, String login, String password) {
		Service service = new Service();
		service.setProperty("type", type);
		service.setProperty("name", type + " test");
		service.setProperty("hostname", hostname);
		service.setProperty("port", port);
		JsonObject item = new JsonObject();
		item.addProperty("type", "password");
		item.addProperty("authID", "auth-" + System.nanoTime());
		item.addProperty("login", login);
		item.addProperty("password", password);
		Keychain.keychain = new JsonArray();
		Keychain.keychain.add(item);
		Keychain.saveItemForService(item, service);
		return service;
	}

	private static RemoteDesktopActivity open(Service service) {
		return Robolectric.buildActivity(RemoteDesktopActivity.class, new Intent().putExtra("serverInfo", service)).setup().get();
	}

	private static int colours(Bitmap bitmap) {
		Set<Integer> seen = new HashSet<>();
		for (int y = 0; y < bitmap.getHeight(); y += 7)
			for (int x = 0; x < bitmap.getWidth(); x += 7) seen.add(bitmap.getPixel(x, y) & 0xffffff);
		return seen.size();
	}

	@Test
	public void vncSessionShowsTheServersScreen() throws Exception {
		VmServers.ensure();
		logIn();
		RemoteDesktopActivity activity = open(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD));
		// Xvfb's root window shows its weave pattern, so a screen that arrived has more than one colour
		waitFor("the server's screen", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		assertEquals(800, activity.screenView.width);
		assertEquals(600, activity.screenView.height);
		activity.screenView.connection.sendMouseDown(10, 10, 1);
		activity.screenView.connection.sendMouseUp(10, 10, 1);
		activity.screenView.connection.sendChar('a');
		activity.screenView.connection.close();
		waitForDialog("Connection has ended.");
	}

	private static void select(android.widget.Spinner spinner, String authID) {
		for (int i = 1; i < spinner.getAdapter().getCount(); i++)
			if (authID.equals(((JsonObject) spinner.getAdapter().getItem(i)).get("authID").getAsString())) spinner.setSelection(i);
	}

	@Test
	public void aVncServerAddedBehindAnSshTunnelShowsItsScreen() throws Exception {
		VmServers.ensure();
		logIn();
		String vncAuth = Keychain.getItemId(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD));
		JsonObject ssh = new JsonObject();
		ssh.addProperty("type", "password");
		ssh.addProperty("authID", "ssh-" + System.nanoTime());
		ssh.addProperty("login", VmServers.USER);
		ssh.addProperty("password", VmServers.PASSWORD);
		Keychain.keychain.add(ssh);

		AddVNCActivity add = Robolectric.buildActivity(AddVNCActivity.class, new Intent()).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Tunnelled desktop");
		((EditText) add.findViewById(R.id.editHostname)).setText(VmServers.HOST);
		((EditText) add.findViewById(R.id.editPort)).setText("" + VmServers.VNC_PORT);
		select(add.findViewById(R.id.spinnerAuth), vncAuth);
		((Switch) add.findViewById(R.id.switchSSHTunnel)).setChecked(true);
		((EditText) add.findViewById(R.id.editSSHHostname)).setText(VmServers.HOST);
		((EditText) add.findViewById(R.id.editSSHPort)).setText("" + VmServers.SSH_PORT);
		select(add.findViewById(R.id.spinnerSSHAuth), ssh.get("authID").getAsString());
		waitFor("the networks", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());
		Service saved = TerminalTest.saved("Tunnelled desktop");

		RemoteDesktopActivity activity = open(saved);
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the server's screen through the tunnel", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		activity.screenView.connection.close();

		// the accepted key is kept as the terminal's SSH keeps it, and the next session asks nothing
		String knownHost = "knownhost_" + VmServers.HOST + ":" + VmServers.SSH_PORT;
		byte[] key = java.util.Base64.getDecoder().decode(new String(java.nio.file.Files.readAllBytes(new java.io.File(VmServers.DIR, "ssh_host_rsa_key.pub").toPath())).split(" ")[1]);
		StringBuilder hex = new StringBuilder();
		for (byte b : key) hex.append(hex.length() == 0 ? "" : ":").append(Integer.toString(b & 0xff, 16));
		assertEquals("the hex of the whole key", hex.toString(), LocalSettings.getString(knownHost, null));
		RemoteDesktopActivity again = open(saved);
		waitFor("the screen again", () -> again.screenView.bitmapBuffer != null && colours(again.screenView.bitmapBuffer) > 1);
		assertNull("no question for a known host", latestDialogMessage());
		again.screenView.connection.close();

		// a key other than the one kept is questioned, and refusing it ends the session
		LocalSettings.setString(knownHost, "0:1:2:3");
		open(saved);
		waitForDialog("has changed").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForDialog("SSH Error");

		// removed from the known hosts, the key is asked about again
		KnownHostsActivity hosts = Robolectric.buildActivity(KnownHostsActivity.class).setup().get();
		ListView list = hosts.findViewById(R.id.listView);
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals(VmServers.HOST + ":" + VmServers.SSH_PORT, ((android.widget.TextView) row.findViewById(R.id.text1)).getText().toString());
		row.findViewById(R.id.buttonDelete).performClick();
		waitForDialog("Are you sure").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertNull(LocalSettings.getString(knownHost, null));
		open(saved);
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

		AddVNCActivity edit = Robolectric.buildActivity(AddVNCActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		assertTrue(((Switch) edit.findViewById(R.id.switchSSHTunnel)).isChecked());
		assertEquals(VmServers.HOST, ((EditText) edit.findViewById(R.id.editSSHHostname)).getText().toString());
		assertEquals("" + VmServers.SSH_PORT, ((EditText) edit.findViewById(R.id.editSSHPort)).getText().toString());
		assertEquals(ssh.get("authID").getAsString(), ((JsonObject) ((android.widget.Spinner) edit.findViewById(R.id.spinnerSSHAuth)).getSelectedItem()).get("authID").getAsString());
	}

	@Test
	public void aVncTunnelLogsInToSshWithAKeyFromTheKeychain() throws Exception {
		VmServers.ensure();
		logIn();
		Service vnc = service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD);
		JsonObject key = new JsonObject();
		key.addProperty("type", "sshprivatekey");
		key.addProperty("authID", "key-" + System.nanoTime());
		key.addProperty("login", VmServers.USER);
		key.addProperty("privatekey", new String(java.nio.file.Files.readAllBytes(new java.io.File(VmServers.DIR, "id_rsa").toPath())));
		Keychain.keychain.add(key);
		// the tunnel as AddVNCActivity keeps it
		vnc.setProperty("termWidth", 1);
		vnc.setProperty("token", VmServers.HOST);
		vnc.setProperty("termBackgroundColor", VmServers.SSH_PORT);
		vnc.setProperty("sshAuthID", key.get("authID").getAsString());

		RemoteDesktopActivity activity = open(vnc);
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the server's screen through the tunnel", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		activity.screenView.connection.close();
	}

	@Test
	public void aVncSessionThroughAnAgentTunnelShowsTheScreen() throws Exception {
		VmServers.ensure();
		relay();
		logIn();
		activateAgent("Lab", "BOX-7");

		Service vnc = service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD);
		vnc.setProperty("Agent", "Lab");
		RemoteDesktopActivity activity = open(vnc);
		waitFor("the server's screen through the agent", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		assertTrue(relay().connections.contains("Lab " + VmServers.HOST + ":" + VmServers.VNC_PORT));
		activity.screenView.connection.close();
	}

	@Test
	public void anArdServerIsAddedOpenedAndEditedAgain() throws Exception {
		VmServers.ensure();
		logIn();
		String auth = Keychain.getItemId(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD));
		AddARDActivity add = Robolectric.buildActivity(AddARDActivity.class, new Intent()).setup().get();
		((EditText) add.findViewById(R.id.editDisplayName)).setText("Studio Mac");
		((EditText) add.findViewById(R.id.editHostname)).setText(VmServers.HOST);
		((EditText) add.findViewById(R.id.editPort)).setText("" + VmServers.VNC_PORT);
		select(add.findViewById(R.id.spinnerAuth), auth);
		waitFor("the networks", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());
		Service saved = TerminalTest.saved("Studio Mac");
		assertEquals("ard", saved.getStringProperty("type"));

		// the server offers VNC authentication, which the ARD session answers from the keychain
		RemoteDesktopActivity activity = open(saved);
		waitFor("the Mac's screen", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		activity.screenView.connection.close();

		AddARDActivity edit = Robolectric.buildActivity(AddARDActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		assertEquals(VmServers.HOST, ((EditText) edit.findViewById(R.id.editHostname)).getText().toString());
		assertEquals("" + VmServers.VNC_PORT, ((EditText) edit.findViewById(R.id.editPort)).getText().toString());
		assertEquals(auth, ((JsonObject) ((android.widget.Spinner) edit.findViewById(R.id.spinnerAuth)).getSelectedItem()).get("authID").getAsString());
	}

	@Test
	public void vncWithAWrongPasswordIsTold() throws Exception {
		VmServers.ensure();
		logIn();
		open(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", "not-the-password"));
		waitForDialog("Authentication failed");
	}

	@Test
	public void aVncConsoleSetToRetryReachesItsServerOnceItListens() throws Exception {
		logIn();
		int port;
		try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// as the iDRAC console opens it while the iDRAC's VNC server is still starting
		Service vnc = service("vnc", "localhost", port, "", VmServers.VNC_PASSWORD);
		vnc.setProperty("retry", true);
		open(vnc);
		Thread.sleep(5000);
		try (java.net.ServerSocket server = new java.net.ServerSocket(port)) {
			server.setSoTimeout(10000);
			server.accept().close();
		}
	}

	/** What reached the RDP session's desktop since the log was as long as from (xev's lines, in vm-servers.sh). */
	private static String rdpEvents(int from) {
		try {
			byte[] log = java.nio.file.Files.readAllBytes(new java.io.File(VmServers.DIR, "rdp-events.log").toPath());
			return new String(log, from, log.length - from);
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static RemoteDesktopActivity openRdp(String password) {
		Service rdp = service("windows", VmServers.HOST, VmServers.RDP_PORT, VmServers.USER, password);
		rdp.setProperty("termWidth", 1); // 800x600
		return open(rdp);
	}

	@Test
	public void rdpSessionShowsTheServersDesktopAndTakesKeysAndClicks() throws Exception {
		VmServers.ensure();
		logIn();
		int from = rdpEvents(0).length();
		RemoteDesktopActivity activity = openRdp(VmServers.PASSWORD);
		// the session's desktop is black with the white window of the client that logs what reaches it, so a desktop
		// that arrived, ready for keys and clicks, has more than one colour
		waitFor("the server's desktop", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		assertEquals(800, activity.screenView.width);
		activity.screenView.connection.sendMouseDown(100, 100, 1);
		activity.screenView.connection.sendMouseUp(100, 100, 1);
		activity.screenView.connection.sendChar('x');
		waitFor("the click and the key on the desktop", () -> rdpEvents(from).contains("ButtonPress") && rdpEvents(from).contains("root:(100,100)")
				&& rdpEvents(from).contains("(keysym 0x78, x)"));
		activity.screenView.connection.close();
		waitForDialog("Disconnected!");
	}

	@Test
	public void rdpWithAWrongPasswordIsRefusedByTheServer() throws Exception {
		VmServers.ensure();
		logIn();
		RemoteDesktopActivity activity = openRdp("not-the-password");
		// xrdp's sesman asks PAM, and on a refusal xrdp ends the connection before any desktop is shown
		waitForDialog("Disconnected!");
		assertTrue(activity.screenView.bitmapBuffer == null || colours(activity.screenView.bitmapBuffer) == 1);

		Service nowhere = service("windows", VmServers.HOST, 1, VmServers.USER, VmServers.PASSWORD);
		nowhere.setProperty("termWidth", 1);
		open(nowhere);
		waitForDialog("Authentication failed!");
	}

	@Test
	public void theSessionsKeyboardAndAScriptTypeIntoIt() throws Exception {
		VmServers.ensure();
		logIn();
		TerminalTest.storeScripts("[{\"title\":\"Greeting\",\"script\":\"Hi\\n\"}]");
		int from = rdpEvents(0).length();
		RemoteDesktopActivity activity = openRdp(VmServers.PASSWORD);
		waitFor("the server's desktop", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);

		TerminalTest.tap(activity, -43); // C-A-D
		waitFor("Ctrl, Alt and Del", () -> rdpEvents(from).contains("Control_L") && rdpEvents(from).contains("Alt_L") && rdpEvents(from).contains("Delete"));
		TerminalTest.tap(activity, -2);
		TerminalTest.runScript("Greeting");
		// the capital arrives under Shift, and the line end presses Return
		waitFor("the script's H, i and Return", () -> rdpEvents(from).contains("(keysym 0x48, H)") && rdpEvents(from).contains("(keysym 0x69, i)")
				&& rdpEvents(from).contains("(keysym 0xff0d, Return)"));
		activity.screenView.connection.close();
	}

	@Test
	public void aLongPressDragsTheCursorWhereTheFingerGoesInDirectCursorMode() throws Exception {
		VmServers.ensure();
		logIn();
		LocalSettings.setBoolean("cursorMovement", true);
		RemoteDesktopActivity activity = open(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", VmServers.VNC_PASSWORD));
		waitFor("the server's screen", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		RemoteDesktopScreenView screen = activity.screenView;
		long down = SystemClock.uptimeMillis();
		screen.scrollView.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 40, 40, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + ViewConfiguration.getTapTimeout()));
		assertTrue(screen.dragging);
		screen.scrollView.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 140, 90, 0));
		// the screen has zoomed to fit meanwhile; the cursor is under the finger
		assertEquals((int) (140 / screen.scaleFactor), screen.cursor_x);
		assertEquals((int) (90 / screen.scaleFactor), screen.cursor_y);
		screen.connection.close();
	}

	@Test
	public void capitalsTypedWithShiftHeldAllArriveAsCapitals() throws Exception {
		VmServers.ensure();
		logIn();
		int from = rdpEvents(0).length();
		RemoteDesktopActivity activity = openRdp(VmServers.PASSWORD);
		waitFor("the server's desktop", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		int shift = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, 0, shift));
		for (int key : new int[] {KeyEvent.KEYCODE_O, KeyEvent.KEYCODE_K}) {
			activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, key, 0, shift));
			activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, key, 0, shift));
		}
		activity.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0, 0));
		waitFor("O and K", () -> rdpEvents(from).contains("(keysym 0x4f, O)") && rdpEvents(from).contains("(keysym 0x4b, K)"));
		activity.screenView.connection.close();
	}
}
