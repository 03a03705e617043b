/*
 * Shows the details of one virtualization host fetched through a VmwareClient: its name, product,
 * state, CPU, memory, storage and triggered alarms, plus a connect button driven by a network scan
 * of the host. onCreate reads the client and an optional host id from the launching Intent and
 * then calls startLoading. loadData, an override of the base class, resolves the host id if it is
 * missing, fetches the host properties into hostInfo and posts HostLoadedTask to the UI thread.
 * updateHostView walks the returned property set to fill the views, starts a DatastoreLoader and
 * the HostScanTask, and rebuilds the alarm rows from the alarms list and the alarmDetails cache.
 * Menu items open confirmation dialogs; each host action checks AppUtils.isActionAllowed, shows a
 * progress dialog and runs a task in the background.
 */
package com.lorlara.garnelia.vmware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.scanner.HostScanTask;
import com.lorlara.garnelia.scanner.ScanListener;
import com.lorlara.garnelia.utils.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.jdom2.Element;

/**
 * Implements ScanListener so the HostScanTask created in updateHostView can report back through
 * onScanResult.
 */
public class HostActivity extends BaseActivity implements ScanListener {

	/**
	 * Red and yellow alarm states in the order their rows were added; createAlarmRow reads by
	 * index, so row n is bound to alarms.get(n).
	 */
	private ArrayList<Element> alarms = null;
	/**
	 * Alarm details keyed by the alarm's "alarm" text; createAlarmRow reads it, and updateHostView
	 * replaces it with an empty map whenever no red or yellow alarm is found.
	 */
	HashMap<String, Element> alarmDetails = null;
	private LinearLayout alarmList = null;
		
	/**
	 * The "returnval" element of the host properties result; it stays null until loadHost
	 * succeeds, so updateHostView, onCreateOptionsMenu and showVirtualMachines check it first.
	 */
	public Element hostInfo;
	public String hostId;
	/**
	 * Created on the first summary seen in updateHostView and reused afterwards; later refreshes
	 * only restart it when it is not running.
	 */
	HostScanTask scanner;
	Button connectButton; 
	private ListView serviceList;
	private ServiceAdapter serviceAdapter;
	
	/**
	 * Fetches the host properties with a client call and hands the view update to AppUtils.runOnUi
	 * instead of touching views here; on a VmwareException the error is shown and hostInfo keeps
	 * its previous value.
	 */
	final void loadHost(String hostId) {
		try {
			Element elemHost = client.getHostProperties(hostId);
			hostInfo = VmwareClient.getChild(elemHost, "returnval");
			AppUtils.runOnUi(new HostLoadedTask(this));
		}
		catch (VmwareException e) {
			showError(e.getMessage());
		}
	}

	/**
	 * Fills one inflated alarm row; alarmAttributes may be null, in which case the title falls
	 * back to the raw alarm key and the click listener receives null attributes.
	 */
	public void bindAlarmRow(View view, Element alarm, Element alarmAttributes) {
		final String alarmKey = VmwareClient.getChildText(alarm, "alarm");
		boolean acked = VmwareClient.getChildText(alarm, "acknowledged").equalsIgnoreCase("true");
		String status = VmwareClient.getChildText(alarm, "overallStatus");
		
		view.setOnClickListener(new AlarmClickListener(this, alarm, alarmAttributes));
		
		String title = alarmKey;
		if (alarmAttributes != null)
			title = VmwareClient.getChildText(VmwareClient.getProperty("info", alarmAttributes), "name");
		
		TextView textRowTitle = (TextView)view.findViewById(R.id.textRowTitle);
		if (textRowTitle != null) textRowTitle.setText(title);
		
		String message = "";
		String time = VmwareClient.getChildText(alarm, "time");
		
		// An acknowledged alarm shows who acknowledged it and when; an unacknowledged one shows
		// "Triggered" with the trigger time.
		if (acked) {
			message = VmwareClient.getChildText(alarm, "acknowledgedByUser");
			time = VmwareClient.getChildText(alarm, "acknowledgedTime");
		}
		else {
			message = "Triggered";
		}
		
		TextView textRowDetails = (TextView)view.findViewById(R.id.textRowDetails);
		if (textRowDetails != null) {
			
			// The source time is parsed as UTC with milliseconds and a literal Z, then printed
			// without milliseconds in the device's default time zone; if parsing fails, the raw
			// string is shown unchanged.
			try {
				SimpleDateFormat input = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				input.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date d = input.parse(time);
				SimpleDateFormat output = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = output.format(d);
			}
			catch (ParseException e) {
				e.printStackTrace();
			}
			
			textRowDetails.setText(time + " - " + message);
		}
		
		// A red status gets the alert icon and any other status gets the warning icon, each in an
		// acknowledged variant when acked is true.
		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		if (imageView != null) {
			if (status.equalsIgnoreCase("red")) {
				if (acked)
					imageView.setImageResource(R.drawable.vmware_alert_ack);
				else
					imageView.setImageResource(R.drawable.vmware_alert);
			}
			else
			{
				if (acked)
					imageView.setImageResource(R.drawable.vmware_warning_ack);
				else
					imageView.setImageResource(R.drawable.vmware_warning);
			}
		}
	}
		
	/**
	 * Picks the connect button's icon and label: with exactly one service found, the first match
	 * in the order vnc, rdp, ssh, telnet decides, e.g. only ssh gives services_ssh and "Connect
	 * with SSH"; with two or more services, or one unrecognised service, the generic console icon
	 * and "Open Console" are used.
	 */
	@Override
	public void onScanResult(String hostName, HostScanTask scanner) {
		if (scanner.hasResults()) {
			AppUtils.runOnUi(new ConsoleButtonUpdater(
				this,
				scanner.getServiceCount() == 1 ? 
					scanner.hasService("vnc") ? R.drawable.services_vnc : scanner.hasService("rdp") ? R.drawable.services_rdp : scanner.hasService("ssh") ? R.drawable.services_ssh : scanner.hasService("telnet") ? R.drawable.services_telnet : R.drawable.vmware_console 
				  : R.drawable.vmware_console,
				scanner.getServiceCount() == 1 ? 
					scanner.hasService("vnc") ? "Connect with VNC" : scanner.hasService("rdp") ? "Connect with Windows RDP" : scanner.hasService("ssh") ? "Connect with SSH" : scanner.hasService("telnet") ? "Connect with Telnet" : "Open Console" 
				  : "Open Console"
				)
			);
		}
	}

	/**
	 * Builds the alarm message as "name - description", dropping the separator when either part is
	 * null; the Acknowledge button is offered only for alarms not yet acknowledged.
	 */
	public void showAlarmActionDialog(Element alarm, Element attributes) {
		boolean acked = VmwareClient.getChildText(alarm, "acknowledged").equalsIgnoreCase("true");
		Element elemInfo = VmwareClient.getProperty("info", attributes);
		String alarmName = VmwareClient.getChildText(elemInfo, "name");
		String description = VmwareClient.getChildText(elemInfo, "description");
		String message = "";
		if (alarmName != null) message = message + alarmName;
		if (description != null) message = message + ((message.length() > 0) ? " - " : "") + description;
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setTitle("Select alarm action.");
		dialog.setMessage(message);
		dialog.setPositiveButton("RESET TO GREEN", new ResetAlarmListener(this, alarm));
		if (!acked)
			dialog.setNeutralButton("ACKNOWLEDGE", new AcknowledgeAlarmListener(this, alarm));
		dialog.setNegativeButton("CANCEL", new CancelDialogListener(this));
		AlertDialog dlg = dialog.show();
		// getButton is called only after show(), because the dialog's buttons do not exist before
		// the dialog has been created.
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
	}
	
	/**
	 * Inflates a row for the alarm at the given index; if the index is out of range or the entry
	 * is null, an unbound row is returned.
	 */
	public View createAlarmRow(int index) {
		View view = null;
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	view = inflater.inflate(R.layout.row_alarm, null);
		
		if (alarms != null && alarms.size() > index && alarms.get(index) != null) {
			Element alarm = alarms.get(index);
			final String alarmKey = VmwareClient.getChildText(alarm, "alarm");
			boolean acked = VmwareClient.getChildText(alarm, "acknowledged").equalsIgnoreCase("true");
			String status = VmwareClient.getChildText(alarm, "overallStatus");

			// Use the cached alarm details if present, otherwise load them in the background
			Element alarmDetail = alarmDetails.get(alarmKey);
			// On a cache miss the row is bound right away with null attributes, so the key and
			// status appear at once, and an AlarmInfoLoader is given the same view and alarm on a
			// new thread.
			if(alarmDetail == null) {
				bindAlarmRow(view, alarm, null);
				new Thread(new AlarmInfoLoader(this, alarmKey, view, alarm)).start();	
			} else {
				bindAlarmRow(view, alarm, alarmDetail);
			}
		}
		
		return view;
	}
	
	/**
	 * Computes used space as capacity minus free space, e.g. capacity 500 GB and free 125 GB give
	 * 375 GB used and 75%; multiplying by 100 before dividing keeps the integer result from
	 * truncating to zero, and the capacity check avoids division by zero.
	 */
	public void showStorage(String dsName) {
		try {
			Element summaryRoot = client.getDatastoreSummary(dsName);
			Element summaryResultList = VmwareClient.getChild(summaryRoot, "returnval");
			Element summaryItem = VmwareClient.getProperty("summary", summaryResultList);
			long capacity = AppUtils.parseLong(VmwareClient.getChildText(summaryItem, "capacity"));
			long freeSpace = AppUtils.parseLong(VmwareClient.getChildText(summaryItem, "freeSpace"));
			long used = capacity - freeSpace;
			setViewText(R.id.textStorageUsed, "Storage Used: " + AppUtils.formatBytes(used));
			setViewText(R.id.textStorageFree, "Free: " + AppUtils.formatBytes(freeSpace));
		
			if (capacity > 0) {
				ProgressBar progress = (ProgressBar)findViewById(R.id.progressStorage);
				int value = (int)(used * 100 / capacity);
				setProgressValue(progress, value);
			}
		}
		catch (VmwareException e) {
			showError(e.getMessage());
		}
	}
	
	/**
	 * If a host id came with the Intent, it is loaded directly; otherwise the server's API version
	 * is read first and the host is located before loading.
	 */
	@Override
	public void loadData() {
		if (hostId != null) {
			loadHost(hostId);
		}
		else {
			try {
				Element elemContent = client.retrieveServiceContent();
				Element elemAbout = VmwareClient.getChild(VmwareClient.getChild(elemContent, "returnval"), "about");
				// The prefix checks below treat a version such as "4.1" as legacy and call
				// setModernApi(false); "5.0" or later leaves the client's setting as it was.
				String apiVersion = VmwareClient.getChildText(elemAbout, "apiVersion");
				// API versions 1.x to 4.x
				if (apiVersion.indexOf("1.") == 0 || apiVersion.indexOf("2.") == 0 || apiVersion.indexOf("3.") == 0 || apiVersion.indexOf("4.") == 0)
					client.setModernApi(false);
				
				// The host id is taken from the "obj" child of the first "returnval" in the
				// findHost result.
				Element elemHost = client.findHost(null, null);
				hostId = VmwareClient.getChildText(VmwareClient.getChild(elemHost, "returnval"), "obj");
				if (!client.isConnected())
					hostId = VmwareClient.getChildText(VmwareClient.getChild(elemHost, "returnval"), "obj");
				
				loadHost(hostId);
			}
			catch (VmwareException e) {
				showError(e.getMessage());
			}
		}
	}
	
	/**
	 * A null listener on the negative button still dismisses the dialog; only RECONNECT triggers
	 * an action.
	 */
	public void showReconnectDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Reconnecting a host will override any resource management changes that were made directly on the host while it was disconnected. To keep these changes, remove host from the inventory and add it again.\n\nReconnect host?");
		dialog.setPositiveButton("RECONNECT", new ReconnectListener(this));
		dialog.setNegativeButton("CANCEL", null);
		AlertDialog dlg = dialog.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(getResources().getColor(R.color.garnelia_green));
	}
	
	public void showDisconnectDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Are you sure you want to disconnect the selected host?");
		dialog.setPositiveButton("DISCONNECT", new DisconnectListener(this));
		dialog.setNegativeButton("CANCEL", null);
		AlertDialog dlg = dialog.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	/**
	 * Every host action follows this sequence: return early if the action is not allowed, show a
	 * progress dialog, then run the task in the background.
	 */
	public void disconnectHost() {
		if (!AppUtils.isActionAllowed())
			return;
		showProgressDialog("Disconnecting host...", true);
		AppUtils.runInBackground(new DisconnectTask(this));
	}
	
	public void showMaintenanceDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Are you sure you want to put this host in maintenance mode?");
		dialog.setPositiveButton("SAVE", new MaintenanceListener(this));
		dialog.setNegativeButton("CANCEL", null);
		AlertDialog dlg = dialog.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void enterMaintenance() {
		if (!AppUtils.isActionAllowed())
			return;
		showProgressDialog("Entering maintenance mode...", true);
		AppUtils.runInBackground(new EnterMaintenanceTask(this));
	}
	
	public void exitMaintenance() {
		if (!AppUtils.isActionAllowed())
			return;
		showProgressDialog("Exiting maintenance mode...", true);
		AppUtils.runInBackground(new ExitMaintenanceTask(this));
	}
	
	/**
	 * Reads hostInfo, so it must only run after a successful load; the Reboot menu item is only
	 * added when hostInfo is non-null.
	 */
	public void showRebootDialog() {
		
		Element elemSum = VmwareClient.getProperty("summary", hostInfo);
		Element elemRuntime = VmwareClient.getChild(elemSum, "runtime");
		boolean inMaintenanceMode = VmwareClient.getChildText(elemRuntime, "inMaintenanceMode").equals("true");
		String message = "Are you sure you want to reboot the selected host?";
		if (!inMaintenanceMode)
			message = "This host is not in maintenance mode. Are you sure you want to reboot the selected host?";
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton("REBOOT", new RebootListener(this));
		dialog.setNegativeButton("CANCEL", null);
		AlertDialog dlg = dialog.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	/**
	 * The wording changes when the host is not in maintenance mode; confirming hands off to
	 * ShutdownListener.
	 */
	public void showShutdownDialog() {
		
		Element elemSum = VmwareClient.getProperty("summary", hostInfo);
		Element elemRuntime = VmwareClient.getChild(elemSum, "runtime");
		boolean inMaintenanceMode = VmwareClient.getChildText(elemRuntime, "inMaintenanceMode").equals("true");
		String state = VmwareClient.getChildText(elemRuntime, "connectionState");
		String message = "Are you sure you want to shutdown the selected host?";
		if (!inMaintenanceMode)
			message = "This host is not in maintenance mode. Are you sure you want to shutdown the selected host?";
		
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage(message);
		dialog.setPositiveButton("SHUTDOWN", new ShutdownListener(this));
		dialog.setNegativeButton("CANCEL", null);
		AlertDialog dlg = dialog.show();
		dlg.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
	public void rebootHost() {
		if (!AppUtils.isActionAllowed())
			return;
		showProgressDialog("Rebooting...", true);
		AppUtils.runInBackground(new RebootTask(this));
	}
	
	public void reconnectHost() {
		if (!AppUtils.isActionAllowed())
			return;
		showProgressDialog("Reconnecting host...", true);
		AppUtils.runInBackground(new ReconnectTask(this));
	}
	
	/**
	 * Uses the same gate, progress dialog and background task sequence as the other actions.
	 */
	public void shutdownHost() {
		if (!AppUtils.isActionAllowed())
			return;
		
		Element elemSum = VmwareClient.getProperty("summary", hostInfo);
		Element elemRuntime = VmwareClient.getChild(elemSum, "runtime");
		boolean inMaintenanceMode = VmwareClient.getChildText(elemRuntime, "inMaintenanceMode").equals("true");
		String state = VmwareClient.getChildText(elemRuntime, "connectionState");
		showProgressDialog("Shutting down host...", true);
		AppUtils.runInBackground(new ShutdownTask(this));
	}
	
	/**
	 * The client comes from the "vmware" extra; the host id comes from "hostId" or, as a fallback,
	 * from the "obj" child of a "host" element; if both are missing, hostId stays null and
	 * loadData resolves it.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vmware_host);
		initActionBar();
		refreshInterval = -1;
		
		Intent intent = HostActivity.this.getIntent();
		client = (VmwareClient)intent.getSerializableExtra("vmware");
	
		setViewText(R.id.buttonVirtualMachines, "<b>Virtual Machines</b>");
		
		hostId = (String)intent.getSerializableExtra("hostId");
		if (hostId == null) {
			Element elemHost = (Element)intent.getSerializableExtra("host");
			if (elemHost != null)
				hostId = VmwareClient.getChildText(elemHost, "obj");
		}
		
		// The vendor icon, connect button and alarm list stay hidden until loaded data or scan
		// results make them visible.
		ImageView vendorIcon = (ImageView)findViewById(R.id.imageVendor);
		vendorIcon.setVisibility(View.GONE);
		
		connectButton = (Button)findViewById(R.id.connectButton);
		connectButton.setVisibility(View.GONE);
		
		alarmList = (LinearLayout)findViewById(R.id.alarmList);
		alarmList.setVisibility(View.GONE);
		alarmList.setScrollContainer(false);
		
		// Both alarm collections must exist before startLoading, because createAlarmRow
		// dereferences alarmDetails.
		alarms = new ArrayList<Element>();
		alarmDetails = new HashMap<String, Element>();
              
        startLoading();
	}

	/**
	 * Item ids 0 to 5 match the cases in onOptionsItemSelected; the menu is empty until hostInfo
	 * loads, and updateHostView calls invalidateOptionsMenu to rebuild it.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		if (hostInfo != null) {
			Element elemSum = VmwareClient.getProperty("summary", hostInfo);
			Element elemRuntime = VmwareClient.getChild(elemSum, "runtime");
			boolean inMaintenanceMode = VmwareClient.getChildText(elemRuntime, "inMaintenanceMode").equals("true");
			String state = VmwareClient.getChildText(elemRuntime, "connectionState");
			
			// A host not managed by vCenter offers maintenance, shutdown and reboot only while
			// connected; a vCenter host also offers Disconnect, and offers Connect when not
			// responding or disconnected.
			if (!client.isVCenter) {
				if (state.equals("connected")) {
					if (inMaintenanceMode) {
						menu.add(0, 2, 2, "Exit Maintenance Mode").setIcon(R.drawable.vmware_host_exitmaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					} else {
						menu.add(0, 3, 3, "Enter Maintenance Mode").setIcon(R.drawable.vmware_host_entermaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					}
				}
				else {
					return true;
				}
			} else {
				if (state.equals("connected")) {
					if (inMaintenanceMode) {
						menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 2, 2, "Exit Maintenance Mode").setIcon(R.drawable.vmware_host_exitmaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					} else {
						menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 3, 3, "Enter Maintenance Mode").setIcon(R.drawable.vmware_host_entermaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					}
				} else if (state.equals("notResponding")) {
					menu.add(0, 0, 0, "Connect").setIcon(R.drawable.vmware_host_connect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					return true;
				} else if (state.equals("disconnected")) {
					menu.add(0, 0, 0, "Connect").setIcon(R.drawable.vmware_host_connect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					return true;
				} else {
					return true;
				}
			}
			// Only reached in the two connected branches; every other state returns earlier, so
			// Reboot is offered only for a connected host.
			menu.add(0, 5, 5, "Reboot").setIcon(R.drawable.vmware_host_reboot).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);			
		}
		
		return true;
	}
	
    /**
     * Exit Maintenance (id 2) runs immediately without a dialog; the other host actions go through
     * a confirmation dialog first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch(item.getItemId()) {
        case 0:
			showReconnectDialog();
        	return true;
        case 1:
			showDisconnectDialog();
        	return true;
        case 2:
			exitMaintenance();
        	return true;
        case 3:
			showMaintenanceDialog();
        	return true;
        case 4:
			showShutdownDialog();
        	return true;
        case 5:
			showRebootDialog();
        	return true;
        case android.R.id.home:
        	finish();
        	return true;
        default:
        	return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Refreshes every view from hostInfo and rebuilds the alarm list from scratch on each call, so
	 * alarms that have cleared disappear.
	 */
	public void updateHostView() {

		if (hostInfo == null) return; 
		
		invalidateOptionsMenu();
		
		Element[] propSet = VmwareClient.getChildren(hostInfo, "propSet");
		
		boolean found = false;

		alarms = new ArrayList<Element>();
		alarmList.removeAllViews();
		
		// Each propSet entry is dispatched on its "name" text, and its "val" child carries the
		// data.
		for (int i = 0; i < propSet.length; i++) {
			if (VmwareClient.getChildText(propSet[i], "name").equals("name")) {
				
				String hostName = VmwareClient.getChildText(propSet[i], "val");
				TextView textVMHostName = (TextView)findViewById(R.id.textVMHostName);
				textVMHostName.setText(hostName);
			}
			else if (VmwareClient.getChildText(propSet[i], "name").equals("summary")) {
				
				Element elemSummary = VmwareClient.getChild(propSet[i], "val");
				Element elemStats = VmwareClient.getChild(elemSummary, "quickStats");
				Element elemConfig = VmwareClient.getChild(elemSummary, "config");
				Element elemProduct = VmwareClient.getChild(elemConfig, "product");
				String osName = VmwareClient.getChildText(elemProduct, "fullName");
				setViewText(R.id.textVersion, osName);
				String uptime = VmwareClient.getChildText(elemStats, "uptime");
				setViewText(R.id.textUptime, AppUtils.formatUptime(uptime));
				
				Element elemRuntime = VmwareClient.getChild(elemSummary, "runtime");
				boolean inMaintenanceMode = VmwareClient.getChildText(elemRuntime, "inMaintenanceMode").equals("true");
				String state = VmwareClient.getChildText(elemRuntime, "connectionState");
				
				TextView textState = (TextView)findViewById(R.id.textState);
				if (state.equals("connected")) {
					if (inMaintenanceMode)
						textState.setText("Maintenance Mode");
					else
						textState.setText("Connected");
				}
				else if (state.equals("notResponding")) {
					textState.setText("Not responding");
				}
				else if (state.equals("disconnected")) {
					textState.setText("Disconnected");
				}
				else {
					textState.setText(state);
				}
				
				// CPU capacity is MHz times cores, e.g. 2000 MHz and 8 cores give 16000; a usage
				// of 4000 gives 25% and 12000 free; the package count is only displayed.
				Element elemHardware = VmwareClient.getChild(elemSummary, "hardware");
				int cpuUsage = AppUtils.parseInt(VmwareClient.getChildText(elemStats, "overallCpuUsage"));
				int cpuSpeed = AppUtils.parseInt(VmwareClient.getChildText(elemHardware, "cpuMhz"));
				int numCpuPkgs = AppUtils.parseInt(VmwareClient.getChildText(elemHardware, "numCpuPkgs"));
				int numCpuCores = AppUtils.parseInt(VmwareClient.getChildText(elemHardware, "numCpuCores"));
				int maxCpu = cpuSpeed * numCpuCores;
				setViewText(R.id.textCPUUsed, "CPU Used: " + AppUtils.formatFrequency((float)cpuUsage));
				setViewText(R.id.textCPUFree, "Free: " + AppUtils.formatFrequency((float)(maxCpu - cpuUsage)));
				int cpuPercent = cpuUsage * 100 / maxCpu;
				ProgressBar progressCPU = (ProgressBar)findViewById(R.id.progressCPU);
				setProgressValue(progressCPU, cpuPercent);
				
				// Memory usage is treated as megabytes and converted to bytes, e.g. 2048 becomes
				// 2147483648; the second multiply is done in long arithmetic, and with an 8 GiB
				// memorySize this gives 25%.
				long memUsage = (long)(AppUtils.parseFloat(VmwareClient.getChildText(elemStats, "overallMemoryUsage")) * 1024f) * (long)1024;
				long memSize = AppUtils.parseLong(VmwareClient.getChildText(elemHardware, "memorySize"));
				setViewText(R.id.textMemUsed, "Mem Used: " + AppUtils.formatBytes(memUsage));
				setViewText(R.id.textMemFree, "Free: " + AppUtils.formatBytes(memSize - memUsage));
				int memPercent = (int)(memUsage * (long)100 / memSize);
				ProgressBar progressMem = (ProgressBar)findViewById(R.id.progressMem);
				setProgressValue(progressMem, memPercent);
				
				setViewText(R.id.textModel, VmwareClient.getChildText(elemHardware, "vendor") + " " + VmwareClient.getChildText(elemHardware, "model"));
				setViewText(R.id.textProcessor, VmwareClient.getChildText(elemHardware, "cpuModel"));
				setViewText(R.id.textNumProcessors, VmwareClient.getChildText(elemHardware, "numCpuPkgs"));
				setViewText(R.id.textNICs, VmwareClient.getChildText(elemHardware, "numNics"));

				setViewText(R.id.textCPU, numCpuPkgs + " CPU(s); " + numCpuCores + " cores @ " + cpuSpeed + " MHz");
				setViewText(R.id.textMemory, AppUtils.formatSize((float)memUsage) + " / " + AppUtils.formatSize((float)memSize));

				String name = VmwareClient.getChildText(elemConfig, "name");
				setViewText(R.id.textNetworking, name);

				// The scan targets the config name and is handed the settings' "Agent" value; the
				// filter string is set once, when the scanner is created.
				if (scanner == null) {
					scanner = new HostScanTask(this, name, client.settings.getString("Agent", null));
					scanner.serviceFilter = "vmware,bes,windowssmb,ard,activedirectory";
				}
				
				if (!scanner.isRunning())
					scanner.start();

				ImageView vendorIcon = (ImageView)findViewById(R.id.imageVendor);
				String vendor = VmwareClient.getChildText(elemHardware, "vendor");
				// The vendor is matched by lower-case substring, e.g. "Dell Inc." selects the Dell
				// icon; an unknown or missing vendor hides the icon.
				if (vendor == null) {
					vendorIcon.setVisibility(View.GONE);
				}
				else {
					vendor = vendor.toLowerCase();
					vendorIcon.setVisibility(View.VISIBLE);
					if (vendor.contains("hp"))
						vendorIcon.setImageResource(R.drawable.vmware_vendor_hp);
					else if (vendor.contains("dell"))
						vendorIcon.setImageResource(R.drawable.vmware_vendor_dell);
					else if (vendor.contains("ibm"))
						vendorIcon.setImageResource(R.drawable.vmware_vendor_ibm);
					else if (vendor.contains("fujitsu"))
						vendorIcon.setImageResource(R.drawable.vmware_vendor_fujitsu);
					else
						vendorIcon.setVisibility(View.GONE);
				}
			}
			else if (VmwareClient.getChildText(propSet[i], "name").equals("datastore")) {
				Element elemDatastore = VmwareClient.getChild(propSet[i], "val");
				Element[] datastoreRef = VmwareClient.getChildren(elemDatastore, "ManagedObjectReference");
				
				// The count covers every datastore reference, while a single id read by
				// getChildText is passed to DatastoreLoader.
				if (datastoreRef != null) {
					setViewText(R.id.textStorage, datastoreRef.length + " Datastore(s)");
					
					String datastoreId = VmwareClient.getChildText(elemDatastore, "ManagedObjectReference");
					AppUtils.runInBackground(new DatastoreLoader(this, datastoreId));
				}
			}
			else if (VmwareClient.getChildText(propSet[i], "name").equals("vm")) {
				Element elemManagedObjectReference = VmwareClient.getChild(propSet[i], "val");
				Element[] elemManagedObjectReferences = VmwareClient.getChildren(elemManagedObjectReference, "ManagedObjectReference");
				if (elemManagedObjectReferences != null)
					setViewText(R.id.buttonVirtualMachines, "<b>Virtual Machines:</b> " + elemManagedObjectReferences.length);
			}
			else if (VmwareClient.getChildText(propSet[i], "name").equals("triggeredAlarmState")) {
				// Only red and yellow states are kept; each is appended before its row is created,
				// so size()-1 is its index in alarms.
				Element allAlarms = VmwareClient.getChild(propSet[i], "val");
				Element[] elemManagedObjectReferences = VmwareClient.getChildren(allAlarms, "AlarmState");
				for (int n = 0; n < elemManagedObjectReferences.length; n++) {
					Element alarm = elemManagedObjectReferences[n];
					String alarmStatus = VmwareClient.getChildText(alarm, "overallStatus");
					
					if (alarmStatus != null && (alarmStatus.equalsIgnoreCase("red") || alarmStatus.equalsIgnoreCase("yellow"))) {
						
						alarms.add(alarm);
						View alarmView = createAlarmRow(alarms.size() - 1);
						alarmList.addView(alarmView);
						found = true;
					}
				}
			}
		}
		
		// With no alarm to show, the alarm list and the detail cache are both reset and the
		// section is hidden.
		if (found) {
			alarmList.setVisibility(View.VISIBLE);
		}
		else {
			alarms = new ArrayList<Element>();
			alarmDetails = new HashMap<String, Element>();
			alarmList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * With one service found, it connects directly, choosing the first match in the order vnc,
	 * rdp, telnet, ssh and doing nothing for any other service; with several, it shows a picker
	 * dialog backed by ServiceAdapter.
	 */
	public void showFoundServices(View view) {
		
		if (!scanner.hasResults())
			return;
		
		if (scanner.getServiceCount() == 1) {
			String serviceName = "";
			if (scanner.hasService("vnc"))
				serviceName = "vnc";
			else if (scanner.hasService("rdp"))
				serviceName = "rdp";
			else if (scanner.hasService("telnet"))
				serviceName = "telnet";
			else if (scanner.hasService("ssh"))
				serviceName = "ssh";
			else
				return;
			
			HostScanTask.connect(
					this, 
					serviceName, 
					scanner.address, 
					client.settings.getString("Agent", null)
				);
		}
		else {
			serviceList = new ListView(this);
			serviceAdapter = new ServiceAdapter(this);
			serviceList.setAdapter(serviceAdapter);
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setNegativeButton("CANCEL", new CancelServiceDialogListener(this));
			dialog.setView(serviceList);
			
			AlertDialog alertDialog = dialog.show();
			// The item listener is attached after show() so it can be given the dialog it belongs
			// to.
			serviceList.setOnItemClickListener(new ServiceItemClickListener(this, alertDialog));
		}
	}

	/**
	 * Passes the whole hostInfo element and the client to the health screen.
	 */
	public void showHostHealth(View view) {

		Intent intent = new Intent(this, HostHealthActivity.class);
		intent.putExtra("host", hostInfo);
		intent.putExtra("vmware", client);

		startActivityForResult(intent, 1);
	}
	
	/**
	 * Collects the text of each ManagedObjectReference under the "vm" property into the string
	 * array the list screen receives.
	 */
	public void showVirtualMachines(View view) {
		if (hostInfo == null)
			return;
		
		Element currentVM = VmwareClient.getProperty("vm", hostInfo);
		Element[] elemVMs = VmwareClient.getChildren(currentVM, "ManagedObjectReference");
		String[] vmList = new String[elemVMs.length];
		for (int i = 0; i < vmList.length; i++) {
			Element elemVMId = elemVMs[i];
			vmList[i] = elemVMId.getText();
		}
		
		Intent intent = new Intent(this, VirtualMachinesActivity.class);
		intent.putExtra("vmlist", vmList);
		intent.putExtra("vmware", client);

		startActivityForResult(intent, 1);
	}
	
	/**
	 * Reads the scanner's service list on every call instead of keeping its own copy, so the rows
	 * follow the scanner's current results.
	 */
	class ServiceAdapter extends BaseAdapter { 
        
    	private Context context; 
    	
    	public ServiceAdapter(Context c) {

    		context = c;
    	}
    	
        @Override
        public int getCount() { 
            return HostActivity.this.scanner.getServiceCount(); 
        } 

        @Override
        public Object getItem(int position) { 
            return HostActivity.this.scanner.getServices().get(position); 
        } 

        @Override
        public long getItemId(int position) { 
            return position; 
        } 

        @Override
        public View getView(int position, View view, ViewGroup parent) { 
        	// Recycled rows are reused; a new row_connect_service layout is inflated only when
        	// none is supplied.
        	if (view == null) {
        		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        		view = inflater.inflate(R.layout.row_connect_service, null);
        	}
        	
        	// Guards against a position beyond the current list or a null entry, leaving the row
        	// unchanged.
        	if (HostActivity.this.scanner.getServices().size() > position && HostActivity.this.scanner.getServices().get(position) != null) {
	        	ImageView imageView = (ImageView) view.findViewById(R.id.textServiceRowImage); 
	        	TextView textView = (TextView) view.findViewById(R.id.textServiceRowName); 
	        	
				String service = (String) HostActivity.this.scanner.getServices().get(position); 
				String text = "";
				int resource = 0;
	
				// Services are matched case-insensitively, and any service not named here falls
				// back to the console icon and "Open Console".
				if (service.equalsIgnoreCase("vnc")) {
					resource = R.drawable.services_vnc;
					text = "Connect with VNC";
				}
				else if (service.equalsIgnoreCase("rdp")) {
					resource = R.drawable.services_rdp;
					text = "Connect with Windows RDP";
				}
				else if (service.equalsIgnoreCase("ssh")) {
					resource =  R.drawable.services_ssh;
					text = "Connect with SSH";
				}
				else if (service.equalsIgnoreCase("telnet")) {
					resource = R.drawable.services_telnet;
					text = "Connect with Telnet";
				}
				else {
					resource = R.drawable.vmware_console;
					text = "Open Console";
				}
				
				if (textView != null) 
					textView.setText(text);
				if (imageView != null) 
					imageView.setImageResource(resource);
        	}
            
            return view; 
        } 
    }
}
