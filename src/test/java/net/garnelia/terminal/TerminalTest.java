package net.garnelia.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.hijamoya.keyboardview.Keyboard;
import com.hijamoya.keyboardview.KeyboardView;

import java.lang.reflect.Field;
import java.nio.file.Files;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.LocalSettings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** SSH and telnet terminals against the real servers, and the known hosts. */
public class TerminalTest extends AppTestBase {

	@Before
	public void servers() throws Exception {
		VmServers.ensure();
	}

	private Service service(String type, int port, String login, String password, String privateKey) {
		Service service = new Service();
		service.setProperty("type", type);
		service.setProperty("name", type + " test");
		service.setProperty("hostname", VmServers.HOST);
		service.setProperty("port", port);
		JsonObject item = new JsonObject();
		item.addProperty("type", privateKey == null ? "password" : "sshprivatekey");
		item.addProperty("authID", "auth-" + System.nanoTime());
		item.addProperty("login", login);
		if (password != null) item.addProperty("password", password);
		if (privateKey != null) item.addProperty("privatekey", privateKey);
		Keychain.keychain = new com.google.gson.JsonArray();
		Keychain.keychain.add(item);
		Keychain.saveItemForService(item, service);
		return service;
	}

	public static TerminalActivity open(Service service) {
		Intent intent = new Intent().putExtra("serverInfo", service);
		ActivityController<TerminalActivity> controller = Robolectric.buildActivity(TerminalActivity.class, intent).setup();
		// the activity connects half a second after it is created
		shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(500));
		return controller.get();
	}

	/** The text on the terminal's screen, line by line. */
	public static String screen(TerminalActivity activity) {
		try {
			VT100TextView view = activity.findViewById(R.id.textTerminal);
			Field f = VT100TextView.class.getDeclaredField("chars");
			f.setAccessible(true);
			StringBuilder s = new StringBuilder();
			synchronized (view) {
				for (char[] line : (char[][]) f.get(view)) s.append(new String(line).replaceAll("\\s+$", "")).append('\n');
			}
			return s.toString();
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static int grid(TerminalActivity activity, String field) {
		try {
			Field f = VT100TextView.class.getDeclaredField(field);
			f.setAccessible(true);
			return f.getInt(activity.findViewById(R.id.textTerminal));
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the key with this code on the keyboard the screen shows, as a finger would. */
	public static void tap(Activity activity, int code) {
		KeyboardView view = activity.findViewById(R.id.keyboardview);
		for (Keyboard.Key key : view.getKeyboard().getKeys()) {
			if (key.codes[0] != code) continue;
			float x = view.getPaddingLeft() + key.x + key.width / 2f, y = view.getPaddingTop() + key.y + key.height / 2f;
			long t = SystemClock.uptimeMillis();
			view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
			idle();
			return;
		}
		throw new AssertionError("no key " + code + " on the keyboard shown");
	}

	/** Waits for the scripts dialog's list and taps the row with this title. */
	public static void runScript(String title) {
		waitFor("the script \"" + title + "\" in the dialog", () -> {
			android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
			RecyclerView list = dialog == null ? null : dialog.findViewById(R.id.recyclerView);
			RecyclerView.ViewHolder row = list == null ? null : list.findViewHolderForAdapterPosition(0);
			if (row == null || !title.equals(((android.widget.TextView) row.itemView.findViewById(R.id.textView)).getText().toString())) return false;
			row.itemView.performClick();
			return true;
		});
	}

	/**
	 * The service saved under this name, once the app has sent it to the vendor API and read its list back
	 * (a list read that began before the upload would otherwise drop it for a moment, so the list is read again).
	 */
	public static Service saved(String name) {
		Service[] found = new Service[1];
		long[] readAgainAt = {System.currentTimeMillis() + 3000};
		waitFor("the service sent to the server", () -> {
			for (Service s : net.garnelia.services.ServiceStore.getServices(null))
				if (name.equals(s.getStringProperty("name")) && !s.getBooleanProperty("isDirty", false)) found[0] = s;
			// a list read that ended before the upload leaves it out or unsent until the next read
			if (found[0] == null && System.currentTimeMillis() > readAgainAt[0]) {
				readAgainAt[0] = System.currentTimeMillis() + 3000;
				net.garnelia.services.ServiceStore.forceRefresh();
			}
			return found[0] != null;
		});
		net.garnelia.services.ServiceStore.forceRefresh();
		waitFor("the service read back", () -> found[0].hasProperty("ModifiedDate"));
		return found[0];
	}

	/** Keeps the user's scripts on the vendor API stand-in. */
	public static void storeScripts(String json) {
		synchronized (api) {
			JsonObject setting = new JsonObject();
			setting.addProperty("name", "scripts");
			setting.addProperty("value", json);
			api.userSettings.computeIfAbsent(EMAIL, k -> new com.google.gson.JsonArray()).add(setting);
		}
		// as the app does at its start: the settings are read once and kept
		net.garnelia.utils.ServerSettings.fetchServerSettings();
	}

	private static void type(TerminalActivity activity, String text) {
		for (char c : text.toCharArray()) activity.inputText(String.valueOf(c));
	}

	/** An SSH session logged in with the password, its host key trusted when asked, at the shell prompt. */
	private TerminalActivity sshShell() {
		TerminalActivity activity = open(service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null));
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the shell prompt", () -> screen(activity).contains(VmServers.USER + "@"));
		return activity;
	}

	private static String knownHost() {
		return LocalSettings.getString("knownhost_" + VmServers.HOST + ":" + VmServers.SSH_PORT, null);
	}

	@Test
	public void sshAsksToTrustTheHostKeyThenRunsACommand() {
		logIn();
		LocalSettings.setString("knownhost_" + VmServers.HOST + ":" + VmServers.SSH_PORT, null);
		TerminalActivity activity = open(service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null));

		AlertDialog trust = waitForDialog("authenticity");
		trust.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the shell prompt", () -> screen(activity).contains(VmServers.USER + "@"));
		assertNotNull("the host key is kept", knownHost());

		type(activity, "echo sum-$((6*7))\n");
		waitFor("the command's output", () -> screen(activity).contains("sum-42"));
	}

	@Test
	public void sshLogsInWithAKeyFromTheKeychainAndAKnownHost() throws Exception {
		logIn();
		// first connection stores the host key
		TerminalActivity first = open(service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null));
		if (knownHost() == null) waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the first shell", () -> screen(first).contains(VmServers.USER + "@"));
		first.finish();

		String key = new String(Files.readAllBytes(new java.io.File(VmServers.DIR, "id_ed25519").toPath()));
		TerminalActivity activity = open(service("SSH", VmServers.SSH_PORT, VmServers.USER, null, key));
		waitFor("the shell prompt", () -> screen(activity).contains(VmServers.USER + "@"));
		assertNull("no question for a known host", latestDialogMessage());
		type(activity, "whoami\n");
		waitFor("whoami", () -> screen(activity).split(VmServers.USER).length > 2);
	}

	@Test
	public void sshWithAWrongPasswordIsTold() {
		logIn();
		TerminalActivity activity = open(service("SSH", VmServers.SSH_PORT, VmServers.USER, "wrong-password", null));
		waitFor("the answer", () -> {
			String m = latestDialogMessage();
			if (m != null && m.contains("authenticity")) ((AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// JSch's "Auth fail", or the server's "Too many authentication failures" when it gives up first
			return m != null && m.toLowerCase().contains("auth") && !m.contains("authenticity");
		});
		assertTrue(screen(activity).startsWith("Connecting..."));
	}

	@Test
	public void sshWithAChangedHostKeyWarnsAndRefusing() {
		logIn();
		LocalSettings.setString("knownhost_" + VmServers.HOST + ":" + VmServers.SSH_PORT, "0:1:2:3");
		open(service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null));
		AlertDialog warning = waitForDialog("HAS CHANGED");
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		waitForDialog("HostKey has been changed");
		assertEquals("the stored key stays", "0:1:2:3", knownHost());
	}

	@Test
	public void sshAsksAboutAHostKeptOnlyByItsKeysFirstBytes() {
		logIn();
		// an entry kept by an earlier version: the first 16 bytes, alike in every ssh-ed25519 key
		LocalSettings.setString("knownhost_" + VmServers.HOST + ":" + VmServers.SSH_PORT, "0:0:0:b:73:73:68:2d:65:64:32:35:35:31:39:0");
		open(service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null));
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the whole key kept", () -> knownHost().split(":").length > 16);
	}

	@Test
	public void aKeychainEntryHoldingOnlyAKeyAnswersThePasswordPrompt() {
		logIn();
		open(service("SSH", VmServers.SSH_PORT, VmServers.USER, null, null));
		JsonObject keyOnly = new JsonObject();
		keyOnly.addProperty("type", "sshprivatekey");
		keyOnly.addProperty("privatekey", "-----BEGIN OPENSSH PRIVATE KEY-----");
		Keychain.keychain.add(keyOnly);
		waitForDialog("authenticity").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the password prompt", () -> "Enter password:".equals(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		AlertDialog prompt = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		// the keychain's entries follow "Enter manually": the service's own login, then the key
		android.view.ViewGroup form = (android.view.ViewGroup) ((android.view.ViewGroup) prompt.findViewById(android.R.id.custom)).getChildAt(0);
		((android.widget.Spinner) form.getChildAt(0)).setSelection(2);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor("the failed log-in told", () -> latestDialogMessage() != null && latestDialogMessage().toLowerCase().contains("auth"));
	}

	@Test
	public void anAccentedCharacterReachesTheShellAsUtf8() {
		logIn();
		TerminalActivity activity = sshShell();
		type(activity, "echo reading-$((6*7)); read -r x; echo \"$x\" | od -An -tx1\n");
		waitFor("the read", () -> screen(activity).contains("reading-42"));
		type(activity, "\u00e9\n");
		waitFor("the bytes the shell read", () -> screen(activity).contains("c3 a9 0a"));
	}

	@Test
	public void theShellsExitClosesTheScreen() {
		logIn();
		TerminalActivity activity = sshShell();
		type(activity, "exit\n");
		waitForDialog("Connection closed");
	}

	@Test
	public void telnetLogsInAndRunsACommand() {
		logIn();
		TerminalActivity activity = open(service("Telnet", VmServers.TELNET_PORT, VmServers.USER, VmServers.PASSWORD, null));
		waitFor("the shell prompt", () -> screen(activity).contains(VmServers.USER + "@"));
		type(activity, "echo tel-$((6*7))\n");
		waitFor("the command's output", () -> screen(activity).contains("tel-42"));
	}

	@Test
	public void aTelnetServerIsAddedWithAKeychainLoginAndEditedAgain() {
		logIn();
		Service keyOwner = service("SSH", VmServers.SSH_PORT, VmServers.USER, VmServers.PASSWORD, null);
		AddTerminalActivity add = Robolectric.buildActivity(AddTerminalActivity.class, new Intent()).setup().get();
		((android.widget.Spinner) add.findViewById(R.id.spinnerConnectionType)).setSelection(1);
		((android.widget.EditText) add.findViewById(R.id.editDisplayName)).setText("Lab telnet");
		((android.widget.EditText) add.findViewById(R.id.editHostname)).setText(VmServers.HOST);
		((android.widget.EditText) add.findViewById(R.id.editPort)).setText("" + VmServers.TELNET_PORT);
		((android.widget.Spinner) add.findViewById(R.id.spinnerAuth)).setSelection(1);
		waitFor("the networks", () -> ((android.widget.Spinner) add.findViewById(R.id.spinnerAgent)).getSelectedItem() != null);
		shadowOf(add).clickMenuItem(R.id.action_save);
		assertTrue(add.isFinishing());

		Service saved = saved("Lab telnet");
		assertEquals("Telnet", saved.getStringProperty("type"));
		assertEquals(VmServers.TELNET_PORT, saved.getIntProperty("port"));
		assertEquals(Keychain.getItemId(keyOwner), Keychain.getItemId(saved));

		AddTerminalActivity edit = Robolectric.buildActivity(AddTerminalActivity.class, new Intent().putExtra("serverInfo", saved)).setup().get();
		assertEquals(1, ((android.widget.Spinner) edit.findViewById(R.id.spinnerConnectionType)).getSelectedItemPosition());
		assertEquals("" + VmServers.TELNET_PORT, ((android.widget.EditText) edit.findViewById(R.id.editPort)).getText().toString());
		assertEquals(1, ((android.widget.Spinner) edit.findViewById(R.id.spinnerAuth)).getSelectedItemPosition());
	}

	private static String storedScripts() {
		synchronized (api) {
			for (com.google.gson.JsonElement e : api.userSettings.getOrDefault(EMAIL, new com.google.gson.JsonArray()))
				if ("scripts".equals(e.getAsJsonObject().get("name").getAsString())) return e.getAsJsonObject().get("value").getAsString();
		}
		return null;
	}

	@Test
	public void aScriptIsSavedListedAndDeleted() {
		logIn();
		storeScripts("[]");
		NewScriptActivity add = Robolectric.buildActivity(NewScriptActivity.class, new Intent()).setup().get();
		((android.widget.EditText) add.findViewById(R.id.editTitle)).setText("Disk usage");
		((android.widget.EditText) add.findViewById(R.id.editText)).setText("df -h");
		shadowOf(add).clickMenuItem(R.id.action_save);
		waitForDialog("Saved script.");
		waitFor("the stored script", () -> storedScripts().contains("df -h"));

		ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
		waitFor("the list", () -> list.getScriptAdapter().getItemCount() == 1);
		assertEquals("Disk usage", list.getDisplayName(list.getScriptAdapter().getScripts().get(0).getAsJsonObject()));
		list.deleteScript(0);
		waitFor("the deletion", () -> "[]".equals(storedScripts()));
	}

	@Test
	public void specialKeysAndTheWindowSizeReachTheShell() {
		logIn();
		TerminalActivity activity = sshShell();

		// the shell's terminal has the size of the grid on the screen
		String size = grid(activity, "rows") + " " + grid(activity, "cols");
		type(activity, "stty size\n");
		waitFor("the size " + size, () -> screen(activity).contains("\n" + size + "\n"));

		type(activity, "read -r x; printf '<%q>\\n' \"$x\"\n");
		tap(activity, -7); // the function and cursor keys
		tap(activity, KeyEvent.KEYCODE_DPAD_UP);
		tap(activity, KeyEvent.KEYCODE_TAB);
		tap(activity, KeyEvent.KEYCODE_ESCAPE);
		tap(activity, KeyEvent.KEYCODE_CTRL_LEFT);
		type(activity, "a\n");
		waitFor("the keys as the shell read them", () -> screen(activity).contains("<$'\\E[A\\t\\E\\001'>"));

		// hiding the keyboard gives the terminal more rows, and the server is told
		int rows = grid(activity, "rows");
		tap(activity, -8);
		waitFor("more rows", () -> grid(activity, "rows") > rows);
		String bigger = grid(activity, "rows") + " " + grid(activity, "cols");
		type(activity, "until [ \"$(stty size)\" = \"" + bigger + "\" ]; do sleep 0.2; done; echo resized-$((6*7))\n");
		waitFor("the size " + bigger, () -> screen(activity).contains("resized-42"));
	}

	@Test
	public void aScriptIsRunFromTheTerminalsScriptsKey() {
		logIn();
		// A script saved with a blank title (JSON null) is listed by its first line.
		storeScripts("[{\"title\":null,\"script\":\"echo script-$((6*7))\\n\"}]");
		TerminalActivity activity = sshShell();
		tap(activity, -2);
		runScript("echo script-$((6*7))");
		waitFor("the script's output", () -> screen(activity).contains("script-42"));
	}

	@Test
	public void theScriptOpenedFromTheSortedListIsTheOneEdited() {
		logIn();
		storeScripts("[{\"title\":\"Zip logs\",\"script\":\"zip -r l.zip /var/log\"},{\"title\":\"Disk usage\",\"script\":\"df -h\"}]");
		ScriptListActivity list = Robolectric.buildActivity(ScriptListActivity.class).setup().get();
		waitFor("the sorted list", () -> list.recyclerView.findViewHolderForAdapterPosition(0) != null
				&& "Disk usage".equals(((android.widget.TextView) list.recyclerView.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.textView)).getText().toString()));
		list.recyclerView.findViewHolderForAdapterPosition(0).itemView.performClick();
		NewScriptActivity edit = Robolectric.buildActivity(NewScriptActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
		((android.widget.EditText) edit.findViewById(R.id.editText)).setText("df -hT");
		shadowOf(edit).clickMenuItem(R.id.action_save);
		waitFor("the edit in place", () -> storedScripts().equals("[{\"title\":\"Zip logs\",\"script\":\"zip -r l.zip /var/log\"},{\"title\":\"Disk usage\",\"script\":\"df -hT\"}]"));
	}

	@Test
	public void knownHostsAreListedAndRemoved() {
		logIn();
		LocalSettings.setString("knownhost_server.example:22", "aa:bb");
		KnownHostsActivity activity = Robolectric.buildActivity(KnownHostsActivity.class).setup().get();
		ListView list = activity.findViewById(R.id.listView);
		assertEquals(1, list.getAdapter().getCount());
		android.view.View row = list.getAdapter().getView(0, null, list);
		assertEquals("server.example:22", ((android.widget.TextView) row.findViewById(R.id.text1)).getText().toString());
		row.findViewById(R.id.buttonDelete).performClick();
		waitForDialog("server.example:22").getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(LocalSettings.getString("knownhost_server.example:22", null));
		assertEquals(0, ((ListView) activity.findViewById(R.id.listView)).getAdapter().getCount());
	}

	@Test
	public void aHostKeyQuestionAfterTheScreenWasLeftIsAnsweredNo() throws Exception {
		KnownHostsActivity activity = Robolectric.buildActivity(KnownHostsActivity.class).setup().get();
		activity.finish();
		java.util.concurrent.FutureTask<Boolean> check = new java.util.concurrent.FutureTask<>(() -> activity.acceptKey("server.example", 22, "ssh-ed25519", new byte[] { 1, 2 }));
		new Thread(check).start();
		waitFor("the connecting thread to go on", check::isDone);
		assertEquals(false, check.get());
		assertNull(LocalSettings.getString("knownhost_server.example:22", null));
	}
}
