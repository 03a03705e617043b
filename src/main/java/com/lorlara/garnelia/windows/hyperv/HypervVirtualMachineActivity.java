/*
 * Shows one Hyper-V virtual machine and lets the user start, stop, pause, reset or edit it, open
 * its console and control its replication. The WindowsApi and the VM record arrive as intent
 * extras, and the VM record is held as a JSON object in vm. Every power action first checks
 * AppUtils.isActionAllowed and then branches on windowsApi.legacyHyperv. The legacy branch mostly
 * sends numeric state-change requests, and the other branch runs one background task per action.
 * The options menu is built from the VM's state, and onOptionsItemSelected maps each item id back
 * to an action, with disruptive ones asking for confirmation first. Editing starts
 * HypervVirtualMachineEditActivity with request code 99, and a result of 99 triggers a reload.
 */
package com.lorlara.garnelia.windows.hyperv;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.remotedesktop.RemoteDesktopActivity;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.util.ArrayList;

public class HypervVirtualMachineActivity extends BaseActivity {
	WindowsApi windowsApi;
	/**
	 * The VM record parsed from the "virtualMachine" extra. The detail views, the options menu,
	 * the state checks and buildGetVmCommand all read from it.
	 */
	JsonObject vm;
	String loadedText;
	String statusMessage;
	/**
	 * When non-null, showImage shows this bitmap directly instead of calling loadScreenshot again.
	 */
	Bitmap screenshot;
	ArrayList<String> detailLines;
	
	// If the user has edited settings, we want to refresh when we come back
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
         super.onActivityResult(requestCode, resultCode, data);
 
         // 99 matches the setResult(99) in the edit activity's saveAndFinish. Any other result,
         // such as leaving the editor with back, keeps the displayed data as it is.
         if(resultCode == 99)
        	 reloadAfterEdit();
    }
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hyperv_virtual_machine);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		showLoading("Loading");
		
		Intent intent = getIntent();
		windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
		vm = (JsonObject)new JsonParser().parse(intent.getStringExtra("virtualMachine"));
		// The timestamp the VM record was fetched at, defaulting to now. Uptime is shown as the
		// server's value plus the time since then: 60000 ms uptime viewed 5000 ms after
		// refreshTime shows 65000 ms.
		refreshTime = intent.getLongExtra("refreshTime", System.currentTimeMillis());
		
		// The icon is optional. Without it the image view keeps whatever the layout gives it.
		byte[] imageBytes = intent.getByteArrayExtra("icon");
		
		if(imageBytes != null) {
			Bitmap iconBitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length);
			ImageView imageScreenshot = (ImageView) findViewById(R.id.imageScreenshot);
			imageScreenshot.setImageBitmap(iconBitmap);
		}
		
		// Fills the views at once from the passed JSON, before any background reload finishes.
		showVmDetails();
		
		if(windowsApi.legacyHyperv) {
			refreshVmDetails();
		}
		else {
			loadVmInfo();
		}
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Only "Running", "Off" and "Paused" add power items. Any other state string gets just
		// Edit Settings plus any replication items.
		String status = windowsApi.getVmState(vm);
		
		if(status.equals("Running")) {
			menu.add(0, 5, 1, "Connect to Console").setIcon(R.drawable.vmware_console).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 3, 2, "Reset").setIcon(R.drawable.vmware_vm_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 6, 3, "Shutdown").setIcon(R.drawable.vmware_vm_shutdownguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 4, "Pause").setIcon(R.drawable.vmware_vm_suspend).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 1, 5, "Turn Off").setIcon(R.drawable.vmware_vm_poweroff).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		}
		else if(status.equals("Off")) {
			menu.add(0, 0, 6, "Start").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		else if(status.equals("Paused")) {
			menu.add(0, 4, 6, "Resume").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}

		menu.add(0, 7, 7, "Edit Settings").setIcon(R.drawable.home_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Replication items appear only when the record has a ReplicationState that isn't
		// "Disabled". Suspended, Error, Paused and ResynchronizeSuspended offer resume;
		// Replicating offers pause and stop.
		if(vm.get("ReplicationState") != null) {
			String replicationState = vm.get("ReplicationState").getAsString();
			if(!replicationState.equals("Disabled")) {
				if(replicationState.equals("Suspended") ||
						replicationState.equals("Error") ||
						replicationState.equals("Paused") ||
						replicationState.equals("ResynchronizeSuspended")) {
					menu.add(0, 10, 8, "Resume Replication").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
				if(replicationState.equals("Replicating")) {
					menu.add(0, 11, 8, "Pause Replication").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
					menu.add(0, 12, 9, "Stop Replication").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				}
			}
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The ids match those given in onCreateOptionsMenu. Ids 0, 4 and 5 act at once, while 1,
		// 2, 3 and 6 go through a confirmation dialog.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		case 0:
			startVm();
			return true;
		case 1:
			confirmTurnOff();
			return true;
		case 2:
			confirmPause();
			return true;
		case 3:
			confirmReset();
			return true;
		case 4:
			resumeVm();
			return true;
		case 5:
			connectToConsole();
			return true;
		case 6:
			confirmShutdown();
			return true;
		case 7:
			// The editor gets the same extras this activity received. Request code 99 pairs with
			// the check in onActivityResult.
			if(windowsApi.legacyHyperv) {
				AppUtils.showMessage("Editing a VM is only support in Hyper-V 2012 or higher.");
			}
			else {
				Intent intent = new Intent(this, HypervVirtualMachineEditActivity.class);
				intent.putExtra("windowsAPI", windowsApi);
				intent.putExtra("virtualMachine", vm.toString());
				this.startActivityForResult(intent, 99);
			}
			return true;
		// The replication ids 10 to 12 are refused on legacy Hyper-V before any dialog or task
		// starts.
		case 10:
			if(windowsApi.legacyHyperv) {
				AppUtils.showMessage("This is only supported in Hyper-V 2012 or higher.");
			}
			else
				resumeReplication();
			return true;
		case 11:
			if(windowsApi.legacyHyperv) {
				AppUtils.showMessage("This is only supported in Hyper-V 2012 or higher.");
			}
			else
				confirmPauseReplication();
			return true;
		case 12:
			if(windowsApi.legacyHyperv) {
				AppUtils.showMessage("This is only supported in Hyper-V 2012 or higher.");
			}
			else
				confirmStopReplication();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	/**
	 * While this is non-null, startLoading returns without starting a second thread.
	 */
	Thread loaderThread = null;
	long refreshTime = System.currentTimeMillis();
	
	public void startLoading() {
		
		if(loaderThread != null)
			return;
		
		loaderThread = new Thread(new LoaderRunnable(this));
		
		loaderThread.start();
	}
	
	protected void onStart() {
		super.onStart();
		
		// Runs on every start, including the first one right after onCreate. On launch, refresh
		// therefore runs alongside the onCreate load.
		refresh();
	}
	
	public void refresh() {
		AppUtils.runInBackground(new RefreshTask(this));
	}
	
	/**
	 * True only when the member exists and is not JSON null. A missing member and an explicit null
	 * are treated alike.
	 */
	public boolean hasNonNullMember(JsonObject obj, String member) {
		return (obj.has(member)&&(!obj.get(member).isJsonNull()));
	}
	
	public void startVm() {
		// If the action isn't allowed, nothing happens and no loading indicator is shown.
		if(AppUtils.isActionAllowed()) {
			showLoading("Starting...");

			if(windowsApi.legacyHyperv) {
				// On the legacy path, starting and resuming send the same requested state, 2.
				requestStateChange(2);
			}
			else {
				AppUtils.runInBackground(new StartVmTask(this));
			}
		}
	}
	
	public void shutdownVmCompat() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Shutting down...");

			if(windowsApi.legacyHyperv) {
				shutdownVm();
			}
			else {
				AppUtils.runInBackground(new ShutdownVmTask(this));
			}
		}
	}

	public void pauseVm() {
		
		if(AppUtils.isActionAllowed()) {
			showLoading("Pausing...");

			if(windowsApi.legacyHyperv) {
				// The paused state value depends on the WMI namespace: 0x8000 for
				// root\virtualization and 9 otherwise.
				if(windowsApi.wmiNamespace.equals("root\\virtualization"))
					requestStateChange(0x8000);
				else
					requestStateChange(9);
			}
			else {
				AppUtils.runInBackground(new PauseVmTask(this));
			}
		}
	}
	
	public void resumeVm() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Resuming...");

			if(windowsApi.legacyHyperv) {
				requestStateChange(2);
			}
			else {
				AppUtils.runInBackground(new ResumeVmTask(this));
			}
		}
	}
	
	public void shutdownVm() {
		// Result 99 is set only on the legacy paths, before the background task runs. It is
		// reported whether or not the task succeeds.
		setResult(99);
		AppUtils.runInBackground(new LegacyShutdownTask(this));
	}
	
	public void requestStateChange(int state) {
		setResult(99);
		AppUtils.runInBackground(new StateChangeTask(this, state));
	}
	
	public void turnOffVm() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Turning off...");
			
			if(windowsApi.legacyHyperv) {
				requestStateChange(3);
			}
			else {
				AppUtils.runInBackground(new TurnOffVmTask(this));
			}
		}
	}
	
	public void confirmStopReplication() {
		// The positive button is coloured red after show(), because the button exists only once
		// the dialog is displayed.
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to stop replication on the virtual machine?")
			.setPositiveButton("TURN OFF", new StopReplicationClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show()
			.getButton(AlertDialog.BUTTON_POSITIVE)
			.setTextColor(Color.RED);
	}
	
	/**
	 * Uses the same loading text as stopReplication but runs EndReplicationTask instead of
	 * StopReplicationTask.
	 */
	public void stopReplicationTask() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Stopping Replication...");
			AppUtils.runInBackground(new EndReplicationTask(this));
		}
	}
	
	public void stopReplication() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Stopping Replication...");

			AppUtils.runInBackground(new StopReplicationTask(this));
		}
	}
	
	public void confirmPauseReplication() {
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to pause replication on the virtual machine?")
			.setPositiveButton("TURN OFF", new PauseReplicationClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show()
			.getButton(AlertDialog.BUTTON_POSITIVE)
			.setTextColor(Color.RED);
	}
	
	public void confirmTurnOff() {
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to turn off the virtual machine?")
			.setPositiveButton("TURN OFF", new TurnOffClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void confirmReset() {
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to reset the virtual machine?")
			.setPositiveButton("RESET", new ResetClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show()
			.getButton(AlertDialog.BUTTON_POSITIVE)
			.setTextColor(Color.RED);
	}
	
	public void confirmShutdown() {
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to shutdown the virtual machine?")
			.setPositiveButton("SHUTDOWN", new ShutdownClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void confirmPause() {
		new AlertDialog.Builder(this)
			.setMessage("Are your sure you want to pause the virtual machine?")
			.setPositiveButton("PAUSE", new PauseClickListener(this))
			.setNegativeButton("CANCEL", null)
			.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void resetVm() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Resetting...");

			if(windowsApi.legacyHyperv) {
				// A legacy reset is sent as requested state 11.
				requestStateChange(11);
			}
			else {
				AppUtils.runInBackground(new ResetVmTask(this));
			}
		}
	}
	
	public void resumeReplication() {
		if(AppUtils.isActionAllowed()) {
			showLoading("Resuming Replication...");

			AppUtils.runInBackground(new ResumeReplicationTask(this));
		}
	}
	
	public void updateVmStatus() {
		AppUtils.runInBackground(new UpdateVmStatusTask(this));
	}
	
	public void refreshVmDetails() {
		AppUtils.runInBackground(new LegacyDetailsTask(this));
	}

	public void refreshVmFromApi() {
		AppUtils.runInBackground(new LegacyReloadTask(this));
	}
	
	/**
	 * Legacy VMs reload through refreshVmFromApi. The others run ReloadAfterEditTask.
	 */
	public void reloadAfterEdit() {
		if(windowsApi.legacyHyperv) {
			refreshVmFromApi();
			return;
		}
		
		AppUtils.runInBackground(new ReloadAfterEditTask(this));
	}
	
	/**
	 * The click handler for both the thumbnail and the full-screen image. Tapping the full-screen
	 * image hides it. Tapping anything else shows the cached screenshot, or starts loading one if
	 * none is cached.
	 */
	public void showImage(View view) {
		
		// Don't show a screenshot of VMs that aren't running
		String vmStatus = windowsApi.getVmState(vm);
		if(!vmStatus.equals("Running"))
			return;
		
		// Does nothing unless the VM state is "Running", so the large view never opens for a
		// stopped or paused VM.
		ImageView largeImage = (ImageView) findViewById(R.id.imageViewFullScreen);
		int visibility;
		
		if(view == largeImage) {
			visibility = View.GONE;
		}
		else {
			// If we already have the screenshot, just turn on the image view
			if(screenshot != null) {
				largeImage.setImageBitmap(screenshot);
				visibility = View.VISIBLE;
			}
			// Otherwise, load the screenshot
			else {
				loadScreenshot();
				return;
			}
		}

		largeImage.setVisibility(visibility);
	}
	
	public void loadScreenshot() {
		showLoading("Loading screenshot...");
		AppUtils.runInBackground(new LoadScreenshotTask(this));			
	}
	
	// Set once the integration services state is known
	boolean integrationServicesReady = false;
	
	public void showVmDetails() {
		// Legacy records use the other field names and are rendered by showVmDetailsV2012.
		if(windowsApi.legacyHyperv) {
			showVmDetailsV2012();
			return;
		}
		
		String vmName = vm.get("Name").getAsString();
		
		setTitle(vmName);
		
		setViewText(R.id.textVMName, vmName);
		
		String state = windowsApi.getVmState(vm);
		
		setViewText(R.id.textVMState, state);
		
		if(state.equals("Running")) {
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		}
		else {
			// Any state other than Running and Paused, "Off" included, gets the stopped icon.
			if(state.equals("Off")) {
				((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
			}
			else if(state.equals("Paused")) {
				((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
			}
			else {
				((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
			}
		}
		
		setViewText(R.id.textVMCPU, "CPU: " + vm.get("CPUUsage").getAsInt() + " %");
		
		// Uptime is shown only while Running. Otherwise the text is cleared.
		setViewText(R.id.textUptime, (state.equals("Running")) ? "Uptime: " + AppUtils.formatDuration(vm.get("Uptime").getAsLong()  + System.currentTimeMillis() - refreshTime) : "");
		
		String integrationServices = vm.get("IntegrationServicesState").getAsString();
		
		// An empty state string is shown as "Unknown" and leaves integrationServicesReady
		// unchanged.
		if(integrationServices.length() == 0)
			integrationServices = "Unknown";
		
		if(!integrationServices.equals("Unknown"))
			integrationServicesReady = true;
		
		setViewText(R.id.textIntegrationServices, integrationServices);

		// With no ReplicationState member the text reads "Disabled", the same value the menu
		// treats as off.
		if(vm.get("ReplicationState") != null)
			setViewText(R.id.textReplicationStatus, vm.get("ReplicationState").getAsString());
		else
			setViewText(R.id.textReplicationStatus, "Disabled");
		
		// The memory members are passed to AppUtils.formatBytes as byte counts.
		setViewText(R.id.textStartupMemory, AppUtils.formatBytes(vm.get("MemoryStartup").getAsLong()));
		setViewText(R.id.textAssignedMemory, AppUtils.formatBytes(vm.get("MemoryAssigned").getAsLong()));
		setViewText(R.id.textMinimumMemory, AppUtils.formatBytes(vm.get("MemoryMinimum").getAsLong()));
		setViewText(R.id.textMaximumMemory, AppUtils.formatBytes(vm.get("MemoryMaximum").getAsLong()));
		setViewText(R.id.textMemoryDemand, AppUtils.formatBytes(vm.get("MemoryDemand").getAsLong()));
		
		setViewText(R.id.textDynamicMemory, vm.get("DynamicMemoryEnabled").getAsBoolean() ? "Enabled" : "Disabled");
		setViewText(R.id.textMemoryStatus, vm.get("MemoryStatus").getAsString());
	}
	
	/**
	 * Renders a legacy record from ElementName and the numeric EnabledState. CPU and integration
	 * services are not set here, so those views keep their earlier text.
	 */
	public void showVmDetailsV2012() {
		String vmName = vm.get("ElementName").getAsString();
		
		setTitle(vmName);
		
		setViewText(R.id.textVMName, vmName);
		
		String state = windowsApi.getVmState(vm);
		
		setViewText(R.id.textVMState, state);
		
		int enabledState = vm.get("EnabledState").getAsInt();
		
		// Each EnabledState value chooses a start, stop or suspend icon. Values 0, 5, 7, 8 and any
		// unlisted value clear the image.
		switch(enabledState) {
		case 0:
			((ImageView)findViewById(R.id.imageState)).setImageBitmap(null);
			break;
		case 2:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
			break;
		case 3:
		case 4:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
			break;
		case 5:
			((ImageView)findViewById(R.id.imageState)).setImageBitmap(null);
			break;
		case 6:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
			break;
		case 7:
		case 8:
			((ImageView)findViewById(R.id.imageState)).setImageBitmap(null);
			break;
		case 9:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
			break;
		case 10:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
			break;
		case 32768:
		case 32769:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
			break;
		case 32770:
		case 32771:
		case 32773:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
			break;
		case 32774:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
			break;
		case 32776:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
			break;
		case 32777:
			((ImageView)findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
			break;
		default:
			((ImageView)findViewById(R.id.imageState)).setImageBitmap(null);
			break;
		}

		// Uptime is shown only when EnabledState is 2, using OnTimeInMilliseconds plus the time
		// elapsed since refreshTime.
		setViewText(R.id.textUptime, (enabledState == 2) ? "Uptime: " + AppUtils.formatDuration(vm.get("OnTimeInMilliseconds").getAsLong()  + System.currentTimeMillis() - refreshTime) : "");
		
        // These fields are not read from the legacy record, so they are set to "Unknown".
        setViewText(R.id.textReplicationStatus, "Unknown");
		
		setViewText(R.id.textStartupMemory, "Unknown");
		setViewText(R.id.textDynamicMemory, "Unknown");
		setViewText(R.id.textMinimumMemory, "Unknown");
		setViewText(R.id.textMaximumMemory, "Unknown");
		
		setViewText(R.id.textMemoryDemand, "Unknown");
		setViewText(R.id.textMemoryStatus, "Unknown");
	}
	
	public String buildGetVmCommand() {
		String vmId = vm.get("Id").getAsString();
		String computerName = vm.get("ComputerName").getAsString();

		// Both the Id and the ComputerName go through WindowsApi.quote before being placed in the
		// PowerShell text.
		return "Get-VM -Id " + WindowsApi.quote(vmId) +
				" -ComputerName " + WindowsApi.quote(computerName);
	}
	
	public void loadVmInfo() {
		AppUtils.runInBackground(new LoadVmInfoTask(this));
	}
	
	public void reloadVm() {
		AppUtils.runInBackground(new ReloadVmTask(this));
	}

	public void connectToConsole() {
		// The port and the vmconnect target are written to windowsApi's own ServerInfo object,
		// which is then passed in the intent.
		ServerInfo serverInfo = windowsApi.serverInfo;
		
		// Port 2179
		serverInfo.putInt("port", 2179);
		serverInfo.putString("vmconnect", windowsApi.getVmConnectTarget(vm));
		
		Intent intent = new Intent(this, RemoteDesktopActivity.class);
		intent.putExtra("serverInfo", serverInfo);
		startActivity(intent);
	}
}
