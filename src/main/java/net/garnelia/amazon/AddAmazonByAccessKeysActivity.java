/*
 * Lets the user create or edit an AWS service entry that holds a display name, a shared flag and a
 * keychain item of kind "aws". onCreate reads the target folder and an optional existing Service
 * from the intent, and prefills the form when that Service is present. The save action checks the
 * name and hands the rest to saveWithDisplayName through ITmanUtils.runInBackground. That method
 * fills the Service, links the chosen keychain item, stores it, writes an audit entry and finishes
 * with RESULT_OK.
 */
package net.garnelia.amazon;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ServerSettings;

public class AddAmazonByAccessKeysActivity extends BaseActivity {

	private Service editServerInfo;
	private Service folder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_amazon_by_access_keys);
		setupActionBar();
		Intent intent = getIntent();
		folder = (Service) intent.getSerializableExtra("folder");
		editServerInfo = (Service) intent.getSerializableExtra("serverInfo");
		// A non-null serverInfo extra means edit mode: saving later updates this same object
		// instead of creating a new Service in folder.
		if (editServerInfo != null) {
			((EditText) findViewById(R.id.editDisplayName)).setText(editServerInfo.getStringProperty("name"));
			((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
			setTitle("Edit Amazon Web Services");
		}

		String keychainId = Keychain.getItemId(editServerInfo);
		// A new entry has no keychain item of its own, so the caller can preselect one through the
		// keychainItem extra.
		if (keychainId == null)
			keychainId = getIntent().getStringExtra("keychainItem");
		Keychain.loadAuthSpinner(this, (Spinner) findViewById(R.id.spinnerAuth), keychainId, new String[]{"aws"});

		// INVISIBLE still reserves space, so when the company setting forbids stored credentials
		// each hidden row is also shrunk to a height of 1 pixel.
		if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
			findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
			findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;
			findViewById(R.id.spinnerAuth).setVisibility(View.INVISIBLE);
			findViewById(R.id.spinnerAuth).getLayoutParams().height = 1;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.add_server_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.action_save:
			save();
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	public void save() {
		final EditText displayNameTextView = (EditText)findViewById(R.id.editDisplayName);
		final String displayName = displayNameTextView.getText().toString().trim();
		// The text is trimmed first, so a name made only of spaces also fails here and nothing is
		// saved.
		if (displayName.length() == 0) {
			displayNameTextView.setError("You must enter a display name");
			displayNameTextView.requestFocus();
			return;
		}
		showStatus("Connecting...");
		ITmanUtils.runInBackground(() -> {
			saveWithDisplayName(displayName);
		});
	}

	private void saveWithDisplayName(String displayName) {
		final Service serverToSave = (editServerInfo == null) ? new Service(folder) : editServerInfo;
		serverToSave.setProperty("name", displayName);
		serverToSave.setProperty("type", "amazon");
		final Spinner spinnerAuth = findViewById(R.id.spinnerAuth);
		// Position 0 of the spinner stands for no keychain item, so null is passed; any other
		// position holds the item's JsonObject.
		final JsonObject keychain = (spinnerAuth.getSelectedItemPosition() > 0) ? (JsonObject) spinnerAuth.getSelectedItem() : null;
		Keychain.saveItemForService(keychain, serverToSave);
		serverToSave.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
		ServiceStore.save(serverToSave);
		AuditLog.logAction("Saved", displayName, "AWS", serverToSave);
		setResult(RESULT_OK);
		finish();
	}

}
