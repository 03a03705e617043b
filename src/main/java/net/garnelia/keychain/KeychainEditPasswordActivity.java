/*
 * Edits one password-type keychain entry and pushes matching credentials to the server's Windows
 * monitors. onCreate loads an existing entry from Keychain.keychain by index, or leaves
 * keychainItem null for a new one. save() validates, creates or updates the JSON entry, sorts and
 * persists the keychain, and returns its authID to the caller. It then starts
 * updateMonitorsWindowsAuth in the background, which fetches the monitor list. For each Windows
 * monitor that references this authID, it encrypts fresh credentials and re-posts the monitor
 * through saveMonitor.
 */
package net.garnelia.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.UUID;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class KeychainEditPasswordActivity extends BaseActivity
{
	/**
	 * The entry being edited, or null for a new entry. Null hides the delete action and makes
	 * save() create and append a fresh object.
	 */
	private JsonObject keychainItem;
	/**
	 * Tracks whether the password field is currently revealed, so clickShowPassword knows which
	 * way to toggle.
	 */
	private boolean showingPassword = false;

	public void clickShowPassword(View view)
	{
		final EditText editPassword = (EditText) findViewById(R.id.editPassword);
		final ImageButton showButton = (ImageButton) findViewById(R.id.imageButton);

		// Hiding needs no check. Revealing goes through Keychain.verifyPassword, and the state
		// changes only inside its callback, so an unverified tap leaves the field hidden.
		if (showingPassword)
		{
			showingPassword = false;
			showButton.setImageResource(R.drawable.keychain_showpw);
			editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
			return;
		}

		// Verify password
		Keychain.verifyPassword(this, new Runnable()
		{
			@Override
			public void run()
			{
				showingPassword = true;
				showButton.setImageResource(R.drawable.keychain_hidepw);
				editPassword.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychain_edit_password);

		Intent intent = getIntent();

		// Existing entry
		if (intent.getIntExtra("keychainItem", -1) != -1)
		{
			// An extra of -1, or no extra at all, means a new entry; any other value is an index
			// into Keychain.keychain. Keys missing from the entry leave their fields empty.
			keychainItem = Keychain.keychain.get(intent.getIntExtra("keychainItem", 0)).getAsJsonObject();
			if (keychainItem.has("name")) setText(R.id.editName, keychainItem.get("name").getAsString());
			if (keychainItem.has("login")) setText(R.id.editLogin, keychainItem.get("login").getAsString());
			if (keychainItem.has("password")) setText(R.id.editPassword, keychainItem.get("password").getAsString());
			if (keychainItem.has("domain")) setText(R.id.editDomain, keychainItem.get("domain").getAsString());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_keychain_edit, menu);
		// A new entry is not in the list yet, so there is nothing to delete.
		if (keychainItem == null) menu.findItem(R.id.action_delete).setVisible(false);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == R.id.action_save)
		{
			save();
			return true;
		}

		if (id == R.id.action_delete)
		{
			new AlertDialog.Builder(this).setMessage("Are you sure want to delete this item?")
				.setPositiveButton("DELETE", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						// Removes the edited object from the shared list and persists it, then
						// returns RESULT_OK with no authID extra.
						Keychain.keychain.remove(keychainItem);
						Keychain.saveKeychain();
						setResult(Activity.RESULT_OK);
						finish();
					}
				})
				.setNegativeButton("CANCEL", null).show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void save()
	{
		// The password is the only required field; name, login and domain may be blank.
		if (getViewText(R.id.editPassword).length() == 0)
		{
			showMessage("You must enter a password!");
			return;
		}

		if (keychainItem == null)
		{
			keychainItem = new JsonObject();
			// New entries get a random UUID as authID, which monitors reference through their
			// "auth" field. The object is appended before its fields are filled in.
			keychainItem.addProperty("authID", UUID.randomUUID().toString());
			keychainItem.addProperty("type", "password");
			Keychain.keychain.add(keychainItem);
		}

		// Name
		if (getViewText(R.id.editName).length() > 0)
			keychainItem.addProperty("name", getViewText(R.id.editName));
		else
			keychainItem.remove("name");

		// Login
		if (getViewText(R.id.editLogin).length() > 0)
			keychainItem.addProperty("login", getViewText(R.id.editLogin));
		else
			keychainItem.remove("login");

		// Password
		keychainItem.addProperty("password", getViewText(R.id.editPassword));

		// Domain
		if (getViewText(R.id.editDomain).length() > 0)
			keychainItem.addProperty("domain", getViewText(R.id.editDomain));
		else
			keychainItem.remove("domain");

		// Blank optional fields were removed above rather than stored as empty strings, so the
		// has() checks in onCreate and in the monitor update treat them as absent.
		Keychain.sort();
		Keychain.saveKeychain();

		Intent intent = new Intent();
		// The caller receives the authID of the saved entry, whether it is new or existing.
		intent.putExtra("authID", keychainItem.get("authID").getAsString());
		setResult(Activity.RESULT_OK, intent);
		finish();

		// Called after finish(); the work runs as a background task, so it continues after the
		// screen closes.
		updateMonitorsWindowsAuth(keychainItem);
	}

	public void saveMonitor(JsonObject monitor) throws IOException
	{
		// POSTs the whole monitor object as JSON to /monitor, using the stored login token or an
		// empty string when none is stored.
		HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor", false);
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
		connection.setRequestProperty("Content-Type", "application/json");

		// Write json
		monitor.toString();
		connection.getOutputStream().write(monitor.toString().getBytes() );

		ITmanUtils.log(connection);
	}

	/**
	* Check if any monitors use this windows auth object, and update them
	*/
	public void updateMonitorsWindowsAuth(JsonObject newAuthItem)
	{
		ITmanUtils.runInBackground(new Runnable()
		{
			public void run()
			{
				try
				{
					// The whole fetch-and-update runs in one try: any exception is logged and ends
					// the loop early, and setRefreshing(false) runs either way.
					String token = LocalSettings.getString("login_token", null);

					// Get monitor list
					HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor", false);
					connection.setRequestProperty("Authorization", "Bearer " + token);
					ITmanUtils.log(connection);
					String jsonString = ITmanUtils.readStreamFully(connection.getInputStream());
					// The raw list is cached as "monitorCache" before parsing; the cast below
					// needs the response to be a JSON array.
					LocalSettings.setString("monitorCache", jsonString);

					JsonArray monitorList = (JsonArray) JsonParser.parseString(jsonString);
					for (int i = 0; i < monitorList.size(); i++)
					{
						JsonObject monitor = monitorList.get(i).getAsJsonObject();
						// Only "windows" monitors whose "auth" equals this entry's authID,
						// ignoring case, are rewritten.
						if (monitor.get("type").getAsString().equals("windows"))
						{
							String authID = newAuthItem.get("authID").getAsString();
							if (monitor.get("auth").getAsString().equalsIgnoreCase(authID))
							{
								String domain = "";
								if (newAuthItem.has("domain")) domain = newAuthItem.get("domain").getAsString();
								String login = "";
								if (newAuthItem.has("login")) login = newAuthItem.get("login").getAsString();
								// Gives domain\login:password; for example, domain "CORP", login
								// "ann" and password "pw" give "CORP\ann:pw". With no domain the
								// result would start with a bare backslash, as in "\ann:pw".
								String rawCredentials = domain + "\\" + login + ":" + newAuthItem.get("password").getAsString();
								// With a blank domain and a login that already holds a backslash,
								// such as "CORP\ann", the login is used as is, giving
								// "CORP\ann:pw".
								if (domain.equals("") && login.contains("\\")) rawCredentials = login + ":" + newAuthItem.get("password").getAsString();
								try
								{
									// Create encrypted credentials for server
									byte[] iv = authID.substring(0, 32).getBytes();
									// The IV is the bytes of the first 32 characters of authID.
									// authIDs made by save() are 36-character UUID strings; a
									// shorter authID would throw here and be caught by the inner
									// catch.
									byte[] encryptedCredentials = Keychain.encrypt(iv, rawCredentials.getBytes());
									monitor.addProperty("authData", Base64.encodeToString(encryptedCredentials, Base64.NO_WRAP));
								}
								catch (Exception e)
								{
									Log.e("Keychain", Log.getStackTraceString(e));
								}
								// Runs even if encryption failed, in which case the monitor keeps
								// whatever authData it came with from the server.
								saveMonitor(monitor);
							}
						}
					}
				}
				catch (Exception e)
				{
					Log.e("Keychain", Log.getStackTraceString(e));
				}
				setRefreshing(false);
			}
		});
	}
}
