/*
 * Shows one Hyper-V virtual machine passed in through the launching intent, keeps its state
 * current by querying the host through WindowsAPI, and offers power, replication, console and
 * settings actions from the options menu. When windowsAPI.hyperv2008 is set, the VM is a
 * Msvm_ComputerSystem WMI row and power changes go through WMI methods; otherwise it is Get-VM
 * output and actions pipe getVMCommand() into PowerShell cmdlets. Loading runs on background
 * threads as a chain (refresh, then network adapter, then system properties, then thumbnail), and
 * each step posts its view updates with runOnUiThread. The virtualMachine JSON, refreshTime,
 * refreshThread and windowsAPI.hypervNamespace are shared between those threads and the UI thread.
 * Several loaders that fail with "Invalid" under a v2 namespace switch to root\virtualization and
 * start again.
 */
package net.garnelia.windows.hyperv;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class HypervVirtualMachineActivity extends BaseActivity {
	/**
	 * Connection deserialized from the intent. Its hyperv2008 flag selects the code path, and its
	 * hypervNamespace field is rewritten by the namespace fallbacks, so every later query uses the
	 * new value.
	 */
	private WindowsAPI windowsAPI;
	/**
	 * Current VM record. On the 2012+ path it holds Get-VM fields (Id, ComputerName, Name,
	 * CPUUsage…); on the 2008 path it holds WMI fields (ElementName, EnabledState…). Refresh tasks
	 * replace the whole object from a background thread.
	 */
	private JsonObject virtualMachine;
	/**
	 * Null until the first network adapter or system properties load. loadNetworkAdapterTask
	 * replaces it with a new list, then loadSystemPropertiesTask appends KVP-reported addresses
	 * that are not already present.
	 */
	private ArrayList<String> ipAddresses;
	/**
	 * Guest values read from the KVP exchange. Each load resets them to "Unknown" before parsing.
	 */
	private String operatingSystemName, hostname;
	/**
	 * Only ever set to true: by an integration services version state of 1 or 2, or by any
	 * non-empty IntegrationServicesState other than "Unknown".
	 */
	private boolean hasIntegrationServices = false;
	/**
	 * Wall-clock milliseconds at which virtualMachine was last fetched. Uptime is shown as the
	 * fetched uptime plus the time elapsed since this moment.
	 */
	private long refreshTime = System.currentTimeMillis();
	/**
	 * Handle to the periodic refresh loop, which also works as its stop flag. Setting it to null
	 * ends runRefreshLoop after its current sleep and lets startRefreshThread create a new loop.
	 */
	private Thread refreshThread = null;
	/**
	 * Cached 400x300 screenshot. showImage fetches one only while this is null, so once loaded it
	 * is reused on later taps.
	 */
	private Bitmap screenshot;

	/**
	 * Adapts the dialog click callback to a plain Runnable. The dialog and button index are
	 * ignored.
	 */
	private static void runConfirmedAction(Runnable runnable, DialogInterface dialog, int which) {
		runnable.run();
	}

	/**
	 * Backslashes are doubled first, so the backslashes added before quotes are not doubled again;
	 * for example a'b"c becomes a\'b\"c. Used wherever a VM name or id is placed inside a single-
	 * or double-quoted WQL literal.
	 */
	private static String escapeWql(String value) {
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	/**
	 * First step after a 2012+ refresh. If get(0) or the IPAddresses lookup throws, the error is
	 * only logged and ipAddresses keeps its earlier value, but loadSystemProperties still runs so
	 * the chain continues.
	 */
	private void loadNetworkAdapterTask() {
		//loads ip addresses
		try {
			JsonObject networkAdapter = windowsAPI.sendPowershellCommand(getVMCommand() + " | Get-VMNetworkAdapter").get(0).getAsJsonObject();
			// A new list on each pass drops addresses that have gone away. The KVP step merges
			// more addresses into this list afterwards.
			ipAddresses = new ArrayList<>();
			for(JsonElement address: networkAdapter.get("IPAddresses").getAsJsonArray()) ipAddresses.add(address.getAsString());
		} catch(Exception e) {Log.w("HyperV", Log.getStackTraceString(e));}
		loadSystemProperties();
	}

	private void showFullScreenImage() {
		showImage(null);
	}

	/**
	 * After the fetch, showFullScreenImage calls showImage with a null view. That takes the "show"
	 * branch, which now finds screenshot set and displays it instead of starting another load.
	 */
	private void loadScreenshotTask() {
		try {
			screenshot = windowsAPI.loadHyperVScreenshot(virtualMachine, 400, 300);
			hideStatus();
			runOnUiThread(this::showFullScreenImage);
		} catch(Exception e) {
			// A second failure cannot loop: after the switch the namespace no longer contains
			// "v2", so the error branch is taken.
			if(e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
				windowsAPI.hypervNamespace = "root\\virtualization";
				loadScreenshot();
				return;
			} else {
				Log.e("HyperV", Log.getStackTraceString(e));
				showMessage("Error loading screenshot: " + e);
			}
		}
	}

	private void showThumbnail(Bitmap thumbnailBitmap) {
		((ImageView) findViewById(R.id.imageScreenshot)).setImageBitmap(thumbnailBitmap);
	}

	/**
	 * Fetches an 80x60 image for the header. A null result leaves the current image (for example
	 * the intent's icon) in place, and failures are only logged, with no message shown.
	 */
	private void loadThumbnailTask() {
		try {
			Bitmap thumbnailBitmap = windowsAPI.loadHyperVScreenshot(virtualMachine, 80, 60);
			if(thumbnailBitmap != null) runOnUiThread(() -> showThumbnail(thumbnailBitmap));
		} catch(Exception e) {
			if(e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
				windowsAPI.hypervNamespace = "root\\virtualization";
				loadScreenshotThumbnail();
				return;
			} else Log.w("HyperV", Log.getStackTraceString(e));
		}
	}

	private void applySystemProperties() {
		setText(R.id.textOperatingSystem, operatingSystemName);
		setText(R.id.textHostname, hostname);
		if(ipAddresses.size() > 0) setText(R.id.textIPAddresses, TextUtils.join(",\n", ipAddresses));
		else if(((TextView) findViewById(R.id.textIPAddresses)).getText().equals(getString(R.string.loading))) setText(R.id.textIPAddresses, "Unknown");
		hideStatus();
	}

	/**
	 * Reads guest data from the Msvm_KvpExchangeComponent associated with the VM. Each
	 * GuestIntrinsicExchangeItems entry is an XML instance whose children carry NAME attributes;
	 * the children named Name and Data give one key/value pair.
	 */
	private void loadSystemPropertiesTask() {
		//Retrieves the guest OS, guest host name, and IP addresses
		try {
			// The VM id sits inside a double-quoted key value, so it goes through escapeWql; the
			// whole query and the namespace are then escaped again as PowerShell arguments.
			String query = "ASSOCIATORS OF {Msvm_ComputerSystem.CreationClassName=\"Msvm_ComputerSystem\",Name=\"" + escapeWql(windowsAPI.getVMId(virtualMachine)) + "\"} Where AssocClass=Msvm_SystemDevice ResultClass=Msvm_KvpExchangeComponent";
			String command = "Get-WmiObject -Namespace " + WindowsAPI.escapePSArg(windowsAPI.hypervNamespace) + " -Query " + WindowsAPI.escapePSArg(query);
			JsonArray wmi = windowsAPI.sendPowershellCommand(command);
			// Reset before parsing, so a key the guest no longer reports shows "Unknown" instead
			// of a stale value.
			operatingSystemName = "Unknown";
			hostname = "Unknown";
			// Keeps the list built by the network adapter step when there is one, so KVP addresses
			// add to it rather than replace it.
			if(ipAddresses == null) ipAddresses = new ArrayList<String>();
			if(wmi.size() > 0) {
				JsonObject kvpComponent = wmi.get(0).getAsJsonObject();
				if(kvpComponent.has("GuestIntrinsicExchangeItems") && kvpComponent.get("GuestIntrinsicExchangeItems").isJsonArray()) {
					JsonArray items = kvpComponent.get("GuestIntrinsicExchangeItems").getAsJsonArray();
					for(int i = 0; i < items.size(); i++) {
						String item = items.get(i).getAsString();
						SAXBuilder sax = new SAXBuilder();
						// Entity references in the guest-supplied XML stay unexpanded, and
						// whitespace between elements is dropped.
						sax.setExpandEntities(false);
						sax.setIgnoringBoundaryWhitespace(true);
						Document doc = sax.build(new StringReader(item));
						Element root = doc.getRootElement();
						List<Element> properties = root.getChildren();
						String propertyName = null;
						String propertyValue = null;
						// Every child is expected to carry a NAME attribute. If several children
						// match Name or Data, the last one wins.
						for(int j = 0; j < properties.size(); j++) {
							Element property = properties.get(j);
							if(property.getAttributeValue("NAME").equals("Name")) propertyName = property.getChild("VALUE").getText();
							if(property.getAttributeValue("NAME").equals("Data")) propertyValue = property.getChild("VALUE").getText();
						}

						// Only three keys are used. An IPv4 or IPv6 value that still contains a
						// space after trimming is skipped, and so is one already in the list.
						if("OSName".equals(propertyName)) operatingSystemName = propertyValue;
						else if("FullyQualifiedDomainName".equals(propertyName)) hostname = propertyValue;
						else if(("NetworkAddressIPv4".equals(propertyName) || "NetworkAddressIPv6".equals(propertyName)) && !propertyValue.trim().contains(" ") && !ipAddresses.contains(propertyValue)) ipAddresses.add(propertyValue);
					}
				}
			}

			// The text is posted before the thumbnail request, so the fields appear without
			// waiting for the image.
			runOnUiThread(this::applySystemProperties);

			loadScreenshotThumbnail();
		} catch(Exception e) {
			// Same namespace fallback as the screenshot loaders. It restarts this whole step under
			// root\virtualization.
			if(e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
				windowsAPI.hypervNamespace = "root\\virtualization";
				loadSystemProperties();
				return;
			} else {
				Log.e("HyperV", Log.getStackTraceString(e));
				showMessage("Error loading system properties: " + e);
			}
		}
	}

	/**
	 * Clearing refreshThread stops the running loop and lets startRefreshThread create a new one.
	 * Then the VM is suspended, an audit entry is written, RESULT_OK is set, and the VM is
	 * refreshed. The same order is used by the reset, resume, turn-off, start and replication
	 * tasks.
	 */
	private void pauseVmTask() {
		try {
			refreshThread = null;
			windowsAPI.sendPowershellCommand(getVMCommand() + " | Suspend-VM -Confirm:$false");
			AuditLog.logAction("Paused VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
			// RESULT_OK tells the caller the VM changed.
			HypervVirtualMachineActivity.this.setResult(RESULT_OK);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.e("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * Menu items depend on the VM state, so the menu is rebuilt together with the fields after
	 * each refresh.
	 */
	private void updateMenuAndUi() {
		invalidateOptionsMenu();
		updateUI();
	}

	/**
	 * Re-reads the VM with its own Get-VM command and stamps refreshTime before the UI update, so
	 * uptime counts from this fetch. It then starts the network adapter, system properties and
	 * thumbnail chain. Errors are only logged.
	 */
	private void refreshTask() {
		try {
			virtualMachine = windowsAPI.sendPowershellCommand(getVMCommand()).get(0).getAsJsonObject();
			refreshTime = System.currentTimeMillis();
			hideStatus();
			runOnUiThread(this::updateMenuAndUi);
			loadNetworkAdapter();
		} catch(Exception e) {Log.e("HyperV", Log.getStackTraceString(e));}
	}

	/**
	 * 2008 counterpart of updateMenuAndUi.
	 */
	private void updateUi2008AndMenu() {
		invalidateOptionsMenu();
		updateUI2008();
	}

	/**
	 * Looks the VM up again by its WMI Name in the current namespace, then loads summary details
	 * through refreshDetails2008.
	 */
	private void refreshWmi2008Task() {
		try {
			String name = virtualMachine.get("Name").getAsString();
			virtualMachine = windowsAPI.wmiQuery("select * from Msvm_ComputerSystem WHERE Name='" + escapeWql(name) + "'", windowsAPI.hypervNamespace).get(0).getAsJsonObject();
			refreshTime = System.currentTimeMillis();
			hideStatus();
			runOnUiThread(this::updateUi2008AndMenu);
			refreshDetails2008();
		} catch(Exception e) {
			if(e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
				windowsAPI.hypervNamespace = "root\\virtualization";
				refresh2008();
				return;
			} else Log.e("HyperV", Log.getStackTraceString(e));
		}
	}

	//Screenshots
	private void showPoweredOffScreenshot() {
		((ImageView) findViewById(R.id.imageScreenshot)).setImageResource(R.drawable.vmware_vmpoweroffscreen);
	}

	/**
	 * Used only on the 2008 path (onCreate, refreshWmi2008Task and its own fallback). The script
	 * fetches the VM settings object whose InstanceID is "Microsoft:<name>", then calls
	 * GetSummaryInformation on the management service with a fixed list of requested fields.
	 * Memory, CPU load and integration services state are read from the first summary entry.
	 */
	private void refreshDetailsTask() {
		try {
			String name = virtualMachine.get("Name").getAsString();
			String filter = "InstanceID='Microsoft:" + escapeWql(name) + "'";
			String command = "" +
					"$arg1 = Get-CimInstance -Namespace " + WindowsAPI.escapePSArg(windowsAPI.hypervNamespace) + " -ClassName Msvm_VirtualSystemSettingData -Filter " + WindowsAPI.escapePSArg(filter) + " ; " +
					"$c = Get-CimInstance -Namespace " + WindowsAPI.escapePSArg(windowsAPI.hypervNamespace) + " -Query \"select * from Msvm_VirtualSystemManagementService\"" +
					";Invoke-CimMethod -InputObject $c -MethodName GetSummaryInformation -Arguments @{ " +
					" RequestedInformation = [uint32[]](0,2,3,4,101,102,103,106,112,123); SettingData = [CimInstance[]](,$arg1);}";
			JsonArray info = windowsAPI.sendPowershellCommand(command).get(0).getAsJsonObject().get("SummaryInformation").getAsJsonArray();
			JsonObject stats;

			int state;
			// No summary entry: memory and CPU show Unknown and the powered-off image replaces the
			// screenshot.
			if(info.size() == 0) {
				setText(R.id.textAssignedMemory, "Unknown");
				setText(R.id.textVMCPU, "CPU: Unknown");
				runOnUiThread(this::showPoweredOffScreenshot);
			} else {
				stats = info.get(0).getAsJsonObject();
				// Each field is checked with notJsonNull, so a missing or null value shows
				// "Unknown" instead of throwing in getAsInt.
				if(notJsonNull(stats, "MemoryUsage")) setText(R.id.textAssignedMemory, stats.get("MemoryUsage").getAsInt() + " MB"); else setText(R.id.textAssignedMemory, "Unknown");
				if(notJsonNull(stats, "ProcessorLoad")) setText(R.id.textVMCPU, "CPU: " + stats.get("ProcessorLoad").getAsInt() + "%"); else setText(R.id.textVMCPU, "CPU: Unknown");
				// Maps 0 to Unknown, 1 to Up to date and 2 to Upgrade Required; any other value
				// leaves the text unchanged.
				if(notJsonNull(stats, "IntegrationServicesVersionState")) {
					state = stats.get("IntegrationServicesVersionState").getAsInt();
					if(state == 0) setText(R.id.textIntegrationServices, "Unknown");
					else if(state == 1) {
						setText(R.id.textIntegrationServices, "Up to date");
						hasIntegrationServices = true;
					} else if(state == 2) {
						setText(R.id.textIntegrationServices, "Upgrade Required");
						hasIntegrationServices = true;
					}
				} else setText(R.id.textIntegrationServices, "Unknown");
			}

			// Continues the chain to the guest properties, which in turn loads the thumbnail.
			loadSystemProperties();
		} catch(Exception e) {
			// On a namespace switch this restarts this same task, since refreshDetails2008 runs
			// refreshDetailsTask.
			if(e.toString().contains("Invalid") && windowsAPI.hypervNamespace.contains("v2")) {
				windowsAPI.hypervNamespace = "root\\virtualization";
				refreshDetails2008();
				return;
			} else if(e.toString().contains("not recognized")) {
				setText(R.id.textVMCPU, "CPU: Unknown");
				setText(R.id.textAssignedMemory, "Unknown");
				setText(R.id.textIntegrationServices, "Unknown");
				loadSystemProperties();
				return;
			} else {
				Log.e("HyperV", Log.getStackTraceString(e));
				showMessage("Error loading VM details: " + e);
			}
		}
	}

	/**
	 * Restart-VM with -Force and no confirmation prompt, following the same stop-loop, audit,
	 * refresh and restart-loop order as pauseVmTask.
	 */
	private void resetVmTask() {
		try {
			refreshThread = null;
			windowsAPI.sendPowershellCommand(getVMCommand() + " | Restart-VM -Force -Confirm:$false");
			AuditLog.logAction("Reset VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
			HypervVirtualMachineActivity.this.setResult(RESULT_OK);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.e("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * Resume-VM for a paused VM, using the same order as the other 2012+ actions.
	 */
	private void resumeVmTask() {
		try {
			refreshThread = null;
			windowsAPI.sendPowershellCommand(getVMCommand() + " | Resume-VM -Confirm:$false");
			AuditLog.logAction("Resumed VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
			HypervVirtualMachineActivity.this.setResult(RESULT_OK);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.e("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * 2008 power change: calls RequestStateChange on the Msvm_ComputerSystem matched by Name, with
	 * the caller's RequestedState. ReturnValue is only logged, and success or failure is not
	 * checked. The task then waits a fixed 10 seconds before refreshing and restarting the loop.
	 */
	private void setVmStateTask(int state) {
		try {
			refreshThread = null;
			String name = virtualMachine.get("Name").getAsString();
			JsonObject params = new JsonObject();
			params.addProperty("RequestedState", state);
			Log.i("HyperV", params.toString());
			JsonObject results = windowsAPI.wmiCall("select * from Msvm_ComputerSystem WHERE Name='" + escapeWql(name) + "'", "RequestStateChange", params, windowsAPI.hypervNamespace);
			Log.i("HyperV", "ReturnValue: " + results.get("ReturnValue").getAsInt());
			Thread.sleep(10000);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.w("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * Stop-VM -Force. Unlike the other actions it does not call startRefreshThread, so periodic
	 * refresh stays off until another action starts it.
	 */
	private void shutdownVmTask() {
		try {
			refreshThread = null;
			windowsAPI.sendPowershellCommand(getVMCommand() + " | Stop-VM -Force -Confirm:$false");
			AuditLog.logAction("Shutdown VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
			HypervVirtualMachineActivity.this.setResult(RESULT_OK);
			refresh();
		} catch(Exception e) {
			Log.e("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * 2008 shutdown: calls InitiateShutdown with Force and a Reason on the Msvm_ShutdownComponent
	 * associated with the VM, then waits 10 seconds before refreshing and restarting the loop.
	 */
	private void shutdownVm2008Task() {
		try {
			refreshThread = null;
			String name = virtualMachine.get("Name").getAsString();
			JsonObject params = new JsonObject();
			params.addProperty("Force", true);
			params.addProperty("Reason", "Shutdown");
			System.out.println(params);
			windowsAPI.wmiCall("ASSOCIATORS OF {Msvm_ComputerSystem.CreationClassName=\"Msvm_ComputerSystem\",Name=\"" + escapeWql(name) + "\"} Where AssocClass=Msvm_SystemDevice ResultClass=Msvm_ShutdownComponent", "InitiateShutdown", params, windowsAPI.hypervNamespace);
			Thread.sleep(10000);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.w("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	//Refreshing
	private void runRefreshLoop() {
		// Refreshes every 30 seconds while the activity is running and refreshThread is non-null.
		// A cleared field is noticed only after the current sleep ends, so the loop can run one
		// more refresh.
		try {
			while(running && refreshThread != null) {
				Thread.sleep(30000l);
				refresh();
			}
			refreshThread = null;
		} catch(Exception e) {Log.w("HyperV", Log.getStackTraceString(e));}
	}

	/**
	 * Posts updateUptime once a second, so the uptime text advances between 30-second refreshes
	 * without another host query.
	 */
	private void runUptimeLoop() {
		try {
			while(running) {
				Thread.sleep(1000l);
				runOnUiThread(this::updateUptime);
			}
		} catch(Exception e) {Log.w("HyperV", Log.getStackTraceString(e));}
	}

	/**
	 * Stop-VM -TurnOff forces power off instead of a guest shutdown, then follows the same audit,
	 * refresh and restart-loop order.
	 */
	private void turnOffVmTask() {
		try {
			refreshThread = null;
			windowsAPI.sendPowershellCommand(getVMCommand() + " | Stop-VM -TurnOff -Confirm:$false");
			AuditLog.logAction("Turned Off VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
			HypervVirtualMachineActivity.this.setResult(RESULT_OK);
			refresh();
			startRefreshThread();
		} catch(Exception e) {
			Log.e("HyperV", Log.getStackTraceString(e));
			showMessage(getString(R.string.error, e.getMessage()));
		}
	}

	/**
	 * Shown uptime is the fetched uptime plus the time since the fetch. For example, a reported
	 * 60000 ms fetched 5000 ms ago gives 65000 ms. The 2008 path reads OnTimeInMilliseconds and
	 * the 2012+ path reads Uptime. When the VM is not Running the text is cleared.
	 */
	private void updateUptime() {
		String uptimeString = "";
		if(windowsAPI.getVMStateName(virtualMachine).equals("Running")) {
			long up = virtualMachine.get(windowsAPI.hyperv2008 ? "OnTimeInMilliseconds" : "Uptime").getAsLong();
			uptimeString = "Uptime: " + ITmanUtils.formatUptimeMedium(System.currentTimeMillis() + up - refreshTime);
		}

		setText(R.id.textUptime, uptimeString);
	}

	//General
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything comes from the intent: the WindowsAPI connection, the VM JSON string,
		// refreshTime and an optional icon image.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hyperv_virtual_machine);
		showStatus(getString(R.string.loading));

		Intent intent = getIntent();
		windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
		virtualMachine = JsonParser.parseString(intent.getStringExtra("virtualMachine")).getAsJsonObject();
		// Defaults to now when the caller passes nothing, so the first uptime shown is exactly the
		// reported value.
		refreshTime = intent.getLongExtra("refreshTime", System.currentTimeMillis());

		// The icon bytes only fill the screenshot view until a thumbnail replaces them.
		byte[] iconBytes = intent.getByteArrayExtra("icon");
		if(iconBytes != null) {
			Bitmap icon = BitmapFactory.decodeByteArray(iconBytes, 0, iconBytes.length);
			((ImageView) findViewById(R.id.imageScreenshot)).setImageBitmap(icon);
		}

		// updateUI delegates to updateUI2008 on the 2008 path. The 2012+ path uses the intent's VM
		// record as it is and starts at the network adapter step; the 2008 path starts with the
		// summary details.
		updateUI();
		if(windowsAPI.hyperv2008) refreshDetails2008();
		else loadNetworkAdapter();
	}

	/**
	 * Item ids are the cases handled in onOptionsItemSelected. Running offers console, reset,
	 * shutdown, pause and turn off; Off offers Start; Paused offers Resume. Any other state name
	 * gets only Edit Settings and any replication items.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		String state = windowsAPI.getVMStateName(virtualMachine);

		if(state.equals("Running")) {
			menu.add(0, 5, 1, "Connect to Console").setIcon(R.drawable.vmware_console).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 3, 2, "Reset").setIcon(R.drawable.vmware_vm_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 6, 3, "Shutdown").setIcon(R.drawable.vmware_vm_shutdownguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			menu.add(0, 2, 4, "Pause").setIcon(R.drawable.vmware_vm_suspend).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
			menu.add(0, 1, 5, "Turn Off").setIcon(R.drawable.vmware_vm_poweroff).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		} else if(state.equals("Off")) {
			menu.add(0, 0, 6, "Start").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		} else if(state.equals("Paused")) {
			menu.add(0, 4, 6, "Resume").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		menu.add(0, 7, 7, "Edit Settings").setIcon(R.drawable.home_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);

		// Replication items appear only when the field holds a value other than "Disabled".
		if(notJsonNull(virtualMachine, "ReplicationState")) {
			String replicationState = virtualMachine.get("ReplicationState").getAsString();
			if(!replicationState.equals("Disabled")) {
				// Resume is offered for Suspended, Error, Paused and ResynchronizeSuspended; pause
				// and stop only for Replicating. Any other value adds no replication item.
				if(replicationState.equals("Suspended") || replicationState.equals("Error") || replicationState.equals("Paused") || replicationState.equals("ResynchronizeSuspended")) {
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

	/**
	 * Turn off, pause, reset and shutdown set a runnable and break out of the switch to the
	 * confirmation dialog below. Start, resume and console run at once. Pause and stop replication
	 * use their own dialogs, and every replication item is refused with a message on the 2008
	 * path.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Runnable runnable;
		String message, buttonName;

		switch(item.getItemId()) {
			case(0): startVM(); return true;
			case(1): runnable = this::turnOffVM; message = "turn off"; buttonName = "TURN OFF"; break;
			case(2): runnable = this::pauseVM; message = "suspend"; buttonName = "SUSPEND"; break;
			case(3): runnable = this::resetVM; message = "reset"; buttonName = "RESET"; break;
			case(4): resumeVM(); return true;
			case(5): connectToConsole(); return true;
			case(6): runnable = this::shutdownVM; message = "shutdown"; buttonName = "SHUTDOWN"; break;
			case(7):
				if(windowsAPI.hyperv2008) showMessage("Editing a VM is only support in Hyper-V 2012 or higher.");
				else {
					Intent intent = new Intent(this, HypervVirtualMachineEditActivity.class);
					intent.putExtra("windowsAPI", windowsAPI);
					intent.putExtra("virtualMachine", virtualMachine.toString());
					// The edit screen's result triggers a refresh only when it returns RESULT_OK.
					launchActivity(intent, Activity.RESULT_OK, new Runnable() {public void run() {
						refresh();
					}});
				}
				return true;
			case(10):
				if(windowsAPI.hyperv2008) showMessage("This is only supported in Hyper-V 2012 or higher.");
				else resumeReplication();
				return true;
			case(11):
				if(windowsAPI.hyperv2008) showMessage("This is only supported in Hyper-V 2012 or higher.");
				else confirmPauseReplication();
				return true;
			case(12):
				if(windowsAPI.hyperv2008) showMessage("This is only supported in Hyper-V 2012 or higher.");
				else confirmStopReplication();
				return true;
			default: return super.onOptionsItemSelected(item);
		}
		confirmAction(message, buttonName, runnable);
		return true;
	}

	/**
	 * The uptime ticker starts here rather than in onCreate.
	 */
	@Override
	public void onStart() {
		super.onStart();
		startUptimeRefreshThread();
	}

	/**
	 * Runs Suspend-VMReplication in the background, with the same stop-loop, audit, refresh and
	 * restart-loop order as the power actions.
	 */
	public void pauseReplication() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Stopping Replication...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						refreshThread = null;
						windowsAPI.sendPowershellCommand(getVMCommand() + " | Suspend-VMReplication -Confirm:$false");
						AuditLog.logAction("Paused Replication", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
						HypervVirtualMachineActivity.this.setResult(RESULT_OK);
						refresh();
						startRefreshThread();
					} catch(Exception e) {
						Log.e("HyperV", Log.getStackTraceString(e));
						showMessage(getString(R.string.error, e.getMessage()));
					}
				}
			});
		}
	}

	/**
	 * Every action is gated by ITmanUtils.ensureSubscribed; when it returns false, nothing more
	 * happens here. On the 2008 path the RequestedState value depends on the namespace: 32768
	 * under root\virtualization, 9 otherwise.
	 */
	public void pauseVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Pausing...");
			if(windowsAPI.hyperv2008) setVMState(windowsAPI.hypervNamespace.equals("root\\virtualization") ? 32768 : 9);
			else ITmanUtils.runInBackground(this::pauseVmTask);
		}
	}

	/**
	 * Chooses the refresh task by host version. Both run in the background.
	 */
	public void refresh() {
		if(windowsAPI.hyperv2008) refresh2008();
		else ITmanUtils.runInBackground(this::refreshTask);
	}

	/**
	 * Re-reads the VM through WMI in the background.
	 */
	public void refresh2008() {
		ITmanUtils.runInBackground(this::refreshWmi2008Task);
	}

	/**
	 * Loads the summary details in the background.
	 */
	public void refreshDetails2008() {
		ITmanUtils.runInBackground(this::refreshDetailsTask);
	}

	/**
	 * On the 2008 path, requests state 11 through WMI; otherwise runs Restart-VM in the
	 * background.
	 */
	public void resetVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Resetting...");
			if(windowsAPI.hyperv2008) setVMState(11);
			else ITmanUtils.runInBackground(this::resetVmTask);
		}
	}

	/**
	 * Resumes replication with no confirmation dialog, unlike pause and stop.
	 */
	public void resumeReplication() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Resuming Replication...");
			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						refreshThread = null;
						windowsAPI.sendPowershellCommand(getVMCommand() + " | Resume-VMReplication -Confirm:$false");
						AuditLog.logAction("Resumed Replication", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
						HypervVirtualMachineActivity.this.setResult(RESULT_OK);
						refresh();
						startRefreshThread();
					} catch(Exception e) {
						Log.e("HyperV", Log.getStackTraceString(e));
						showMessage(getString(R.string.error, e.getMessage()));
					}
				}
			});
		}
	}

	/**
	 * On the 2008 path, requests state 2 through WMI, the same value startVM uses.
	 */
	public void resumeVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Resuming...");
			if(windowsAPI.hyperv2008) setVMState(2);
			else ITmanUtils.runInBackground(this::resumeVmTask);
		}
	}

	/**
	 * Does nothing unless the VM is Running. A tap on the full-screen image hides it. Any other
	 * call, including the null view from loadScreenshotTask, shows the cached screenshot, or
	 * starts a load first; that load then calls back here to display it.
	 */
	public void showImage(View view) {
		if(!windowsAPI.getVMStateName(virtualMachine).equals("Running")) return;

		ImageView screen = findViewById(R.id.imageViewFullScreen);
		int visibility;
		if(view == screen) {
			//If the full screen shot is clicked again, hide it.
			visibility = View.GONE;
		} else {
			//Otherwise show the full screen shot.
			if(screenshot == null) {
				loadScreenshot();
				return;
			}
			screen.setImageBitmap(screenshot);
			visibility = View.VISIBLE;
		}
		screen.setVisibility(visibility);
	}

	/**
	 * The 2008 path shuts down through the WMI shutdown component; the 2012+ path runs Stop-VM
	 * -Force.
	 */
	public void shutdownVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Shutting down...");
			if(windowsAPI.hyperv2008) shutdownVM2008();
			else ITmanUtils.runInBackground(this::shutdownVmTask);
		}
	}

	/**
	 * RESULT_OK is set on the calling thread before the request is sent, so the caller is told
	 * about a change even if the shutdown fails.
	 */
	public void shutdownVM2008() {
		HypervVirtualMachineActivity.this.setResult(RESULT_OK);
		ITmanUtils.runInBackground(this::shutdownVm2008Task);
	}

	/**
	 * Creates a loop only when none is recorded, so repeated calls while a loop is running add no
	 * second thread.
	 */
	public void startRefreshThread() {
		if(refreshThread == null) {
			Runnable refreshRunnable = this::runRefreshLoop;
			refreshThread = new Thread(refreshRunnable);
			refreshThread.start();
		}
	}

	/**
	 * On the 2008 path, requests state 3 through WMI; otherwise runs Stop-VM -TurnOff.
	 */
	public void turnOffVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Turning off...");
			if(windowsAPI.hyperv2008) setVMState(3);
			else ITmanUtils.runInBackground(this::turnOffVmTask);
		}
	}

	/**
	 * A code not in the list, such as 0, returns an empty string.
	 */
	public String getStateChangeError(int errorCode) {
		/*
		4095: DTMF Reserved
		4096: Method Parameters Checked - Transition Started
		32768: Failed
		32769: Access Denied
		32770: Not Supported
		32771: Status is unknown
		32772: Timeout
		32773: Invalid parameter
		32774: System is in use
		32775: Invalid state for this operation
		32776: Incorrect data type
		32777: System is not available
		32778: Out of memory
		 */
		if(errorCode == 4095) return "DTMF Reserved";
		if(errorCode == 4096) return "Method Parameters Checked - Transition Started";
		if(errorCode == 32768) return "Failed";
		if(errorCode == 32769) return "Access Denied";
		if(errorCode == 32770) return "Not Supported";
		if(errorCode == 32771) return "Status is unknown";
		if(errorCode == 32772) return "Timeout";
		if(errorCode == 32773) return "Invalid parameter";
		if(errorCode == 32774) return "System is in use";
		if(errorCode == 32775) return "Invalid state for this operation";
		if(errorCode == 32776) return "Incorrect data type";
		if(errorCode == 32777) return "System is not available";
		if(errorCode == 32778) return "Out of memory";
		return "";
	}

	//Misc
	public String getVMCommand() {
		// Selects the VM by Id and ComputerName, each escaped with escapePSArg. Every 2012+ action
		// pipes this into a cmdlet. It needs both fields, which only the Get-VM record has.
		String id = virtualMachine.get("Id").getAsString();
		String computerName = virtualMachine.get("ComputerName").getAsString();
		return "Get-VM -Id " + WindowsAPI.escapePSArg(id) + " -ComputerName " + WindowsAPI.escapePSArg(computerName);
	}

	/**
	 * First step of the 2012+ load chain.
	 */
	public void loadNetworkAdapter() {
		ITmanUtils.runInBackground(this::loadNetworkAdapterTask);
	}

	/**
	 * The status is shown on the calling thread before the background fetch; loadScreenshotTask
	 * hides it again on success.
	 */
	public void loadScreenshot() {
		showStatus("Loading screenshot...");
		ITmanUtils.runInBackground(this::loadScreenshotTask);
	}

	/**
	 * Loads the header thumbnail in the background.
	 */
	public void loadScreenshotThumbnail() {
		ITmanUtils.runInBackground(this::loadThumbnailTask);
	}

	/**
	 * Loads guest OS, host name and IP addresses in the background.
	 */
	public void loadSystemProperties() {
		ITmanUtils.runInBackground(this::loadSystemPropertiesTask);
	}

	/**
	 * On the 2008 path, requests state 2 through WMI; otherwise runs Start-VM with the same
	 * stop-loop, audit, refresh and restart-loop order as the other tasks.
	 */
	public void startVM() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Starting...");
			if(windowsAPI.hyperv2008) setVMState(2);
			else ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						refreshThread = null;
						windowsAPI.sendPowershellCommand(getVMCommand() + " | Start-VM");
						AuditLog.logAction("Started VM", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
						HypervVirtualMachineActivity.this.setResult(RESULT_OK);
						refresh();
						startRefreshThread();
					} catch(Exception e) {
						Log.e("HyperV", Log.getStackTraceString(e));
						showMessage(getString(R.string.error, e.getMessage()));
					}
				}
			});
		}
	}

	/**
	 * Runs the once-a-second uptime loop until running turns false.
	 */
	public void startUptimeRefreshThread() {
		ITmanUtils.runInBackground(this::runUptimeLoop);
	}

	/**
	 * Stop-VMReplication, following the same order as pauseReplication.
	 */
	public void stopReplication() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Stopping Replication...");
			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						refreshThread = null;
						windowsAPI.sendPowershellCommand(getVMCommand() + " | Stop-VMReplication -Confirm:$false");
						AuditLog.logAction("Stopped Replication", virtualMachine.get("Name").getAsString(), "Hyper-V", windowsAPI.serverInfo);
						HypervVirtualMachineActivity.this.setResult(RESULT_OK);
						refresh();
						startRefreshThread();
					} catch(Exception e) {
						Log.e("HyperV", Log.getStackTraceString(e));
						showMessage(getString(R.string.error, e.getMessage()));
					}
				}
			});
		}
	}

	//UI
	public void connectToConsole() {
		// serverInfo is the Service object held by windowsAPI, so the port and vmconnect
		// properties set here stay on it after the console closes.
		Service serverInfo = windowsAPI.serverInfo;
		serverInfo.setProperty("port", 2179);
		serverInfo.setProperty("vmconnect", windowsAPI.getVMId(virtualMachine));

		Intent intent = new Intent(this, RemoteDesktopActivity.class);
		intent.putExtra("serverInfo", serverInfo);
		startActivity(intent);
	}

	/**
	 * Builds the question from the verb, for example "turn off" becomes "Are your sure you want to
	 * turn off the virtual machine?". The runnable runs only from the red positive button; CANCEL
	 * just closes the dialog.
	 */
	public void confirmAction(String message, String button, Runnable runnable) {
		new AlertDialog.Builder(this)
				.setMessage("Are your sure you want to " + message + " the virtual machine?")
				.setPositiveButton(button, (dialog, which) -> runConfirmedAction(runnable, dialog, which))
				.setNegativeButton("CANCEL", null)
				.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * Confirms before pausing replication; the positive button runs pauseReplication.
	 */
	public void confirmPauseReplication() {
		new AlertDialog.Builder(this)
				.setMessage("Are your sure you want to pause replication on the virtual machine?")
				.setPositiveButton("TURN OFF", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						pauseReplication();
					}
				})
				.setNegativeButton("CANCEL", null)
				.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * Confirms before stopping replication; the positive button runs stopReplication.
	 */
	public void confirmStopReplication() {
		new AlertDialog.Builder(this)
				.setMessage("Are your sure you want to stop replication on the virtual machine?")
				.setPositiveButton("TURN OFF", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						stopReplication();
					}
				})
				.setNegativeButton("CANCEL", null)
				.show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * RESULT_OK is set on the calling thread before the request is sent, then setVmStateTask
	 * applies the state and waits before refreshing.
	 */
	public void setVMState(int state) {
		setResult(RESULT_OK);
		ITmanUtils.runInBackground(() -> setVmStateTask(state));
	}

	//Update the UI
	public void updateUI() {
		// 2008 records lack the Get-VM fields read below, so they are handed to updateUI2008. Any
		// state name other than Running, Off or Paused gets the stopped icon. CPUUsage, the
		// Memory* fields and DynamicMemoryEnabled are read without null checks, so they must be
		// present and non-null.
		if(windowsAPI.hyperv2008) {updateUI2008(); return;}
		String name = virtualMachine.get("Name").getAsString();
		setTitle(name);
		setText(R.id.textVMName, name);
		String vmState = windowsAPI.getVMStateName(virtualMachine);
		setText(R.id.textVMState, vmState);
		if(vmState.equals("Running")) ((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if(vmState.equals("Off")) ((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
		else if(vmState.equals("Paused")) ((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
		else ((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
		setText(R.id.textVMCPU, "CPU: " + virtualMachine.get("CPUUsage").getAsInt() + " %");
		updateUptime();
		if(notJsonNull(virtualMachine, "IntegrationServicesState")) {
			String integrationServices = virtualMachine.get("IntegrationServicesState").getAsString();
			// An empty string is treated as "Unknown", and only a value other than "Unknown" marks
			// integration services as present.
			if(integrationServices.length() == 0) integrationServices = "Unknown";
			if(!integrationServices.equals("Unknown")) hasIntegrationServices = true;
			setText(R.id.textIntegrationServices, integrationServices);
		}
		// A missing or null state shows "Disabled", the same case in which the menu adds no
		// replication items.
		if(notJsonNull(virtualMachine, "ReplicationState")) {
			setText(R.id.textReplicationStatus, virtualMachine.get("ReplicationState").getAsString());
		} else setText(R.id.textReplicationStatus, "Disabled");
		setText(R.id.textStartupMemory, ITmanUtils.formatMem(virtualMachine.get("MemoryStartup").getAsLong()));
		setText(R.id.textAssignedMemory, ITmanUtils.formatMem(virtualMachine.get("MemoryAssigned").getAsLong()));
		setText(R.id.textMinimumMemory, ITmanUtils.formatMem(virtualMachine.get("MemoryMinimum").getAsLong()));
		setText(R.id.textMaximumMemory, ITmanUtils.formatMem(virtualMachine.get("MemoryMaximum").getAsLong()));
		setText(R.id.textMemoryDemand, ITmanUtils.formatMem(virtualMachine.get("MemoryDemand").getAsLong()));
		setText(R.id.textDynamicMemory, virtualMachine.get("DynamicMemoryEnabled").getAsBoolean() ? "Enabled" : "Disabled");
		setTextIfNotJsonNull(virtualMachine, "MemoryStatus", R.id.textMemoryStatus);
	}

	/**
	 * Fills the header from the WMI row: ElementName for the title and EnabledState for the icon
	 * and uptime. Fields this row does not supply are set to "Unknown".
	 */
	public void updateUI2008() {
		String name = virtualMachine.get("ElementName").getAsString();
		setTitle(name);
		setText(R.id.textVMName, name);
		setText(R.id.textVMState, windowsAPI.getVMStateName(virtualMachine));

		//Pick the state icon from the WMI EnabledState value
		int state = virtualMachine.get("EnabledState").getAsInt();
		// States 0, 1, 5, 7 and 8, and any value not listed, clear the icon. Only the listed
		// values pick a start, stop or suspend image.
		if (state == 0)
			((ImageView) findViewById(R.id.imageState)).setImageBitmap(null);
		else if (state == 1)
			((ImageView) findViewById(R.id.imageState)).setImageBitmap(null);
		else if (state == 2)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if (state == 3 || state == 4)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
		else if (state == 5 || state == 7 || state == 8)
			((ImageView) findViewById(R.id.imageState)).setImageBitmap(null);
		else if (state == 6)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
		else if (state == 9)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
		else if(state == 10)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if (state == 32768)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
		else if (state == 32769)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
		else if (state == 32770)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if (state == 32771)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if (state == 32774)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstop);
		else if (state == 32776)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmsuspend);
		else if (state == 32777)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else if (state == 32773)
			((ImageView) findViewById(R.id.imageState)).setImageResource(R.drawable.vmware_vmstart);
		else
			((ImageView) findViewById(R.id.imageState)).setImageBitmap(null);

		// Uptime is shown only for state 2, using the same fetched-plus-elapsed formula as
		// updateUptime.
		String uptimeString = "";
		if(state == 2) {
			long up = virtualMachine.get("OnTimeInMilliseconds").getAsLong();
			uptimeString = "Uptime: " + ITmanUtils.formatUptimeMedium(System.currentTimeMillis() + up - refreshTime);
		}

		setText(R.id.textUptime, uptimeString);
		// None of these fields are read from the WMI row, so each is set to "Unknown", replacing
		// any placeholder text.
		setText(R.id.textReplicationStatus, "Unknown");
		setText(R.id.textStartupMemory, "Unknown");
		setText(R.id.textDynamicMemory, "Unknown");
		setText(R.id.textMinimumMemory, "Unknown");
		setText(R.id.textMaximumMemory, "Unknown");
		setText(R.id.textMemoryDemand, "Unknown");
		setText(R.id.textMemoryStatus, "Unknown");
	}
}
