/*
 * Screen for creating or editing a VMware server entry. It fills the form from a Service passed in
 * the launching Intent, if one is there. On the save action it checks the hostname, may warn about
 * a private address, then writes the form values into that Service or a new one in the given
 * folder. It stores the Service, logs the action and closes with RESULT_OK. Credential controls
 * collapse when a company access-control setting forbids saving credentials.
 */
package net.garnelia.vmware;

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

public class AddVMwareActivity extends BaseActivity {

	private Service folder;
	private Service editServerInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vmware);
        
        setupActionBar();
        
		Intent i = getIntent(); 
		// folder is used only to create a new Service; a serverInfo extra puts the screen in edit
		// mode.
		folder = (Service) i.getSerializableExtra("folder");
        editServerInfo = (Service) i.getSerializableExtra("serverInfo");
        if (editServerInfo != null)
        {
        	((EditText) findViewById(R.id.editDisplayName)).setText(editServerInfo.getStringProperty("name"));
        	((EditText) findViewById(R.id.editHostname)).setText(editServerInfo.getStringProperty("hostname"));
        	((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
        	setTitle("Edit VMware");
        }
        TunnelManager.loadAgentsSpinner(this, editServerInfo);
    	// The item id passed to loadAuthSpinner comes from the existing Service first; the
    	// Intent's keychainItem extra is only the fallback.
    	String keychainItem = Keychain.getItemId(editServerInfo);
    	if (keychainItem == null) keychainItem = getIntent().getStringExtra("keychainItem");
    	Keychain.loadAuthSpinner(this, (Spinner) findViewById(R.id.spinnerAuth), keychainItem, new String[]{"password"});
        if (ServerSettings.companyAccessControl("preventSavingCredentials", false))
        {
        	findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
        	// Setting the height to 1 together with INVISIBLE shrinks these rows to almost no
        	// space while the views stay in the layout.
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
        int id = item.getItemId();
        if (id == R.id.action_save)
        {
        	String hostname = ((EditText) findViewById(R.id.editHostname)).getText().toString().trim();
        	// Returning true consumes the menu event, so the screen stays open with the field
        	// error shown.
        	if (hostname.length() == 0)
        	{
        		((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
        		((EditText) findViewById(R.id.editHostname)).requestFocus();
        		return true;
        	}
        	// Position 0 of the agent spinner is treated as no agent; for a private address with
        	// no agent, doSave is handed to the confirmation dialog instead of being called here.
        	if (TunnelManager.isPrivateAddress(hostname) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
        	{
        		confirm("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() { public void run() {
        			doSave();
        		}});
            	return true;
        	}
        	doSave();
        	return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    public void doSave()
    {
		// An edit modifies the passed-in Service in place; otherwise a new Service is created for
		// folder.
		Service updatedService = (editServerInfo == null ? new Service(folder) : editServerInfo);
		String agentId = (String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem();
		// Both the "None" entry and a null selection clear the Agent property.
		if (agentId != null && !agentId.equals("None"))
			updatedService.setProperty("Agent", agentId);
		else
			updatedService.setProperty("Agent", null);
		updatedService.setProperty("hostname", ((EditText) findViewById(R.id.editHostname)).getText().toString().trim());
		updatedService.setProperty("type", "vmware");
		updatedService.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
		Spinner spinnerAuth = (Spinner) findViewById(R.id.spinnerAuth);
		// Position 0 means no credential, so null goes to the keychain instead of the selected
		// JsonObject.
		if (spinnerAuth.getSelectedItemPosition() > 0)
			Keychain.saveItemForService((JsonObject) spinnerAuth.getSelectedItem(), updatedService);
		else
			Keychain.saveItemForService(null, updatedService);
		String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
		// An empty display name is stored as null. Unlike the hostname it is not trimmed, so a
		// name of only spaces is kept.
		if (displayName.length() > 0)
			updatedService.setProperty("name", displayName);
		else
			updatedService.setProperty("name", null);
		ServiceStore.save(updatedService);
		AuditLog.logAction("Saved", updatedService.getStringProperty("name"), "VMware", updatedService);
		setResult(RESULT_OK);
		finish();
    }
}
