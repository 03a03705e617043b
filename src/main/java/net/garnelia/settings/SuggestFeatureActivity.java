/*
 * Collects a feature suggestion and POSTs it with device details to the /suggest endpoint.
 * sendRequest runs from a view click and first checks that text was entered. It builds the JSON
 * body on the UI thread from the saved login email, device model and maker, OS release and app
 * version, then sends it on a background task. A 2xx reply shows a thank-you message and finishes;
 * other statuses and exceptions show an error and keep the screen open.
 */
package net.garnelia.settings;

import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class SuggestFeatureActivity extends BaseActivity
{
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_suggestfeature);
	}

	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Returns true with nothing inflated, so this activity adds no items to the action bar.
		return true;
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if (id == android.R.id.home)
		{
			// This ID represents the Home or Up button.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}


	public void sendRequest(View view)
	{
		String featureText = ((EditText)findViewById(R.id.editSuggestion)).getText().toString();
		// Only a fully empty box is refused; text made only of spaces is sent.
		if (featureText == null || featureText.equals(""))
		{
			showMessage("Please enter your feature request or suggestion.");
			return;
		}
		showStatus("Sending feature request...");

		final String email = LocalSettings.getString("login_email", "");
		final String feature = featureText;
		final String device = Build.MODEL + " (" + Build.MANUFACTURER + ")";
		final String os = Build.VERSION.RELEASE;
		String version = "";
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
			// If the package lookup fails, the version stays empty and the request still goes out.
			version = info.versionName;
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		final String appVer = version;

		final JsonObject json = new JsonObject();
		json.addProperty("email", email);
		json.addProperty("feature", feature);
		json.addProperty("device", device);
		json.addProperty("os", os);
		json.addProperty("appVer", appVer);

		ITmanUtils.runInBackground(new Runnable() { public void run() {
			HttpURLConnection conn = null;
			try
			{
				conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/suggest", false);
				conn.setRequestMethod("POST");
				conn.setDoOutput(true);
				conn.setRequestProperty("Content-Type", "application/json");
				OutputStream out = conn.getOutputStream();
				try {
					out.write(json.toString().getBytes());
				} finally {
					out.close();
				}
				// Reading the code sends the request; 200 through 299 count as success, and
				// anything else shows the status and message.
				int status = conn.getResponseCode();
				System.out.println(conn.getResponseMessage());
				if (status < 200 || status >= 300)
				{
					hideStatus();
					showMessage("Error: " + status + " " + conn.getResponseMessage());
					return;
				}
				showMessageAndFinish("Thank you! Your suggestion has been sent to the toolbox.example team!");
			} catch (Exception e) {
				hideStatus();
				showMessage("Error: " + e.getMessage());
			} finally {
				if (conn != null)
					conn.disconnect();
			}
		} });
	}
}
