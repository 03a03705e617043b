/*
 * Takes a snapshot of one virtual machine, using the session and VM element passed in the
 * launching Intent. onCreate reads the VM's tools status and object id, and wires the memory and
 * file-system toggles so that checking one disables the other. The OK menu item calls
 * doSnapshot(), which checks the name, runs takeSnapshot on a background thread, writes an audit
 * entry and closes with RESULT_OK.
 */
package net.garnelia.vmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.ToggleButton;

import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class VirtualMachineSnapshotActivity extends BaseVMwareActivity {

    private EditText descText;
    private EditText nameText;
    private Element virtualMachine;
    private ToggleButton vmFSToggle;
    private ToggleButton vmMemToggle;
    private String vmID;
    /**
     * True when the guest tools status is toolsOk or toolsOld; the file-system toggle can be
     * enabled only in that case.
     */
    private boolean vmToolsInstalled = false;

    /**
     * Nothing happens unless ITmanUtils.ensureSubscribed() returns true.
     */
    public void doSnapshot() {
        if (ITmanUtils.ensureSubscribed()) {
            showStatus("Taking Snapshot...");
            final String name = nameText.getText().toString().trim();
            // A name that is empty after trimming, e.g. "   ", hides the status, shows an alert
            // and returns without calling the server.
            if (name != null && name.length() == 0)
            {
                hideStatus();
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                AlertDialog show = builder.setMessage("Name of snapshot is required.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                    // Nothing
                            }
                        })
                        .show();
                show.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
                return;
            }


            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The memory toggle and the file-system toggle supply the two boolean
                        // flags, in that order.
                        vmware.takeSnapshot(vmID, name, descText.getText().toString().trim(), vmMemToggle.isChecked(), vmFSToggle.isChecked());

                        Element[] params = VMwareAPI.elementsForName(virtualMachine, "propSet");

                        // The audit entry uses the value of the VM's "name" property; one entry is
                        // written for each propSet named "name".
                        for (int i = 0; i < params.length; i++) {
                            if (VMwareAPI.valueForName(params[i], "name").equals("name")) {
                                AuditLog.logAction("VM Snapshot Taken", VMwareAPI.valueForName(params[i], "val"), "VMware", vmware.serverInfo);
                            }
                        }

                        // Blocks this background thread for 15 seconds before the status is hidden
                        // and the screen returns RESULT_OK.
                        Thread.sleep(15000);
                        hideStatus();
                        setResult(Activity.RESULT_OK);
                        finish();
                    } catch (Exception ex) {
                        // On failure the message is shown and the screen stays open, so the user
                        // can try again.
                        showMessage(ex.getMessage());
                    }
                }
            });
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The 100 ms pause runs on a background thread, and the scroll is then posted back to the
        // UI thread, which must make all view changes.
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    Log.e("Vmware", Log.getStackTraceString(ex));
                }
                VirtualMachineSnapshotActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((ScrollView) findViewById(R.id.scrollView)).fullScroll(33);
                    }
                });
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTimeInMS = -1;
        setContentView(R.layout.activity_virtualmachine_takesnapshot);
        Intent intent = getIntent();
        vmware = (VMwareAPI) intent.getSerializableExtra("vmware");
        virtualMachine = (Element) intent.getSerializableExtra("vm");
        Element properties = VMwareAPI.propSetValue("guest", virtualMachine);

        // The guest property's toolsStatus decides vmToolsInstalled; any other value leaves it
        // false.
        String status = VMwareAPI.valueForName(properties, "toolsStatus");
        if (status.equals("toolsOk") || status.equals("toolsOld"))
            vmToolsInstalled = true;

        vmID = VMwareAPI.valueForName(virtualMachine, "obj");
        nameText = (EditText) findViewById(R.id.editName);
        descText = (EditText) findViewById(R.id.editDescription);
        vmMemToggle = (ToggleButton) findViewById(R.id.toggleVMmem);
        // This listener reads vmFSToggle, which is assigned only below; that works because clicks
        // arrive after onCreate returns.
        vmMemToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checking memory disables the file-system toggle; unchecking it re-enables that
                // toggle only when tools are installed.
                if (vmMemToggle.isChecked())
                    vmFSToggle.setEnabled(false);
                else {
                    if (!vmToolsInstalled)
                        return;
                    vmFSToggle.setEnabled(true);
                }
            }
        });

        vmFSToggle = (ToggleButton) findViewById(R.id.toggleFS);
        vmFSToggle.setEnabled(vmToolsInstalled);
        vmFSToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A checked file-system toggle disables the memory toggle, and unchecking it
                // enables memory again.
                vmMemToggle.setEnabled(!vmFSToggle.isChecked());
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 0 is the one onOptionsItemSelected treats as the take-snapshot action.
        menu.add(0, 0, 0, "OK").setShowAsActionFlags(2);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == 0) {
            doSnapshot();
            return true;
        } else if (id == android.R.id.home) {
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Nothing is reloaded here, because the screen works only from the VM element it was given.
     */
    @Override
    public void refresh() { }
}
