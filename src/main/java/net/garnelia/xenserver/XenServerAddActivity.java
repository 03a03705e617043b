/*
 * Screen that creates a XenServer service entry or edits an existing one. onCreate fills the form
 * from a "serverInfo" extra when one is present, loads the agent and keychain spinners, and
 * collapses the authentication controls when company policy forbids saving credentials. The save
 * menu item validates the hostname and may ask for confirmation before doSave runs. doSave writes
 * the form values into the service, links or unlinks the keychain item, stores the service, logs
 * the save and finishes with RESULT_OK.
 */
package net.garnelia.xenserver;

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

public class XenServerAddActivity extends BaseActivity {
    /**
     * folder is the parent for a new service. editServerInfo is non-null only in edit mode, and
     * doSave then updates that object instead of creating one.
     */
    private Service folder, editServerInfo;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_xen_server_add);
        Intent serverIntent = getIntent();
        serverIntent.getIntExtra("serverID", 0);
        folder = (Service)serverIntent.getSerializableExtra("folder");
        this.editServerInfo = (Service)serverIntent.getSerializableExtra("serverInfo");
        // In edit mode the fields start from the stored properties, and shared defaults to false
        // when it is absent.
        if(this.editServerInfo != null) {
            ((EditText)findViewById(R.id.editDisplayName)).setText(editServerInfo.getStringProperty("name"));
            ((EditText)findViewById(R.id.editHostname)).setText(editServerInfo.getStringProperty("hostname"));
            ((Switch)findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
            setTitle("Edit XenServer");
        }
        TunnelManager.loadAgentsSpinner(this, editServerInfo);

        // The item linked to the edited service takes precedence. The intent's "keychainItem" is
        // used only when that lookup gives null, as it does for a new server.
        String keychainItemId = Keychain.getItemId(editServerInfo);
        if (keychainItemId == null) {
            keychainItemId = getIntent().getStringExtra("keychainItem");
        }

        // Only password credentials are offered in the authentication spinner.
        String[] authTypes = { "password" };
        Keychain.loadAuthSpinner(this, (Spinner) findViewById(R.id.spinnerAuth), keychainItemId, authTypes);
        // Setting the height to 1 collapses the controls, because INVISIBLE alone still keeps
        // their layout space.
        if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
            findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
            findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;
            findViewById(R.id.spinnerAuth).setVisibility(View.INVISIBLE);
            findViewById(R.id.spinnerAuth).getLayoutParams().height = 1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_server_menu, menu);
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_save:
                String hostname = ((EditText)findViewById(R.id.editHostname)).getText().toString();
                // Whitespace-only input counts as empty; the error is shown on the field and it
                // takes focus.
                if(hostname.trim().length() == 0) {
                    ((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
                    ((EditText) findViewById(R.id.editHostname)).requestFocus();
                    return true;
                }
                int agentSelected = ((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItemPosition();
                // Spinner position 0 is treated as no agent chosen. A private hostname with no
                // agent saves only if the user confirms, while any other case saves at once.
                if(TunnelManager.isPrivateAddress(hostname) && agentSelected == 0) {
                    confirm("The address appear to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() { public void run() { doSave(); } } );

                } else {
                    doSave();
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    public void doSave() {
        // A new service is created inside the folder passed in the intent.
        Service service = this.editServerInfo != null ? this.editServerInfo : new Service(this.folder);
        String agent = (String)((Spinner)findViewById(R.id.spinnerAgent)).getSelectedItem();
        // The "None" entry is stored as a null Agent so that no agent stays linked.
        service.setProperty("Agent", agent.equals("None") ? null : agent);
        service.setProperty("shared", ((Switch)findViewById(R.id.switchShared)).isChecked());
        // The hostname is stored trimmed, but the display name below is stored as typed.
        service.setProperty("hostname", ((EditText)findViewById(R.id.editHostname)).getText().toString().trim());
        service.setProperty("type", "xenserver");

        Spinner keychainSpinner = (Spinner) findViewById(R.id.spinnerAuth);
        // Position 0 of the auth spinner means no credential, and passing null unlinks any item
        // saved before.
        if (keychainSpinner.getSelectedItemPosition() > 0) {
            JsonObject keychainItem = (JsonObject) keychainSpinner.getSelectedItem();
            Keychain.saveItemForService(keychainItem, service);
        } else {
            Keychain.saveItemForService(null, service);
        }

        String displayName = ((EditText)findViewById(R.id.editDisplayName)).getText().toString();
        // An empty display name is stored as null rather than as an empty string.
        if(displayName.length() > 0) {
            service.setProperty("name", displayName);
        } else {
            service.setProperty("name", null);
        }

        // The service is persisted before the audit entry is written, and the OK result is set
        // only after both.
        ServiceStore.save(service);
        AuditLog.logAction("Saved", displayName, "XenServer", service);
        setResult(RESULT_OK);
        finish();
    }
}
