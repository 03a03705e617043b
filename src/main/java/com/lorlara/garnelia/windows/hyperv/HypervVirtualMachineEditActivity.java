/*
 * Edits a Hyper-V VM's CPU count, memory and integration services, starting from the JSON record
 * passed in the intent. CPU and memory are locked while the VM is running. Service states load in
 * the background. Saving runs SaveSettingsTask, and applyIntegrationServices sends PowerShell only
 * for the switches whose state changed. saveAndFinish writes an audit entry, returns result 99 so
 * the detail activity reloads, and closes.
 */
package com.lorlara.garnelia.windows.hyperv;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Switch;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class HypervVirtualMachineEditActivity extends BaseActivity {
	WindowsApi windowsApi;
	JsonObject vm;
	JsonArray serviceList;
	
	/**
	 * The keys are the service names sent to the Enable and Disable cmdlets. Because it is a
	 * TreeMap, the names are iterated and joined in alphabetical order.
	 */
	Map<String, Switch> serviceSwitches;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hyperv_virtual_machine_edit);
		getActionBar().setDisplayHomeAsUpEnabled(true);

		Intent intent = getIntent();

		windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");
		vm = (JsonObject) new JsonParser().parse(intent
				.getStringExtra("virtualMachine"));

		setViewText(R.id.editName, vm.get("Name").getAsString());
		String cpuCount = vm.get("ProcessorCount").getAsString();

		// The selected index is ProcessorCount minus one, so a count of 4 selects index 3, the
		// item "4".
		setSpinnerItems(R.id.spinnerCPUs, new String[] { "1", "2", "3", "4", "5", "6", "7",
				"8", "9", "10", "11", "12", "13", "14", "15", "16" },
				AppUtils.parseInt(cpuCount) - 1);

		// Shows MB, taking MemoryMaximum when dynamic memory is on and MemoryStartup otherwise.
		// For example, 2147483648 bytes divided by 1048576 shows 2048.
		setViewText(R.id.editMemory, ((vm.get("DynamicMemoryEnabled").getAsBoolean()) ? vm
				.get("MemoryMaximum").getAsLong()
				/ 1048576 : vm.get("MemoryStartup").getAsLong() / 1048576)
				+ "");

		serviceSwitches = new TreeMap<String, Switch>();
		serviceSwitches.put("Shutdown",
				((Switch) findViewById(R.id.switchShutdown)));
		serviceSwitches.put("VSS", ((Switch) findViewById(R.id.switchBackup)));
		serviceSwitches.put("Guest Service Interface",
				((Switch) findViewById(R.id.switchGuestServices)));
		serviceSwitches.put("Key-Value Pair Exchange",
				((Switch) findViewById(R.id.switchDataExchange)));
		serviceSwitches.put("Heartbeat",
				((Switch) findViewById(R.id.switchHeartbeat)));
		serviceSwitches.put("Time Synchronization",
				((Switch) findViewById(R.id.switchTime)));

		// A running VM's CPU count and memory can't be edited, so both controls are disabled.
		if (vm.get("State").getAsString().equals("Running")) {
			findViewById(R.id.editMemory).setEnabled(false);
			findViewById(R.id.spinnerCPUs).setEnabled(false);
		} else {
			findViewById(R.id.editMemory).setEnabled(true);
			findViewById(R.id.spinnerCPUs).setEnabled(true);
		}

		// The loading indicator stays up while loadServiceStates runs in the background.
		showLoading("Loading...");

		loadServiceStates();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, 1, 7, "Save")
				.setShowAsAction(
						MenuItem.SHOW_AS_ACTION_IF_ROOM
								| MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 1:
			saveSettings();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void saveAndFinish() {
		AuditLog.log("Save VM Settings", vm.get("Name").getAsString(), "Hyper-V",
				windowsApi.serverInfo);

		// 99 is the result code that HypervVirtualMachineActivity.onActivityResult reloads on.
		setResult(99);
		hideLoading();
		finish();
	}

	public String getVmCommand() {
		String vmId = vm.get("Id").getAsString();
		String computerName = vm.get("ComputerName").getAsString();

		return "Get-VM -Id " + WindowsApi.quote(vmId)
				+ " -ComputerName " + WindowsApi.quote(computerName);
	}

	public void loadServiceStates() {
		AppUtils.runInBackground(new LoadServiceStatesTask(this));
	}

	public void saveSettings() {
		if (AppUtils.isActionAllowed()) {
			showLoading("Saving...");
			AppUtils.runInBackground(new SaveSettingsTask(this));
		}
	}

	public void applyIntegrationServices() {

		// Check to see which values have been changed, since we only have to
		// Set ones that are different from the current status
		List<String> onChangedList = new ArrayList<String>();
		List<String> offChangedList = new ArrayList<String>();

		for (Map.Entry<String, Switch> entry : serviceSwitches.entrySet()) {
			// Each switch's tag must hold a Boolean with the state as it was loaded. Only switches
			// whose checked state differs from that value are collected.
			if (((Boolean) entry.getValue().getTag()).booleanValue() != entry
					.getValue().isChecked()) {
				if (entry.getValue().isChecked())
					onChangedList.add(WindowsApi.quote(entry.getKey()));
				else
					offChangedList.add(WindowsApi.quote(entry.getKey()));
			}
		}

		// If nothing has changed
		if (onChangedList.size() + offChangedList.size() == 0) {
			saveAndFinish();
			return;
		}

		try {
			String vmId = vm.get("Id").getAsString();

			String command = getVmCommand();

			if (onChangedList.size() > 0)
				command += " | Enable-VMIntegrationService -Confirm:$false -Name " + TextUtils.join(",", onChangedList);

			// The disable part starts with a fresh Get-VM after "; " when an enable pipeline comes
			// first. Turning Heartbeat on and VSS off gives "Get-VM … |
			// Enable-VMIntegrationService … -Name 'Heartbeat'; Get-VM … |
			// Disable-VMIntegrationService … -Name 'VSS'".
			if (offChangedList.size() > 0)
				command += (onChangedList.size() > 0 ? "; " + getVmCommand() : "")
						+ " | Disable-VMIntegrationService -Confirm:$false -Name " + TextUtils.join(",", offChangedList);

			windowsApi.runPowerShell(command);

			saveAndFinish();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println(e);
			showError(e);
		}
	}
}
