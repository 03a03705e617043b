package net.garnelia.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.concurrent.CountDownLatch;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.ServerSettings;

/**
 * The user's saved credentials. The list is kept encrypted with the key made from the account
 * password and e-mail ("kc"), in the user setting "keychain" on the API server and in a local copy.
 * Items carry authID, type, name and the fields of their type.
 */
public class Keychain {
	private static final String LOG_TAG = "Keychain";

	public static final String[] TYPES = { "password", "sshprivatekey", "aws", "snmp" };
	public static final String[] TYPE_NAMES = { "Password", "SSH Key", "AWS Access Keys", "SNMP" };
	public static final int[] TYPE_ICONS = { R.drawable.keychain_showpw, R.drawable.services_ssh, R.drawable.amazon_aws, R.drawable.monitoring_snmp };

	/** The loaded items; null until the first load. */
	public static JsonArray keychain;
	/** The last save, until a load finds it on the server. */
	private static volatile String uploading;
	/** Screens handed their service's linked item; true once a message followed it (BaseActivity.showMessage): the log-in failed; gone once the status ended (BaseActivity.hideStatus): it succeeded. */
	public static final Map<Activity, Boolean> handedOut = Collections.synchronizedMap(new WeakHashMap<>());

	/** Called with the item chosen or entered; save is true when the user asked to keep a new one. */
	public interface KeychainListener {
		void onSelected(JsonObject item, boolean save);
		void onCancel();
	}

	//----------------------------------------------------------------------------------------------
	// Keys and encryption

	/** The keychain key of an account: PBKDF2 of the password, salted with the e-mail. */
	public static byte[] generateEncKey(String password, String email) {
		try {
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), email.getBytes("UTF-8"), 10000, 256);
			return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(spec).getEncoded();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** AES-CBC with a random IV, which leads the result. */
	public static byte[] encrypt(byte[] key, byte[] data) throws Exception {
		byte[] iv = new byte[16];
		new SecureRandom().nextBytes(iv);
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		byte[] encrypted = cipher.doFinal(data);
		byte[] result = new byte[iv.length + encrypted.length];
		System.arraycopy(iv, 0, result, 0, iv.length);
		System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
		return result;
	}

	public static byte[] decrypt(byte[] key, byte[] data) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return cipher.doFinal(data, 16, data.length - 16);
	}

	private static byte[] getKey(String pref) {
		String kc = LocalSettings.getString(pref, null);
		return kc == null ? null : Base64.decode(kc, Base64.NO_WRAP);
	}

	/** True when the password makes the key stored at login. */
	public static boolean isAccountPassword(String password) {
		String email = LocalSettings.getString("login_email", null);
		byte[] key = getKey("kc");
		if (email == null || key == null || password == null) return false;
		if (Arrays.equals(key, generateEncKey(password, email.toLowerCase(Locale.ROOT)))) return true;
		byte[] upper = getKey("kcUpperCase");
		return upper != null && Arrays.equals(upper, generateEncKey(password, email));
	}

	/** Asks for the account password; the runnable runs on the main thread when it is right. */
	public static void verifyPassword(final BaseActivity activity, final Runnable onVerified) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final EditText editPassword = new EditText(activity);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
				editPassword.setHint("Password");
				new AlertDialog.Builder(activity)
						.setTitle("Please enter your password")
						.setView(editPassword)
						.setPositiveButton("OK", (dialog, which) -> {
							if (isAccountPassword(editPassword.getText().toString()))
								onVerified.run();
							else
								activity.showMessage("Incorrect password");
						})
						.setNegativeButton("CANCEL", null)
						.show();
			}
		});
	}

	//----------------------------------------------------------------------------------------------
	// Loading and saving

	/** Loads the keychain in the background; the runnable (if any) runs after, on that thread. */
	public static void loadKeychain(final Runnable onLoaded) {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				forceLoadKeychain();
				if (onLoaded != null) onLoaded.run();
			}
		});
	}

	/** Loads the keychain now from the server, else from the local copy. Blocks. */
	public static void forceLoadKeychain() {
		String stored = null;
		if (LocalSettings.getString("login_token", null) != null)
			stored = ServerSettings.get("keychain", true);
		// until the server answers the last save (still the local copy), its upload is under way: the list in hand stays
		String saving = uploading;
		if (keychain != null && saving != null && saving.equals(LocalSettings.getString("keychain", null)) && !saving.equals(stored)) return;
		uploading = null;
		if (stored != null && stored.length() > 0)
			LocalSettings.setString("keychain", stored);
		else
			stored = LocalSettings.getString("keychain", null);

		JsonArray loaded = null;
		if (stored != null && stored.length() > 0) {
			byte[] data = Base64.decode(stored, Base64.NO_WRAP);
			for (String pref : new String[] { "kc", "kcUpperCase" }) {
				byte[] key = getKey(pref);
				if (key == null) continue;
				try {
					loaded = JsonParser.parseString(new String(decrypt(key, data), "UTF-8")).getAsJsonArray();
					break;
				} catch (Exception e) {
					Log.w(LOG_TAG, "Keychain does not open with " + pref + ": " + e);
				}
			}
		}
		keychain = loaded != null ? loaded : (keychain != null ? keychain : new JsonArray());
		sort();
	}

	/** Encrypts the keychain and stores it locally and on the server. */
	public static void saveKeychain() {
		if (keychain == null) return;
		byte[] key = getKey("kc");
		if (key == null) {
			Log.w(LOG_TAG, "No keychain key; not saved");
			return;
		}
		try {
			String stored = Base64.encodeToString(encrypt(key, keychain.toString().getBytes("UTF-8")), Base64.NO_WRAP);
			LocalSettings.setString("keychain", stored);
			uploading = stored;
			ServerSettings.set("keychain", stored);
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
	}

	/** Orders the items by type, then display name. */
	public static void sort() {
		if (keychain == null) return;
		List<JsonElement> items = new ArrayList<>();
		for (JsonElement item : keychain) items.add(item);
		items.sort((a, b) -> {
			JsonObject o1 = a.getAsJsonObject(), o2 = b.getAsJsonObject();
			int t = ITmanUtils.indexOf(TYPES, ITmanUtils.getStringValue(o1, "type")) - ITmanUtils.indexOf(TYPES, ITmanUtils.getStringValue(o2, "type"));
			return t != 0 ? t : getDisplayName(o1).compareToIgnoreCase(getDisplayName(o2));
		});
		for (int i = 0; i < items.size(); i++) keychain.set(i, items.get(i));
	}

	//----------------------------------------------------------------------------------------------
	// Items

	public static JsonObject getItem(String authID) {
		if (keychain == null || authID == null) return null;
		for (JsonElement element : keychain) {
			JsonObject item = element.getAsJsonObject();
			if (authID.equals(ITmanUtils.getStringValue(item, "authID"))) return item;
		}
		return null;
	}

	/** The item linked to the service, or null. */
	public static JsonObject getItem(Service service) {
		return service == null ? null : getItem(service.getStringProperty("authID"));
	}

	/** The authID of the item linked to the service, or null when it links none that exists. */
	public static String getItemId(Service service) {
		JsonObject item = getItem(service);
		return item == null ? null : item.get("authID").getAsString();
	}

	/** Links the service to the item; null (or an item without authID) removes the link. */
	public static void saveItemForService(JsonObject item, Service service) {
		if (item == null || !item.has("authID"))
			service.setProperty("authID", (String) null);
		else
			service.setProperty("authID", item.get("authID").getAsString());
	}

	/** Adds a newly entered item to the keychain and links the service to it. */
	public static void saveToKeychain(JsonObject item, Service service) {
		if (item == null || ServerSettings.companyAccessControl("preventSavingCredentials", false)) return;
		if (keychain == null) keychain = new JsonArray();
		if (!item.has("authID")) item.addProperty("authID", UUID.randomUUID().toString());
		if (getItem(item.get("authID").getAsString()) == null) {
			keychain.add(item);
			sort();
			saveKeychain();
		}
		if (service != null) {
			saveItemForService(item, service);
			net.garnelia.services.ServiceStore.save(service);
		}
	}

	/** Sets the monitor's auth to the item and its authData to the credentials encrypted for it. */
	public static void applyAuthToMonitor(JsonObject monitor, JsonObject item) {
		String authID = item.get("authID").getAsString();
		monitor.addProperty("auth", authID);
		String domain = ITmanUtils.getStringValue(item, "domain");
		String login = ITmanUtils.getStringValue(item, "login");
		String password = ITmanUtils.getStringValue(item, "password");
		String credentials = domain + "\\" + login + ":" + password;
		if (domain.equals("") && login.contains("\\")) credentials = login + ":" + password;
		try {
			byte[] key = authID.substring(0, 32).getBytes();
			monitor.addProperty("authData", Base64.encodeToString(encrypt(key, credentials.getBytes()), Base64.NO_WRAP));
		} catch (Exception e) {
			Log.e(LOG_TAG, Log.getStackTraceString(e));
		}
	}

	public static String getDisplayName(JsonObject item) {
		if (ITmanUtils.notJsonNull(item, "name") && item.get("name").getAsString().length() > 0)
			return item.get("name").getAsString();
		if (ITmanUtils.notJsonNull(item, "login")) return item.get("login").getAsString();
		if (ITmanUtils.notJsonNull(item, "accesskey")) return item.get("accesskey").getAsString();
		if (ITmanUtils.notJsonNull(item, "user")) return item.get("user").getAsString();
		if (ITmanUtils.notJsonNull(item, "community")) return item.get("community").getAsString();
		int type = ITmanUtils.indexOf(TYPES, ITmanUtils.getStringValue(item, "type"));
		return type >= 0 ? TYPE_NAMES[type] : "";
	}

	/** The second line of a row: the type and the secret masked. */
	public static String getDisplayPassword(JsonObject item) {
		int type = ITmanUtils.indexOf(TYPES, ITmanUtils.getStringValue(item, "type"));
		String name = type >= 0 ? TYPE_NAMES[type] : "";
		if (ITmanUtils.notJsonNull(item, "login") && ITmanUtils.notJsonNull(item, "name"))
			name += ": " + item.get("login").getAsString();
		return name + "  ••••••••";
	}

	public static Class<?> getActivityForType(String type) {
		switch (type) {
			case "sshprivatekey": return KeychainEditSSHKeyActivity.class;
			case "aws": return KeychainEditAWSActivity.class;
			case "snmp": return KeychainEditSNMPActivity.class;
			default: return KeychainEditPasswordActivity.class;
		}
	}

	/** Asks which type of item to add and opens its editor. */
	public static void showAddKeychainItem(final BaseActivity activity, final String[] types, final Runnable onAdded) {
		final String[] names = new String[types.length];
		for (int i = 0; i < types.length; i++) {
			int t = ITmanUtils.indexOf(TYPES, types[i]);
			names[i] = t >= 0 ? TYPE_NAMES[t] : types[i];
		}
		new AlertDialog.Builder(activity)
				.setTitle("Add to Keychain")
				.setItems(names, (dialog, which) -> {
					Intent intent = new Intent(activity, getActivityForType(types[which]));
					activity.launchActivity(intent, Activity.RESULT_OK, new Runnable() {
						public void run() {
							if (onAdded != null) onAdded.run();
							if (activity instanceof KeychainActivity) ((KeychainActivity) activity).refresh();
						}
					});
				})
				.setNegativeButton("CANCEL", null)
				.show();
	}

	//----------------------------------------------------------------------------------------------
	// Choosing credentials

	/** The items of the given types. */
	public static List<JsonObject> getItems(String[] types) {
		List<JsonObject> items = new ArrayList<>();
		if (keychain == null) return items;
		for (JsonElement element : keychain) {
			JsonObject item = element.getAsJsonObject();
			if (types == null || ITmanUtils.contains(types, ITmanUtils.getStringValue(item, "type"))) items.add(item);
		}
		return items;
	}

	public static void loadAuthSpinner(BaseActivity activity, Spinner spinner, String authID, String[] types) {
		loadAuthSpinner(activity, spinner, authID, types, "Ask Every Time");
	}

	/**
	 * Fills the spinner with the items of the types after a first, empty entry shown with the
	 * label, and selects the item with the authID.
	 */
	public static void loadAuthSpinner(final BaseActivity activity, final Spinner spinner, final String authID, final String[] types, final String label) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				final List<JsonObject> items = new ArrayList<>();
				items.add(new JsonObject());
				items.addAll(getItems(types));
				ArrayAdapter<JsonObject> adapter = new ArrayAdapter<JsonObject>(activity, android.R.layout.simple_spinner_item, items) {
					@Override
					public View getView(int position, View convertView, ViewGroup parent) {
						return label((TextView) super.getView(position, convertView, parent), position);
					}

					@Override
					public View getDropDownView(int position, View convertView, ViewGroup parent) {
						return label((TextView) super.getDropDownView(position, convertView, parent), position);
					}

					private View label(TextView view, int position) {
						view.setText(position == 0 ? label : getDisplayName(items.get(position)));
						return view;
					}
				};
				adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				spinner.setAdapter(adapter);
				for (int i = 1; i < items.size(); i++)
					if (authID != null && authID.equals(ITmanUtils.getStringValue(items.get(i), "authID")))
						spinner.setSelection(i);
			}
		});
	}

	public static void showLogin(Activity activity, Service service, String[] types, String[] fields, KeychainListener listener) {
		showLogin(activity, service, types, fields, null, listener);
	}

	/**
	 * Gets credentials for a service: the item linked to it goes to the listener at once; else the
	 * user picks or types them, and may keep what is typed for the service. A screen whose log-in
	 * with the item ended in a message asks the user, as with typed credentials.
	 */
	public static void showLogin(Activity activity, Service service, String[] types, String[] fields, String[] labels, KeychainListener listener) {
		JsonObject item = getItem(service);
		if (item != null && !Boolean.TRUE.equals(handedOut.get(activity))) {
			handedOut.put(activity, false);
			if (listener != null) listener.onSelected(item, false);
			return;
		}
		showLogin(activity, "Login to " + Service.getDisplayName(service), types, fields, labels, listener, service);
	}

	public static void showLogin(Activity activity, String prompt, String[] types, String[] fields, KeychainListener listener) {
		showLogin(activity, prompt, types, fields, null, listener, null);
	}

	public static void showLogin(Activity activity, String prompt, String[] types, String[] fields, String[] labels, KeychainListener listener) {
		showLogin(activity, prompt, types, fields, labels, listener, null);
	}

	/**
	 * Asks for credentials with the prompt: a keychain item of the types, or the fields typed in
	 * (labelled by labels, else by the field names). With a service, what is typed may be kept.
	 */
	public static void showLogin(final Activity activity, final String prompt, final String[] types, final String[] fields, final String[] labels, final KeychainListener listener, final Service service) {
		final String title = prompt;
		final boolean mayKeep = service != null && !ServerSettings.companyAccessControl("preventSavingCredentials", false);

		activity.runOnUiThread(new Runnable() {
			public void run() {
				LinearLayout layout = new LinearLayout(activity);
				layout.setOrientation(LinearLayout.VERTICAL);
				int pad = (int) ITmanUtils.convertDpToPixel(16, activity);
				layout.setPadding(pad, pad / 2, pad, 0);

				final List<JsonObject> items = getItems(types);
				final Spinner spinner = new Spinner(activity);
				List<String> names = new ArrayList<>();
				names.add("Enter manually");
				for (JsonObject item : items) names.add(getDisplayName(item));
				spinner.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_spinner_dropdown_item, names));
				if (!items.isEmpty()) layout.addView(spinner);

				final EditText[] edits = new EditText[fields.length];
				for (int i = 0; i < fields.length; i++) {
					edits[i] = new EditText(activity);
					String hint = labels != null && i < labels.length ? labels[i] : fields[i];
					edits[i].setHint(hint.substring(0, 1).toUpperCase(Locale.ROOT) + hint.substring(1));
					if (fields[i].equals("password") || fields[i].equals("secretkey"))
						edits[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					else
						edits[i].setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
					layout.addView(edits[i]);
				}
				final CheckBox keep = new CheckBox(activity);
				keep.setText("Save to Keychain");
				if (mayKeep) layout.addView(keep);

				spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						for (EditText edit : edits) edit.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
						keep.setVisibility(position == 0 ? View.VISIBLE : View.GONE);
					}

					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

				new AlertDialog.Builder(activity)
						.setTitle(title)
						.setView(layout)
						.setCancelable(false)
						.setPositiveButton("OK", (dialog, which) -> {
							if (listener == null) return;
							int position = spinner.getSelectedItemPosition();
							if (position > 0) {
								listener.onSelected(items.get(position - 1), false);
								return;
							}
							JsonObject item = new JsonObject();
							item.addProperty("authID", UUID.randomUUID().toString());
							item.addProperty("type", types.length > 0 ? types[0] : "password");
							for (int i = 0; i < fields.length; i++)
								item.addProperty(fields[i], edits[i].getText().toString());
							listener.onSelected(item, mayKeep && keep.isChecked());
						})
						.setNegativeButton("CANCEL", (dialog, which) -> {
							if (listener != null) listener.onCancel();
						})
						.show();
			}
		});
	}

	/**
	 * showLogin for a background thread: waits for the answer. The result's first element is the
	 * item (null when cancelled), the second whether to keep it.
	 */
	public static Object[] showLoginAsync(Activity activity, Service service, String[] types, String[] fields) {
		JsonObject item = getItem(service);
		if (item != null) return new Object[] { item, Boolean.FALSE };
		return showLoginAsync(activity, "Login to " + Service.getDisplayName(service), types, fields, service);
	}

	/** As showLoginAsync for a service, with the prompt; with a service, what is typed may be kept. */
	public static Object[] showLoginAsync(Activity activity, String prompt, String[] types, String[] fields, Service service) {
		final Object[] result = new Object[] { null, Boolean.FALSE };
		final CountDownLatch latch = new CountDownLatch(1);
		showLogin(activity, prompt, types, fields.length == 0 ? new String[] { "login", "password" } : fields, null, new KeychainListener() {
			public void onSelected(JsonObject item, boolean save) {
				result[0] = item;
				result[1] = save;
				latch.countDown();
			}

			public void onCancel() {
				latch.countDown();
			}
		}, service);
		try {
			latch.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return result;
	}
}
