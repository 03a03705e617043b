/*
 * Shows one virtual machine from a VMware endpoint and runs actions against it. onCreate reads the
 * client and VM id from the intent, and onStart starts a background update loop. loadVmDetails
 * fetches the VM, its host and the definitions of triggered alarms; refreshVmDetails turns the
 * cached vmObject into text views, a hardware grid, alarm rows and a menu that depends on power
 * state. Power actions are confirmed in dialogs, set powerChanging so that loadVmDetails stops
 * fetching, and run task objects on new threads. A console opens by listening on a loopback port
 * for a local viewer, then relaying it to a WebMKS websocket or, as a fallback, to a TLS-wrapped
 * MKS socket.
 */
package com.lorlara.garnelia.vmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorlara.garnelia.AppActivity;
import com.lorlara.garnelia.GarneLiaApp;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.NetworkUtils;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.scanner.HostScanTask;
import com.lorlara.garnelia.scanner.ScanListener;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.CustomImageView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;

import org.jdom2.Element;

/**
 * The activity is also a ScanListener. Service-scan callbacks arrive here, and the console
 * button's icon and label are chosen from the services found.
 */
public class VirtualMachineActivity extends BaseActivity implements ScanListener {
	/**
	 * This is the last retrieved VM element (the returnval of retrieveVm). It is null until it
	 * comes from the intent or from loadVmDetails, and refreshVmDetails and onCreateOptionsMenu do
	 * nothing while it is null.
	 */
	private Element vmObject;
	String vmName;
	String vmId;
	/**
	 * This is the returnval element of retrieveHost for the host named in the VM's runtime
	 * property; its name property fills the host text view.
	 */
	private Element hostObject;
	
	private Thread updateThread;
	
	/**
	 * These are the possible values of powerState. They are set only by refreshVmDetails, from the
	 * runtime powerState strings poweredOn, poweredOff and suspended.
	 */
	public static int STATE_POWERED_ON = 1;
	public static int STATE_POWERED_OFF = 2;
	public static int STATE_SUSPENDED = 3;
	int powerState = STATE_POWERED_ON;
	private boolean refreshPending = false;
	/**
	 * The value is 10000 by default. showImage lowers it to 500 while a full-screen image is
	 * shown, and hideFullScreenImage puts it back to 10000.
	 */
	int imageHideDelay = 10000;
	Button connectButton;
	/**
	 * These are the triggered alarm states whose overallStatus is red or yellow, in display order.
	 * createAlarmRow indexes into this list, and loadVmDetails walks it to fetch each alarm's
	 * definition.
	 */
	private ArrayList<Element> alarmElements = null;
	/**
	 * Alarm definitions from retrieveAlarm, keyed by alarm id. A refresh that shows alarms keeps
	 * these cached entries, so rebuilt rows can display names right away. A refresh without alarms
	 * replaces the map with an empty one.
	 */
	private HashMap<String, Element> alarmStates = null;
	/**
	 * Row views keyed by alarm id, so that loadVmDetails can bind the fetched definition to the
	 * row already on screen. If an id repeats, only the last row for it is kept here.
	 */
	private HashMap<String, View> alarmViews = null;
	private TextView alarmTitleView = null;
	private LinearLayout alarmListLayout = null;
	
	/**
	 * This is set to true before shutdown, restart, reset, revert, power-off and suspend, and
	 * while it is true loadVmDetails returns at once. powerOn does not set it.
	 */
	boolean powerChanging = false;
	/**
	 * This is true only after a refresh has seen poweredOn with an API version that passes the 4.1
	 * check. It is false after poweredOff, and a suspended state leaves it unchanged.
	 * showFoundServices starts a service scan only while it is true.
	 */
	private boolean consoleAvailable = false;
	
	private CustomImageView fullScreenImage;
	Bitmap fullScreenBitmap;
	/**
	 * Hides the full-screen image and restores the default hide delay that showImage lowers.
	 */
	public void hideFullScreenImage() {
		fullScreenImage.setVisibility(View.GONE);
		
		imageHideDelay = 10000;
	}
	
	HostScanTask selectedService;
	
	@Override
	public void onServiceFound(String hostName, HostScanTask hostScanTask) {
		if (hostScanTask.hasOpenPorts()) {
			int numPorts = hostScanTask.getOpenPortCount();
			
			final String description;
			final int drawableID;
			if (numPorts == 1) {
				if (hostScanTask.hasService("vnc")) {
					drawableID = R.drawable.services_vnc;
					description = "Connect with VNC";
				}
				else if (hostScanTask.hasService("rdp") || hostScanTask.hasService("windows")) {
					drawableID = R.drawable.services_rdp;
					description = "Connect with Windows RDP";
				}
				else if (hostScanTask.hasService("ssh")) {
					drawableID = R.drawable.services_ssh;
					description = "Connect with SSH";
				}
				else if (hostScanTask.hasService("telnet")) {
					drawableID = R.drawable.services_telnet;
					description = "Connect with Telnet";
				}
				else {
					drawableID = R.drawable.vmware_console;
					description = "Open Console";
				}
			}
			else {
				drawableID = R.drawable.vmware_console;
				description = "Open Console";
			}
			AppUtils.runOnMainThread(new ShowConsoleTask(this, drawableID, description));
		}
	}
	
	@Override
	public void onSearchStopped() {
		selectedService = null;
		AppUtils.runOnMainThread(new ClearServiceTask(this));
		
		super.onSearchStopped();
	}

	/**
	 * A new thread is started on every onStart, and the handle to it is kept in updateThread.
	 */
	private void startUpdateLoop() {
		updateThread = AppUtils.startThread(new UpdateLoopTask(this));
	}
	
	@Override
	public void loadVmDetails() {
		if (powerChanging) {
			return;
		}
		
		try {
			vmObject = VmwareClient.getChildElement(vmware.retrieveVm(vmId, true), "returnval");
			if (vmObject == null) {
				showError("VM not found.");
				return;
			}
			
			AppUtils.runOnMainThread(new ShowHostTask(this));
			
			Intent returnIntent = new Intent();
			returnIntent.putExtra("vmID", VmwareClient.getChildElementText(vmObject, "obj"));
			setResult(1, returnIntent);
			
			// The host id comes from the VM's runtime property. If retrieveHost returns null,
			// hostObject keeps its earlier value and the host text is left as it was.
			Element runtime = VmwareClient.findElement("runtime", vmObject);
			String hostID = VmwareClient.getChildElementText(runtime, "host");
			
			Element hostResults = vmware.retrieveHost(hostID);
			if (hostResults != null) {
				hostObject = VmwareClient.getChildElement(hostResults, "returnval");
				
				Element nameProp = VmwareClient.findElement("name", hostObject);
				if (nameProp != null) {
					setViewText(R.id.textVMHost, nameProp.getText());
				}
			}
			
			// Walks the alarms that the last refreshVmDetails collected. For each one, it fetches
			// the alarm definition, caches it in alarmStates, and posts a rebind of the matching
			// row so the title changes from the bare alarm id to the alarm's name.
			for (int i=0; i<alarmElements.size(); i++) {
				Element alarmInfo = alarmElements.get(i);
				String alarmID = VmwareClient.getChildElementText(alarmInfo, "alarm");
				
				Element stateResults = vmware.retrieveAlarm(alarmID);
				Element alarmState = VmwareClient.getChildElement(stateResults, "returnval");
				
				View alarmView = alarmViews.get(alarmID);
				alarmStates.put(alarmID, alarmState);

				AppUtils.runOnMainThread(new BindAlarmTask(this, alarmView, alarmInfo, alarmState));
			}
		}
		catch (Exception ex) {
			showError("Error: " + ex.getMessage());
		}
	}
	
	/**
	 * Appends one label/value pair as a new bottom row. It reads the current row count, grows the
	 * grid by one, and places a bold label in column 0 and the value in column 1. The value gets a
	 * 10dp left gap, and both cells get a 4dp bottom gap.
	 */
	private void addHardwareRow(String label, String value) {
		int labelPadding = (int) AppUtils.dpToPx(10, this);
		int linePadding = (int) AppUtils.dpToPx(4, this);
		
		GridLayout gridLayout = (GridLayout) findViewById(R.id.gridHardware);
		int itemRow = gridLayout.getRowCount();
		gridLayout.setRowCount(itemRow + 1);
		
		TextView labelView = new TextView(this);
		labelView.setText(Html.fromHtml("<b>" + label + "</b>"));
		labelView.setPadding(0, 0, 0, linePadding);
		gridLayout.addView(labelView, new GridLayout.LayoutParams(GridLayout.spec(itemRow), GridLayout.spec(0)));
		
		TextView valueView = new TextView(this);
		valueView.setText(value);
		valueView.setPadding(labelPadding, 0, 0, linePadding);
		gridLayout.addView(valueView, new GridLayout.LayoutParams(GridLayout.spec(itemRow), GridLayout.spec(1)));
	}
	
	/**
	 * Rebuilds every detail view from vmObject's propSet children, dispatching on each property's
	 * name. It is synchronized so that two refreshes cannot interleave their clearing and
	 * re-adding of alarm rows and grid cells. invalidateOptionsMenu makes onCreateOptionsMenu
	 * rebuild the menu for the current power state.
	 */
	public synchronized void refreshVmDetails() {
		if (vmObject == null) {
			return;
		}
		invalidateOptionsMenu();

		Element[] properties = VmwareClient.getChildElements(vmObject, "propSet");
		if (properties == null) {
			return;
		}
		
		// The alarm list, its row views and the hardware grid are cleared first, so that repeated
		// refreshes do not pile up duplicate rows.
		alarmElements = new ArrayList<Element>();
		alarmListLayout.removeAllViews();
		alarmViews.clear();
		
		GridLayout gridLayout = (GridLayout) findViewById(R.id.gridHardware);
		gridLayout.removeAllViews();
		
		// Parse details
		boolean showAlarms = false;
		for (int i=0; i<properties.length; i++) {
			if (VmwareClient.getChildElementText(properties[i], "name").equals("name")) {
				vmName = VmwareClient.getChildElementText(properties[i], "val");
				setViewText(R.id.textVMName, vmName);
			}
			else if (VmwareClient.getChildElementText(properties[i], "name").equals("runtime")) {
				Element runtime = VmwareClient.getChildElement(properties[i], "val");
				String powerStateStr = VmwareClient.getChildElementText(runtime, "powerState");
				if (powerStateStr.equals("poweredOn")) {
					setViewText(R.id.textVMState, "Powered On");
					ImageView imageState = (ImageView) findViewById(R.id.imageState);
					imageState.setImageResource(R.drawable.vmware_vmstart);
					powerState = VirtualMachineActivity.STATE_POWERED_ON;
					
					// The console button is shown only when compareVersions places 4.1 at or below
					// the endpoint's API version.
					if (AppUtils.compareVersions("4.1", vmware.apiVersion) <= 0) {
						consoleAvailable = true;
						
						connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vmware_console, 0, 0, 0);
						connectButton.setText("Open Console");
						connectButton.setVisibility(View.VISIBLE);
					}
				}
				else if (powerStateStr.equals("poweredOff")) {
					setViewText(R.id.textVMState, "Powered Off");
					ImageView imageState = (ImageView) findViewById(R.id.imageState);
					imageState.setImageResource(R.drawable.vmware_vmstop);
					powerState = VirtualMachineActivity.STATE_POWERED_OFF;
					consoleAvailable = false;
					connectButton.setVisibility(View.GONE);
				}
				else if (powerStateStr.equals("suspended")) {
					setViewText(R.id.textVMState, "Suspended");
					ImageView imageState = (ImageView) findViewById(R.id.imageState);
					imageState.setImageResource(R.drawable.vmware_vmsuspend);
					powerState = VirtualMachineActivity.STATE_SUSPENDED;
				}
			}
			else if (VmwareClient.getChildElementText(properties[i], "name").equals("summary")) {
				Element summary = VmwareClient.getChildElement(properties[i], "val");
				
				// Stats
				Element quickStats = VmwareClient.getChildElement(summary, "quickStats");
				// The storage line is read only when quickStats exists, so a summary without
				// quickStats leaves the CPU, memory and storage texts as they were.
				if (quickStats != null) {
					String cpuUsage = VmwareClient.getChildElementText(quickStats, "overallCpuUsage");
					if (cpuUsage != null) {
						setViewText(R.id.textVMCPU, "CPU: " + cpuUsage + " MHz");
					}
					
					String memUsage = VmwareClient.getChildElementText(quickStats, "guestMemoryUsage");
					if (memUsage != null) {
						// guestMemoryUsage is in megabytes. For example, 512 becomes 512 × 1024 ×
						// 1024 = 536870912 bytes before formatBytes.
						long usedVal = AppUtils.parseLong(memUsage);
						setViewText(R.id.textVMMem, "Mem: " + AppUtils.formatBytes(usedVal * 1024L * 1024L));
					}
					
					// Storage
					Element storage = VmwareClient.getChildElement(summary, "storage");
					String storageUsage = VmwareClient.getChildElementText(storage, "committed");
					long storageLong = AppUtils.parseLong(storageUsage);
					setViewText(R.id.textVMStorage, "Storage: " + AppUtils.formatBytes(storageLong));
				}
			}
			else if (VmwareClient.getChildElementText(properties[i], "name").equals("config")) {
				Element config = VmwareClient.getChildElement(properties[i], "val");
				
				// Guest OS
				setViewText(R.id.textGuestOS, VmwareClient.getChildElementText(config, "guestFullName"));

				// Compatibility
				String compatibility = VmwareClient.getChildElementText(config, "version");
				if (compatibility.equals("vmx-09")) {
					compatibility = "ESXi 5.1 and later (VM version 9)";
				}
				else if (compatibility.equals("vmx-08")) {
					compatibility = "ESXi 5.0 and later (VM version 8)";
				}
				else if (compatibility.equals("vmx-07")) {
					compatibility = "ESXi 4.x and later (VM version 7)";
				}
				else if (compatibility.equals("vmx-04")) {
					compatibility = "ESXi 3.x and later (VM version 4)";
				}
				setViewText(R.id.textCompatibility, compatibility);
				
				// Hardware
				Element hardware = VmwareClient.getChildElement(config, "hardware");
				
				// CPUs
				String cpuCount = VmwareClient.getChildElementText(hardware, "numCPU") + " CPU(s)";
				addHardwareRow("CPU:", cpuCount);
				
				// Memory
				String memoryMB = VmwareClient.getChildElementText(hardware, "memoryMB");
				// The long literal makes the product long. For example, 4096 MB gives 4294967296
				// bytes, which would not fit in an int.
				long memBytes = AppUtils.parseInt(memoryMB) * 1048576L; 
				addHardwareRow("Memory:", AppUtils.formatBytes(memBytes));
				
				// Devices
				Element[] devices = VmwareClient.getChildElements(hardware, "device");
				// The device array is scanned five times, once per kind, so that the grid groups
				// its rows as disks, PCNet32 network adapters, CD drives, floppy drives and then
				// video cards. Each device is matched on its xsi:type attribute, and device types
				// not listed here add no row.
				if (devices != null) {
					// Hard drives
					for (int j=0; j<devices.length; j++) {
						if (devices[j].getAttribute("type", org.jdom2.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualDisk")) {
							Element deviceInfo = VmwareClient.getChildElement(devices[j], "deviceInfo");
							String labelText = VmwareClient.getChildElementText(deviceInfo, "label");
							
							String capacity = VmwareClient.getChildElementText(devices[j], "capacityInKB");
							// Disk capacity is in kilobytes. For example, 16777216 KB × 1024 =
							// 17179869184 bytes.
							long diskBytes = AppUtils.parseLong(capacity) * 1024L; 
							addHardwareRow(labelText, AppUtils.formatBytes(diskBytes));
						}
					}
					
					// Network adapters
					for (int j=0; j<devices.length; j++) {
						if (devices[j].getAttribute("type", org.jdom2.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualPCNet32")) {
							Element deviceInfo = VmwareClient.getChildElement(devices[j], "deviceInfo");
							String labelText = VmwareClient.getChildElementText(deviceInfo, "label");
							
							String summaryText = VmwareClient.getChildElementText(VmwareClient.getChildElement(devices[j], "deviceInfo"), "summary");
							Element connectableProp = VmwareClient.getChildElement(devices[j], "connectable");
							// The summary text is followed by "(connected)" or "(disconnected)",
							// depending on whether the connectable/connected text is exactly
							// "true".
							boolean isConnected = VmwareClient.getChildElementText(connectableProp, "connected").equals("true");
							
							String valueLabel = summaryText + (isConnected ? " (connected)" : " (disconnected)");
							addHardwareRow(labelText, valueLabel);
						}
					}
					
					// CD drives
					for (int j=0; j<devices.length; j++) {
						if (devices[j].getAttribute("type", org.jdom2.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualCdrom")) {
							Element deviceInfo = VmwareClient.getChildElement(devices[j], "deviceInfo");
							String labelText = VmwareClient.getChildElementText(deviceInfo, "label");
							
							Element connectableProp = VmwareClient.getChildElement(devices[j], "connectable");
							boolean isConnected = VmwareClient.getChildElementText(connectableProp, "connected").equals("true");
							
							addHardwareRow(labelText, (isConnected ? "Connected" : "Disconnected"));
						}
					}
					
					// Floppy drives
					for (int j=0; j<devices.length; j++) {
						if (devices[j].getAttribute("type", org.jdom2.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualFloppy")) {
							Element deviceInfo = VmwareClient.getChildElement(devices[j], "deviceInfo");
							String labelText = VmwareClient.getChildElementText(deviceInfo, "label");
							
							Element connectableProp = VmwareClient.getChildElement(devices[j], "connectable");
							boolean isConnected = VmwareClient.getChildElementText(connectableProp, "connected").equals("true");
							
							addHardwareRow(labelText, (isConnected ? "Connected" : "Disconnected"));
						}
					}
					
					// Video cards
					for (int j=0; j<devices.length; j++) {
						if (devices[j].getAttribute("type", org.jdom2.Namespace.getNamespace("xsi", "http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualMachineVideoCard")) {
							Element deviceInfo = VmwareClient.getChildElement(devices[j], "deviceInfo");
							String labelText = VmwareClient.getChildElementText(deviceInfo, "label");
							
							String videoRAM = VmwareClient.getChildElementText(devices[j], "videoRamSizeInKB");
							// videoRamSizeInKB is scaled by 1024 in long arithmetic. For example,
							// 4096 KB gives 4194304 bytes.
							long videoBytes = AppUtils.parseInt(videoRAM) * 1024L; 
							addHardwareRow(labelText, AppUtils.formatBytes(videoBytes));
						}
					}
				}
			}
			else if (VmwareClient.getChildElementText(properties[i], "name").equals("guest")) {
				Element guest = VmwareClient.getChildElement(properties[i], "val");
				
				// Tools
				String toolsRunningStatus = VmwareClient.getChildElementText(guest, "toolsStatus");
				// There are four known toolsStatus values. Any other value leaves the tools text
				// from the previous refresh.
				if (toolsRunningStatus.equals("toolsOk")) {
					setViewText(R.id.textVMTools, "Running");
				}
				else if (toolsRunningStatus.equals("toolsNotInstalled")) {
					setViewText(R.id.textVMTools, "Not running (Not Installed)");
				}
				else if (toolsRunningStatus.equals("toolsNotRunning")) {
					setViewText(R.id.textVMTools, "Not running");
				}
				else if (toolsRunningStatus.equals("toolsOld")) {
					setViewText(R.id.textVMTools, "Running (Unsupported)");
				}

				// DNS Name
				setViewText(R.id.textDNSName, VmwareClient.getChildElementText(guest, "hostName"));
				
				// IP Addresses
				VmwareClient.getChildElement(guest, "net");
				
				// The addresses are joined in document order with ", ": elements A and B give "A,
				// B". If there are none, the view gets an empty string.
				Element[] ipAddressesElement = VmwareClient.getChildElements(guest, "ipAddress");
				String ipAddresses = "";
				if (ipAddressesElement != null && ipAddressesElement.length > 0) {
					StringBuffer addressBuff = new StringBuffer();
					for (int j=0; j<ipAddressesElement.length; j++) {
						String address = ipAddressesElement[j].getText();
						addressBuff.append(j > 0 ? ", " : "").append(address);
					}
					ipAddresses = addressBuff.toString();
				}
				
				setViewText(R.id.textIPAddresses, ipAddresses);
			}
			else if (VmwareClient.getChildElementText(properties[i], "name").equals("triggeredAlarmState")) {
				// Only red or yellow alarm states get a row, and the comparison ignores case. Each
				// row is built from its index in alarmElements, so the add must come before
				// createAlarmRow.
				Element triggeredAlarmsElement = VmwareClient.getChildElement(properties[i], "val");
				Element[] triggeredAlarms = VmwareClient.getChildElements(triggeredAlarmsElement, "AlarmState");
				
				for (int j=0; triggeredAlarms != null && j<triggeredAlarms.length; j++) {
					Element alarmState = triggeredAlarms[j];
					String status = VmwareClient.getChildElementText(alarmState, "overallStatus");
					if (status != null && (status.equalsIgnoreCase("red") || status.equalsIgnoreCase("yellow"))) {
						showAlarms = true;
						
						String alarmID = VmwareClient.getChildElementText(alarmState, "alarm");
						
						alarmElements.add(alarmState);
						View alarmView = createAlarmRow(alarmElements.size() - 1);
						alarmViews.put(alarmID, alarmView);
						alarmListLayout.addView(alarmView);
					}
				}
			}
		}
		
		// Visible alarm rows keep the cached alarmStates. With no alarms, the title and list are
		// hidden and both the list and the cache are replaced with empty ones.
		if (showAlarms) {
			alarmTitleView.setVisibility(View.VISIBLE);
			alarmListLayout.setVisibility(View.VISIBLE);
			
			// Hide the divider of the last alarm row
			if (alarmElements.size() > 0) {
				// The last child is the row added most recently. Its view0 divider is hidden so
				// the list has no trailing separator.
				View lastRow = alarmListLayout.getChildAt(alarmListLayout.getChildCount() - 1);
				if (lastRow != null) {
					View divider = lastRow.findViewById(R.id.view0);
					divider.setVisibility(View.GONE);
				}
			}
		}
		else {
			alarmElements = new ArrayList<Element>();
			alarmStates = new HashMap<String, Element>();
			
			alarmTitleView.setVisibility(View.GONE);
			alarmListLayout.setVisibility(View.GONE);
		}
		
		// hideProgress runs after each refresh that got past the null checks.
		hideProgress();
	}
	
	/**
	 * Inflates one alarm row. It returns the row unbound if rowIndex falls outside alarmElements
	 * or points at null. Otherwise it binds the row with the cached definition for that alarm id,
	 * or with null when loadVmDetails has not fetched it yet.
	 */
	public View createAlarmRow(int rowIndex) {
		LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View rowView = vi.inflate(R.layout.row_alarm, null);
		
		if (alarmElements == null || alarmElements.size() <= rowIndex || alarmElements.get(rowIndex) == null) {
			return rowView;
		}
		
		Element alarmInfo = alarmElements.get(rowIndex);
		String alarmID = VmwareClient.getChildElementText(alarmInfo, "alarm");
		String isAcknowledged = VmwareClient.getChildElementText(alarmInfo, "acknowledged");
		boolean acknowledged = isAcknowledged.equalsIgnoreCase("true");
		String status = VmwareClient.getChildElementText(alarmInfo, "overallStatus");
	
		Element alarmState = alarmStates.get(alarmID);
		if (alarmState == null) {
			bindAlarmRow(rowView, alarmInfo, null);
		}
		else {
			bindAlarmRow(rowView, alarmInfo, alarmState);
		}
		
		return rowView;
	}
	
	/**
	 * Fills an alarm row and makes it clickable. The title is the alarm's name from the
	 * definition, or the raw alarm id when no definition is given. The details line shows the
	 * trigger time with "Triggered", or, once acknowledged, the acknowledgement time and user. The
	 * icon is an alert for red and a warning for any other status, each with an acknowledged
	 * variant.
	 */
	public void bindAlarmRow(View rowView, Element alarm, Element alarmState) {
		String alarmID = VmwareClient.getChildElementText(alarm, "alarm");
		String isAcknowledged = VmwareClient.getChildElementText(alarm, "acknowledged");
		boolean acknowledged = isAcknowledged.equalsIgnoreCase("true");
		String status = VmwareClient.getChildElementText(alarm, "overallStatus");
		
		rowView.setOnClickListener(new AlarmRowClickListener(this, alarm, alarmState));
		
		String alarmName = alarmID;
		if (alarmState != null) {
			Element alarmStateInfo = VmwareClient.findElement("info", alarmState);
			alarmName = VmwareClient.getChildElementText(alarmStateInfo, "name");
		}
		
		TextView txtTitle = (TextView) rowView.findViewById(R.id.textRowTitle);
		if (txtTitle != null) {
			txtTitle.setText(alarmName);
		}
		
		String alarmTime = VmwareClient.getChildElementText(alarm, "time");
		String ackUser = "Triggered";
		if (acknowledged) {
			ackUser = VmwareClient.getChildElementText(alarm, "acknowledgedByUser");
			alarmTime = VmwareClient.getChildElementText(alarm, "acknowledgedTime");
		}
		
		TextView txtDetails = (TextView) rowView.findViewById(R.id.textRowDetails);
		if (txtDetails != null) {
			try {
				// The server timestamp is parsed as GMT in the pattern with milliseconds and a
				// literal Z. It is then reformatted without the T and the milliseconds, in the
				// device's default time zone. If parsing fails, the raw string is shown unchanged.
				SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				simpleDateFormat.setTimeZone (TimeZone.getTimeZone ("GMT"));
				Date date = simpleDateFormat.parse(alarmTime);
				
				simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				alarmTime = simpleDateFormat.format(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			
			txtDetails.setText(alarmTime + " - " + ackUser);
		}
		
        ImageView imageView = (ImageView) rowView.findViewById(R.id.imageView);
        if (imageView != null) {
	        if (status.equalsIgnoreCase("red")) {
	        	imageView.setImageResource(acknowledged ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
	        }
	        else {
	        	imageView.setImageResource(acknowledged ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
	        }
        }
	}

	/**
	 * All power actions follow one pattern: check AppUtils.canProceed, show a progress dialog,
	 * then run a task on a new thread. Every action except this one also sets powerChanging first.
	 */
	public void powerOn() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Powering on...", true);
		
		AppUtils.startThread(new PowerOnTask(this));
	}
	
	public void shutdownGuest() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Shutting down...", true);
		
		powerChanging = true;
		AppUtils.startThread(new ShutdownGuestTask(this));
	}
	
	public void restartGuest() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Restarting...", true);
		
		powerChanging = true;
		AppUtils.startThread(new RestartGuestTask(this));
	}
	
	public void reset() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Resetting...", true);
		powerChanging = true;
		AppUtils.startThread(new ResetTask(this));
	}
	
	public void revertSnapshot() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Reverting to current snapshot...", true);
		
		powerChanging = true;
		AppUtils.startThread(new RevertTask(this));
	}
	
	public void powerOff() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		powerChanging = true;
		
		showProgressDialog("Powering off...", true);
		
		AppUtils.startThread(new PowerOffTask(this));
	}
	
	public void suspend() {
		if (!AppUtils.canProceed()) {
			return;
		}
		
		showProgressDialog("Suspending...", true);
		powerChanging = true;
		AppUtils.startThread(new SuspendTask(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The order matters here. The client and id are read and the alarm collections are created
		// before refreshVmDetails, because that method uses them.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_virtualmachine);
		setupActionBar();
		
		Intent intent = getIntent();
		vmware = (VmwareClient) intent.getSerializableExtra("vmware");
		vmId = (String) intent.getSerializableExtra("vmId");
		// If no vmId extra is given, the full VM element must be in the "vm" extra, and its obj
		// text becomes the id. When only vmId is given, vmObject stays null and the first refresh
		// does nothing.
		if (vmId == null) {
			vmObject = (Element) intent.getSerializableExtra("vm");
			vmId = VmwareClient.getChildElementText(vmObject, "obj");
		}
		
		connectButton = (Button) findViewById(R.id.connectButton);
		connectButton.setVisibility(View.GONE);
		
		alarmTitleView = (TextView) findViewById(R.id.alarmTitle);
		alarmTitleView.setVisibility(View.GONE);
		
		alarmListLayout = (LinearLayout) findViewById(R.id.alarmList);
		alarmListLayout.setVisibility(View.GONE);
		alarmListLayout.setScrollContainer(false);
		
		alarmElements = new ArrayList<Element>();
		alarmStates = new HashMap<String, Element>();
		alarmViews = new HashMap<String, View>();
		
		refreshVmDetails();
		
		// RESULT_CANCELED stays the result until loadVmDetails succeeds and sets code 1 with the
		// VM id.
		setResult(Activity.RESULT_CANCELED);
		
		fullScreenImage = (CustomImageView) findViewById(R.id.imageViewFullScreen);
	}

	@Override
	protected void onStart() {
		super.onStart();
		startUpdateLoop();
	}
	
	/**
	 * This holds the websocket while openWebMksConsole is relaying; the method sets it back to
	 * null after its read loop ends.
	 */
	f.a.a.b_2 webSocket = null;
	
	/**
	 * Builds a TLS SSLContext whose only trust manager is a TrustAllManager. Both console methods
	 * use its factory to wrap or create their sockets.
	 */
	public SSLSocketFactory createTrustAllSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
		TrustManager[] trustAllCerts = new TrustManager[] {new TrustAllManager(this)};
			 
        SSLContext sc = SSLContext.getInstance("TLS");
        sc.init(null, trustAllCerts, null);

        return sc.getSocketFactory();
	}
	
	/**
	 * Closes a socket that may be null and ignores any error, so the cleanup path can close both
	 * ends without a new exception hiding the original one.
	 */
	private void closeQuietly(Socket s) {
		if (s == null) {
			return;
		}
		try {
			s.close();
		}
		catch (Exception e) {
		}
	}
	
	/**
	 * Relays a local viewer to the MKS service. It gets an mks ticket, waits for one loopback
	 * connection, and connects to the service (through the Agent port forward when one is
	 * configured). It then logs in over TLS with USER, PASS, THUMBPRINT and CONNECT, wraps the
	 * socket in TLS a second time, and gives the viewer a fixed RFB handshake. After that, data is
	 * pumped both ways. threadLog gathers each service reply line for the error alert.
	 */
	public void openMksConsole() {
		String threadLog = "";
		Socket pipe = null;
		Socket socket = null;
		try {
			showProgress("Getting MKS Console Ticket...");
			
			Element ticketValue = VmwareClient.getChildElement(vmware.acquireTicket(vmId, "mks"), "returnval");
			
			String ticketID = VmwareClient.getChildElementText(ticketValue, "ticket");
			String port = VmwareClient.getChildElementText(ticketValue, "port");
			String cfgFile = VmwareClient.getChildElementText(ticketValue, "cfgFile");
			String mksServiceHost = VmwareClient.getChildElementText(ticketValue, "host");
			
			// Port 0 lets the system pick a free port on the loopback address. The port is handed
			// to ListenPortTask on the main thread, and accept blocks until one client connects.
			// The server socket is closed in finally, so no second client is accepted and the port
			// is released even if accept fails.
			ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			int portToListen = server.getLocalPort();
			
			System.out.println("listening on port:" + portToListen);
			
			AppUtils.runOnMainThread(new ListenPortTask(this, portToListen));
			
			try {
				pipe = server.accept();
			}
			finally {
				server.close();
			}

			OutputStream viewerOutputStream = pipe.getOutputStream();
			InputStream viewerInputStream = pipe.getInputStream();
			
			String hostname = vmware.connection.getValue("hostname");
			if (hostname.contains("://")) {
				hostname = hostname.substring(hostname.indexOf("://") + 3);
			}
			if (hostname.contains(":")) {
				hostname = hostname.substring(0, hostname.indexOf(":"));
			}
			
			System.out.println(hostname);
			
			String vmHost = mksServiceHost;
			if (vmHost == null || vmHost.length() == 0) {
				vmHost = hostname;
			}
			
			int vmPort = AppUtils.parseInt(port);
			
			// Check if we need to connect through a port forward
			if (vmware.connection.hasValue("Agent")) {
				String tunnelAgentURL = vmware.connection.getValue("Agent");
				vmPort = NetworkUtils.forwardPort(tunnelAgentURL, vmHost, vmPort, "tcp");
				
				vmHost = "localhost";
			}
			
			System.out.println(vmHost);
			
			socket = new Socket(vmHost, vmPort);
			
			System.out.println("Socket Connected");
			
			// The service sends a greeting line over plain TCP before TLS starts, so it is read
			// first. The same socket is then wrapped in TLS, and autoClose=true lets closing the
			// wrapper close the raw socket too.
			String serviceHello = NetworkUtils.readLine(socket.getInputStream());
			System.out.println(serviceHello);
			
			threadLog += serviceHello + "\n";
			
			socket = createTrustAllSocketFactory().createSocket(socket, vmHost, vmPort, true);
			InputStream inputStream = socket.getInputStream();
			OutputStream outputStream = socket.getOutputStream();
			
			// Log in to the MKS service with the ticket
			outputStream.write(("USER " + ticketID + "\r\n").getBytes());
			
			serviceHello = NetworkUtils.readLine(inputStream);
			System.out.println(serviceHello);
			
			threadLog += serviceHello + "\n";
			
			outputStream.write(("PASS " + ticketID + "\r\n").getBytes());
			
			serviceHello = NetworkUtils.readLine(inputStream);
			System.out.println(serviceHello);

			threadLog += serviceHello + "\n";
			
			byte [] randomBytes = new byte [12];
			
			SecureRandom random = new SecureRandom ();
			random.nextBytes (randomBytes);
				
			// Twelve SecureRandom bytes are passed to d.d.a_2.a. The result is sent as the
			// THUMBPRINT argument and written again after the second TLS wrap.
			String thumbPrint = d.d.a_2.a(randomBytes);
				
			outputStream.write(("THUMBPRINT " + thumbPrint + "\r\n").getBytes());
			
			serviceHello = NetworkUtils.readLine(inputStream);
			System.out.println(serviceHello);

			threadLog += serviceHello + "\n";
			
			outputStream.write(("CONNECT " + cfgFile + " mks\r\n").getBytes());
			
			serviceHello = NetworkUtils.readLine(inputStream);
			System.out.println(serviceHello);

			threadLog += serviceHello + "\n";
			
			// After CONNECT, the TLS socket is wrapped in a second TLS layer, and all later
			// traffic uses that inner layer.
			socket = createTrustAllSocketFactory().createSocket(socket, vmHost, vmPort, true);
				
			socket.getOutputStream().write(thumbPrint.getBytes());
			
			// RFB handshake with the local viewer
			int numBytes = 0;
			byte [] buffer = new byte [1024];
			
			// The RFB 3.8 handshake is played toward the viewer. It sends the version string, then
			// offers one security type (type 1, none), then a four-byte zero security result
			// meaning success. Each reply is taken from a single read into a 1024-byte buffer.
			viewerOutputStream.write("RFB 003.008\n".getBytes());
			numBytes = viewerInputStream.read(buffer);
			
			AppUtils.logBytes(buffer, numBytes);
			
			viewerOutputStream.write(new byte[]{0x01, 0x01});
			numBytes = viewerInputStream.read(buffer);
			
			AppUtils.logBytes(buffer, numBytes);
			
			viewerOutputStream.write(new byte[]{0x00, 0x00, 0x00, 0x00});
			numBytes = viewerInputStream.read(buffer);

			AppUtils.logBytes(buffer, numBytes);
			
			AuditLog.log("Connect Console", vmName, "VMware", vmware.connection);
			
			// Two pipes are started, one per direction: viewer to service and service to viewer.
			NetworkUtils.startPipe(pipe, socket);
			NetworkUtils.startPipe(socket, pipe);
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			System.out.println(threadLog);
			
			// Both sockets are closed before the alert, which is shown on
			// GarneLiaApp.currentActivity with the exception and every reply line collected so
			// far.
			closeQuietly(socket);
			closeQuietly(pipe);
			
			((AppActivity)GarneLiaApp.currentActivity).showAlert("Console Error: " + ex.toString() + "\n\n" + threadLog);
		}
	}

	public void openWebMksConsole() {
		try {
			showProgress("Getting Web MKS Console Ticket...");
			
			Element ticketResponse = vmware.acquireTicket(vmId, "webmks");
			
			Element ticketValue = VmwareClient.getChildElement(ticketResponse, "returnval");
			
			String ticketID = VmwareClient.getChildElementText(ticketValue, "ticket");
			String port = VmwareClient.getChildElementText(ticketValue, "port");
			VmwareClient.getChildElementText(ticketValue, "cfgFile");
			String mksServiceHost = VmwareClient.getChildElementText(ticketValue, "host");
			
			ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
			int portToListen = server.getLocalPort();
			
			System.out.println("listening on port:" + portToListen);
			
			AppUtils.runOnMainThread(new WebMksListenTask(this, portToListen));
			
			final Socket pipe;
			try {
				pipe = server.accept();
			}
			finally {
				server.close();
			}

			OutputStream viewerOutputStream = pipe.getOutputStream();
			
			String hostname = vmware.connection.getValue("hostname");
			if (hostname.contains("://")) {
				hostname = hostname.substring(hostname.indexOf("://") + 3);
			}
			if (hostname.contains(":")) {
				hostname = hostname.substring(0, hostname.indexOf(":"));
			}
			
			String vmHost = mksServiceHost;
			if (vmHost == null || vmHost.length() <= 0) {
				vmHost = hostname;
			}
			
			int vmPort = AppUtils.parseInt(port);
			
			// Check if we need to connect through a port forward
			String connectHost;
			// connectHost is where the URL points: localhost when forwarding through an Agent,
			// otherwise the VM host. WebMksSocket still receives the original vmHost.
			if (vmware.connection.hasValue("Agent")) {
				String tunnelAgentURL = vmware.connection.getValue("Agent");
				vmPort = NetworkUtils.forwardPort(tunnelAgentURL, vmHost, vmPort, "tcp");
				
				connectHost = "localhost";
			}
			else {
				connectHost = vmHost;
			}
			
			Map<String, String> headers = new TreeMap<String, String>();
			headers.put("cookies", vmware.cookies);
			headers.put("Sec-WebSocket-Protocol", "binary, vmware-vvc");
			
			f.a.b.c_2 wsProtocol = new f.a.b.c_2();
			
			String url = "wss://" + connectHost + ":" + vmPort + "/ticket/" + ticketID;
			System.out.println(url);
			
			webSocket = new WebMksSocket(this, new URI(url), wsProtocol, headers, 10000, viewerOutputStream, pipe, url, vmHost);
			webSocket.a(createTrustAllSocketFactory().createSocket());
			
			webSocket.d();
			
			AuditLog.log("Connect Console", vmName, "VMware", vmware.connection);
			
			// Reads from the viewer in chunks of up to 64 KiB.
			int bufferSize = 1024 * 64;
			byte[] buffer = new byte[bufferSize];
			
			InputStream inputStream = pipe.getInputStream();
			
			while (true) {
				int read = inputStream.read(buffer);
				// The loop ends when read returns -1 (end of stream) or 0.
				if (read <= 0) {
					break;
				}
				System.out.println("piped: " + read);
				
				// Each chunk is copied into an array of exactly the bytes read, so the array
				// handed to webSocket.a is not overwritten by the next read.
				byte[] data = new byte[read];
				System.arraycopy(buffer, 0, data, 0, read);

				webSocket.a(data);
			}
			
			webSocket.b();
			webSocket = null;
		}
		catch (Exception ex) {
			ex.printStackTrace();
			
			String message = ex.getMessage();
			// A null message skips the fallback. A message naming ticketType or
			// GenericVmConfigFault retries with the plain MKS console instead of showing an alert.
			if (message != null && (message.contains("ticketType") || message.contains("GenericVmConfigFault"))) {
				openMksConsole();
				return;
			}
			
			((AppActivity)GarneLiaApp.currentActivity).showAlert("Console Exception: " + ex.toString());
		}
	}
	
	/**
	 * These confirmation dialogs all color the positive button red. Nothing runs until the
	 * listener for that button fires.
	 */
	public void confirmReset() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage("Reset the selected virtual machines?")
		.setPositiveButton("RESET", new ResetListener(this))
		.setNegativeButton("CANCEL", null)
		.show();
			
		Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setTextColor(Color.RED);
	}
	
	public void confirmRestartGuest() {
		// Only toolsOk or toolsOld allow a guest restart. Any other tools status turns the dialog
		// into an offer to reset, with ResetGuestListener.
		Element toolsElement = VmwareClient.findElement("guest", vmObject);
		String toolState = VmwareClient.getChildElementText(toolsElement, "toolsStatus");
		
		AlertDialog.Builder alertDialog;
		String buttonText;
		DialogInterface.OnClickListener onClickListener;
		if (toolState.equals("toolsOk") || toolState.equals("toolsOld")) {
			buttonText = "RESTART";
			onClickListener = new RestartGuestListener(this);
			alertDialog = new AlertDialog.Builder(this)
			.setMessage("Restart the guest operating systems for the selected virtual machines?");
		}
		else {
			buttonText = "RESET";
			onClickListener = new ResetGuestListener(this);
			alertDialog = new AlertDialog.Builder(this)
			.setMessage("Cannot restart the guest operating system. The virtual machine is not running VMware Tools. Reset the virtual machine instead?");
		}
		
		Button confirmButton = alertDialog.setPositiveButton(buttonText, onClickListener)
		.setNegativeButton("CANCEL", null)
		.show()
		.getButton(AlertDialog.BUTTON_POSITIVE);
		
		confirmButton.setTextColor(Color.RED);
	}
	
	public void confirmPowerOff() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage("Power off the selected virtual machine?")
		.setPositiveButton("POWER OFF", new PowerOffListener(this))
		.setNegativeButton("CANCEL", null)
		.show();
			
		Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setTextColor(Color.RED);
	}
	
	public void confirmShutdownGuest() {
		// Only toolsOk or toolsOld allow a guest shutdown. Any other status offers a power-off,
		// handled by PowerOffGuestListener.
		Element toolsElement = VmwareClient.findElement("guest", vmObject);
		String toolState = VmwareClient.getChildElementText(toolsElement, "toolsStatus");
		
		AlertDialog.Builder alertDialog;
		String buttonText;
		DialogInterface.OnClickListener onClickListener;
		if (toolState.equals("toolsOk") || toolState.equals("toolsOld")) {
			buttonText = "SHUT DOWN";
			onClickListener = new ShutdownGuestListener(this);
			alertDialog = new AlertDialog.Builder(this)
			.setMessage("Shut down the guest operating systems for the selected virtual machines?");
		}
		else {
			buttonText = "POWER OFF";
			onClickListener = new PowerOffGuestListener(this);
			alertDialog = new AlertDialog.Builder(this)
			.setMessage("Cannot shut down the guest operating system. The virtual machine is not running VMware Tools. Power off the virtual machine instead?");
		}
		
		Button confirmButton = alertDialog.setPositiveButton(buttonText, onClickListener)
		.setNegativeButton("CANCEL", null)
		.show()
		.getButton(AlertDialog.BUTTON_POSITIVE);
		
		confirmButton.setTextColor(Color.RED);
	}
	
	public void confirmSuspend() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage("Suspend the selected virtual machine?")
		.setPositiveButton("SUSPEND", new SuspendListener(this))
		.setNegativeButton("CANCEL", null)
		.show();
			
		Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setTextColor(Color.RED);
	}
	
	public void confirmRevert() {
		AlertDialog alertDialog = new AlertDialog.Builder(this)
		.setMessage("Current state of the virtual machine will be lost unless it is in a snapshot. Revert to current(most recent) snapshot?")
		.setPositiveButton("REVERT", new RevertListener(this))
		.setNegativeButton("CANCEL", null)
		.show();
		
		Button confirmButton = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
		confirmButton.setTextColor(Color.RED);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// With no VM element yet, the menu stays empty. Item ids 0–9 match the cases in
		// onOptionsItemSelected, and the third argument sets display order.
		if (vmObject == null) {
			return true;
		}
		
		Element runtime = VmwareClient.findElement("runtime", vmObject);
		String powerStateStr = VmwareClient.getChildElementText(runtime, "powerState");
		
		MenuItem menuItem;
		// Powered on adds ids 1–5 plus the snapshot items 7 and 8. Powered off adds 0, 7 and 8,
		// and suspended adds 0, 1, 7 and 8. Any other state gets only Edit Settings.
		if (powerStateStr.equals("poweredOn")) {
			menu.add(Menu.NONE, 1, 3, "Power Off").setIcon(R.drawable.vmware_vm_poweroff).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 2, 4, "Suspend").setIcon(R.drawable.vmware_vm_suspend).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 3, 5, "Reset").setIcon(R.drawable.vmware_vm_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 4, 2, "Shut Down Guest OS").setIcon(R.drawable.vmware_vm_shutdownguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 5, 1, "Restart Guest OS").setIcon(R.drawable.vmware_vm_resetguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			menu.add(Menu.NONE, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
		}
		else if (powerStateStr.equals("poweredOff")) {
			menuItem = menu.add(Menu.NONE, 0, 0, "Power On").setIcon(R.drawable.vmware_vm_poweron);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			menu.add(Menu.NONE, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		else if (powerStateStr.equals("suspended")) {
			menu.add(Menu.NONE, 0, 0, "Power On").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menuItem = menu.add(Menu.NONE, 1, 1, "Power Off").setIcon(R.drawable.vmware_vm_poweroff);
			menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

			menu.add(Menu.NONE, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			menu.add(Menu.NONE, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}
		
		menu.add(Menu.NONE, 9, 9, "Edit Settings").setIcon(R.drawable.home_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu selection first hides the full-screen image and resets its hide delay.
		hideFullScreenImage();
		
	    switch (item.getItemId()) {
	        case android.R.id.home:
	            finish();
	            return true;
	            
	        case 0:
	        	powerOn();
	        	return true;
	        	
	        case 1:
	        	confirmPowerOff();
	        	return true;
	        	
	        case 2:
	        	confirmSuspend();
	        	return true;
	        	
	        case 3:
	        	confirmReset();
	        	return true;
	        	
	        case 4:
	        	confirmShutdownGuest();
	        	return true;
	        	
	        case 5:
	        	confirmRestartGuest();
	        	return true;
	        	
	        // No menu item is created with id 6, and selecting it does nothing.
	        case 6:
	        	
	        	return true;
	        	
	        case 7: {
	        	// The snapshot and edit screens both receive the client and the current VM
	        	// element, and both are started with request code 1.
	        	Intent intent = new Intent(this, VirtualMachineSnapshotActivity.class);
	            intent.putExtra("vmware", vmware);
	            intent.putExtra("vm", vmObject);
	            startActivityForResult(intent, 1);
	        	return true;
	        }
	        
	        case 8:
	        	confirmRevert();
	        	return true;
	
	        case 9:
	        	openEditSettings();
	        	return true;
	            
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	public void openEditSettings() {
		// Launch the edit activity
		Intent intent = new Intent(this, VirtualMachineEditActivity.class);
		intent.putExtra("vmware", vmware);
		intent.putExtra("vm", vmObject);
		startActivityForResult(intent, 1);
	}
	
	/**
	 * Offers actions for one alarm. The message joins the definition's name and description with "
	 * - ", leaving out whichever is null. Reset to green is always offered. Acknowledge is offered
	 * only when the alarm's acknowledged text is not "true".
	 */
	public void showAlarmActionDialog(Element alarmInfo, Element alarmState) {
		String isAcknowledged = VmwareClient.getChildElementText(alarmInfo, "acknowledged");
		boolean isAcknowledgedBool = isAcknowledged.equalsIgnoreCase("true");
		
		// Get the details text
		Element alarmStateInfo = VmwareClient.findElement("info", alarmState);
		String alarmName = VmwareClient.getChildElementText(alarmStateInfo, "name");
		String description = VmwareClient.getChildElementText(alarmStateInfo, "description");
		
		String title = "";
		if (alarmName != null) {
			title += alarmName;
		}
		if (description != null) {
			title += (title.length() > 0 ? " - " : "") + description;
		}
		
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this);
	    dialogBuilder.setTitle("Select alarm action.");
	    dialogBuilder.setMessage(title);
	    dialogBuilder.setPositiveButton("RESET TO GREEN", new ResetAlarmListener(this, alarmInfo));
	    if (!isAcknowledgedBool) {
	    	dialogBuilder.setNeutralButton("ACKNOWLEDGE", new AcknowledgeAlarmListener(this, alarmInfo));
	    }
	    dialogBuilder.setNegativeButton("CANCEL", new DismissListener(this));
	    
	    AlertDialog alertDialog = dialogBuilder.show();
	    
	    Button button = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
	    button.setTextColor(getResources().getColor(R.color.garnelia_green));
	}
	
	/**
	 * A tap on the full-screen view itself hides it. Any other tap shows fullScreenBitmap at full
	 * screen when one exists, and lowers the hide delay to 500.
	 */
	public void showImage(View v) {
		ImageView fullScreenView = (ImageView) findViewById(R.id.imageViewFullScreen);
		if (v == fullScreenView) {
			hideFullScreenImage();
			return;
		}
		
		if (fullScreenBitmap != null) {
			imageHideDelay = 500;
			fullScreenImage.setImageBitmap(fullScreenBitmap);
			fullScreenImage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * A service scan starts only when a powered-on refresh has enabled the console and
	 * AppUtils.canProceed allows it.
	 */
	public void showFoundServices(View v) {
		if (consoleAvailable && AppUtils.canProceed()) {
			AppUtils.startThread(new ScanServicesTask(this));
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
		// After a configuration change, details are refreshed by a RefreshTask on a new thread.
		AppUtils.startThread(new RefreshTask(this));
	}
}
