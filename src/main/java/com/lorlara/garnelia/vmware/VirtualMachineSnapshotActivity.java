/*
 * Takes a snapshot of one virtual machine with a user-given name and description. onCreate reads
 * the client and VM from the intent, checks the guest tools status, and links the memory and
 * quiesce toggles so at most one is checked. takeSnapshot checks the name, then starts the
 * snapshot on a background thread and watches its task through the client's monitorTask; the
 * callback shows a success or error dialog, and only the success dialog finishes with RESULT_OK.
 */
package com.lorlara.garnelia.vmware;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class VirtualMachineSnapshotActivity extends VmwareBaseActivity {
	Element vm;
	String vmId;
	private EditText nameEdit;
	EditText descriptionEdit;
	ToggleButton memoryToggle, quiesceToggle;
	boolean toolsReady = false;
	
	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activeRequestId = -1;
		setContentView(R.layout.activity_virtualmachine_takesnapshot);
		setupActionBar();
		
		// Get vCenter connection object and VM from intent
		Intent intent = getIntent();
		vmware = (VmwareClient) intent.getSerializableExtra("vmware");
		vm = (Element) intent.getSerializableExtra("vm");
		
		final String toolsStatus = VmwareClient.getChildText(VmwareClient.findElement("guest", vm), "toolsStatus");
		// Quiescing the guest is only offered when the tools status is "toolsOk" or "toolsOld".
		if (toolsStatus.equals("toolsOk") || toolsStatus.equals("toolsOld")) { 
			toolsReady = true;
		}
		
		vmId = VmwareClient.getChildText(vm, "obj");
		nameEdit = (EditText) findViewById(R.id.editName);
		descriptionEdit = (EditText) findViewById(R.id.editDescription);
		memoryToggle = (ToggleButton) findViewById(R.id.toggleVMmem);
		// Checking the memory toggle unchecks and disables quiesce; unchecking it enables quiesce
		// again only if the tools are ready.
		memoryToggle.setOnClickListener(new View.OnClickListener() {		
			@Override public void onClick(View v) {
				quiesceToggle.setEnabled(toolsReady && !memoryToggle.isChecked());
				quiesceToggle.setChecked(quiesceToggle.isChecked() && !memoryToggle.isChecked());
			}
		});
		
		quiesceToggle = (ToggleButton) findViewById(R.id.toggleFS);
		quiesceToggle.setEnabled(toolsReady);
		// Mirror of the memory toggle's rule: checking quiesce unchecks and disables the memory
		// toggle.
		quiesceToggle.setOnClickListener(new View.OnClickListener() {		
			@Override public void onClick(View v) {				
				memoryToggle.setEnabled(toolsReady && !quiesceToggle.isChecked());
				memoryToggle.setChecked(memoryToggle.isChecked() && !quiesceToggle.isChecked());
			}
		});
			
		// Leaving by any path other than the success dialog reports the snapshot as cancelled.
		setResult(RESULT_CANCELED);
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item = menu.add(0, 0, 0, "OK");
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case 0:
				takeSnapshot();
				return true;
			case android.R.id.home:
				// Go back in activity stack
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	@Override public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    
	    AppUtils.runInBackground(new Runnable() {
	    	public void run() {
	    		loadData();
	    	}
	    });
	}
	
	/**
	 * Nothing to load here, so the reload started on a configuration change does no work.
	 */
	@Override public void loadData() {
	}
	
	public void takeSnapshot() {
		if (!AppUtils.isActionAllowed()) return;
		showProgress("Taking Snapshot...");	
		
		final String snapshotNameRaw = nameEdit.getText().toString().trim();
		// The name is trimmed first, so a name of only spaces counts as empty and no request is
		// sent.
		if (snapshotNameRaw != null && snapshotNameRaw.length() == 0) {
			hideProgress();
			AlertDialog dialog = new AlertDialog.Builder(this)
			.setMessage("Name of snapshot is required.")
			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					
				}
			}).show();
			Button okButton = dialog.getButton(Dialog.BUTTON_POSITIVE);
			// The dialog is shown before its button is fetched, since getButton only returns the
			// button after show.
			okButton.setTextColor(Color.RED);
			return;
		}
		
		final String snapshotName = snapshotNameRaw;
		
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				final boolean takeMemorySnapshot = memoryToggle.isChecked();
				final boolean quiesceGuest = quiesceToggle.isChecked();
				final String snapshotDescription = descriptionEdit.getText().toString().trim();
				try {					
					// Call create snapshot method
					String taskId = vmware.createSnapshot(vmId, snapshotName, snapshotDescription, takeMemorySnapshot, quiesceGuest);
					
					// Monitor progress of snapshot on background thread
				    vmware.monitorTask(VirtualMachineSnapshotActivity.this, "Snapshot", "SnapshotTask", taskId, new MonitorTaskCallback() {
				        public void onSuccess(final String taskResult) {
				    		// An empty task result is read as success; any other text is shown as
				    		// the error message and the screen stays open.
				    		if (taskResult.length() == 0) {
				    			AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualMachineSnapshotActivity.this);
							    dialog.setMessage("Successfully took snapshot.")
							    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Returns the launching intent as the result data.
											Intent data = getIntent();
											VirtualMachineSnapshotActivity.this.setResult(RESULT_OK, data);
											VirtualMachineSnapshotActivity.this.finish();
										}
									}).show();
				    		} else {
				    			AlertDialog.Builder dialog = new AlertDialog.Builder(VirtualMachineSnapshotActivity.this);
							    dialog.setMessage("Error: " + taskResult)
						    		.setTitle("Error")							    		
							    	.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {

										}
									}).show();
				    		}
				        }
				    });
				} catch (final VmwareException e) {
					e.printStackTrace();
					// The progress indicator is hidden only here and in the empty-name path.
					AppUtils.runOnUiThread(new Runnable() { public void run() { hideProgress(); showError(e.getMessage()); }});
				}
			}
		});
	}
}
