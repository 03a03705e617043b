package net.garnelia.remotedesktop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.EditText;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.HashSet;
import java.util.Set;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.terminal.VmServers;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Issue 20: a VNC session against x11vnc on Xvfb, and an RDP session through FreeRDP's stand-in. */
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
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());
		Service saved = null;
		for (Service s : ServiceStore.getServices(null))
			if ("Tunnelled desktop".equals(s.getStringProperty("name"))) saved = s;

		RemoteDesktopActivity activity = open(saved);
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the server's screen through the tunnel", () -> activity.screenView.bitmapBuffer != null && colours(activity.screenView.bitmapBuffer) > 1);
		activity.screenView.connection.close();
	}

	@Test
	public void vncWithAWrongPasswordIsTold() throws Exception {
		VmServers.ensure();
		logIn();
		open(service("vnc", VmServers.HOST, VmServers.VNC_PORT, "", "not-the-password"));
		waitForDialog("Authentication failed");
	}

	@Test
	public void rdpSessionShowsTheDesktopAndTakesKeysAndClicks() {
		logIn();
		RemoteDesktopActivity activity = open(service("windows", "rdp.example", 3389, "Administrator", "secret"));
		waitFor("the desktop", () -> activity.screenView.bitmapBuffer != null && activity.screenView.bitmapBuffer.getPixel(100, 100) != 0);
		int desktop = activity.screenView.bitmapBuffer.getPixel(100, 100);
		activity.screenView.connection.sendMouseDown(100, 100, 1);
		activity.screenView.connection.sendMouseUp(100, 100, 1);
		waitFor("the click", () -> activity.screenView.bitmapBuffer.getPixel(100, 100) != desktop);
		activity.screenView.connection.sendChar('x');
		waitFor("the key", () -> activity.screenView.bitmapBuffer.getPixel(2, 2) != desktop);
		assertNotEquals(desktop, activity.screenView.bitmapBuffer.getPixel(100, 100));
		activity.screenView.connection.close();
		waitForDialog("Disconnected!");
	}
}
