/*
 * Screen for creating or editing an Apple Remote Desktop entry. onCreate reads the target folder
 * and any existing entry from the launching intent, fills the form from that entry, and loads the
 * credential and agent spinners. The save menu item checks the hostname and port, may ask for
 * confirmation when the address looks private, and then calls doSave. doSave copies the form into
 * the entry, stores it, records an audit action and closes with RESULT_OK. A non-null
 * editServerInfo puts both onCreate and doSave into edit mode.
 */
package net.garnelia.remotedesktop;

import android.app.Activity;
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
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.ServerSettings;

public class AddARDActivity extends BaseActivity {
    /**
     * Both are set once in onCreate from intent extras; editServerInfo is null when adding, and
     * then folder is the parent handed to the new Service.
     */
    private Service editServerInfo, folder;

    public void doSave() {
        // Editing updates the entry passed in by the intent; adding creates a fresh Service under
        // folder.
        Service saveTo = editServerInfo != null ? editServerInfo : new Service(folder);

        saveTo.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());
        saveTo.setProperty("hostname", ((EditText) findViewById(R.id.editHostname)).getText().toString().trim());
        saveTo.setProperty("type", "ard");

        Spinner authspinner = findViewById(R.id.spinnerAuth);

        // Position 0 of the auth spinner means no credential, so null is passed to clear the link
        // instead of leaving an earlier credential attached.
        if (authspinner.getSelectedItemPosition() > 0) {
            Keychain.saveItemForService((JsonObject) authspinner.getSelectedItem(), saveTo);
        }
        else Keychain.saveItemForService(null, saveTo);

        String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
        // An empty display name is stored as null, so a name the user erased is removed from an
        // edited entry.
        if (displayName.length() > 0) saveTo.setProperty("name",displayName);
        else saveTo.setProperty("name", null);
        // A blank or non-positive port is stored as 0, which onCreate treats as unset and leaves
        // the field empty; for example "5901" stores 5901 and "" stores 0.
        saveTo.setProperty("port", ITmanUtils.parseInt(getViewText(R.id.editPort)) > 0 ? ITmanUtils.parseInt(getViewText(R.id.editPort)) : 0);
        String agent = (String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem();
        // The literal "None" entry becomes a null Agent.
        saveTo.setProperty("Agent", agent.equals("None") ? null : agent);
        ServiceStore.save(saveTo);
        AuditLog.logAction("Saved", displayName, "ARD", saveTo);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_ard);
        setupActionBar();

        Intent intent = getIntent();
        folder = (Service) intent.getSerializableExtra("folder");
        editServerInfo = (Service) intent.getSerializableExtra("serverInfo");
        if (editServerInfo != null) {
            EditText et;
            et = findViewById(R.id.editDisplayName);
            et.setText(editServerInfo.getStringProperty("name"));
            et = findViewById(R.id.editHostname);
            et.setText(editServerInfo.getStringProperty("hostname"));
            if (editServerInfo.getIntProperty("port") != 0) {
                et = findViewById(R.id.editPort);
                et.setText("" + editServerInfo.getIntProperty("port"));
            }
            ((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
            setTitle("Edit Apple Remote Desktop");
        }

        // getItemId is called even when editServerInfo is null; when it yields no id, the
        // keychainItem extra chooses the preselected credential instead.
        String authID = Keychain.getItemId(editServerInfo);
        if (authID == null) authID = getIntent().getStringExtra("keychainItem");
        // Only password items are offered for this entry.
        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), authID, new String[]{"password"});

        TunnelManager.loadAgentsSpinner(this, editServerInfo);

        // When the company setting forbids saved credentials, the auth label and spinner are made
        // invisible and shrunk to height 1 so they take up almost no room; the spinner still
        // exists, so doSave still reads its selection.
        if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
            findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
            findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;

            Spinner spinner;
            spinner = findViewById(R.id.spinnerAuth);
            spinner.setVisibility(View.INVISIBLE);
            spinner.getLayoutParams().height = 1;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_server_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_save:
                // The length test uses the untrimmed text, while doSave trims it before storing.
                if (((EditText) findViewById(R.id.editHostname)).getText().toString().length() == 0) {
                    ((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
                    findViewById(R.id.editHostname).requestFocus();
                } else if (ITmanUtils.parseInt(getViewText(R.id.editPort),5900) < 1 || ITmanUtils.parseInt(getViewText(R.id.editPort),22) > 65535) {
                    ((EditText) findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
                    findViewById(R.id.editPort).requestFocus();
                } else {
                    // When the hostname looks private and the agent spinner is on its first entry,
                    // a confirm dialog is shown and its positive action runs doSave; otherwise
                    // doSave runs at once.
                    if (TunnelManager.isPrivateAddress(((EditText) findViewById(R.id.editHostname)).getText().toString()) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
                        confirm("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() {
                            @Override
                            public void run() {
                                doSave();
                            }
                        });
                    else doSave();
                }
                // The save item is always consumed, whether validation failed, a dialog opened or
                // a save ran.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
