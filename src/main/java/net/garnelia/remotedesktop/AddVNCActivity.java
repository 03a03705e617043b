/*
 * Screen for creating or editing a VNC entry, with an optional SSH tunnel section. onCreate reads
 * the target folder and any existing entry from the intent, fills the form, shows or hides the six
 * tunnel views, and loads the VNC credential, SSH credential and agent spinners. A listener on the
 * tunnel switch keeps those views in step with it afterwards. The save menu item checks the
 * hostname, the SSH hostname when tunnelling, and both ports, and may ask for confirmation on a
 * private address before doSave. doSave writes the form into the entry, stores it, logs it and
 * closes with RESULT_OK.
 */
package net.garnelia.remotedesktop;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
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

public class AddVNCActivity extends BaseActivity {
    /**
     * Both are set once in onCreate from intent extras; editServerInfo is null when adding, and
     * folder is then the parent of the new Service.
     */
    private Service editServerInfo, folder;
    private final String pemFile = null;

    public void doSave() {
        // Editing updates the entry passed in by the intent; adding creates a new Service under
        // folder.
        Service saveTo = editServerInfo != null ? editServerInfo : new Service(folder);

        saveTo.setProperty("hostname", ((EditText) findViewById(R.id.editHostname)).getText().toString().trim());
        saveTo.setProperty("type", "vnc");
        saveTo.setProperty("shared", ((Switch) findViewById(R.id.switchShared)).isChecked());

        Spinner authspinner = findViewById(R.id.spinnerAuth);
        // Position 0 means no credential, so null is passed to clear any link the entry already
        // had.
        if (authspinner.getSelectedItemPosition() > 0) {
            System.out.println("Server "+authspinner.getSelectedItemPosition());
            JsonObject item = (JsonObject) authspinner.getSelectedItem();
            Keychain.saveItemForService(item, saveTo);
        }
        else Keychain.saveItemForService(null, saveTo);

        String displayName = ((EditText) findViewById(R.id.editDisplayName)).getText().toString();
        // An empty display name is stored as null, removing a name the user erased.
        if (displayName.length() > 0) saveTo.setProperty("name", displayName);
        else saveTo.setProperty("name", null);

        // A blank or non-positive port is stored as 0, which onCreate shows as an empty field; for
        // example "5900" stores 5900 and "" stores 0.
        if (ITmanUtils.parseInt(getViewText(R.id.editPort))>0)
            saveTo.setProperty("port", ITmanUtils.parseInt(getViewText(R.id.editPort)));
        else saveTo.setProperty("port", 0);

        // SSH tunnel settings are kept in the termWidth, token and termBackgroundColor properties
        if (((Switch) findViewById(R.id.switchSSHTunnel)).isChecked()) {
            // The value 1 in termWidth is the tunnel-on flag that onCreate tests. token holds the
            // SSH host as typed, without trimming, and termBackgroundColor holds the parsed SSH
            // port.
            saveTo.setProperty("termWidth", 1);
            saveTo.setProperty("token", getViewText(R.id.editSSHHostname));
            saveTo.setProperty("termBackgroundColor", ITmanUtils.parseInt(getViewText(R.id.editSSHPort)));
            // Unlike the VNC credential, the SSH credential is stored as the selected item's
            // authID string on the entry itself, and onCreate passes that string back to preselect
            // spinnerSSHAuth. When the switch is off, only termWidth is reset to 0, and token,
            // termBackgroundColor and sshAuthID keep their earlier values.
            Spinner sshAuthspinner = findViewById(R.id.spinnerSSHAuth);
            if (sshAuthspinner.getSelectedItemPosition() > 0) {
                JsonObject item = (JsonObject) sshAuthspinner.getSelectedItem();
                saveTo.setProperty("sshAuthID", item.get("authID").getAsString());
            }
            else saveTo.setProperty("sshAuthID", null);
        }
        else saveTo.setProperty("termWidth", 0);

        String agent = (String) ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItem();
        // The literal "None" entry becomes a null Agent.
        saveTo.setProperty("Agent", agent.equals("None") ? null : agent);

        ServiceStore.save(saveTo);
        AuditLog.logAction("Saved", displayName, "VNC", saveTo);

        setResult(Activity.RESULT_OK);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_vnc);
        setupActionBar();

        // This switch is looked up first because both the prefill branch and the listener below
        // use it.
        Switch sshTunnelView = findViewById(R.id.switchSSHTunnel);
        Intent intent = getIntent();
        folder = (Service) intent.getSerializableExtra("folder");
        editServerInfo = (Service) intent.getSerializableExtra("serverInfo");
        if (editServerInfo != null) {
            EditText et = findViewById(R.id.editDisplayName);
            et.setText(editServerInfo.getStringProperty("name"));
            et = findViewById(R.id.editHostname);
            et.setText(editServerInfo.getStringProperty("hostname"));
            // A stored port of 0 means unset, so the field stays empty.
            if (editServerInfo.getIntProperty("port",0) != 0) {
                et = findViewById(R.id.editPort);
                et.setText("" + editServerInfo.getIntProperty("port"));
            }
            ((Switch) findViewById(R.id.switchShared)).setChecked(editServerInfo.getBooleanProperty("shared", false));
            // setChecked runs before the listener is attached below, so it does not change
            // visibility; in this branch the tunnel views keep the visibility the layout gives
            // them, while the else branch hides all six.
            if (editServerInfo.getIntProperty("termWidth",0) == 1) {
                sshTunnelView.setChecked(true);
                setText(R.id.editSSHHostname, editServerInfo.getStringProperty("token"));
                // A stored SSH port of 0 is shown as an empty field.
                setText(R.id.editSSHPort, editServerInfo.getIntProperty("termBackgroundColor",0) != 0 ? "" + editServerInfo.getIntProperty("termBackgroundColor") : "");
            }
            else {
                findViewById(R.id.textSSHHostname).setVisibility(View.GONE);
                findViewById(R.id.editSSHHostname).setVisibility(View.GONE);
                findViewById(R.id.textSSHPort).setVisibility(View.GONE);
                findViewById(R.id.editSSHPort).setVisibility(View.GONE);
                findViewById(R.id.labelSSHAuth).setVisibility(View.GONE);
                findViewById(R.id.spinnerSSHAuth).setVisibility(View.GONE);
            }
            setTitle("Edit VNC");
        }
        else {
            // New entries start with the tunnel off, so all six tunnel views are hidden.
            findViewById(R.id.textSSHHostname).setVisibility(View.GONE);
            findViewById(R.id.editSSHHostname).setVisibility(View.GONE);
            findViewById(R.id.textSSHPort).setVisibility(View.GONE);
            findViewById(R.id.editSSHPort).setVisibility(View.GONE);
            findViewById(R.id.labelSSHAuth).setVisibility(View.GONE);
            findViewById(R.id.spinnerSSHAuth).setVisibility(View.GONE);
        }

        // From here on, each change of the switch shows or removes the same six views: labels,
        // fields and the SSH credential spinner.
        sshTunnelView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    findViewById(R.id.textSSHHostname).setVisibility(View.VISIBLE);
                    findViewById(R.id.editSSHHostname).setVisibility(View.VISIBLE);
                    findViewById(R.id.textSSHPort).setVisibility(View.VISIBLE);
                    findViewById(R.id.editSSHPort).setVisibility(View.VISIBLE);
                    findViewById(R.id.labelSSHAuth).setVisibility(View.VISIBLE);
                    findViewById(R.id.spinnerSSHAuth).setVisibility(View.VISIBLE);

                }
                else {
                    findViewById(R.id.textSSHHostname).setVisibility(View.GONE);
                    findViewById(R.id.editSSHHostname).setVisibility(View.GONE);
                    findViewById(R.id.textSSHPort).setVisibility(View.GONE);
                    findViewById(R.id.editSSHPort).setVisibility(View.GONE);
                    findViewById(R.id.labelSSHAuth).setVisibility(View.GONE);
                    findViewById(R.id.spinnerSSHAuth).setVisibility(View.GONE);
                }
           }
        });

        // getItemId is called even when editServerInfo is null; when it yields no id, the
        // keychainItem extra chooses the preselected credential.
        String authID = Keychain.getItemId(editServerInfo);
        if (authID == null) authID = getIntent().getStringExtra("keychainItem");
        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), authID, new String[]{"password"});
        // The SSH spinner accepts password or private key items and preselects the stored
        // sshAuthID, or nothing when adding.
        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerSSHAuth), editServerInfo == null ? null : editServerInfo.getStringProperty("sshAuthID"), new String[]{"password","sshprivatekey"});

        TunnelManager.loadAgentsSpinner(this, editServerInfo);

        // When saved credentials are forbidden, both credential labels and spinners are made
        // invisible and shrunk to height 1; they still exist, so doSave still reads their
        // selections.
        if (ServerSettings.companyAccessControl("preventSavingCredentials", false)) {
            findViewById(R.id.labelAuthentication).setVisibility(View.INVISIBLE);
            findViewById(R.id.labelAuthentication).getLayoutParams().height = 1;

            Spinner spinner;
            spinner = findViewById(R.id.spinnerAuth);
            spinner.setVisibility(View.INVISIBLE);
            spinner.getLayoutParams().height = 1;
            findViewById(R.id.labelSSHAuth).setVisibility(View.INVISIBLE);
            findViewById(R.id.labelSSHAuth).getLayoutParams().height = 1;
            spinner = findViewById(R.id.spinnerSSHAuth);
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
        String hostname;
        switch (item.getItemId()) {
            case R.id.action_save:
                // hostname starts as the VNC host; the tunnel branch below may replace it for the
                // private-address check.
                hostname = ((EditText) findViewById(R.id.editHostname)).getText().toString();
                if (hostname.length() == 0) {
                    ((EditText) findViewById(R.id.editHostname)).setError("Hostname is required");
                    findViewById(R.id.editHostname).requestFocus();
                    return true;
                }
                // With an SSH tunnel the SSH host is the address checked below
                if (((Switch) findViewById(R.id.switchSSHTunnel)).isChecked()) {
                    if (((EditText) findViewById(R.id.editSSHHostname)).getText().toString().length() == 0) {
                        ((EditText) findViewById(R.id.editSSHHostname)).setError("SSH Hostname is required");
                        findViewById(R.id.editSSHHostname).requestFocus();
                        return true;
                    }
                    hostname = ((EditText) findViewById(R.id.editSSHHostname)).getText().toString();
                }
                // The VNC port must lie between 1 and 65535.
                if (ITmanUtils.parseInt(getViewText(R.id.editPort),5900) < 1 || ITmanUtils.parseInt(getViewText(R.id.editPort),22) > 65535) {
                    ((EditText) findViewById(R.id.editPort)).setError("Port must be between 1 and 65535");
                    findViewById(R.id.editPort).requestFocus();
                    return true;
                }
                // The SSH port is checked whether or not the tunnel switch is on.
                if (ITmanUtils.parseInt(getViewText(R.id.editSSHPort),22) < 1 || ITmanUtils.parseInt(getViewText(R.id.editSSHPort),22) > 65535) {
                    ((EditText) findViewById(R.id.editSSHPort)).setError("Port must be between 1 and 65535");
                    findViewById(R.id.editSSHPort).requestFocus();
                    return true;
                }
                // When the checked host looks private and the agent spinner is on its first entry,
                // a confirm dialog is shown whose positive action runs doSave; otherwise doSave
                // runs at once.
                if (TunnelManager.isPrivateAddress(hostname) && ((Spinner) findViewById(R.id.spinnerAgent)).getSelectedItemPosition() == 0)
                    confirm("The address appears to be on a private network, it is recommended to use the Private Network Connector to manage this server", "CONNECT ANYWAYS", "CANCEL", new Runnable() {
                        @Override
                        public void run() {
                            doSave();
                        }
                    });
                else doSave();
        }
        // The save case has no return after it starts the save or the dialog, so it also reaches
        // this superclass call; other items come straight here.
        return super.onOptionsItemSelected(item);
    }

}
