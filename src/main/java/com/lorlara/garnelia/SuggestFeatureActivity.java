/*
 * Shows a form where the user types a feature suggestion and sends it. sendRequest refuses empty
 * text; otherwise it shows progress and gathers the stored login email, device model and
 * manufacturer, OS release and app version name into a JSON object, which FeatureRequestTask
 * handles in the background.
 */
package com.lorlara.garnelia;

import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.utils.AppUtils;

public class SuggestFeatureActivity extends BaseActivity {

	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_suggestfeature);

		enableBackButton();
	};

	/**
	 * Returns true without adding items, so the action bar gets no menu entries; the back arrow
	 * set up in onCreate is handled in onOptionsItemSelected.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void sendRequest(View view) {
		EditText suggestBox = (EditText) findViewById(R.id.editSuggestion);
		String suggestion = suggestBox.getText().toString();

		// Only an exactly empty string is refused; text made only of spaces is sent.
		if (suggestion != null && !suggestion.equals("")) {
			showProgress("Sending feature request...");

			String userEmail = Prefs.getString("login_email", "");
			String deviceInfo = Build.MODEL + " ("
					+ Build.MANUFACTURER + ")";
			String osInfo = Build.VERSION.RELEASE;
			String appVer = "";

			// If the version name cannot be read, appVer stays "" and the request is sent anyway.
			try {
				appVer = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
			} catch (Exception e) {
				e.printStackTrace();
			}

			JsonObject featureJson = new JsonObject();
			featureJson.addProperty("email", userEmail);
			featureJson.addProperty("feature", suggestion);
			featureJson.addProperty("device", deviceInfo);
			featureJson.addProperty("os", osInfo);
			featureJson.addProperty("appVer", appVer);

			AppUtils.runInBackground(new FeatureRequestTask(this, featureJson));
		} else {
			showMessage((Object) "Please enter your feature request or suggestion.");
		}
	}
}
