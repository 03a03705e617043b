/*
 * Shows and edits the signed-in user's account profile through the /login/account endpoint.
 * onCreate fills the country spinner and preselects the locale's country, then a background task
 * fetches the account JSON into the shared login field and copies its fields into the text boxes.
 * Saving checks three required fields on the UI thread, then a background doSave copies each box
 * back into the same login object, sets Country from the spinner and POSTs the whole object,
 * finishing only on a 2xx status. Because login is both the loaded record and the request body,
 * server fields the form never shows are sent back as loaded.
 */
package net.garnelia.settings;

import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Locale;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class AccountActivity extends BaseActivity
{
	/**
	 * Null until the background load succeeds; save() refuses to start while it is null, and
	 * displayProperty and saveProperty assume it is set.
	 */
	private JsonObject login = null;

	private Locale getLocale() {
		Configuration configuration = getResources().getConfiguration();
		// Android N added a locale list whose first entry is the preferred locale; older versions
		// offer only the single field.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ? configuration.getLocales().get(0) : configuration.locale;
	}

	private void setCountrySpinner(final String[] countries) {
		// The account's Country string must exactly match an entry of the countries array for the
		// spinner to land on it.
		int index = ITmanUtils.indexOf(countries, login.get("Country").getAsString());
		Spinner spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
		spinnerCountry.setSelection(index);
	}

	private void loadAndShowAccount(final String[] countries) {
		try {
			login = loadLogin();
			displayProperty(R.id.editFirstName, "firstName");
			displayProperty(R.id.editLastName, "lastName");
			displayProperty(R.id.editEmail, "username");
			displayProperty(R.id.editPhone, "Phone");
			displayProperty(R.id.editSMS, "SMS");
			displayProperty(R.id.editAddress, "Address1");
			displayProperty(R.id.editAddress2, "Address2");
			displayProperty(R.id.editCity, "City");
			displayProperty(R.id.editState, "State");
			displayProperty(R.id.editPostal, "PostalCode");
			// A missing or JSON-null Country leaves the locale default chosen in onCreate
			// selected.
			if (login.has("Country") && !login.get("Country").isJsonNull())
			{
				// Posted to the UI thread because this method runs on the background task started
				// in onCreate.
				runOnUiThread(new Runnable() { public void run() {
					setCountrySpinner(countries);
				} });
			}
			hideStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	void doSave() {
		HttpURLConnection conn = null;
		try
		{
			conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/account", false);
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
			conn.setRequestProperty("Content-Type", "application/json");
			saveProperty(R.id.editFirstName, "firstName");
			saveProperty(R.id.editLastName, "lastName");
			saveProperty(R.id.editEmail, "username");
			saveProperty(R.id.editPhone, "Phone");
			saveProperty(R.id.editSMS, "SMS");
			saveProperty(R.id.editAddress, "Address1");
			saveProperty(R.id.editAddress2, "Address2");
			saveProperty(R.id.editCity, "City");
			saveProperty(R.id.editState, "State");
			Spinner spinnerCountry = (Spinner) findViewById(R.id.spinnerCountry);
			// The value sent is the spinner's display text, the same form that setCountrySpinner
			// matches against on load.
			String selectedCountry = spinnerCountry.getSelectedItem().toString();
			login.addProperty("Country", selectedCountry);
			saveProperty(R.id.editPostal, "PostalCode");
			OutputStream out = conn.getOutputStream();
			// Closing in finally releases the stream even when the write fails; that error then
			// reaches the outer catch and its toast.
			try { out.write(login.toString().getBytes()); } finally { out.close(); }
			// Reading the response message makes the request go out. The activity then finishes
			// only when a success status came back.
			System.out.println(conn.getResponseMessage());
			// Integer division groups statuses by hundreds: 204 / 100 is 2 and passes, while 401 /
			// 100 is 4 and throws into the catch, which keeps the activity open.
			if (conn.getResponseCode() / 100 != 2)
				throw new IOException("Account save returned " + conn.getResponseCode());
			hideStatus();
			AuditLog.logAction("Saved Account Information");
			finish();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			hideStatus();
			runOnUiThread(new Runnable() { public void run() {
				Toast.makeText(AccountActivity.this, "Could not save account", Toast.LENGTH_LONG).show();
			} });
		}
		finally
		{
			// conn is still null here only if createHTTPConnection itself threw.
			if (conn != null)
				conn.disconnect();
		}
	}

	/**
	 * Static and free of activity state, but it blocks on network I/O, so callers must run it off
	 * the UI thread. The cast throws ClassCastException if the body parses to anything but a JSON
	 * object.
	 */
	public static JsonObject loadLogin() throws IOException {
		String auth_token = LocalSettings.getString("login_token", null);
		HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/account", false);
		conn.setRequestProperty("Authorization", "Bearer " + auth_token);
		ITmanUtils.log(conn);
		InputStream in = conn.getInputStream();
		return (JsonObject) JsonParser.parseString(ITmanUtils.readStreamFully(in));
	}

	public void displayProperty(int viewId, String property) {
		// A missing or JSON-null property leaves the view's current text alone instead of clearing
		// it.
		if (!login.has(property) || login.get(property).isJsonNull())
			return;
		setText(viewId, login.get(property).getAsString());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account);
		// The background task captures this same array, so setCountrySpinner searches the entries
		// the spinner was filled with.
		String[] countries = getResources().getStringArray(R.array.countries_array);

		// Set the country spinner default value to the locale country.
		int index = ITmanUtils.indexOf(countries, getLocale().getDisplayCountry());
		addSpinnerItems(R.id.spinnerCountry, countries, index);

		setTitle("My Account");
		showStatus(getString(R.string.loading));
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				loadAndShowAccount(countries);
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_save, menu);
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
		return super.onOptionsItemSelected(item);
	}

	public void save() {
		// Validate and save
		if (((EditText)findViewById(R.id.editFirstName)).getText().toString().length() == 0)
		{
			((EditText)findViewById(R.id.editFirstName)).setError("First Name is required");
			findViewById(R.id.editFirstName).requestFocus();
			return;
		}
		if (((EditText)findViewById(R.id.editLastName)).getText().toString().length() == 0)
		{
			((EditText)findViewById(R.id.editLastName)).setError("Last Name is required");
			findViewById(R.id.editLastName).requestFocus();
			return;
		}
		if (((EditText)findViewById(R.id.editEmail)).getText().toString().length() == 0)
		{
			((EditText)findViewById(R.id.editEmail)).setError("Email is required");
			findViewById(R.id.editEmail).requestFocus();
			return;
		}

		// Checked after the field checks, so required-field errors still show while loading;
		// doSave writes into login and would throw on null.
		if (login == null)
		{
			Toast.makeText(this, "Account is not loaded", Toast.LENGTH_LONG).show();
			return;
		}

		showStatus(getString(R.string.saving));
		// Kind 0 makes the runnable call doSave on the background thread.
		ITmanUtils.runInBackground(new BaseActivityRunnable(this, 0));
	}

	public void saveProperty(int viewId, String property) {
		// An empty box removes the property instead of sending an empty string, so clearing
		// Address2 drops it from the request body.
		if (getViewText(viewId).length() > 0)
			login.addProperty(property, getViewText(viewId));
		else if (login.has(property))
			login.remove(property);
	}
}
