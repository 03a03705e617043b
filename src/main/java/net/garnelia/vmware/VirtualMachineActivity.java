/*
 * Shows one VMware virtual machine and acts on it. refresh retrieves the VM element, caches its
 * alarm details and posts updateUI, which rebuilds the name, power state, usage, hardware grid,
 * tools status, addresses and alarm rows from the element's propSet list. Menu actions (power,
 * guest restart or shutdown, snapshots, edit, migrate) are confirmed in a dialog, run in the
 * background with performingAction suppressing refresh, and then call forceRefresh. A background
 * loop pulls screenshots while the VM is on. The console button opens a loopback VNC endpoint for
 * RemoteDesktopActivity and relays it to the server over a web MKS websocket, or over the older
 * authd MKS channel when the ticket request fails.
 */
package net.garnelia.vmware;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.scanner.HostScanner;
import net.garnelia.scanner.HostScannerListener;
import net.garnelia.services.Service;
import net.garnelia.utils.CustomImageView;
import net.garnelia.utils.ITmanUtils;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.handshake.ServerHandshake;
import org.jdom2.Element;
import org.jdom2.Namespace;

public class VirtualMachineActivity extends BaseVMwareActivity implements HostScannerListener {
	/**
	 * Written by MigrationTargetAdapter around a relocation. While it is true, updateUI leaves the
	 * status message on screen.
	 */
	boolean currentlyMigrating;
	/**
	 * Gate for showFoundServices. updateUI sets it only for a powered-on VM that passes the API
	 * version check, and clears it when the VM is powered off.
	 */
	private boolean supportsMKS;
	/**
	 * Non-null only while openWebMKSConsole is relaying. onError shows an error only while this is
	 * set.
	 */
	private WebSocketClient websocket;

//-------------------------------------------------------------------------------
	@Override
	public void forceRefresh() {
		// The scanner and the connect button belong to the previous power state, so both are
		// dropped before the base class refreshes.
		scanner = null;

		runOnUiThread(new Runnable() {
			public void run() {
				
				connectButton.setVisibility(View.GONE);
			}
		});
		super.forceRefresh();
	}
	/**
	 * Managed object id of the VM. It comes from the "vmId" extra, or else from the "obj" value of
	 * the "vm" extra.
	 */
	String vmID;
	/**
	 * Values for powerState. The screenshot loop only fetches images when powerState equals
	 * VM_POWER_ON.
	 */
	public static int VM_POWER_ON = 1;
	public static int VM_POWER_OFF = 2;
	public static int VM_SUSPENDED = 3;
	private static final String serviceIgnoreList = "vmware,bes,windowssmb,ard,activedirectory";
	private String vmName;
	private Bitmap screenshot;
	/**
	 * Starts as VM_POWER_ON until the first updateUI reads the real state from the runtime
	 * property.
	 */
	private int powerState = VM_POWER_ON;
	/**
	 * Milliseconds between screenshot fetches: 10000 normally and 500 while the fullscreen image
	 * is shown.
	 */
	private int REFRESH_TIME=10000;
	private HostScanner scanner;
	/**
	 * alarms is index-aligned with the rows in alarmList, because getAlarmRow looks an alarm up by
	 * its index here.
	 */
	private ArrayList<Element> alarms = null;
	/**
	 * Alarm id to alarm details, filled by refresh before updateUI runs. It is replaced by an
	 * empty map when no alarm is active.
	 */
	private HashMap<String, Element> alarmDetails = null;
	private HashMap<String, View> alarmRows = null;
	private TextView alarmTitle = null;
	private LinearLayout alarmList = null;
	private Button connectButton;
	private VmwareTaskAdapter taskAdapter;
	/**
	 * While true, refresh returns at once. The power actions set it before their server call and
	 * clear it just before forceRefresh.
	 */
	private boolean performingAction=false;
	/**
	 * The latest VM element from retrieveVirtualMachine. It stays null until the first refresh
	 * when the activity was opened with only a "vmId" extra.
	 */
	private Element vm;
	private CustomImageView fullscreenImage;
	
//-------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_virtualmachine);

    	currentlyMigrating=false;
    	supportsMKS = false;

		setupActionBar();
		
		Intent intent = getIntent();
		vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
		
		// An intent can carry either the id or the whole VM element. With neither,
		// vmware.valueForName is called on a null vm.
		vmID=(String)intent.getSerializableExtra("vmId");
		if (vmID==null) {
			vm=(Element)intent.getSerializableExtra("vm");
			vmID = vmware.valueForName(vm, "obj");
		}

        connectButton = (Button)findViewById(R.id.connectButton);
       	// Hidden until updateUI finds a powered-on VM or hostUpdated finds a service.
       	connectButton.setVisibility(View.GONE);

       	alarmTitle = (TextView)findViewById(R.id.alarmTitle);
       	alarmTitle.setVisibility(View.GONE);

       	alarmList = (LinearLayout)findViewById(R.id.alarmList);
       	alarmList.setVisibility(View.GONE);
       	alarmList.setScrollContainer(false);
       	
       	// These collections must exist before updateUI, which clears and fills them.
       	this.alarms = new ArrayList<Element>();
       	this.alarmDetails = new HashMap<String, Element>();
       	this.alarmRows = new HashMap<String, View>();
		
		taskAdapter = new VmwareTaskAdapter(getLayoutInflater());
		RecyclerView recyclerView = (RecyclerView)findViewById(R.id.recyclerView);
		recyclerView.setAdapter(taskAdapter);
		recyclerView.setLayoutManager(new LinearLayoutManager(this));
		recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));

       	// Does nothing yet when only a "vmId" was passed, since vm is still null; the first
       	// refresh fills the screen.
       	updateUI();

		fullscreenImage = (CustomImageView)findViewById(R.id.imageViewFullScreen);
	}
	
//-------------------------------------------------------------------------------
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Items depend on the powerState text in the VM's runtime property. The item id selects
		// the case in onOptionsItemSelected and the third argument sets the order. For poweredOn
		// this gives Restart Guest OS, Shut Down Guest OS, Power Off, Suspend, Reset, then the
		// snapshot items. With vm still null the menu stays empty.
		if (vm != null) {
    		Element runtime = vmware.propSetValue("runtime", vm);
       		String state = vmware.valueForName(runtime, "powerState");
       		
       		if (state.equals("poweredOn")) {
        		menu.add(0, 1, 3, "Power Off").setIcon(R.drawable.vmware_vm_poweroff).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 2, 4, "Suspend").setIcon(R.drawable.vmware_vm_suspend).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 3, 5, "Reset").setIcon(R.drawable.vmware_vm_reset).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 4, 2, "Shut Down Guest OS").setIcon(R.drawable.vmware_vm_shutdownguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 5, 1, "Restart Guest OS").setIcon(R.drawable.vmware_vm_resetguestos).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		
        		menu.add(0, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		} else if (state.equals("poweredOff")) {
    			menu.add(0, 0, 0, "Power On").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    			
        		menu.add(0, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		} else if (state.equals("suspended")) {
    			menu.add(0, 0, 0, "Power On").setIcon(R.drawable.vmware_vm_poweron).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    			menu.add(0, 1, 1, "Power Off").setIcon(R.drawable.vmware_vm_poweroff).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    			
        		menu.add(0, 7, 7, "Take Snapshot").setIcon(R.drawable.vmware_takesnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        		menu.add(0, 8, 8, "Revert to Current Snapshot").setIcon(R.drawable.vmware_revertcursnapshot).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
    		}
    		// Migrate is offered only on vCenter. Its id is a resource id, so
    		// onOptionsItemSelected checks it before the numeric switch.
    		if (vmware.isVCenter)
    			menu.add(0, R.id.action_move, 10,"Migrate");
    		menu.add(0, 9, 9, "Edit Settings").setIcon(R.drawable.home_edit).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}

		return true;
	}
	
//-------------------------------------------------------------------------------
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	// Any menu choice first closes the fullscreen screenshot and returns the refresh interval
    	// to 10 seconds.
    	hideScreenshot();
		
		int id = item.getItemId();
		if (id == R.id.action_move) {
			migrate();
			return true;
		}
	    switch (id) {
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
	        // No menu item uses id 6. The case still consumes the selection.
	        case 6:
        		return true;
	        case 7:
	        	Intent intent = new Intent(this, VirtualMachineSnapshotActivity.class);
	    		intent.putExtra("vmware", vmware);
	    		intent.putExtra("vm", vm);
	    		// Snapshot changes come back through launchActivity with RESULT_OK and refresh, so
	    		// the screen reloads after a snapshot is taken.
	    		launchActivity(intent,Activity.RESULT_OK,() ->refresh());
        		return true;
	        case 8:
	        	confirmRevertToCurrentSnapshot();
        		return true;
	        case 9:
	        	showEditSettings();
        		return true;
        }
		return super.onOptionsItemSelected(item);
	}
	
//-------------------------------------------------------------------------------
	private void migrate() {
		// This status stays up until showHostChooser calls hideStatus, or until the lookup fails.
		showStatus(getString(R.string.loading));
		ITmanUtils.runInBackground(() -> runMigrationLookup());
	}

	/**
	 * Builds the first chooser level from the children of the root folder and creates the adapter.
	 * host, resourcePool and the dialog reference are fresh for each migration, so choices from an
	 * earlier attempt do not carry over.
	 */
	private void runMigrationLookup() {
		try {
			AtomicReference<AlertDialog> dialog = new AtomicReference<AlertDialog>(null);
			AtomicReference<String> host = new AtomicReference<String>("");
			AtomicReference<String> resourcePool = new AtomicReference<String>("");

			List<Element> children = VMwareAPI.propSetValue("childEntity", vmware.retrieveFolder(vmware.rootFolder)).getChildren();
			// Copied into an ArrayList because the adapter clears and refills this list. The
			// fixed-size list from Arrays.asList would throw UnsupportedOperationException on
			// clear().
			ArrayList<Element> computeResources = new ArrayList<Element>(Arrays.asList(vmware.retrieveComputeResources(children)));

			View dialogView = getLayoutInflater().inflate(R.layout.activity_recyclerview, null);
			RecyclerView recyclerView = (RecyclerView)dialogView.findViewById(R.id.recyclerView);
			recyclerView.setLayoutManager(new LinearLayoutManager(this));
			recyclerView.addItemDecoration(new DividerItemDecoration(this, DividerItemDecoration.VERTICAL));
			recyclerView.setAdapter(new MigrationTargetAdapter(this, computeResources, resourcePool, host, dialog));

			// The dialog is created on the UI thread and stored in the same reference the adapter
			// later dismisses.
			runOnUiThread(() -> showHostChooser(dialog, dialogView));
		} catch (VMwareException e) {
			showMessage("Error during migration: " + e);
		}
	}

//-------------------------------------------------------------------------------
	private void hideTasks() {
		findViewById(R.id.textTasks).setVisibility(View.GONE);
		findViewById(R.id.recyclerView).setVisibility(View.GONE);
	}

	private void showTasks() {
		// Notifying before making the list visible means it appears with the entries loadTasks
		// just added.
		taskAdapter.notifyDataSetChanged();
		findViewById(R.id.textTasks).setVisibility(View.VISIBLE);
		findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
	}

//-------------------------------------------------------------------------------
	private void loadTasks(List<Element> taskIds) {
    	ArrayList<Element> tasks = new ArrayList<Element>();

		try {
			for (Element item : taskIds) {
				String taskId = item.getValue();
				
				Element taskDetail = vmware.retrieveObject(taskId, "Task");
				Element task = vmware.propSetValue("info", vmware.elementForName(taskDetail, "returnval"));
				tasks.add(task);
			}
		} catch (Exception e) {
			android.util.Log.w("Vmware",android.util.Log.getStackTraceString(e));
		}
		runOnUiThread(() -> {
			taskAdapter.setList(new ArrayList<Element>());
			for (Element task : tasks)
				taskAdapter.addTask(task);
			taskAdapter.sort();
			showTasks();
		});
	}

//-------------------------------------------------------------------------------
	private void showHostChooser(AtomicReference<AlertDialog> dialog,View view) {
		hideStatus();
    	// The Cancel button has no listener, so it only closes the dialog. The chooser's own taps
    	// go through MigrationTargetAdapter.
    	dialog.set(new AlertDialog.Builder(this)
			.setTitle("Choose Host")
			.setView(view)
			.setNeutralButton("Cancel",null).create());
		dialog.get().show();
	}
	
//-------------------------------------------------------------------------------
	private void checkRecentTasks() {
		// The task list is loaded asynchronously. The emptiness check below sees the adapter as
		// left by the previous load, so on a first refresh the tasks are hidden and then revealed
		// when loadTasks calls showTasks.
		Element recentTasks = vmware.propSetValue("recentTask", vm);
		if (recentTasks != null) {
			List<Element> items = recentTasks.getChildren();
			if (!items.isEmpty()) {
				ITmanUtils.runInBackground(() -> loadTasks(items));
			}
		}

		if (taskAdapter.getList() == null || taskAdapter.getList().isEmpty()) {
			runOnUiThread(() -> hideTasks());
		} else {
			runOnUiThread(() -> taskAdapter.sort());
		}
	}

	/**
	 * Appends one two-cell row to the hardware grid at index getRowCount(). For example, with 3
	 * rows the label and value go in row 3 and the count becomes 4.
	 */
	private void addGridRow(String name, String value) {
		GridLayout gridHardware = (GridLayout)findViewById(R.id.gridHardware);
		
		int row = gridHardware.getRowCount();
		gridHardware.setRowCount(row+1);

		// 10 dp of space to the left of the value column and 4 dp below each row, converted to
		// pixels for this screen.
		int columnGap = (int)ITmanUtils.convertDpToPixel(10, this);
		int rowGap = (int)ITmanUtils.convertDpToPixel(4, this);
		
		TextView text = new TextView(this);
		GridLayout.Spec rowSpan = GridLayout.spec(row);
		GridLayout.Spec colSpan = GridLayout.spec(0);
		GridLayout.LayoutParams gridLP = new GridLayout.LayoutParams(rowSpan, colSpan);
		// The label is wrapped in HTML bold and parsed, so any markup characters in a device label
		// are read as HTML.
		text.setText(Html.fromHtml("<b>" + name + "</b>"));
		text.setPadding(0, 0, 0, rowGap);
		gridHardware.addView(text, gridLP);
		
		text = new TextView(this);
		rowSpan = GridLayout.spec(row);
		colSpan = GridLayout.spec(1);
		gridLP = new GridLayout.LayoutParams(rowSpan, colSpan);
		text.setText(value);
		text.setPadding(columnGap, 0, 0, rowGap);
		gridHardware.addView(text, gridLP);
	}
	
//-------------------------------------------------------------------------------
	public void updateUI() {
		// Touches views, so it runs on the UI thread: directly from onCreate and posted from
		// refresh. Holding the lock on this activity keeps two rebuilds from interleaving.
		synchronized (this) {
			if (this.vm == null) return;

			// Makes the system call onCreateOptionsMenu again so the menu matches the power state
			// just read.
			invalidateOptionsMenu();

			Element[] props = vmware.elementsForName(vm,"propSet");
			if (props == null) return;
			
			// Alarm rows and hardware rows are rebuilt from scratch on every call, so repeated
			// refreshes show each item once.
			this.alarms = new ArrayList<Element>();

			boolean hasAlarm = false;

			this.alarmList.removeAllViews();
			this.alarmRows.clear();

			((GridLayout)findViewById(R.id.gridHardware)).removeAllViews();

			// Each propSet holds a property "name" and its "val". Each branch below handles one
			// property; unknown names are skipped.
			for (int i=0;i<props.length;i++) {
				if (vmware.valueForName(props[i], "name").equals("name")) {
					this.vmName = vmware.valueForName(props[i], "val");
					setText(R.id.textVMName,this.vmName);
				} else if (vmware.valueForName(props[i],"name").equals("runtime")) {
					Element runtime = vmware.elementForName(props[i], "val");
					String powerState = vmware.valueForName(runtime, "powerState");
					if (powerState.equals("poweredOn")) {
						setText(R.id.textVMState,"Powered On");
						ImageView image = (ImageView)findViewById(R.id.imageState);
						image.setImageResource(R.drawable.vmware_vmstart);
						this.powerState = VM_POWER_ON;
						
						// The console button only appears when this version comparison with the
						// server's apiVersion is zero or below.
						if (ITmanUtils.compareVersions("4.1",vmware.apiVersion) <= 0) {
							this.supportsMKS = true;
							this.connectButton.setCompoundDrawablesWithIntrinsicBounds(R.drawable.vmware_console,0,0,0);
							this.connectButton.setText("Open Console");
			        		this.connectButton.setVisibility(View.VISIBLE);
			        	}
					} else if (powerState.equals("poweredOff")) {
						setText(R.id.textVMState,"Powered Off");
						ImageView image = (ImageView)findViewById(R.id.imageState);
						image.setImageResource(R.drawable.vmware_vmstop);
						this.powerState = VM_POWER_OFF;
						this.supportsMKS = false;
						this.connectButton.setVisibility(View.GONE);
					} else if (powerState.equals("suspended")) {
						setText(R.id.textVMState,"Suspended");
						ImageView image = (ImageView)findViewById(R.id.imageState);
						image.setImageResource(R.drawable.vmware_vmsuspend);
						this.powerState = VM_SUSPENDED;
					}
				} else if (vmware.valueForName(props[i],"name").equals("summary")) {
					Element summary = vmware.elementForName(props[i], "val");
					Element quickStats = vmware.elementForName(summary, "quickStats");
					if (quickStats != null) {
						String cpu = vmware.valueForName(quickStats, "overallCpuUsage");
						if (cpu != null)
							setText(R.id.textVMCPU,"CPU: " + cpu + " MHz");
						String mem = vmware.valueForName(quickStats, "guestMemoryUsage");
						if (mem != null)
							setText(R.id.textVMMem,"Mem: " + ITmanUtils.formatMem(ITmanUtils.parseLong(mem) * 1024 * 1024));
						
						Element storage = vmware.elementForName(summary, "storage");
						// storage.committed is already in bytes, so it is formatted unchanged.
						setText(R.id.textVMStorage,"Storage: " + ITmanUtils.formatMem(ITmanUtils.parseLong(vmware.valueForName(storage, "committed"))));
					}						

				} else if (vmware.valueForName(props[i],"name").equals("config")) {
					Element config = vmware.elementForName(props[i],"val");
					setText(R.id.textGuestOS,vmware.valueForName(config, "guestFullName"));
					String compat = vmware.valueForName(config, "version");
					// Known vmx versions are shown as readable compatibility text; any other value
					// is shown as it arrives.
					if (compat.equals("vmx-09"))
						compat = "ESXi 5.1 and later (VM version 9)";
					else if (compat.equals("vmx-08"))
						compat = "ESXi 5.0 and later (VM version 8)";
					else if (compat.equals("vmx-07"))
						compat = "ESXi 4.x and later (VM version 7)";
					else if (compat.equals("vmx-04"))
						compat = "ESXi 3.x and later (VM version 4)";
						
					setText(R.id.textCompatibility,compat);
					
					Element hardware = vmware.elementForName(config, "hardware");
					String numCPU = vmware.valueForName(hardware, "numCPU");
					this.addGridRow("CPU:", numCPU + " CPU(s)");
					
					String memory = vmware.valueForName(hardware, "memoryMB");
					// The 1024L forces long arithmetic: 4096 MB gives 4294967296 bytes, which does
					// not fit in an int.
					this.addGridRow("Memory:", ITmanUtils.formatMem(ITmanUtils.parseInt(memory) * 1024L * 1024));
					
					// Five passes over the same devices group the rows by kind: disks, then
					// VirtualPCNet32 adapters, CD drives, floppies and the video card. Each pass
					// keeps the device order within its kind.
					Element devices[] = vmware.elementsForName(hardware, "device");
					if (devices != null) {
						for (int j=0;j<devices.length;j++) {
							// The device kind is the xsi:type attribute. getValue() is called on
							// getAttribute's result without a null check, so each device element
							// is expected to carry that attribute.
							if (devices[j].getAttribute("type", Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualDisk")) {
								Element deviceInfo = vmware.elementForName(devices[j], "deviceInfo");
								String name = vmware.valueForName(deviceInfo, "label");
								String size = vmware.valueForName(devices[j], "capacityInKB");
								// capacityInKB times 1024 in long arithmetic. For example,
								// 16777216 KB becomes 17179869184 bytes.
								this.addGridRow(name, ITmanUtils.formatMem(ITmanUtils.parseLong(size) * 1024));
							}
						}
						
						for (int j=0;j<devices.length;j++) {
							if (devices[j].getAttribute("type", Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualPCNet32")) {
								Element deviceInfo = vmware.elementForName(devices[j], "deviceInfo");
								String name = vmware.valueForName(deviceInfo, "label");
								String summary = vmware.valueForName(deviceInfo, "summary");
								Element connectable = vmware.elementForName(devices[j], "connectable");
								// A connectable is counted as connected only when its "connected"
								// text is exactly "true".
								boolean connected = vmware.valueForName(connectable, "connected").equals("true");
								this.addGridRow(name, summary + (connected ? " (connected)" : " (disconnected)"));
							}
						}
						
						for (int j=0;j<devices.length;j++) {
							if (devices[j].getAttribute("type", Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualCdrom")) {
								Element deviceInfo = vmware.elementForName(devices[j], "deviceInfo");
								String name = vmware.valueForName(deviceInfo, "label");
								Element connectable = vmware.elementForName(devices[j], "connectable");
								boolean connected = vmware.valueForName(connectable, "connected").equals("true");
								this.addGridRow(name, connected ? "Connected" : "Disconnected");
							}
						}
						
						for (int j=0;j<devices.length;j++) {
							if (devices[j].getAttribute("type", Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualFloppy")) {
								Element deviceInfo = vmware.elementForName(devices[j], "deviceInfo");
								String name = vmware.valueForName(deviceInfo, "label");
								Element connectable = vmware.elementForName(devices[j], "connectable");
								boolean connected = vmware.valueForName(connectable, "connected").equals("true");
								this.addGridRow(name, connected ? "Connected" : "Disconnected");
							}
						}
						
						for (int j=0;j<devices.length;j++) {
							if (devices[j].getAttribute("type", Namespace.getNamespace("xsi","http://www.w3.org/2001/XMLSchema-instance")).getValue().equals("VirtualMachineVideoCard")) {
								Element deviceInfo = vmware.elementForName(devices[j], "deviceInfo");
								String name = vmware.valueForName(deviceInfo, "label");
								String memKB = vmware.valueForName(devices[j], "videoRamSizeInKB");
								// This product is int arithmetic. For example, 4096 KB of video
								// RAM gives 4194304 bytes.
								this.addGridRow(name, ITmanUtils.formatMem(ITmanUtils.parseInt(memKB) * 1024));
							}
						}
					}					
				} else if (vmware.valueForName(props[i], "name").equals("guest")) {
					Element guest = vmware.elementForName(props[i], "val");
					String toolsStatus = vmware.valueForName(guest, "toolsStatus");
					// Only these four tools states change the text; any other value leaves the
					// field as it was.
					if (toolsStatus.equals("toolsOk"))
						setText(R.id.textVMTools,"Running");
					else if (toolsStatus.equals("toolsNotInstalled"))
						setText(R.id.textVMTools,"Not running (Not Installed)");
					else if (toolsStatus.equals("toolsNotRunning"))
						setText(R.id.textVMTools,"Not running");
					else if (toolsStatus.equals("toolsOld"))
						setText(R.id.textVMTools,"Running (Unsupported)");
					
					setText(R.id.textDNSName, vmware.valueForName(guest, "hostName"));
					
					Element net = vmware.elementForName(guest,"net");
					Element[] ipAddresses = vmware.elementsForName(guest, "ipAddress");
					String addresses = "";
					// Addresses are joined with ", ", so two entries give "first, second". With
					// none the field is set to an empty string.
					if (ipAddresses != null && ipAddresses.length > 0) {
						StringBuffer buf = new StringBuffer();
						for (int j=0;j<ipAddresses.length;j++) {
							String address = ipAddresses[j].getText();
							buf.append((j>0 ? ", " : "") + address);
						}
						addresses = buf.toString();
					}
					setText(R.id.textIPAddresses, addresses);
				} else if (vmware.valueForName(props[i], "name").equals("triggeredAlarmState")) {
					Element triggeredAlarms = vmware.elementForName(props[i], "val");
					Element[] alarms = vmware.elementsForName(triggeredAlarms, "AlarmState");
					for (int j=0;j<alarms.length;j++) {
						Element alarm = alarms[j];
						String overallStatus = vmware.valueForName(alarm, "overallStatus");
						// Only red and yellow states get a row; other statuses are left out.
						if (overallStatus != null && (overallStatus.equalsIgnoreCase("red") || overallStatus.equalsIgnoreCase("yellow"))) {
							String alarmId = vmware.valueForName(alarm, "alarm");
							// The alarm must be in the list before getAlarmRow, which reads it
							// back at index size()-1.
							this.alarms.add(alarm);
							View row = getAlarmRow(this.alarms.size()-1,this.alarmList);
							this.alarmRows.put(alarmId, row);
							this.alarmList.addView(row);
							hasAlarm=true;
						}
					}
				} 
			}
			
			if (hasAlarm) {
				alarmTitle.setVisibility(View.VISIBLE);
				alarmList.setVisibility(View.VISIBLE);

				if (this.alarms.size() > 0) {
					// The last row's divider (view0) is hidden so the list ends without a trailing
					// line.
					View child = this.alarmList.getChildAt(this.alarmList.getChildCount() - 1);
					if (child != null) {
						View line = child.findViewById(R.id.view0);
						line.setVisibility(View.GONE);
					}
				}
			} else {
				// With no active alarm, the cached details are dropped too.
				this.alarms = new ArrayList<Element>();
				this.alarmDetails = new HashMap<String, Element>();

				alarmTitle.setVisibility(View.GONE);
				alarmList.setVisibility(View.GONE);
			}
			// During a migration the "Migrating..." status set by MigrationTargetAdapter must stay
			// visible.
			if (!currentlyMigrating) {
				hideStatus();
			}
		}
	}
	
//-------------------------------------------------------------------------------
	public View getAlarmRow(int position, ViewGroup parent) {
        // A new row is inflated on each call with no reuse. An index outside alarms returns the
        // row unfilled.
        LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
        View row = inflater.inflate(R.layout.row_alarm, parent, false);

		if (this.alarms != null && this.alarms.size() > position && this.alarms.get(position) != null) {
			Element alarm = this.alarms.get(position);
			
			String alarmId = vmware.valueForName(alarm, "alarm");
			boolean isAcknowledged = vmware.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");
			String status = vmware.valueForName(alarm, "overallStatus");
			Element details = this.alarmDetails.get(alarmId);

			populateAlarmRow(row,alarm,details);
		}
		return row;
	}

	/**
	 * Fills one alarm row. The title is the name from the cached details' info, falling back to
	 * the raw alarm id when no details were cached. The click listener captures this alarm and
	 * these details for openAlarmDialog.
	 */
	public void populateAlarmRow(View row, Element alarm, Element details) {
		String alarmId = vmware.valueForName(alarm, "alarm");
		boolean isAcknowledged = vmware.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");
		String status = vmware.valueForName(alarm, "overallStatus");
		
		row.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openAlarmDialog(alarm,details);
			}
	    });
		
		String name = alarmId;
		if (details != null) {
			Element info = vmware.propSetValue("info", details);
			name = vmware.valueForName(info, "name");
		}
		TextView text = (TextView)row.findViewById(R.id.textRowTitle);
		if (text != null)
			text.setText(name);
		// Unacknowledged rows show "Triggered" with the trigger time. Acknowledged rows show the
		// acknowledging user and the acknowledgement time.
		String desc = "Triggered";
		String time = vmware.valueForName(alarm, "time");
		if (isAcknowledged) {
			desc = vmware.valueForName(alarm, "acknowledgedByUser");
			time = vmware.valueForName(alarm, "acknowledgedTime");
		}
		text = (TextView)row.findViewById(R.id.textRowDetails);
		if (text != null) {
			try {
				// The server time is read as UTC with milliseconds and a literal Z. The second
				// formatter has no zone set, so it prints in the device's default zone. If parsing
				// fails, the raw text is shown.
				SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				fmt.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date d = fmt.parse(time);
				fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				time = fmt.format(d);
			} catch (ParseException e) {
				android.util.Log.w("Vmware",android.util.Log.getStackTraceString(e));
			}
			text.setText(time + " - " + desc);
		}
		ImageView image = (ImageView)row.findViewById(R.id.imageView);
		if (image != null) {
			// Red gets the alert icon and any other status the warning icon, each with its
			// acknowledged variant.
			if (status.equalsIgnoreCase("red")) {
				image.setImageResource(isAcknowledged ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
			} else {
				image.setImageResource(isAcknowledged ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
			}
		}
	}
	
//-------------------------------------------------------------------------------
	public void openAlarmDialog(Element alarm, Element details) {
		boolean isAcknowledged = vmware.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");
		
		Element info = vmware.propSetValue("info", details);
		String name = vmware.valueForName(info, "name");
		String desc = vmware.valueForName(info, "description");
		// The message is the name and description joined with " - ". With no name it is just the
		// description, and with no description just the name.
		if (name == null) name = "";
		if (desc != null) {
			name = name + (name.length() > 0 ? " - " : "") + desc;
		}
		   
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        
        alertDialog.setTitle("Select alarm action.");
        alertDialog.setMessage(name);
 
        alertDialog.setPositiveButton("RESET TO GREEN",
                new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
	        			// Resetting to green needs the 5.0 or later API. Older servers get a
	        			// message and no request.
	        			if (!vmware.isPost5dot0API()) {
	        				dialog.cancel();
		        			showMessage("Resetting an alarm status to Green is only supported in VMware 5.0 and later.");
	        			} else {
		        			if (ITmanUtils.ensureSubscribed()) {
		        				// The request and the refresh after it run on a new thread. The
		        				// dialog is cancelled and the status hidden on the UI thread,
		        				// whether the call succeeds or fails.
		        				new Thread(new Runnable() { public void run() {
		        					try {
			        					showStatus("Resetting alarm...",true);
		        						vmware.setAlarmStatus(alarm, "green");
		        						refresh();
		        						runOnUiThread(new Runnable() {
		        							public void run() {
		        								hideStatus();
		        								dialog.cancel();
		        							}
		        						});
		        					} catch (Exception e) {
		        						showMessage("Alarm Error: " + e.getMessage());
		        						runOnUiThread(new Runnable() {
		        							public void run() {
				        						hideStatus();
				        						dialog.cancel();
		        							}
		        						});
		        					}
		        				}}).start();
		        			}
	        			}
                    }
                });

        // Acknowledge is offered only for an alarm not yet acknowledged.
        if (!isAcknowledged) {
	        alertDialog.setNeutralButton("ACKNOWLEDGE",
	                new DialogInterface.OnClickListener() {
	                    public void onClick(final DialogInterface dialog, int which) {
		        			if (ITmanUtils.ensureSubscribed()) {
		        				new Thread(new Runnable() { public void run() {
		        					try {
			        					showStatus("Acknowledging alarm...",true);
		        						vmware.ackAlarm(alarm);
		        						refresh();
		        						runOnUiThread(new Runnable() {
		        							public void run() {
		        								hideStatus();
		        								dialog.cancel();
		        							}
		        						});
		        					} catch (Exception e) {
		        						showMessage("Alarm Error: " + e.getMessage());
		        						runOnUiThread(new Runnable() {
		        							public void run() {
				        						hideStatus();
				        						dialog.cancel();
		        							}
		        						});
		        					}
		        				}}).start();
		        			}
	                    }
	                });
        }
        alertDialog.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    	dialog.cancel();
                    }
                });
 
        
        final AlertDialog dialog = alertDialog.show();
        // The dialog's buttons can only be fetched once it is shown, so the color is applied after
        // show().
        Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        button.setTextColor(ContextCompat.getColor(this, R.color.garnelia_green));
	}
	
//-------------------------------------------------------------------------------
	public void powerOff() {
		// Nothing happens unless ensureSubscribed returns true. The power call, audit log entry
		// and refresh then run in the background.
		if (ITmanUtils.ensureSubscribed()) {
			this.performingAction=true;
			showStatus("Powering off...",true);
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "PowerOffVM_Task");
					AuditLog.logAction("Powered off VM",vmName,"VMware",vmware.serverInfo);
            		// The console target belongs to the old power state, so the scanner is dropped
            		// and the button hidden.
            		scanner=null;
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		connectButton.setVisibility(View.GONE);
		            	}
		            });
					showStatus("Refreshing...");
		        	// Cleared just before forceRefresh so that refresh's early return no longer
		        	// applies.
		        	performingAction=false;
					forceRefresh();
					// RESULT_OK tells the calling activity that the VM changed.
					setResult(Activity.RESULT_OK);
				} catch (VMwareException e) {
					// A failed power call shows the error and closes this screen.
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}
	
//-------------------------------------------------------------------------------
	public void confirmPowerOff() {
		new AlertDialog.Builder(this)
    	.setMessage("Power off the selected virtual machine?")
    	.setPositiveButton("POWER OFF", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			powerOff();
    		}
        })
    	.setNegativeButton("CANCEL", null)
    	.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
//-------------------------------------------------------------------------------
	public void confirmReset() {
		new AlertDialog.Builder(this)
    	.setMessage("Reset the selected virtual machines?")
    	.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			reset();
    		}
        })
    	.setNegativeButton("CANCEL", null)
    	.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
//-------------------------------------------------------------------------------
	public void confirmRestartGuest() {
		Element guest = vmware.propSetValue("guest", vm);
		// The guest can only be restarted through running VMware Tools (toolsOk or toolsOld). In
		// any other state the dialog offers a full reset instead.
		String status = vmware.valueForName(guest, "toolsStatus");
		AlertDialog.Builder dialog = null;
		if (status.equals("toolsOk") || status.equals("toolsOld")) {
			dialog = new AlertDialog.Builder(this)
	    	.setMessage("Restart the guest operating systems for the selected virtual machines?")
	    	.setPositiveButton("RESTART", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			restartGuest();
	    		}
	        })
	    	.setNegativeButton("CANCEL", null);
		} else {
			dialog = new AlertDialog.Builder(this)
	    	.setMessage("Cannot restart the guest operating system. The virtual machine is not running VMware Tools. Reset the virtual machine instead?")
	    	.setPositiveButton("RESET", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			reset();
	    		}
	        })
	    	.setNegativeButton("CANCEL", null);
		}
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
//-------------------------------------------------------------------------------
	public void confirmShutdownGuest() {
		Element guest = vmware.propSetValue("guest", vm);
		// Same rule as confirmRestartGuest: without running Tools the dialog offers a power-off
		// instead of a guest shutdown.
		String status = vmware.valueForName(guest, "toolsStatus");
		AlertDialog.Builder dialog = null;
		if (status.equals("toolsOk") || status.equals("toolsOld")) {
			dialog = new AlertDialog.Builder(this)
	    	.setMessage("Shut down the guest operating systems for the selected virtual machines?")
	    	.setPositiveButton("SHUT DOWN", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			shutdownGuest();
	    		}
	        })
	    	.setNegativeButton("CANCEL", null);
		} else {
			dialog = new AlertDialog.Builder(this)
	    	.setMessage("Cannot shut down the guest operating system. The virtual machine is not running VMware Tools. Power off the virtual machine instead?")
	    	.setPositiveButton("POWER OFF", new DialogInterface.OnClickListener() {
	    		public void onClick(DialogInterface dialog, int which) {
	    			powerOff();
	    		}
	        })
	    	.setNegativeButton("CANCEL", null);
		}
		dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}
	
//-------------------------------------------------------------------------------
	public void confirmRevertToCurrentSnapshot() {
		new AlertDialog.Builder(this)
    	.setMessage("Current state of the virtual machine will be lost unless it is in a snapshot. Revert to current(most recent) snapshot?")
    	.setPositiveButton("REVERT", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			revertToCurrentSnapshot();
    		}
        })
    	.setNegativeButton("CANCEL", null)
    	.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	} 

//-------------------------------------------------------------------------------
	public void confirmSuspend() {
		new AlertDialog.Builder(this)
    	.setMessage("Suspend the selected virtual machine?")
    	.setPositiveButton("SUSPEND", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialog, int which) {
    			suspend();
    		}
        })
    	.setNegativeButton("CANCEL", null)
    	.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

//-------------------------------------------------------------------------------
	public void suspend() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Suspending...",true);
	    	performingAction=true;
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "SuspendVM_Task");
					AuditLog.logAction("Suspended VM",vmName,"VMware",vmware.serverInfo);
            		scanner=null;
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		connectButton.setVisibility(View.GONE);
		            	}
		            });
					showStatus("Refreshing...");
		        	performingAction=false;
					forceRefresh();
					setResult(Activity.RESULT_OK);
				} catch (VMwareException e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void reset() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Resetting...",true);
	    	performingAction=true;
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "ResetVM_Task");
					AuditLog.logAction("Reset VM",vmName,"VMware",vmware.serverInfo);
            		scanner=null;
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		connectButton.setVisibility(View.GONE);
		            	}
		            });
					showStatus("Refreshing...");
		        	performingAction=false;
					forceRefresh();
					setResult(Activity.RESULT_OK);
				} catch (VMwareException e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void restartGuest() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Restarting...",true);
	    	performingAction=true;
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "RebootGuest");
					AuditLog.logAction("Rebooted Guest",vmName,"VMware",vmware.serverInfo);
					// The guest needs time to act before its state is read again. The status
					// counts down "Waiting 15 secs..." to "Waiting 1 secs..." over about 15
					// seconds.
					for (int i=0;i< 15;i++) {
						showStatus("Waiting " + (15 - i) + " secs...");
						Thread.sleep(1000);
					}
            		scanner=null;
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		connectButton.setVisibility(View.GONE);
		            	}
		            });
					showStatus("Refreshing...");
		        	performingAction=false;
					forceRefresh();
					setResult(Activity.RESULT_OK);
				} catch (Exception e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void shutdownGuest() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Shutting down...",true);
	    	performingAction=true;
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "ShutdownGuest");
					AuditLog.logAction("Shutdown Guest",vmName,"VMware",vmware.serverInfo);
					for (int i=0;i< 15;i++) {
						showStatus("Waiting " + (15 - i) + " secs...");
						Thread.sleep(1000);
					}
            		scanner=null;
					runOnUiThread(new Runnable() {
		            	public void run() {
		            		connectButton.setVisibility(View.GONE);
		            	}
		            });
					showStatus("Refreshing...");
		        	performingAction=false;
					forceRefresh();
					setResult(Activity.RESULT_OK);
				} catch (Exception e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void revertToCurrentSnapshot() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Reverting to current snapshot...",true);
	    	performingAction=true;
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.revertToCurrentSnapshot(vmID);
					AuditLog.logAction("Reverted to Current Snapshot",vmName,"VMware",vmware.serverInfo);
					// A revert is also given 15 seconds before the refresh. Unlike the power
					// actions, it keeps the scanner and the connect button.
					for (int i=0;i< 15;i++) {
						showStatus("Waiting " + (15 - i) + " secs...");
						Thread.sleep(1000);
					}
					showStatus("Refreshing...");
		        	performingAction=false;
					forceRefresh();
					setResult(Activity.RESULT_OK);
				} catch (Exception e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void powerOn() {
		// performingAction is not set here, and the connect button is not hidden; updateUI shows
		// the button again once the VM reports poweredOn.
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Powering on...",true);
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				try {
					vmware.powerVM(vmID, "PowerOnVM_Task");
					AuditLog.logAction("Powered on VM",vmName,"VMware",vmware.serverInfo);
					showStatus("Refreshing...");
					forceRefresh();
				} catch (VMwareException e) {
					showMessageAndFinish(e.getMessage());
				}
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void showEditSettings() {
		Intent intent = new Intent(this, VirtualMachineEditActivity.class);
		intent.putExtra("vmware", vmware);
		intent.putExtra("vm", vm);
		launchActivity(intent,Activity.RESULT_OK,() ->refresh());
	}

//-------------------------------------------------------------------------------
	@Override
	public void refresh() {
		// Skipped while a power action is in flight; that action calls forceRefresh itself once it
		// clears the flag.
		if (this.performingAction) return;
		try {
			vm = vmware.elementForName(vmware.retrieveVirtualMachine(vmID, true),"returnval");
			// A missing returnval means the VM no longer exists, so the screen closes.
			if (vm==null) {
				showMessageAndFinish("VM not found.");
				return;
			}
			// Alarm details are fetched for the VM's own alarm states and cached by alarm id before
			// the UI rebuild is posted, so the rows are built with the real alarm names.
			Element[] states = vmware.elementsForName(vmware.propSetValue("triggeredAlarmState", vm), "AlarmState");
			for (int i=0;states!=null && i<states.length;i++) {
				String alarmId = vmware.valueForName(states[i], "alarm");
				this.alarmDetails.put(alarmId, vmware.elementForName(vmware.retrieveAlarm(alarmId), "returnval"));
			}
			// The UI rebuild is posted to the UI thread. The host name lookup below continues on
			// this thread meanwhile.
			runOnUiThread(new Runnable() {
				public void run() {
					updateUI();
				}
			});
			
			Element runtime = vmware.propSetValue("runtime",vm);
			// runtime.host is the host's id. Its HostSystem is retrieved to show the host's name.
			String host = vmware.valueForName(runtime,"host");
			runtime = vmware.retrieveHostSystem(host);
			if (runtime != null) {
				Element container = vmware.elementForName(runtime, "returnval");
				runtime = vmware.propSetValue("name", container);
				if (runtime != null)
					setText(R.id.textVMHost,runtime.getText());
			}
			
			// Checked last, after vm has been replaced, so the recent tasks are those of the fresh
			// VM element.
			checkRecentTasks();
		} catch (Exception e) {
			showMessageAndFinish("Error: " + e.getMessage());
		}
	}
	
//-------------------------------------------------------------------------------
	private void startScreenshotRefresh() {
		// Runs for as long as the inherited running flag is true. It stays idle while the VM is
		// not powered on or a status message is showing.
		ITmanUtils.runInBackground(new Runnable() { public void run() {
			try {
				final ImageView imageScreenshot = (ImageView)findViewById(R.id.imageScreenshot);
				final ImageView imageViewFullScreen = (ImageView)findViewById(R.id.imageViewFullScreen);

				while (running) {
					try {
						if (powerState == VM_POWER_ON && !isShowingStatus()) {
							try {
								// The image is kept in the screenshot field, which showImage
								// reuses for the fullscreen view.
								screenshot = vmware.createScreenshot(vmID, 1);
								if (screenshot != null) {
									runOnUiThread(new Runnable() {
										public void run() {
											imageScreenshot.setImageBitmap(screenshot);
											imageViewFullScreen.setImageBitmap(screenshot);
										}
									});
								}
							} catch (Exception e) {
								// Failure to refresh is ignored
							}
						}
						
						// Sleeps in 100 ms steps and re-reads REFRESH_TIME on each step. If the
						// fullscreen view switches the interval to 500 after 2 seconds of a
						// 10-second wait, the next check already ends the wait.
						long now = System.currentTimeMillis();
						while (REFRESH_TIME + now > System.currentTimeMillis()) {
							Thread.sleep(100);
						}
					} catch (InterruptedException e) {
					}
				}
			} catch (Exception e) {
				android.util.Log.e("Vmware",android.util.Log.getStackTraceString(e));
			}
		}});
	}
	
	public void hideScreenshot() {
		fullscreenImage.setVisibility(View.GONE);
		// Leaving fullscreen returns the screenshot interval to 10 seconds.
		REFRESH_TIME=10000;
	}
	
	public void showImage(View view) {
		ImageView imageView = (ImageView)findViewById(R.id.imageViewFullScreen);
		// A tap on the fullscreen image closes it. A tap on any other view opens it with the last
		// screenshot and a 500 ms refresh, if a screenshot exists.
		if (view == imageView) {
			hideScreenshot();
		} else {
	    	if (this.screenshot != null) {
	    		REFRESH_TIME=500;
	    		fullscreenImage.setImageBitmap(this.screenshot);
	    		fullscreenImage.setVisibility(View.VISIBLE);
	    	}
		}
	}
	
//-------------------------------------------------------------------------------
		@Override
	public void onStart() {
		super.onStart();
		startScreenshotRefresh();
	}

//-------------------------------------------------------------------------------
	@Override
	public void hostUpdated(String host, HostScanner scanner) {
		// A label for a specific protocol is used only when exactly one service was found. With
		// two or more, or an unmatched one, the button keeps "Open Console".
		if (scanner.hasFoundAnyService()) {
			int count = scanner.countFoundServices();
			String text = "Open Console";
			int image = R.drawable.vmware_console;
			if (count == 1) {
				if (scanner.has("vnc")) {
					image = R.drawable.services_vnc;
					text = "Connect with VNC";
				} else if (scanner.has("rdp") || scanner.has("windows")) {
					image = R.drawable.services_rdp;
					text = "Connect with Windows RDP";
				} else if (scanner.has("ssh")) {
					image = R.drawable.services_ssh;
					text = "Connect with SSH";
				} else if (scanner.has("telnet")) {
					image = R.drawable.services_telnet;
					text = "Connect with Telnet";
				}
			}
			final int buttonImage = image;
			final String buttonText = text;
			runOnUiThread(new Runnable() {
				public void run() {
					connectButton.setCompoundDrawablesWithIntrinsicBounds(buttonImage,0,0,0);
					connectButton.setText(buttonText);
					connectButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}
	
//-------------------------------------------------------------------------------
	public class ServicesListAdapter extends BaseAdapter {
		private final Context context;
		
	    public ServicesListAdapter(Context context) {
	        this.context=context;
	    }

		public int getCount() {
			return scanner.countFoundServices();
		}

		public Object getItem(int position) {
			return scanner.getFoundServices().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
	        // Recycled rows are reused and only their text and icon are set again.
	        if (row == null) {
	            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
	            row = inflater.inflate(R.layout.row_connect_service, parent, false);
	        }
	        if (scanner.getFoundServices().size() > position && scanner.getFoundServices().get(position) != null) {
	        	ImageView image = (ImageView)row.findViewById(R.id.textServiceRowImage);
	        	TextView text = (TextView)row.findViewById(R.id.textServiceRowName);
	        	String service = (String)scanner.getFoundServices().get(position);
	        	if (text != null) {
	        		text.setText(service.equalsIgnoreCase("vnc") ? "Connect with VNC" : 
	        			service.equalsIgnoreCase("rdp") || service.equalsIgnoreCase("windows") ? "Connect with Windows RDP" : 
	        			service.equalsIgnoreCase("ssh") ? "Connect with SSH" : 
	        			service.equalsIgnoreCase("telnet") ? "Connect with Telnet" :
	        			"Open Console"
	        		);
	        	}
	        	if (image != null) {
        			image.setImageResource(
                		service.equalsIgnoreCase("vnc") ? R.drawable.services_vnc :
                		service.equalsIgnoreCase("rdp") ? R.drawable.services_rdp :
                		service.equalsIgnoreCase("ssh") ? R.drawable.services_ssh :
                		service.equalsIgnoreCase("telnet") ? R.drawable.services_telnet :
                		R.drawable.vmware_console
                	);
        		}
	        }
			return row;
		}
	}
	
//-------------------------------------------------------------------------------
	public void showFoundServices(View view) {
		// Opens the web MKS console only when updateUI marked the VM as supporting MKS and
		// ensureSubscribed returns true. The ticket request and relay run on a background thread.
		if (supportsMKS && ITmanUtils.ensureSubscribed()) {
			ITmanUtils.runInBackground(new Runnable() { public void run() {
				openWebMKSConsole();
			}});
		}
	}

//-------------------------------------------------------------------------------
	public void openAuthDMKSConsole() {
		String log="";
		Socket mksClient = null;
		java.net.Socket socket = null;
		try {
			showStatus("Getting MKS Console Ticket...");
        
			Element ticketContainer = vmware.acquireTicket(vmID, "mks");
			final Element ticketReply = vmware.elementForName(ticketContainer, "returnval");
			String ticket = vmware.valueForName(ticketReply, "ticket");
			String port = vmware.valueForName(ticketReply, "port");
			String cfgFile = vmware.valueForName(ticketReply, "cfgFile");
			String host = vmware.valueForName(ticketReply, "host");
        
			// Port 0 lets the system pick a free port, bound to loopback only with a backlog of
			// 50.
			final ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			
			final int localPort = serverSocket.getLocalPort();
			   
			android.util.Log.i("Vmware","listening on port:" + localPort);
			
			// The viewer is started before accept() so it can connect to the port just opened.
			runOnUiThread(new Runnable() {
				public void run() {
		        	hideStatus();
		
		        	Service serverInfo = new Service();
		        	serverInfo.setProperty("type", "vnc");
		        	serverInfo.setProperty("hostname", "localhost");
		        	serverInfo.setProperty("port", localPort);
		        	
		        	Intent intent = new Intent(VirtualMachineActivity.this, RemoteDesktopActivity.class);
					intent.putExtra("serverInfo", serverInfo);
					startActivity(intent);
				}
			});
			
			try {
				// Exactly one viewer connection is accepted. The listener is closed right away,
				// even if accept() throws.
				mksClient = serverSocket.accept();
			} finally {
				serverSocket.close();
			}
			
			OutputStream clientOut = mksClient.getOutputStream();
			InputStream clientIn = mksClient.getInputStream();
				
			int length=0;
			
			String vHost = this.vmware.serverInfo.getStringProperty("hostname");
			if (vHost.contains("://"))
				vHost = vHost.substring(vHost.indexOf("://") + 3);
			if (vHost.contains(":"))
				vHost = vHost.substring(0,vHost.indexOf(":"));
			
			if (host==null || host.length()<=0)
				host = vHost;
		
			int remotePort = ITmanUtils.parseInt(port);
			// With an agent configured, the console is reached through a TCP tunnel to localhost
			// on the port the tunnel returns.
			if (vmware.serverInfo.hasProperty("Agent")) {
				String agentId = vmware.serverInfo.getStringProperty("Agent");
				remotePort = TunnelManager.createTunnel(agentId, host, remotePort, "tcp");
				host = "localhost";
			}
			android.util.Log.i("Vmware","Host: " + host);
			
			socket = new java.net.Socket(host, remotePort);
			android.util.Log.i("Vmware","Socket Connected");

			// The server's greeting line is read on the plain socket before TLS starts.
			log += TunnelManager.readLine(socket.getInputStream()) + "\n";

			// Start TLS
			socket = ITmanUtils.getSSLFactory().createSocket(socket, host, remotePort, true);
			
			InputStream tlsIn = socket.getInputStream();
			OutputStream tlsOut = socket.getOutputStream();
			// The ticket serves as both the USER and the PASS value.
			tlsOut.write(("USER " + ticket + "\r\n").getBytes());
			
			log += TunnelManager.readLine(tlsIn) + "\n";
		
			tlsOut.write(("PASS " + ticket + "\r\n").getBytes());
		
			log += TunnelManager.readLine(tlsIn) + "\n";
		
			// Twelve random bytes give a 16-character Base64 string. It is sent as THUMBPRINT now
			// and again as the first bytes on the inner TLS layer.
			byte[] rand = new byte[12];
			SecureRandom sr = new SecureRandom();
			sr.nextBytes(rand);
		
			String thumbprint = Base64.encodeToString(rand, Base64.NO_WRAP);
			tlsOut.write(("THUMBPRINT " + thumbprint + "\r\n").getBytes());
		
			log += TunnelManager.readLine(tlsIn) + "\n";
		
			tlsOut.write(("CONNECT " + cfgFile + " mks" + "\r\n").getBytes());
		
			log += TunnelManager.readLine(tlsIn) + "\n";
		
			// Second TLS layer on top of the first
			Socket sslSocket = ITmanUtils.getSSLFactory().createSocket(socket, host, remotePort, true);
			// The inner TLS layer runs on top of the outer one. Its first write is the same
			// thumbprint announced earlier.
			OutputStream sslOut = sslSocket.getOutputStream();
			sslOut.write(thumbprint.getBytes());
		
			byte buffer[] = new byte[1024];
		
			// This side plays the server for the local viewer in the RFB 3.8 handshake: the
			// version string, a security-type list and a security result. The viewer's reply after
			// each step is read and logged.
			clientOut.write("RFB 003.008\n".getBytes());
			length = clientIn.read(buffer);

			ITmanUtils.logHex(buffer, length);

			clientOut.write(new byte[] { 0x01, 0x01 });
			length = clientIn.read(buffer);

			ITmanUtils.logHex(buffer, length);

			clientOut.write(new byte[] { 0x00, 0x00, 0x00, 0x00 });
			length = clientIn.read(buffer);
			
			ITmanUtils.logHex(buffer, length);

			AuditLog.logAction("Connect Console",vmName,"VMware",vmware.serverInfo);

			// Two pipe calls relay bytes viewer-to-server and server-to-viewer.
			TunnelManager.pipe(mksClient, sslSocket);
			TunnelManager.pipe(sslSocket, mksClient);
		} catch (Exception e) {
			// The collected server replies are logged first, so a failure shows how far the login
			// got.
			android.util.Log.d("Vmware",log);
			android.util.Log.e("Vmware",android.util.Log.getStackTraceString(e));
			// The viewer and console connections made before the failure are closed.
			try { if (mksClient != null) mksClient.close(); } catch (Exception ignored) {}
			try { if (socket != null) socket.close(); } catch (Exception ignored) {}
			GarneLiaApp.currentActivity.showMessageAndFinish("Console Error: " + e + "\n\n" + log);
		}
	}

//-------------------------------------------------------------------------------
	public void openWebMKSConsole() {
		// Gets a "webmks" ticket and opens a loopback listener for RemoteDesktopActivity as a VNC
		// viewer. It then relays that connection over a binary websocket: this thread copies
		// viewer bytes to the socket, and onMessage writes server frames back. Failures whose
		// message names ticketType or GenericVmConfigFault switch to openAuthDMKSConsole; any
		// other failure ends the screen with the error.
		try {
			showStatus("Getting Web MKS Console Ticket...");
        
			Element ticketContainer = vmware.acquireTicket(vmID, "webmks");
			final Element ticketReply = vmware.elementForName(ticketContainer, "returnval");
			final String ticket = vmware.valueForName(ticketReply, "ticket");
			final String port = vmware.valueForName(ticketReply, "port");
			String host = vmware.valueForName(ticketReply, "host");
			
			// Same loopback listener as in the authd path: a system-chosen port, reachable only
			// from this device.
			ServerSocket serverSocket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
			int localPort = serverSocket.getLocalPort();
			android.util.Log.i("Vmware","listening on port:" + localPort);
			
			runOnUiThread(new Runnable() {
				public void run() {
		        	hideStatus();
		
		        	Service serverInfo = new Service();
		        	serverInfo.setProperty("type", "vnc");
		        	serverInfo.setProperty("hostname", "localhost");
		        	serverInfo.setProperty("port", localPort);
		        	
		        	Intent intent = new Intent(VirtualMachineActivity.this, RemoteDesktopActivity.class);
					intent.putExtra("serverInfo", serverInfo);
					startActivity(intent);
				}
			});
			
			final Socket client;
			try {
				client = serverSocket.accept();
			} finally {
				serverSocket.close();
			}
			final OutputStream out = client.getOutputStream();

			String vHost = this.vmware.serverInfo.getStringProperty("hostname");
			if (vHost.contains("://"))
				vHost = vHost.substring(vHost.indexOf("://") + 3);
			if (vHost.contains(":"))
				vHost = vHost.substring(0,vHost.indexOf(":"));
			
			if (host == null || host.length()<=0)
				host = vHost;
		
			int remotePort = ITmanUtils.parseInt(port);
			String connectHost;
			if (vmware.serverInfo.hasProperty("Agent")) {
				String agentId = vmware.serverInfo.getStringProperty("Agent");
				remotePort = TunnelManager.createTunnel(agentId, host, remotePort, "tcp");
				connectHost = "localhost";
			} else {
				connectHost = host;
			}
		
			// The session cookies and the "binary, vmware-vvc" subprotocol go in the handshake
			// headers.
			TreeMap<String,String> headers = new TreeMap<String,String>();
			headers.put("cookies", vmware.cookies);
			headers.put("Sec-WebSocket-Protocol", "binary, vmware-vvc");
			
			Draft_6455 draft = new Draft_6455();
			// The ticket is part of the path of the websocket URL.
			final String url = "wss://" + connectHost + ":" + remotePort + "/ticket/" + ticket;
			// The ticket grants console access, so it is kept out of the log
			android.util.Log.i("Vmware", "wss://" + connectHost + ":" + remotePort + "/ticket/...");
			// The ticket host, after the vHost fallback, is kept for the error message shown in
			// onError.
			final String originalHost = host;
			
			// The last constructor argument is the connect timeout in milliseconds, here 10
			// seconds.
			websocket = new WebSocketClient(new URI(url),draft,headers,10*1000) {
	            @Override
	            public void onMessage(String message) {
	            }
	
	            @Override
	            public void onMessage(ByteBuffer blob) {
	            	try {
			           // Each binary frame from the server is written straight to the viewer
			           // socket. Text frames are ignored.
			           out.write(blob.array());
	            	} catch (Exception e) {
	     	    		android.util.Log.e("Vmware",android.util.Log.getStackTraceString(e));
	            	}
	            }
	
	            @Override
	            public void onClose(int code, String reason, boolean remote) {
	     	    	android.util.Log.i("Vmware","OnClose, " + code + " reason: " + reason);
	            	try {
						// Closing the viewer socket ends the read loop below, which then closes
						// the websocket.
						client.close();
	            	} catch (Exception e) {
	     	    		android.util.Log.e("Vmware",android.util.Log.getStackTraceString(e));
	            	}
	            }
	
	            @Override
	            public void onError(Exception ex) {
	     	    	android.util.Log.e("Vmware",android.util.Log.getStackTraceString(ex));
	            	if (VirtualMachineActivity.this.websocket != null)
	            		GarneLiaApp.currentActivity.showMessageAndFinish("Console Error: " + ex.toString() + "\n\n" + url + "\n\n" + originalHost);
	            }
	
	            @Override
	            public void onOpen(ServerHandshake handshake) {
	            	android.util.Log.i("Vmware","OnOpen");
	            }
	        };
	        websocket.setSocketFactory(ITmanUtils.getSSLFactory());
	        // A value of 0 turns off the library's lost-connection ping check, so an idle console
	        // is not dropped.
	        websocket.setConnectionLostTimeout(0);
	
	        // connect() returns without waiting for the handshake, so the read loop below starts
	        // at once.
	        websocket.connect();
			
	    	AuditLog.logAction("Connect Console",vmName,"VMware",vmware.serverInfo);
	        
	        int length=0;
	        byte buf[] = new byte[65536];
	        InputStream in = client.getInputStream();
	        // Only the bytes actually read are copied into a new array, because send(byte[]) sends
	        // the whole array.
	        while ((length = in.read(buf)) > 0) {
	    	    android.util.Log.d("Vmware","piped: " + length);
	    	    byte[] data = new byte[length];
		        System.arraycopy(buf, 0, data, 0, length);
	            websocket.send(data);
	        }
	        
	        // Reached when the viewer closes its side. The field is cleared afterwards, so onError
	        // no longer shows a message.
	        websocket.close();
        	websocket=null;
		} catch (Exception ex) {
     	    android.util.Log.e("Vmware",android.util.Log.getStackTraceString(ex));

     	    // These two fault texts mean the server could not issue a webmks ticket, so the older
     	    // authd MKS console is tried instead.
     	    if (ex.getMessage() != null && (ex.getMessage().contains("ticketType") || ex.getMessage().contains("GenericVmConfigFault"))) {
				openAuthDMKSConsole();
			} else {
				GarneLiaApp.currentActivity.showMessageAndFinish("Console Exception: " + ex);
			}
		}
	}
	
//-------------------------------------------------------------------------------
}
