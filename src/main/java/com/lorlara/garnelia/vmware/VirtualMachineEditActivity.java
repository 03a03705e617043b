/*
 * Form for renaming a virtual machine and changing its CPU count and memory size. onCreate fills
 * the fields from the VM element passed in the intent and locks the memory field while the VM is
 * powered on. save reads the fields, sends one reconfigure request on a background thread, and on
 * success finishes with RESULT_OK; on failure it shows the error and stays open.
 */
package com.lorlara.garnelia.vmware;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class VirtualMachineEditActivity extends BaseActivity {
	Element vm;
	VmwareClient connection;

	@Override protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtual_machine_edit);
		
		Intent intent = getIntent();
		connection = (VmwareClient) intent.getSerializableExtra("vmware");
		
		// Get VM from intent
		vm = (Element) intent.getSerializableExtra("vm");
		
		// Get properties into fields
		setViewText(R.id.editName, VmwareClient.findElement("name", vm).getValue());
		
		Element config = VmwareClient.findElement("config", vm);
		Element hardware = VmwareClient.getChild(config, "hardware");
		final String numCPU = VmwareClient.getChildText(hardware, "numCPU");
		// The spinner offers 1 to 16 CPUs; its index is the count minus one, e.g. numCPU "4"
		// selects index 3, the item "4".
		final String[] cpuValues = new String[] { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16" };
		setSpinnerItems(R.id.spinnerCPUs, cpuValues, AppUtils.parseInt(numCPU)-1);
		
		setViewText(R.id.editMemory, VmwareClient.getChildText(hardware, "memoryMB"));
		
		// Can't change memory size while powered on
		Element runtime = VmwareClient.findElement("runtime", vm);
		String powerState = VmwareClient.getChildText(runtime, "powerState");
		// Any state other than "poweredOn" leaves the memory field editable.
		if (powerState.equals("poweredOn")) {
			findViewById(R.id.editMemory).setEnabled(false);
		} else {
			findViewById(R.id.editMemory).setEnabled(true);
		}
	}
	
	@Override public boolean onCreateOptionsMenu(Menu menu) {
		// Item id 0 is the one onOptionsItemSelected treats as Save.
		MenuItem item = menu.add(0, 0, 0, "Save");
		item.setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
        return true;
    }
	
	@Override public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 0:
            	save();
            	return true;
            case android.R.id.home:
            	// Go back in activity stack
            	finish();
            	return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	public void save() {
		// Returns at once, without a progress indicator, when the action is not allowed.
		if (!AppUtils.isActionAllowed()) return;
		showProgress("Saving...");
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					final String name = getViewText(R.id.editName);
					// The spinner's selected text is the CPU count itself, so it is parsed as a
					// number.
					final int numCPU = AppUtils.parseInt(getViewText(R.id.spinnerCPUs));
					final String memoryMB = getViewText(R.id.editMemory);
					
					// Update name, CPU count and memory size of the VM
					String vmId = VmwareClient.getChildText(vm, "obj");
					connection.reconfigureVirtualMachine(vmId, name, numCPU, memoryMB);
					
					AppUtils.runOnUiThread(new Runnable() { public void run() {
						hideProgress();
						Intent data = new Intent();
						VirtualMachineEditActivity.this.setResult(RESULT_OK, data);
						VirtualMachineEditActivity.this.finish();
					}});
				} catch (VmwareException e) {
					e.printStackTrace();
					final String message = e.getMessage();
					AppUtils.runOnUiThread(new Runnable() { public void run() { showError(message); }});
				}
			}
		});
	}
}
