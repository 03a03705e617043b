package net.garnelia.keychain;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import net.garnelia.AppTestBase;
import net.garnelia.R;
import net.garnelia.utils.LocalSettings;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The keychain list and its editors, kept encrypted on the server. */
public class KeychainTest extends AppTestBase {

	private String email;

	private String storedOnServer() {
		JsonArray settings = api.userSettings.get(email);
		if (settings == null) return null;
		for (JsonElement e : settings)
			if (e.getAsJsonObject().get("name").getAsString().equals("keychain")) return e.getAsJsonObject().get("value").getAsString();
		return null;
	}

	private static EditText firstEditText(View view) {
		if (view instanceof EditText) return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText found = firstEditText(((ViewGroup) view).getChildAt(i));
				if (found != null) return found;
			}
		return null;
	}

	@Test
	public void addEditAndDeleteAPasswordItem() {
		email = logInNewAccount();
		KeychainActivity list = Robolectric.buildActivity(KeychainActivity.class, new Intent(context, KeychainActivity.class)).setup().get();
		waitFor("the keychain to load", () -> Keychain.keychain != null);

		// Add: the type chooser opens the password editor.
		list.showAdd();
		ShadowAlertDialog chooser = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		chooser.clickOnItem(0);
		idle();
		Intent editIntent = shadowOf(list).getNextStartedActivityForResult().intent;
		assertEquals(KeychainEditPasswordActivity.class.getName(), editIntent.getComponent().getClassName());
		KeychainEditPasswordActivity edit = Robolectric.buildActivity(KeychainEditPasswordActivity.class, editIntent).setup().get();
		((EditText) edit.findViewById(R.id.editName)).setText("Router");
		((EditText) edit.findViewById(R.id.editLogin)).setText("admin");
		((EditText) edit.findViewById(R.id.editPassword)).setText("s3cret");
		assertTrue(shadowOf(edit).clickMenuItem(R.id.action_save));
		assertTrue(edit.isFinishing());
		assertEquals(1, Keychain.keychain.size());

		// Saved on the server, encrypted.
		waitFor("the keychain on the server", () -> storedOnServer() != null && storedOnServer().length() > 0);
		assertFalse(storedOnServer().contains("s3cret"));
		assertFalse(storedOnServer().contains("admin"));

		// Another device (nothing local) gets the item back from the server.
		Keychain.keychain = null;
		LocalSettings.setString("keychain", null);
		Keychain.forceLoadKeychain();
		JsonObject item = Keychain.keychain.get(0).getAsJsonObject();
		assertEquals("admin", item.get("login").getAsString());
		assertEquals("s3cret", item.get("password").getAsString());

		// Edit the item the list opens (by index), then delete it.
		Intent openIntent = new Intent(context, KeychainEditPasswordActivity.class).putExtra("keychainItem", 0);
		KeychainEditPasswordActivity edit2 = Robolectric.buildActivity(KeychainEditPasswordActivity.class, openIntent).setup().get();
		assertEquals("Router", ((EditText) edit2.findViewById(R.id.editName)).getText().toString());
		assertTrue(shadowOf(edit2).clickMenuItem(R.id.action_delete));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, Keychain.keychain.size());
	}

	private void set(android.app.Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	@Test
	public void anItemSavedWhileTheKeychainReloadsStays() {
		email = logInNewAccount();
		Keychain.keychain = new JsonArray();
		JsonObject first = new JsonObject();
		first.addProperty("type", "password");
		first.addProperty("login", "root");
		Keychain.saveToKeychain(first, null);
		waitFor("the first item on the server", () -> LocalSettings.getString("keychain", "").equals(storedOnServer()));

		// The editor's upload is held under way while the keychain loads again (the list's refresh, a services reload).
		api.settingsUploads = new java.util.concurrent.CountDownLatch(1);
		try {
			KeychainEditPasswordActivity edit = Robolectric.buildActivity(KeychainEditPasswordActivity.class, new Intent(context, KeychainEditPasswordActivity.class)).setup().get();
			set(edit, R.id.editLogin, "admin");
			set(edit, R.id.editPassword, "s3cret");
			shadowOf(edit).clickMenuItem(R.id.action_save);
			Keychain.forceLoadKeychain();
			assertEquals(2, Keychain.keychain.size());
		} finally {
			api.settingsUploads.countDown();
			api.settingsUploads = null;
		}
		waitFor("the upload", () -> LocalSettings.getString("keychain", "").equals(storedOnServer()));
		Keychain.forceLoadKeychain();
		assertEquals(2, Keychain.keychain.size());
	}

	@Test
	public void sshKeyAwsAndSnmpEditorsSaveTheirTypes() {
		email = logInNewAccount();
		Keychain.keychain = new JsonArray();

		KeychainEditSSHKeyActivity ssh = Robolectric.buildActivity(KeychainEditSSHKeyActivity.class, new Intent(context, KeychainEditSSHKeyActivity.class)).setup().get();
		set(ssh, R.id.editLogin, "deploy");
		set(ssh, R.id.editText2, "-----BEGIN RSA PRIVATE KEY-----\nProc-Type: 4,ENCRYPTED\nabc\n-----END RSA PRIVATE KEY-----");
		shadowOf(ssh).clickMenuItem(R.id.action_save);
		waitForDialog("You must enter a private key password!");
		set(ssh, R.id.editPassword, "phrase");
		shadowOf(ssh).clickMenuItem(R.id.action_save);
		assertTrue(ssh.isFinishing());

		KeychainEditAWSActivity aws = Robolectric.buildActivity(KeychainEditAWSActivity.class, new Intent(context, KeychainEditAWSActivity.class)).setup().get();
		set(aws, R.id.editAccessKey, "AKIAEXAMPLE");
		set(aws, R.id.editSecretKey, "secret");
		shadowOf(aws).clickMenuItem(R.id.action_save);
		assertTrue(aws.isFinishing());

		KeychainEditSNMPActivity snmp = Robolectric.buildActivity(KeychainEditSNMPActivity.class, new Intent(context, KeychainEditSNMPActivity.class)).setup().get();
		set(snmp, R.id.editCommunity, "public");
		shadowOf(snmp).clickMenuItem(R.id.action_save);
		assertTrue(snmp.isFinishing());

		java.util.List<String> types = new java.util.ArrayList<>();
		for (JsonElement e : Keychain.keychain) types.add(e.getAsJsonObject().get("type").getAsString());
		// Sorted by type in the keychain's order.
		assertEquals(java.util.Arrays.asList("sshprivatekey", "aws", "snmp"), types);
		assertEquals("phrase", Keychain.keychain.get(0).getAsJsonObject().get("password").getAsString());
		assertEquals(2, Keychain.keychain.get(2).getAsJsonObject().get("version").getAsInt());
	}

	@Test
	public void revealingASavedPasswordNeedsTheAccountPassword() {
		email = logInNewAccount();
		Keychain.keychain = new JsonArray();
		JsonObject item = new JsonObject();
		item.addProperty("authID", "0123456789abcdef0123456789abcdef-1");
		item.addProperty("type", "password");
		item.addProperty("login", "root");
		item.addProperty("password", "hidden");
		Keychain.keychain.add(item);

		KeychainEditPasswordActivity edit = Robolectric.buildActivity(KeychainEditPasswordActivity.class,
				new Intent(context, KeychainEditPasswordActivity.class).putExtra("keychainItem", 0)).setup().get();
		EditText password = edit.findViewById(R.id.editPassword);

		edit.clickShowPassword(null);
		AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		firstEditText(prompt.getWindow().getDecorView()).setText("wrong password");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitForDialog("Incorrect password");
		assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, password.getInputType());

		edit.clickShowPassword(null);
		prompt = (AlertDialog) ShadowDialog.getLatestDialog();
		firstEditText(prompt.getWindow().getDecorView()).setText(PASSWORD);
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		waitFor("the password to show", () -> password.getInputType() == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD));
	}

	@Test
	public void aKeychainFromAnotherKeyIsNotOpened() {
		email = logInNewAccount();
		Keychain.keychain = new JsonArray();
		JsonObject item = new JsonObject();
		item.addProperty("authID", "x");
		item.addProperty("type", "password");
		item.addProperty("password", "p");
		Keychain.keychain.add(item);
		Keychain.saveKeychain();
		assertNotNull(LocalSettings.getString("keychain", null));

		// The same user logged in with another password has another key: nothing decrypts.
		logIn(email, "another password");
		Keychain.forceLoadKeychain();
		assertEquals(1, Keychain.keychain.size());
		Keychain.keychain = null;
		Keychain.forceLoadKeychain();
		assertEquals(0, Keychain.keychain.size());
	}
}
