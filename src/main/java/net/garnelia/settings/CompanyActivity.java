/*
 * Edits the company name and a service key for the current account. onCreate's background task
 * first loads the account into login, disabling both fields unless role is 1, then loads the first
 * /customer record into company and fills the fields, reading the key from ServerSettings. save()
 * checks role, name, key length and tier on the UI thread, then POSTs the company object with the
 * new name. Only after a 2xx reply does it store the key through ServerSettings.
 */
package net.garnelia.settings;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.utils.ServerSettings;

public class CompanyActivity extends BaseActivity {
	private JsonObject company;
	private JsonObject login;

	public static JsonObject loadCompany() throws IOException {
		String auth_token = LocalSettings.getString("login_token", null);
		HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/customer", false);
		conn.setRequestProperty("Authorization", "Bearer " + auth_token);
		ITmanUtils.log(conn);
		InputStream in = conn.getInputStream();
		// Only the first element of the returned array is used; an empty array makes get(0) throw,
		// and onCreate's catch absorbs that.
		return JsonParser.parseString(ITmanUtils.readStreamFully(in)).getAsJsonArray().get(0).getAsJsonObject();
	}
	public void loadLogin() throws IOException {
		String auth_token = LocalSettings.getString("login_token", null);
		HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/login/account", false);
		conn.setRequestProperty("Authorization", "Bearer " + auth_token);
		ITmanUtils.log(conn);
		InputStream in = conn.getInputStream();
		login = (JsonObject)JsonParser.parseString(ITmanUtils.readStreamFully(in));
		// Enabling fields has to happen on the UI thread, while loadLogin itself runs in the
		// background task.
		runOnUiThread(new Runnable() { public void run() {
			// Requires the account admin role
			if (login.get("role").getAsInt() != 1)
			{
				findViewById(R.id.editCompany).setEnabled(false);
				findViewById(R.id.editPagerDuty).setEnabled(false);
			}
		} });
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_company);
		showStatus(getString(R.string.loading));
		ITmanUtils.runInBackground(new Runnable() { public void run() {
			try {
				// login loads first: if it throws, company stays null and neither field is filled.
				loadLogin();
				company = loadCompany();
				setText(R.id.editCompany, company.get("customerName").getAsString());
				String pagerDutyKey = ServerSettings.getCompanySetting("pagerdutyKey");
				if (pagerDutyKey != null)
					setText(R.id.editPagerDuty, pagerDutyKey);
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Outside the try, so the loading status clears even when a load fails.
			hideStatus();
		} });
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Inflate the menu; this adds items to the action bar if it is present.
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

	public void save()
	{
		// A tap on save before the account has loaded does nothing and shows no message.
		if (login == null)
			return;
		// Requires the account admin role
		if (login.get("role").getAsInt() != 1)
		{
			showMessage("You must be a company admin in order to edit this information.");
			return;
		}
		// Validate and save
		if (((EditText)findViewById(R.id.editCompany)).getText().toString().length() == 0)
		{
			((EditText)findViewById(R.id.editCompany)).setError("Company Name is required");
			((EditText)findViewById(R.id.editCompany)).requestFocus();
			return;
		}
		final String pagerdutyKey = getViewText(R.id.editPagerDuty).trim();
		// An empty key skips this check and is saved as empty; otherwise only 20 or 32 characters
		// pass, so a 25-character key is refused. trim() runs first, so surrounding spaces don't
		// count.
		if (pagerdutyKey.length() > 0 && (pagerdutyKey.length() != 20 && pagerdutyKey.length() != 32))
		{
			showMessage("The PagerDuty Service Key is invalid.");
			return;
		}
		// The tier check blocks only a non-empty key; clearing the key is allowed at any tier.
		if (pagerdutyKey.length() > 0 && ITmanUtils.getTier() < 40)
		{
			showMessage("You must be subscribed to the Enterprise tier to use PagerDuty.");
			return;
		}

		showStatus(getString(R.string.saving));
		// company is read in this task; if the load failed it is null, and the exception that
		// follows lands in the catch and shows the error message.
		ITmanUtils.runInBackground(new Runnable() { public void run() {
			try
			{
				HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/customer", false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
				conn.setRequestProperty("Content-Type", "application/json");
				company.addProperty("customerName", getViewText(R.id.editCompany));
				conn.getOutputStream().write(company.toString().getBytes());
				System.out.println(conn.getResponseMessage());
				// Any non-2xx status throws before saveCompanySetting, so the key is stored only
				// after the company POST succeeds.
				if (conn.getResponseCode() / 100 != 2)
					throw new IOException(conn.getResponseMessage());
				ServerSettings.saveCompanySetting("pagerdutyKey", pagerdutyKey);
				AuditLog.logAction("Saved Company Information");
				hideStatus();
				finish();
			}
			catch (Exception e)
			{
				e.printStackTrace();
				hideStatus();
				runOnUiThread(new Runnable() { public void run() {
					showMessage("Unable to save company information.");
				} });
			}
		} });
	}
}
