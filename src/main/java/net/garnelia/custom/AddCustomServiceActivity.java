/*
 * Lets the user create a custom service or edit one passed in the intent, then stores it. onCreate
 * reads the optional "folder" and "serverInfo" extras, fills the fields from the edited service
 * and loads the credential and agent spinners. The save action checks the URL and calls doSave.
 * doSave writes each field back as a property, links the chosen keychain item, saves through
 * ServiceStore, logs the action and closes with RESULT_OK. When the "preventSavingCredentials"
 * access control is on, the credential row is collapsed.
 */
package net.garnelia.custom;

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
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;
import net.garnelia.utils.ServerSettings;

public class AddCustomServiceActivity extends BaseActivity {

	/**
	 * Service being edited, or null when creating; doSave writes into this same object when it is
	 * present.
	 */
	private Service editServerInfo;
	/**
	 * Parent folder from the intent; used only to construct a new Service when editServerInfo is
	 * null.
	 */
	private Service folder;

	public void doSave() {
		Service si = editServerInfo;
		if (si == null)
			si = new Service(folder);
		si.setProperty("url", ((EditText)findViewById(R.id.editHostname)).getText().toString().trim());
		si.setProperty("type", "custom");
		si.setProperty("shared", ((Switch)findViewById(R.id.switchShared)).isChecked());
		String displayName = ((EditText)findViewById(R.id.editDisplayName)).getText().toString();
		// An empty display name clears the "name" property rather than storing an empty string, so
		// an edited service can drop its name.
		if (displayName.length() > 0)
			si.setProperty("name", displayName);
		else
			si.setProperty("name", null);
		Spinner spinnerAuth = (Spinner)findViewById(R.id.spinnerAuth);
		// Position 0 of the auth spinner means no credential; passing null to
		// Keychain.saveItemForService unlinks the service from any item.
		if (spinnerAuth.getSelectedItemPosition() > 0)
			Keychain.saveItemForService((JsonObject)spinnerAuth.getSelectedItem(), si);
		else
			Keychain.saveItemForService(null, si);
    	Spinner spinner = (Spinner)findViewById(R.id.spinnerAgent);
    	String spinnerStr = (String)spinner.getSelectedItem();
    	// The literal "None" entry means no agent and clears the "Agent" property; the selected
    	// item is cast to String here.
    	if (!spinnerStr.equals("None"))
    		si.setProperty("Agent", spinnerStr);
    	else
    		si.setProperty("Agent", null);
		ServiceStore.save(si);
		AuditLog.logAction("Saved", displayName, "Custom Service", si);
		setResult(RESULT_OK);
		finish();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_custom_service);
		Intent intent = getIntent();
		this.folder = (Service)intent.getSerializableExtra("folder");
		this.editServerInfo = (Service)intent.getSerializableExtra("serverInfo");
		// Prefill happens only in edit mode; the auth and agent spinners are set by the loaders
		// below, which receive editServerInfo even when it is null.
		if (editServerInfo != null) {
			((EditText)findViewById(R.id.editDisplayName)).setText((String)editServerInfo.getStringProperty("name"));
			((EditText)findViewById(R.id.editHostname)).setText((String)editServerInfo.getStringProperty("url"));
			((Switch)findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
			setTitle("Edit Custom Service");
		}
		Keychain.loadAuthSpinner(this,
				(Spinner)findViewById(R.id.spinnerAuth),
				Keychain.getItemId(editServerInfo),
				new String[] { "password" });
    	TunnelManager.loadAgentsSpinner(this, editServerInfo);
    	// INVISIBLE plus a 1 px height collapses the label and spinner without removing them, so
    	// doSave can still look up spinnerAuth by id.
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
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.action_save:
				// This check uses the trimmed text, matching the URL that doSave stores.
				if (((EditText)findViewById(R.id.editHostname)).getText().toString().trim().length() == 0) {
					((EditText)findViewById(R.id.editHostname)).setError("URL is required");
					((EditText)findViewById(R.id.editHostname)).requestFocus();
					return true;
				}
    			String hostname = ((EditText)findViewById(R.id.editHostname)).getText().toString();
    			doSave();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
