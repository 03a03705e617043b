/*
 * Creates or edits a web address service whose URL, display name, shared flag and optional tunnel
 * agent come from a form. onCreate reads the target folder and an optional existing Service from
 * the intent, prefills the form in edit mode and lets TunnelManager fill the agent spinner. The
 * save action requires a non-blank URL before doSave writes, stores and logs the Service and
 * finishes with RESULT_OK.
 */
package net.garnelia.browser;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.services.Service;
import net.garnelia.services.ServiceStore;

public class AddBrowserActivity extends BaseActivity
{
	private Service editServerInfo;
	private Service folder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_browser);
		Intent intent = getIntent();
		folder = (Service) intent.getSerializableExtra("folder");
		editServerInfo = (Service) intent.getSerializableExtra("serverInfo");
		if (editServerInfo != null) {
			((EditText) findViewById(R.id.editDisplayName)).setText(editServerInfo.getStringProperty("name"));
			// An entry with no url property falls back to its hostname for the URL field.
			if (editServerInfo.getStringProperty("url") != null)
				((EditText) findViewById(R.id.editHostname)).setText(editServerInfo.getStringProperty("url"));
			else if (editServerInfo.getStringProperty("hostname") != null)
				((EditText) findViewById(R.id.editHostname)).setText(editServerInfo.getStringProperty("hostname"));
			((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
			setTitle("Edit Web Address");
		}
		TunnelManager.loadAgentsSpinner(this, editServerInfo);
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
				if (((EditText) findViewById(R.id.editHostname)).getText().toString().trim().length() == 0) {
					((EditText) findViewById(R.id.editHostname)).setError("URL is required");
					((EditText) findViewById(R.id.editHostname)).requestFocus();
					// Returning true keeps the screen open so the user can correct the field.
					return true;
				}
				final String url = ((EditText) findViewById(R.id.editHostname)).getText().toString();
				doSave();
				break;
			default:
				return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void doSave() {
		Service info = (editServerInfo == null) ? new Service(folder) : editServerInfo;
		info.setProperty("url", ((EditText) findViewById(R.id.editHostname)).getText().toString().trim());
		info.setProperty("type", "web");
		info.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
		String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
		// The display name is not trimmed, and an empty one clears name; the audit entry then
		// records the empty string as its object.
		if (displayName.length() > 0) {
			info.setProperty("name", displayName);
		} else
			info.setProperty("name", null);
		String agent = (String) ((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItem();
		// The spinner's None entry means no agent and is stored as a null Agent property.
		if (agent.equals("None"))
			agent = null;
		info.setProperty("Agent", agent);
		ServiceStore.save(info);
		AuditLog.logAction("Saved", displayName, "Browser", info);
		setResult(RESULT_OK);
		finish();
	}
}
