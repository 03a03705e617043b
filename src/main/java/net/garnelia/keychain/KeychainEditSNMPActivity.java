/*
 * Edits one SNMP keychain entry, either v2 with a community string or v3 with a user, an auth
 * method and password, and a privacy method and password. Three spinners select the version and
 * methods, and each change calls updateFieldVisiblity, which shows only the inputs the current
 * choices use. save() validates by version and writes only the keys that version uses, removing
 * the rest. It then persists the keychain, returns the authID and starts updateMonitors.
 * updateMonitors fetches the server's monitor list and re-posts every SNMP monitor that references
 * this entry.
 */
package net.garnelia.keychain;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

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

public class KeychainEditSNMPActivity extends BaseActivity
{
	private JsonObject keychainItem;
	/**
	 * Method names are stored verbatim as "authMethod" and "privacyMethod". Index 0, "None", turns
	 * that layer off in validation, saving and visibility.
	 */
	String[] privacyMethods = new String[] { "None", "DES", "AES" };
	String[] authMethods = new String[] { "None", "MD5", "SHA1" };
	/**
	 * Spinner position plus 2 is the stored version number: 0 gives 2 and 1 gives 3.
	 */
	String[] snmpVersions = new String[] { "v2", "v3" };
	/**
	 * Assigned in onCreate and read by save() and updateFieldVisiblity, so neither may run before
	 * onCreate sets them.
	 */
	private Spinner spinnerVersion, spinnerAuthMethod, spinnerPrivacyMethod;

	public void clickShowCommunity(View view)
	{
		// Each reveal button toggles only its own field; all three go through
		// toggleVisiblePassword.
		toggleVisiblePassword((ImageButton) findViewById(R.id.imageButtonRevealCommunity), (EditText) findViewById(R.id.editCommunity));
	}

	public void clickShowPassword(View view)
	{
		toggleVisiblePassword((ImageButton) findViewById(R.id.imageButtonRevealPassword), (EditText) findViewById(R.id.editPassword));
	}

	public void clickShowPrivacyPassword(View view)
	{
		toggleVisiblePassword((ImageButton) findViewById(R.id.imageButtonRevealPrivacy), (EditText) findViewById(R.id.editPrivacyPassword));
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_keychain_edit_snmp);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		// Build needed spinners
		addSpinnerItems(R.id.spinnerAuthMethod, authMethods, 1);
		addSpinnerItems(R.id.spinnerPrivacyMethod, privacyMethods, 1);
		addSpinnerItems(R.id.spinnerVersion, snmpVersions, 0);

		// Version spinner
		spinnerVersion = findViewById(R.id.spinnerVersion);
		// Every spinner change reruns updateFieldVisiblity, which reads all three spinner fields.
		spinnerVersion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				updateFieldVisiblity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Auth spinner
		spinnerAuthMethod = findViewById(R.id.spinnerAuthMethod);
		spinnerAuthMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				updateFieldVisiblity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Privacy spinner
		spinnerPrivacyMethod = findViewById(R.id.spinnerPrivacyMethod);
		spinnerPrivacyMethod.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
			{
				updateFieldVisiblity();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent)
			{
			}
		});

		// Existing entry
		if (intent.getIntExtra("keychainItem", -1) != -1)
		{
			// Same -1 sentinel as for new entries; any other value indexes Keychain.keychain.
			keychainItem = Keychain.keychain.get(intent.getIntExtra("keychainItem", 0)).getAsJsonObject();
			if (keychainItem.has("name")) setText(R.id.editName, keychainItem.get("name").getAsString());

			// Entries without a "version" key are treated as v2. A version other than 2 or 3
			// matches neither branch, so the fields keep their defaults.
			int version = 2;
			if (keychainItem.has("version")) version = keychainItem.get("version").getAsInt();
			if (version == 2)
			{
				// Version
				addSpinnerItems(R.id.spinnerVersion, snmpVersions, 0);

				// v2 re-selects position 0 and restores only the community.
				if (keychainItem.has("community")) setText(R.id.editCommunity, keychainItem.get("community").getAsString());
			}

			if (version == 3)
			{
				// Version
				addSpinnerItems(R.id.spinnerVersion, snmpVersions, 1);

				if (keychainItem.has("user")) setText(R.id.editUser, keychainItem.get("user").getAsString());

				// Auth method
				String myAuthMethod = keychainItem.get("authMethod").getAsString();
				// "authMethod" is read without a has() check, so v3 entries are expected to carry
				// it. indexOf maps its stored name back to a spinner position.
				addSpinnerItems(R.id.spinnerAuthMethod, authMethods, ITmanUtils.indexOf(authMethods, myAuthMethod));

				if (keychainItem.has("authPassword")) setText(R.id.editPassword, keychainItem.get("authPassword").getAsString());

				// Privacy method
				if (keychainItem.has("privacyMethod"))
				{
					// "privacyMethod" may be absent, because save() drops it when auth is "None";
					// the spinner then keeps its default.
					String myPrivacyMethod = keychainItem.get("privacyMethod").getAsString();
					addSpinnerItems(R.id.spinnerPrivacyMethod, privacyMethods, ITmanUtils.indexOf(privacyMethods, myPrivacyMethod));
				}

				if (keychainItem.has("privacyPassword")) setText(R.id.editPrivacyPassword, keychainItem.get("privacyPassword").getAsString());
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_keychain_edit, menu);
		// A new entry is not in the list yet, so the delete action is hidden.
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
						// Removes the object from the shared list and persists it, then returns
						// RESULT_OK without an authID.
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
		int snmpVersion = spinnerVersion.getSelectedItemPosition() + 2; // Spinner position 0 is v2, 1 is v3

		if (snmpVersion == 2)
		{
			// v2 needs only a community; the v3 inputs are ignored.
			if (getViewText(R.id.editCommunity).length() == 0)
			{
				showMessage("You must enter a community!");
				return;
			}
		}

		if (snmpVersion == 3)
		{
			if (getViewText(R.id.editUser).length() == 0)
			{
				showMessage("You must enter a user!");
				return;
			}

			// Lengths are checked only for enabled layers, and the privacy check is nested inside
			// the auth check. With auth "None", privacy is never validated. For example, "SHA1"
			// with a 7-character password is rejected.
			if (spinnerAuthMethod.getSelectedItemPosition() > 0)
			{
				if (getViewText(R.id.editPassword).length() < 8)
				{
					showMessage("You must enter an 8 character authentication password!");
					return;
				}

				if (spinnerPrivacyMethod.getSelectedItemPosition() > 0)
				{
					if (getViewText(R.id.editPrivacyPassword).length() < 8)
					{
						showMessage("You must enter an 8 character privacy password!");
						return;
					}
				}
			}
		}

		// Existing entry?
		if (keychainItem == null)
		{
			keychainItem = new JsonObject();
			// New entries get a random UUID authID, which monitors reference through "auth", and
			// type "snmp", and are appended before their fields are set.
			keychainItem.addProperty("authID", UUID.randomUUID().toString());
			keychainItem.addProperty("type", "snmp");
			Keychain.keychain.add(keychainItem);
		}

		// Name
		if (getViewText(R.id.editName).length() > 0)
			keychainItem.addProperty("name", getViewText(R.id.editName));
		else
			keychainItem.remove("name");

		// Version
		if (snmpVersion == 2)
		{
			// Saving as v2 removes every v3 key, so secrets from an earlier v3 setup are not kept;
			// v3 likewise removes the community.
			keychainItem.addProperty("version", 2);
			keychainItem.addProperty("community", getViewText(R.id.editCommunity));
			keychainItem.remove("user");
			keychainItem.remove("authMethod");
			keychainItem.remove("authPassword");
			keychainItem.remove("privacyMethod");
			keychainItem.remove("privacyPassword");
		}

		if (snmpVersion == 3)
		{
			keychainItem.addProperty("version", 3);
			keychainItem.remove("community");
			keychainItem.addProperty("user", getViewText(R.id.editUser));
			keychainItem.addProperty("authMethod", spinnerAuthMethod.getSelectedItem().toString());
			// With auth enabled, the privacy method is stored even when it is "None", and the
			// privacy password only when privacy is enabled. With auth "None", the auth password,
			// privacy method and privacy password are all removed, matching the hidden fields.
			if (spinnerAuthMethod.getSelectedItemPosition() > 0)
			{
				keychainItem.addProperty("authPassword", getViewText(R.id.editPassword));
				keychainItem.addProperty("privacyMethod", spinnerPrivacyMethod.getSelectedItem().toString());
				if (spinnerPrivacyMethod.getSelectedItemPosition() > 0) keychainItem.addProperty("privacyPassword", getViewText(R.id.editPrivacyPassword));
				else keychainItem.remove("privacyPassword");
			}
			else
			{
				keychainItem.remove("authPassword");
				keychainItem.remove("privacyMethod");
				keychainItem.remove("privacyPassword");
			}
		}

		// Sorts and persists only after every key is written, so the saved keychain holds the
		// complete entry.
		Keychain.sort();
		Keychain.saveKeychain();

		Intent intent = new Intent();
		intent.putExtra("authID", keychainItem.get("authID").getAsString());
		setResult(Activity.RESULT_OK, intent);
		finish();

		// Called after finish(); it runs as a background task that outlives the screen.
		updateMonitors(keychainItem);
	}

	public void saveMonitor(JsonObject monitor) throws IOException
	{
		// POSTs the full monitor JSON to /monitor with the stored login token, or an empty string
		// when none is stored.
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

	public void toggleVisiblePassword(ImageButton button, EditText editText)
	{
		// State is read from the field's input type. Only exactly TEXT with VISIBLE_PASSWORD
		// counts as shown; any other type is treated as hidden and revealing goes through
		// verification.
		if (editText.getInputType() == (InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD))
		{
			// Hide
			button.setImageResource(R.drawable.keychain_showpw);
			editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
		}
		else
		{
			// Show
			Keychain.verifyPassword(this, new Runnable() // Verify password
			{
				@Override
				public void run()
				{
					// Runs only when Keychain.verifyPassword calls back; it uses the button and
					// field captured from the enclosing call.
					button.setImageResource(R.drawable.keychain_hidepw);
					editText.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
				}
			});
		}
	}

	public void updateFieldVisiblity()
	{
		// Position 0 is v2, which shows only the community row. v3 shows the user and auth method,
		// and shows the auth password and privacy section only when auth is not "None". The
		// privacy password appears only when privacy is also not "None". GONE removes hidden rows
		// from the layout.
		if (spinnerVersion.getSelectedItemPosition() == 0)
		{
			// Version 2
			findViewById(R.id.labelCommunity).setVisibility(View.VISIBLE);
			findViewById(R.id.editCommunity).setVisibility(View.VISIBLE);
			findViewById(R.id.imageButtonRevealCommunity).setVisibility(View.VISIBLE);

			findViewById(R.id.labelUser).setVisibility(View.GONE);
			findViewById(R.id.editUser).setVisibility(View.GONE);
			findViewById(R.id.labelAuthentication).setVisibility(View.GONE);
			findViewById(R.id.labelAuthMethod).setVisibility(View.GONE);
			findViewById(R.id.spinnerAuthMethod).setVisibility(View.GONE);

			findViewById(R.id.labelPassword).setVisibility(View.GONE);
			findViewById(R.id.editPassword).setVisibility(View.GONE);
			findViewById(R.id.imageButtonRevealPassword).setVisibility(View.GONE);

			findViewById(R.id.labelPrivacy).setVisibility(View.GONE);
			findViewById(R.id.labelPrivacyMethod).setVisibility(View.GONE);
			findViewById(R.id.spinnerPrivacyMethod).setVisibility(View.GONE);
			findViewById(R.id.labelPrivacyPassword).setVisibility(View.GONE);
			findViewById(R.id.editPrivacyPassword).setVisibility(View.GONE);
			findViewById(R.id.imageButtonRevealPrivacy).setVisibility(View.GONE);
		}
		else
		{
			// Version 3
			findViewById(R.id.labelCommunity).setVisibility(View.GONE);
			findViewById(R.id.editCommunity).setVisibility(View.GONE);
			findViewById(R.id.imageButtonRevealCommunity).setVisibility(View.GONE);

			findViewById(R.id.labelUser).setVisibility(View.VISIBLE);
			findViewById(R.id.editUser).setVisibility(View.VISIBLE);
			findViewById(R.id.labelAuthentication).setVisibility(View.VISIBLE);
			findViewById(R.id.labelAuthMethod).setVisibility(View.VISIBLE);
			findViewById(R.id.spinnerAuthMethod).setVisibility(View.VISIBLE);

			if (spinnerAuthMethod.getSelectedItemPosition() == 0)
			{
				// No authentication at all
				findViewById(R.id.labelPassword).setVisibility(View.GONE);
				findViewById(R.id.editPassword).setVisibility(View.GONE);
				findViewById(R.id.imageButtonRevealPassword).setVisibility(View.GONE);

				findViewById(R.id.labelPrivacy).setVisibility(View.GONE);
				findViewById(R.id.labelPrivacyMethod).setVisibility(View.GONE);
				findViewById(R.id.spinnerPrivacyMethod).setVisibility(View.GONE);
				findViewById(R.id.labelPrivacyPassword).setVisibility(View.GONE);
				findViewById(R.id.editPrivacyPassword).setVisibility(View.GONE);
				findViewById(R.id.imageButtonRevealPrivacy).setVisibility(View.GONE);
			}
			else
			{
				// Some authentication
				findViewById(R.id.labelPassword).setVisibility(View.VISIBLE);
				findViewById(R.id.editPassword).setVisibility(View.VISIBLE);
				findViewById(R.id.imageButtonRevealPassword).setVisibility(View.VISIBLE);

				findViewById(R.id.labelPrivacy).setVisibility(View.VISIBLE);
				findViewById(R.id.labelPrivacyMethod).setVisibility(View.VISIBLE);
				findViewById(R.id.spinnerPrivacyMethod).setVisibility(View.VISIBLE);

				if (spinnerPrivacyMethod.getSelectedItemPosition() == 0)
				{
					// No privacy, hide password
					findViewById(R.id.labelPrivacyPassword).setVisibility(View.GONE);
					findViewById(R.id.editPrivacyPassword).setVisibility(View.GONE);
					findViewById(R.id.imageButtonRevealPrivacy).setVisibility(View.GONE);
				}
				else
				{
					// Use privacy, show password
					findViewById(R.id.labelPrivacyPassword).setVisibility(View.VISIBLE);
					findViewById(R.id.editPrivacyPassword).setVisibility(View.VISIBLE);
					findViewById(R.id.imageButtonRevealPrivacy).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	* Check if any monitors use this SNMP auth object, and update them
	*/
	public void updateMonitors(JsonObject newAuthItem)
	{
		ITmanUtils.runInBackground(new Runnable()
		{
			public void run()
			{
				try
				{
					// The whole fetch-and-post runs in one try. Any exception silently ends the
					// loop, and setRefreshing(false) still runs.
					String token = LocalSettings.getString("login_token", null);

					// Get monitor list
					HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor", false);
					connection.setRequestProperty("Authorization", "Bearer " + token);
					ITmanUtils.log(connection);
					String jsonString = ITmanUtils.readStreamFully(connection.getInputStream());
					// The raw list is cached as "monitorCache" before parsing; the cast needs a
					// JSON array.
					LocalSettings.setString("monitorCache", jsonString);

					JsonArray monitorList = (JsonArray) JsonParser.parseString(jsonString);
					for (int i = 0; i < monitorList.size(); i++)
					{
						JsonObject monitor = monitorList.get(i).getAsJsonObject();
						// Matches "snmp" monitors whose "auth" equals this authID, ignoring case.
						// Unlike the Windows path, no authData is rebuilt, so each monitor is
						// re-posted as fetched.
						if (monitor.get("type").getAsString().equals("snmp"))
						{
							String authID = newAuthItem.get("authID").getAsString();
							if (monitor.get("auth").getAsString().equalsIgnoreCase(authID))
							{
								saveMonitor(monitor);
							}
						}
					}
				}
				catch (Exception e)
				{
				}
				setRefreshing(false);
			}
		});
	}
}
