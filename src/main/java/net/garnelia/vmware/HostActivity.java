/*
 * Shows one VMware host and lets the user act on it. The host ID comes from the intent, or else
 * from the host list the server returns, and refresh hands it to loadHostSystem. That method
 * stores the host's property set in hostSystem, posts updateUI to fill the labels, usage bars and
 * alarm rows, and then gathers the recent tasks. The options menu and the confirm dialogs read
 * hostSystem's runtime summary to offer connect, disconnect, maintenance, shutdown and reboot;
 * each action runs in the background, writes an audit entry, then reloads the host or calls
 * forceRefresh. A HostScanner probes the host's network name and reports back through hostUpdated,
 * which shows a connect button.
 */
package net.garnelia.vmware;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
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

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.scanner.HostScanner;
import net.garnelia.scanner.HostScannerListener;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

/**
 * Work that calls the server (refresh, loadHostSystem, checkRecentTasks, loadDatastore) blocks and
 * runs on background threads. Anything that touches views is posted back with runOnUiThread.
 */
public class HostActivity extends BaseVMwareActivity implements HostScannerListener {
	/**
	 * Managed-object ID of the host being shown. It stays null after onCreate when the intent
	 * carries neither "hostId" nor "host"; refresh then picks one from the server.
	 */
	public String hostID;
	/**
	 * Red and yellow alarm states, in the same order as their rows in alarmList. getAlarmRow reads
	 * an alarm by its index here, and updateUI rebuilds the list on every pass.
	 */
	private ArrayList<Element> alarms = null;
	/**
	 * Results of retrieveAlarm, keyed by alarm ID. Rows rebuilt by later updateUI passes get their
	 * names from here without another request. updateUI clears it only when the host has no red or
	 * yellow alarm.
	 */
	private HashMap<String, Element> alarmDetails = null;
	private LinearLayout alarmList = null;
	/**
	 * Set at the end of refresh. onResume reloads only after this, so a resume before the first
	 * load finishes does not start a second load.
	 */
	private boolean doneLoading = false;
	/**
	 * The "returnval" element of the last retrieveHostSystem call, or null before the first load.
	 * The menu and the navigation methods check it or read properties from it.
	 */
	public Element hostSystem;
	/**
	 * Built once by updateUI from the host's configured name. shutdown and reboot set it to null
	 * so the next updateUI builds and probes a new scanner.
	 */
	private HostScanner scanner;
	private VmwareTaskAdapter taskAdapter;
    private Button connectButton;
    /**
     * Handed to every scanner as the services it should skip.
     */
    private static final String serviceIgnoreList = "vmware,windowssmb,ard,activedirectory";

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_vmware_host);
		setupActionBar();

		refreshTimeInMS = -1;


		Intent intent = getIntent();
		// The API object travels between activities as a Serializable extra.
		vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
		setText(R.id.buttonVirtualMachines,"<b>Virtual Machines</b>");

		// A "hostId" extra wins; otherwise the "obj" value of a passed host element is used.
		hostID =  (String)intent.getSerializableExtra("hostId");
		if (hostID == null) {
			// This local shadows the field, so the hostSystem field stays null until
			// loadHostSystem sets it.
			Element hostSystem = (Element)intent.getSerializableExtra("host");
			if (hostSystem != null)
				hostID = VMwareAPI.valueForName(hostSystem, "obj");
		}

		((ImageView)findViewById(R.id.imageVendor)).setVisibility(View.GONE);

		connectButton = (Button)findViewById(R.id.connectButton);
		// Hidden until hostUpdated reports a service found by the scanner.
		connectButton.setVisibility(View.GONE);

		alarmList = (LinearLayout)findViewById(R.id.alarmList);
		// Hidden until updateUI adds at least one alarm row.
		alarmList.setVisibility(View.GONE);
		alarmList.setScrollContainer(false);
		alarms = new ArrayList<Element>();
		alarmDetails = new HashMap<String, Element>();

		// The task list is empty at first; checkRecentTasks fills the adapter after each host
		// load.
		taskAdapter = new VmwareTaskAdapter(getLayoutInflater());
		RecyclerView taskRecyclerView = (RecyclerView) findViewById(R.id.recyclerView);
		taskRecyclerView.setAdapter(taskAdapter);
		taskRecyclerView.setLayoutManager(new LinearLayoutManager(this));
		taskRecyclerView.addItemDecoration(new DividerItemDecoration(HostActivity.this, DividerItemDecoration.VERTICAL));


		// Starts the first load; doneLoading stays false until refresh completes.
		forceRefresh();
	}


	/**
	 * The menu depends on the host's connectionState and inMaintenanceMode, and on whether the
	 * server is a vCenter. Example: a standalone host that is connected and not in maintenance
	 * gets Enter Maintenance Mode, Shut Down and Reboot. A vCenter host that is notResponding gets
	 * Connect and Disconnect. With no hostSystem yet the menu is empty, and updateUI calls
	 * invalidateOptionsMenu to rebuild it after the load.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (hostSystem != null) {
			Element summary = VMwareAPI.propSetValue("summary", hostSystem);
			Element runtime = VMwareAPI.elementForName(summary, "runtime");
			boolean inMaintenanceMode = VMwareAPI.valueForName(runtime, "inMaintenanceMode").equals("true");
			String connectionState = VMwareAPI.valueForName(runtime, "connectionState");

			// A standalone host offers no connect or disconnect. It gets no items unless it is
			// connected.
			if (!vmware.isVCenter) {
				if (!connectionState.equals("connected"))
					return true;

				if (inMaintenanceMode) {
					menu.add(0, 2, 2, "Exit Maintenance Mode").setIcon(R.drawable.vmware_host_exitmaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 5, 5, "Reboot").setIcon(R.drawable.vmware_host_reboot).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				else {
					menu.add(0, 3, 3, "Enter Maintenance Mode").setIcon(R.drawable.vmware_host_entermaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 5, 5, "Reboot").setIcon(R.drawable.vmware_host_reboot).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
			}
			else { // vCenter
				// Under vCenter, a connected host always gets Disconnect and Shut Down. It gets
				// one of the two maintenance toggles, and Reboot below.
				if (connectionState.equals("connected")) {
					if (inMaintenanceMode) {
						menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 2, 2, "Exit Maintenance Mode").setIcon(R.drawable.vmware_host_exitmaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					}
					else {
						menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 3, 3, "Enter Maintenance Mode").setIcon(R.drawable.vmware_host_entermaintenance).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
						menu.add(0, 4, 4, "Shut Down").setIcon(R.drawable.vmware_host_shutdown).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					}
					menu.add(0, 5, 5, "Reboot").setIcon(R.drawable.vmware_host_reboot).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				else if (connectionState.equals("notResponding")) {
					menu.add(0, 0, 0, "Connect").setIcon(R.drawable.vmware_host_connect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
					menu.add(0, 1, 1, "Disconnect").setIcon(R.drawable.vmware_host_disconnect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				}
				else if (connectionState.equals("disconnected"))
					menu.add(0, 0, 0, "Connect").setIcon(R.drawable.vmware_host_connect).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
		}
		// Returning true shows the menu even when no item was added.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
		// These item IDs match those set in onCreateOptionsMenu. Exit maintenance runs straight
		// away; every other action first opens a confirmation dialog.
		switch (menuItem.getItemId()) {
			case 0: {
				confirmConnect();
				return true;
			}
			case 1: {
				confirmDisconnect();
				return true;
			}
			case 2: {
				exitMaintenance();
				return true;
			}
			case 3: {
				confirmEnterMaintenance();
				return true;
			}
			case 4: {
				confirmShutDown();
				return true;
			}
			case 5: {
				confirmReboot();
				return true;
			}
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(menuItem);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (doneLoading) {
			// The reload runs off the UI thread because refresh makes blocking server calls.
			ITmanUtils.runInBackground(() -> refresh());
		}
	}

	@Override
	public void refresh() {
		if(hostID != null) {
			loadHostSystem(hostID);
		}
		else {
			try {
				Element serviceContent = VMwareAPI.elementForName(vmware.retrieveServiceContent(), "returnval");
				Element about = VMwareAPI.elementForName(serviceContent, "about");
				String apiVersion = VMwareAPI.valueForName(about, "apiVersion");
				if (apiVersion.indexOf("1.") == 0 || apiVersion.indexOf("2.") == 0|| apiVersion.indexOf("3.") == 0|| apiVersion.indexOf("4.") == 0)
					vmware.setPost5dot0API(false);

				Element element = vmware.retrieveHostSystems(null, null);
				hostID = VMwareAPI.valueForName(VMwareAPI.elementForName(element, "returnval"), "obj");

				if (!vmware.isPost5dot0API()) {
					Element returnval = VMwareAPI.elementForName(element, "returnval");
					hostID = VMwareAPI.valueForName(returnval, "obj");
				}
				loadHostSystem(hostID);
			}
			catch (VMwareException e) {
				showMessageAndFinish(e.getMessage());
			}
		}
		// This is reached after the catch too, so onResume refreshes even when this load failed.
		doneLoading = true;
	}


	/**
	 * Call this only after the alarm at index row is in alarms; updateUI adds the alarm and then
	 * passes size()-1. With cached details the row is filled at once. Otherwise it is filled with
	 * the alarm ID as its title, and a thread fetches the details and fills the row again. If row
	 * is out of range, the inflated row is returned empty.
	 */
	public View getAlarmRow(int row, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = inflater.inflate(R.layout.row_alarm, parent, false);

		if (alarms != null && alarms.size() > row && alarms.get(row) != null) {
			final Element alarm = alarms.get(row);
			final String alarmID = VMwareAPI.valueForName(alarm, "alarm");
			boolean acknowledged = VMwareAPI.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");
			final String status = VMwareAPI.valueForName(alarm, "overallStatus");

			Element details = alarmDetails.get(alarmID);
			if (details == null) {
				populateAlarmRow(view, alarm, null);

				// Load the alarm details in the background and fill the row in once they arrive
				(new Thread(() -> {
                    try {
						final Element returnval = VMwareAPI.elementForName(vmware.retrieveAlarm(alarmID), "returnval");

						runOnUiThread(new Runnable() {
							public void run() {
								// The cache is written on the UI thread, the same thread on which
								// updateUI replaces the map.
								alarmDetails.put(alarmID, returnval);
								populateAlarmRow(view, alarm, returnval);
							}
						});
					} catch (Exception e) {
						Log.e("Vmware", "GULP!" + e.getMessage(), e);
					}
				})).start();

			}
			else {
				populateAlarmRow(view, alarm, details);
			}
		}

		return view;
	}


	/**
	 * The title starts as the alarm's ID and becomes info.name once details are known. The detail
	 * line shows "time - Triggered", or, once acknowledged, the acknowledge time followed by the
	 * user who acknowledged it. Red gets the alert icon and any other status gets the warning
	 * icon, each with an acknowledged variant.
	 */
	public void populateAlarmRow(View view, final Element alarm, final Element details) {
		String title = VMwareAPI.valueForName(alarm, "alarm");
		boolean acknowledged = VMwareAPI.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");
		String status = VMwareAPI.valueForName(alarm, "overallStatus");

		// The listener holds the details given for this fill. A row filled before its details
		// arrive passes null until the background fetch fills it again and replaces the listener.
		view.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				openAlarmDialog(alarm, details);
			}
		});

		if (details != null) {
			Element info = VMwareAPI.propSetValue("info", details);
			title = VMwareAPI.valueForName(info, "name");
		}

		TextView textRowTitle = (TextView)view.findViewById(R.id.textRowTitle);
		if (textRowTitle != null)
			textRowTitle.setText(title);

		String time = VMwareAPI.valueForName(alarm, "time");
		String timeString = "Triggered";
		if (acknowledged) {
			String username = VMwareAPI.valueForName(alarm, "acknowledgedByUser");
			time = VMwareAPI.valueForName(alarm, "acknowledgedTime");
			timeString = username;
		}

		TextView textRowDetails = (TextView)view.findViewById(R.id.textRowDetails);
		if (textRowDetails != null) {
			try {
				// The server time is read as UTC with milliseconds and written out without a zone,
				// in the device's default time zone.
				DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
				dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
				Date date = dateFormat.parse(time);
				time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
			}
			catch(ParseException e) {
				Log.e("Vmware", Log.getStackTraceString(e));
			}
			textRowDetails.setText(time + " - " + timeString);
		}

		ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
		if (imageView != null) {
			if (status.equalsIgnoreCase("red"))
				imageView.setImageResource(acknowledged ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
			else
				imageView.setImageResource(acknowledged ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
		}
	}

	/**
	 * notifyDataSetChanged is called here so a list replaced by setList is drawn before the views
	 * become visible.
	 */
	void showTaskViews() {
		taskAdapter.notifyDataSetChanged();
		findViewById(R.id.textTasks).setVisibility(View.VISIBLE);
		findViewById(R.id.recyclerView).setVisibility(View.VISIBLE);
	}

	private void hideTaskViews() {
		findViewById(R.id.textTasks).setVisibility(View.GONE);
		findViewById(R.id.recyclerView).setVisibility(View.GONE);
	}

	/**
	 * The message joins name and description with " - " when both are present. For example, name
	 * "Host CPU" and description "High usage" give "Host CPU - High usage". With an empty name
	 * only the description shows. RESET TO GREEN needs the post-5.0 API; ACKNOWLEDGE is added only
	 * for unacknowledged alarms. Both run on a worker thread, call refresh so the alarm rows show
	 * the new state, and close the dialog on the UI thread whether the call succeeded or failed.
	 */
	public void openAlarmDialog(final Element alarm, final Element details) {
		boolean acknowledged = VMwareAPI.valueForName(alarm, "acknowledged").equalsIgnoreCase("true");

		Element info = VMwareAPI.propSetValue("info", details);
		String name = VMwareAPI.valueForName(info, "name");
		String description = VMwareAPI.valueForName(info, "description");

		if (name == null)
			name = "";
		String message = description != null ? name + (name.length()>0 ? " - " : "") + description : name;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);

		builder.setTitle("Select alarm action.");
		builder.setMessage(message);
		// The green colour for this button is applied after show(), because getButton only returns
		// buttons once the dialog has been shown.
		builder.setPositiveButton("RESET TO GREEN", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface theDialog, int id) {
				if (!vmware.isPost5dot0API()) {
					theDialog.cancel();
					showMessage("Resetting an alarm status to Green is only supported in VMware 5.0 and later.");
				}
				else if (!ITmanUtils.ensureSubscribed())
					return;
				else {
					(new Thread(new Runnable() {
						public void run() {
							try {
								showStatus("Resetting alarm...", true);
								vmware.setAlarmStatus(alarm, "green");

								// refresh runs on this worker thread, so its blocking calls stay
								// off the UI thread.
								refresh();

								runOnUiThread(new Runnable() {
									public void run() {
										hideStatus();
										theDialog.cancel();
									}
								});
							} catch (Exception e) {
								showMessage("Alarm Error: " + e.getMessage());

								runOnUiThread(new Runnable() {
									public void run() {
										hideStatus();
										theDialog.cancel();
									}
								});
							}
						}
					})).start();

				}
			}
		});

		if (!acknowledged) {
			builder.setNeutralButton("ACKNOWLEDGE", new DialogInterface.OnClickListener() {
				public void onClick(final DialogInterface theDialog, int id) {
					if (!ITmanUtils.ensureSubscribed())
						return;
					else {
						(new Thread(new Runnable() {
							public void run() {
								try {
									showStatus("Acknowledging alarm...", true);
									vmware.ackAlarm(alarm);

									refresh();
									runOnUiThread(new Runnable() {
										public void run() {
											hideStatus();
											theDialog.cancel();
										}
									});
								} catch (Exception e) {
									showMessage("Alarm Error: " + e.getMessage());
									runOnUiThread(new Runnable() {
										public void run() {
											hideStatus();
											theDialog.cancel();
										}
									});
								}
							}
						})).start();
					}
				}
			});
		}

		builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface theDialog, int id) {
				theDialog.cancel();
			}
		});

		// The builder's show() creates and displays the dialog in one call.
		AlertDialog dialog = builder.show();
		Button button = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
		button.setTextColor(ContextCompat.getColor(this, R.color.garnelia_green));
	}

	/**
	 * Runs on the caller's background thread. A vCenter host lists its own recentTask property,
	 * while a standalone host asks its TaskManager. Each task reference is fetched and its "info"
	 * kept. If one fetch fails, the loop stops and the tasks already fetched are still shown.
	 */
	private void checkRecentTasks() {
		Element pset;

		if(vmware.isVCenter)
			pset = VMwareAPI.propSetValue("recentTask", hostSystem);
		else {
			try {
				pset = VMwareAPI.propSetValue("recentTask", VMwareAPI.elementForName(vmware.retrieveObject(vmware.taskManager, "TaskManager"), "returnval"));
			} catch (Exception e) {
				Log.e("Vmware", Log.getStackTraceString(e));
				pset = null;
			}
		}

		if (pset != null) {
			// Each child is a ManagedObjectReference; its text is the task ID that retrieveObject
			// fetches.
			List<Element> taskManagerList = pset.getChildren();
			if (!taskManagerList.isEmpty()) {
				final List<Element> tasks = new ArrayList<Element>();
				Iterator it = taskManagerList.iterator();
				try {
					while (it.hasNext()) {
						Element managedObjectReference = (Element) it.next();
						tasks.add(VMwareAPI.propSetValue("info", VMwareAPI.elementForName(vmware.retrieveObject(managedObjectReference.getValue(), "Task"), "returnval")));
					}
				} catch (Exception e) {
					Log.e("Vmware", Log.getStackTraceString(e));
				}

				runOnUiThread(new Runnable() {
					public void run() {
						// A new list replaces the old one, so tasks from an earlier load are not
						// added twice.
						taskAdapter.setList(new ArrayList<Element>());
						for (Element task : tasks)
							taskAdapter.addTask(task);
						taskAdapter.sort();
						showTaskViews();
					}
				});
			}
		}
		// This is posted after the runnable above, so the UI queue runs it second and it sees the
		// list just set. It hides the task views whenever the adapter holds no task.
		runOnUiThread(new Runnable() {
			public void run() {
				List<Element> renderList = taskAdapter.getList();
				if (renderList != null && !renderList.isEmpty()) {
					taskAdapter.sort();
				} else {
					hideTaskViews();
				}
			}
		});
	}


	/**
	 * Opens the health screen with the current host element and API object.
	 */
	public void showHostHealth(View v) {
		{
			Intent intent = new Intent(this, HostHealthActivity.class);
			intent.putExtra("host", hostSystem);
			intent.putExtra("vmware", vmware);
			startActivity(intent);
		}
	}

	/**
	 * Runs only with an active subscription. After the shutdown request and the audit entry, it
	 * drops the scanner and hides the connect button, because the probe results belong to a host
	 * that is going down. It then reloads the host. A standalone server ends the activity with a
	 * message; under vCenter it calls forceRefresh.
	 */
	public void shutdown() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Shutting down host...", true);

			//start background process to shutdown host
			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						// The ID is read from hostSystem when the thread runs, not when the user
						// confirmed.
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.shutdownHost(hostid, true);
						AuditLog.logAction("Shutdown Host", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);
						scanner = null;

						runOnUiThread(new Runnable() {
							public void run() {
								connectButton.setVisibility(View.GONE);
							}
						});

						hideStatus();
						loadHostSystem(hostid);

						if (!vmware.isVCenter) {
							showMessageAndFinish("Host is being shutdown!");
						} else
							forceRefresh();
					} catch (VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}


	/**
	 * Works like shutdown. It drops the scanner and connect button, then calls forceRefresh
	 * instead of reloading the host directly.
	 */
	public void reboot() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Rebooting...", true);

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.rebootHostSystem(hostid);
						AuditLog.logAction("Rebooted Host", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);
						scanner = null;

						runOnUiThread(new Runnable() {
							public void run() {
								connectButton.setVisibility(View.GONE);
							}
						});

						hideStatus();
						forceRefresh();
					}
					catch(VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Reloading the host afterwards rebuilds the state text and the menu for the disconnected
	 * state.
	 */
	public void disconnect() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Disconnecting host...", true);

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.disconnectHost(hostid);
						AuditLog.logAction("Disconnected Host", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);

						hideStatus();
						loadHostSystem(hostid);
					} catch (VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Called from updateUI's background lambda for the first datastore reference.
	 */
	private void loadDatastoreFor(String ID) {
		loadDatastore(ID);
	}

	/**
	 * Reloading afterwards shows the new connection state and rebuilds the menu from it.
	 */
	public void reconnect() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Reconnecting host...", true);

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.reconnectHost(hostid);
						AuditLog.logAction("Reconnected Host", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);

						hideStatus();
						loadHostSystem(hostid);
					}
					catch(VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * After the request and forceRefresh, it walks the VM references in the current hostSystem and
	 * fetches each VM's runtime.powerState. At the first VM that is "poweredOn" it hides the
	 * status and warns that the mode change is waiting for the VMs, and stops checking the others.
	 * If no VM is powered on, it just hides the status.
	 */
	public void enterMaintenance() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Entering maintenance mode...", true);

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.enterMaintenanceMode(hostid);
						AuditLog.logAction("Entered Maintenance Mode", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);

						forceRefresh();

						// The same variable is reused for each VM's power-state property inside
						// the loop.
						Element property = VMwareAPI.propSetValue("vm", hostSystem);
						Element[] vms = VMwareAPI.elementsForName(property, "ManagedObjectReference");

                        for (Element vm : vms) {
                            property = VMwareAPI.propSetValue("runtime.powerState", VMwareAPI.elementForName(vmware.retrieveVirtualMachine(vm.getText(), false), "returnval"));
                            if (property.getText().equals("poweredOn")) {
                                hideStatus();
                                runOnUiThread(new Runnable() {
                                    public void run() {
                                        AlertDialog dialog = new AlertDialog.Builder(HostActivity.this).setMessage("There are one or more powered on virtual machines on this host. The requested operation will proceed once all virtual machines are powered off or migrated to another host.").setPositiveButton("OK", null).show();
                                    }
                                });
                                return;
                            }
                        }

						hideStatus();
					}
					catch(VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * The menu offers this without a confirmation dialog.
	 */
	public void exitMaintenance() {
		if(ITmanUtils.ensureSubscribed()) {
			showStatus("Exiting maintenance mode...", true);

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					try {
						String hostid = VMwareAPI.valueForName(hostSystem, "obj");
						vmware.exitMaintenanceMode(hostid);
						AuditLog.logAction("Exited Maintenance Mode", vmware.serverInfo.getStringProperty("hostname"), "VMware", vmware.serverInfo);

						hideStatus();

						forceRefresh();
					}
					catch(VMwareException e) {
						showMessageAndFinish(e.getMessage());
					}
				}
			});
		}
	}

	/**
	 * Used as a method reference for the services dialog's CANCEL button.
	 */
	private static void cancelDialog(DialogInterface dialog, int id) {
		dialog.cancel();
	}

	/**
	 * A confirmed reconnect goes through reconnectOnConfirm to reconnect(). This positive button
	 * is green, while the destructive confirmations below use red.
	 */
	public void confirmConnect() {
		AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage("Reconnecting a host will override any resource management changes that were made directly on the host while it was disconnected. To keep these changes, remove host from the inventory and add it again.\n\nReconnect host?")
				.setPositiveButton("RECONNECT", this::reconnectOnConfirm)
				.setNegativeButton("CANCEL", null)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(ContextCompat.getColor(this, R.color.garnelia_green));
	}

	public void confirmDisconnect() {
		AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage("Are you sure you want to disconnect the selected host?")
				.setPositiveButton("DISCONNECT", this::disconnectOnConfirm)
				.setNegativeButton("CANCEL", null)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * The positive button reads "SAVE" and starts enterMaintenance directly.
	 */
	public void confirmEnterMaintenance() {
		AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage("Are you sure you want to put this host in maintenance mode?")
				.setPositiveButton("SAVE", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						enterMaintenance();
					}
				})
				.setNegativeButton("CANCEL", null)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * The warning text changes when the host is not in maintenance mode; either way a confirm
	 * starts reboot().
	 */
	public void confirmReboot() {
		Element summary = VMwareAPI.propSetValue("summary", hostSystem);
		Element runtime = VMwareAPI.elementForName(summary, "runtime");
		boolean inMaintenance = VMwareAPI.valueForName(runtime, "inMaintenanceMode").equals("true");


		AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage(inMaintenance ? "Are you sure you want to reboot the selected host?" : "This host is not in maintenance mode. Are you sure you want to reboot the selected host?")
				.setPositiveButton("REBOOT", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						reboot();
					}
				})
				.setNegativeButton("CANCEL", null)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * Like confirmReboot, but confirming goes through shutdownOnConfirm to shutdown().
	 */
	public void confirmShutDown() {
		Element summary = VMwareAPI.propSetValue("summary", hostSystem);
		Element runtime = VMwareAPI.elementForName(summary, "runtime");
		boolean inMaintenance = VMwareAPI.valueForName(runtime, "inMaintenanceMode").equals("true");
		String connectionState = VMwareAPI.valueForName(runtime, "connectionState");

		AlertDialog dialog = new android.app.AlertDialog.Builder(this)
				.setMessage(inMaintenance ? "Are you sure you want to shutdown the selected host?" : "This host is not in maintenance mode. Are you sure you want to shutdown the selected host?")
				.setPositiveButton("SHUTDOWN", this::shutdownOnConfirm)
				.setNegativeButton("CANCEL", null)
				.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * These three adapt the DialogInterface.OnClickListener signature so the dialogs can use
	 * method references; the dialog and id are ignored.
	 */
	void reconnectOnConfirm(DialogInterface dialog, int id) {
		reconnect();
	}

	private void disconnectOnConfirm(DialogInterface dialog, int id) {
		disconnect();
	}

	void shutdownOnConfirm(DialogInterface dialog, int id) {
		shutdown();
	}

	/**
	 * Blocking; call it off the UI thread. updateUI is posted before checkRecentTasks runs, so the
	 * host details appear without waiting for the task fetches. A VMwareException shows its
	 * message and finishes the activity.
	 */
	private void loadHostSystem(String hostID) {
		try {
			Element hostSystemElement = vmware.retrieveHostSystem(hostID);
			this.hostSystem = VMwareAPI.elementForName(hostSystemElement, "returnval");

			runOnUiThread(new Runnable() {
				public void run() {
					updateUI();
				}
			});

			checkRecentTasks();
		}
		catch(VMwareException e) {
			showMessageAndFinish(e.getMessage());
			return;
		}
	}

	/**
	 * Used space is capacity minus free space. The percentage is worked out in long arithmetic
	 * before the int cast: 500 GiB capacity and 125 GiB free give 375 GiB used and a bar at 75.
	 * The capacity > 0 check prevents dividing by zero when the summary has no capacity.
	 */
	public void loadDatastore(String ID) {
		try {
			Element element = vmware.retrieveDatastore(ID, false);
			Element returnval = VMwareAPI.elementForName(element, "returnval");
			Element summary = VMwareAPI.propSetValue("summary", returnval);

			long capacity = ITmanUtils.parseLong(VMwareAPI.valueForName(summary, "capacity"));
			long free = ITmanUtils.parseLong(VMwareAPI.valueForName(summary, "freeSpace"));
			long used = capacity - free;

			setText(R.id.textStorageUsed, "Storage Used: " + VMwareAPI.formatMem(used));
			setText(R.id.textStorageFree, "Free: " + VMwareAPI.formatMem(free));

			if(capacity > 0)
				updateProgressBar((ProgressBar)findViewById(R.id.progressStorage), (int)(used * 100 / capacity));
		}
		catch(VMwareException e) {
			showMessageAndFinish(e.getMessage());
			return;
		}
	}

	/**
	 * Needs scanner to be non-null; the connect button it serves appears only after hostUpdated.
	 * With one service it picks vnc, then rdp or windows (as "rdp"), then telnet, then ssh, and
	 * does nothing for any other type. With several services it opens a list dialog whose rows
	 * come from ServicesListAdapter.
	 */
	public void showFoundServices(View view) {
		if(scanner.hasFoundAnyService()) {
			if(scanner.countFoundServices() == 1) {
				String type = scanner.has("vnc") ? "vnc" : ((scanner.has("rdp") || scanner.has("windows")) ? "rdp" : (scanner.has("telnet") ? "telnet" : ((scanner.has("ssh") ? "ssh" : null))));
				if(type != null)
					HostScanner.gotoServiceView(this, type, scanner.remoteIP, vmware.serverInfo.getStringProperty("Agent", null));
			} else {
				ListView serviceListView = new ListView(this);
				serviceListView.setAdapter(new ServicesListAdapter(this));

				final AlertDialog dialog = new android.app.AlertDialog.Builder(this)
						.setNegativeButton("CANCEL", HostActivity::cancelDialog)
						.setView(serviceListView)
						.show();
				dialog.show();

				// Positions match scanner.getFoundServices(), the same list the adapter draws its
				// rows from.
				serviceListView.setOnItemClickListener(((parent, itemView, position, id) -> {
					dialog.cancel();
					HostScanner.gotoServiceView(HostActivity.this, (String)scanner.getFoundServices().get(position), scanner.remoteIP, vmware.serverInfo.getStringProperty("Agent", null));

				}));
			}
		}

	}

	public void showDatastores(View v) {
		if(hostSystem != null) {
			Intent intent = new Intent(this, DatastoresActivity.class);
			intent.putExtra("host", hostSystem);
			intent.putExtra("vmware", vmware);
			startActivity(intent);
		}
	}

	/**
	 * Passes the VM reference IDs as a String array. A host with three VMs yields three IDs for
	 * VirtualMachinesActivity to load.
	 */
	public void showVirtualMachines(View v) {
		if(hostSystem != null) {
			Element property = VMwareAPI.propSetValue("vm", hostSystem);
			Element[] vms = VMwareAPI.elementsForName(property, "ManagedObjectReference");
			String[] list = new String[vms.length];
			for(int i = 0; i < list.length; ++i)
				list[i] = vms[i].getText();

			Intent intent = new Intent(this, VirtualMachinesActivity.class);
			intent.putExtra("vmlist", list);
			intent.putExtra("vmware", vmware);
			startActivity(intent);
		}
	}

	@Override
	public void hostUpdated(String host, HostScanner scanner) {
		if(scanner.hasFoundAnyService()) {

			String service = "Open Console";
			int resid = R.drawable.vmware_console;

			if(scanner.countFoundServices() == 1) {
				if(scanner.has("vnc")) {
					service = "Connect with VNC";
					resid = R.drawable.services_vnc;
				}

				else if(scanner.has("rdp")) {
					service = "Connect with Windows RDP";
					resid = R.drawable.services_rdp;
				}

				else if(scanner.has("ssh")) {
					service = "Connect with SSH";
					resid = R.drawable.services_ssh;
				}

				else if(scanner.has("telnet")) {
					service = "Connect with Telnet";
					resid = R.drawable.services_telnet;
				}
			}

			final CharSequence finalService = service;
			final int finalResid = resid;

			runOnUiThread(new Runnable() {
				public void run() {
					connectButton.setCompoundDrawablesWithIntrinsicBounds(finalResid, 0, 0, 0);
					connectButton.setText(finalService);
					connectButton.setVisibility(View.VISIBLE);
				}
			});
		}
	}


	/**
	 * Runs on the UI thread, posted by loadHostSystem. It does nothing until hostSystem is set.
	 * Each pass clears the alarm rows and rebuilds them, and fills the fields according to the
	 * name of each propSet entry.
	 */
	public void updateUI() {
		if(hostSystem == null)
			return;

		// The menu is rebuilt from the newly loaded runtime state.
		invalidateOptionsMenu();

		Element pset;
		Element[] more;

		Element[] propSetList = VMwareAPI.elementsForName(hostSystem, "propSet");

		boolean setAlarms = false;
		alarms = new ArrayList<Element>();
		alarmList.removeAllViews();

        for (Element propSet : propSetList) {

            String name = VMwareAPI.valueForName(propSet, "name");
            switch (name) {
                case "datastore":
                    pset = VMwareAPI.elementForName(propSet, "val");
                    more = VMwareAPI.elementsForName(pset, "ManagedObjectReference");
                    if (more != null) {
                        setText(R.id.textStorage, more.length + " Datastore(s)");

                        String id = VMwareAPI.valueForName(pset, "ManagedObjectReference");
                        // Only the first datastore's usage is loaded; the label above counts all
                        // of them.
                        ITmanUtils.runInBackground(() -> loadDatastoreFor(id));
                    }

                    break;

                case "summary":
                    pset = VMwareAPI.elementForName(propSet, "val");
                    Element quickStats = VMwareAPI.elementForName(pset, "quickStats");
                    Element config = VMwareAPI.elementForName(pset, "config");
                    Element product = VMwareAPI.elementForName(config, "product");
                    String s = VMwareAPI.valueForName(product, "fullName");
                    setText(R.id.textVersion, s);
                    s = VMwareAPI.valueForName(quickStats, "uptime");
                    s = ITmanUtils.formatUptime(s);
                    setText(R.id.textUptime, s);

                    Element runtime = VMwareAPI.elementForName(pset, "runtime");
                    boolean maintenanceMode = VMwareAPI.valueForName(runtime, "inMaintenanceMode").equals("true");
                    String state = VMwareAPI.valueForName(runtime, "connectionState");
                    TextView stateView = (TextView) findViewById(R.id.textState);

                    switch (state) {
                        case "connected":
                            stateView.setText(maintenanceMode ? "Maintenance Mode" : "Connected");
                            break;
                        case "notResponding":
                            stateView.setText("Not responding");
                            break;
                        case "disconnected":
                            stateView.setText("Disconnected");
                            break;
                        default:
                            stateView.setText(state);
                            break;
                    }


                    Element hardware = VMwareAPI.elementForName(pset, "hardware");
                    // overallCpuUsage and cpuMhz are both in MHz. Total is cpuMhz times cores:
                    // 2400 MHz × 8 cores = 19200, and a usage of 4800 gives a 25% bar.
                    int cpuCoresUsed = ITmanUtils.parseInt(VMwareAPI.valueForName(quickStats, "overallCpuUsage"));
                    int cpuMHz = ITmanUtils.parseInt(VMwareAPI.valueForName(hardware, "cpuMhz"));
                    int numCpuPkgs = ITmanUtils.parseInt(VMwareAPI.valueForName(hardware, "numCpuPkgs"));
                    int numCpuCores = ITmanUtils.parseInt(VMwareAPI.valueForName(hardware, "numCpuCores"));
                    int cpuTotal = (cpuMHz * numCpuCores);
                    int cpuFree = cpuTotal - cpuCoresUsed;
                    setText(R.id.textCPUUsed, "CPU Used: " + ITmanUtils.formatCPU(cpuCoresUsed));
                    setText(R.id.textCPUFree, "Free: " + ITmanUtils.formatCPU(cpuFree));
                    ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressCPU);
                    if (cpuTotal > 0)
                        updateProgressBar(progressBar, cpuCoresUsed * 100 / cpuTotal);

                    // overallMemoryUsage is in MB and is converted to bytes to match memorySize.
                    // 2048 MB becomes 2147483648 bytes, which against 8589934592 total gives 25%.
                    // The float is multiplied by 1024 and cast, then multiplied by 1024 again as a
                    // long.
                    long memoryUsed = (long) (ITmanUtils.parseFloat(VMwareAPI.valueForName(quickStats, "overallMemoryUsage")) * 1024) * 1024;
                    long memoryTotal = ITmanUtils.parseLong(VMwareAPI.valueForName(hardware, "memorySize"));
                    setText(R.id.textMemUsed, "Mem Used: " + VMwareAPI.formatMem(memoryUsed));
                    setText(R.id.textMemFree, "Free: " + VMwareAPI.formatMem(memoryTotal - memoryUsed));
                    progressBar = (ProgressBar) findViewById(R.id.progressMem);
                    if (memoryTotal > 0)
                        updateProgressBar(progressBar, (int) (memoryUsed * 100 / memoryTotal));

                    setText(R.id.textModel, VMwareAPI.valueForName(hardware, "vendor") + " " + VMwareAPI.valueForName(hardware, "model"));
                    setText(R.id.textProcessor, VMwareAPI.valueForName(hardware, "cpuModel"));
                    setText(R.id.textNumProcessors, VMwareAPI.valueForName(hardware, "numCpuCores"));
                    setText(R.id.textNICs, VMwareAPI.valueForName(hardware, "numNics"));


                    setText(R.id.textCPU, numCpuPkgs + " CPU(s); " + numCpuCores + " cores @ " + cpuMHz + " MHz");
                    setText(R.id.textMemory, VMwareAPI.formatMem(memoryUsed) + " / " + VMwareAPI.formatMem(memoryTotal));

                    String remoteHost = VMwareAPI.valueForName(config, "name");
                    setText(R.id.textNetworking, remoteHost);
                    // The scanner is built on the first pass only. A new probe starts whenever the
                    // previous one is no longer running.
                    if (scanner == null) {
                        scanner = new HostScanner(this, remoteHost, vmware.serverInfo.getStringProperty("Agent", null));
                        scanner.commaSeperatedListOfServicesToIgnore = serviceIgnoreList;
                    }
                    if (!scanner.isRunning())
                        scanner.startProbe();


                    ImageView imageView = (ImageView) findViewById(R.id.imageVendor);
                    // Matching is by substring on the lower-cased vendor. Any other vendor breaks
                    // out of the case and leaves the image visible with whatever resource it
                    // already had.
                    String manufacturer = VMwareAPI.valueForName(hardware, "vendor").toLowerCase();
                    int resid = -1;
                    imageView.setVisibility(View.VISIBLE);
                    if (manufacturer.contains("hp") || manufacturer.contains("hewlett-packard"))
                        resid = R.drawable.vmware_vendor_hp;
                    else if (manufacturer.contains("dell"))
                        resid = R.drawable.vmware_vendor_dell;
                    else if (manufacturer.contains("ibm"))
                        resid = R.drawable.vmware_vendor_ibm;
                    else if (manufacturer.contains("fujitsu"))
                        resid = R.drawable.vmware_vendor_fujitsu;
                    else
                        break;

                    imageView.setImageResource(resid);
                    break;

                case "vm":
                    pset = VMwareAPI.elementForName(propSet, "val");
                    more = VMwareAPI.elementsForName(pset, "ManagedObjectReference");
                    if (more != null)
                        setText(R.id.buttonVirtualMachines, "<b>Virtual Machines:</b> " + more.length);
                    break;

                case "name":
                    String hostName = VMwareAPI.valueForName(propSet, "val");
                    TextView view = (TextView) findViewById(R.id.textVMHostName);
                    view.setText(hostName);


                    break;

                case "triggeredAlarmState":
                    Element alarmSet = VMwareAPI.elementForName(propSet, "val");
                    Element[] alarmStates = VMwareAPI.elementsForName(alarmSet, "AlarmState");
                    for (Element alarm : alarmStates) {
                        String status = VMwareAPI.valueForName(alarm, "overallStatus");
                        // Only red and yellow states get rows. The row index passed is the
                        // position the alarm was just added at.
                        if (status.equalsIgnoreCase("red") || status.equalsIgnoreCase("yellow")) {
                            alarms.add(alarm);
                            alarmList.addView(getAlarmRow(alarms.size() - 1, alarmList));
                            setAlarms = true;
                        }
                    }
                    break;
            }
        }


		// With no alarm rows, the details cache is dropped as well as the list.
		if(setAlarms)
			alarmList.setVisibility(View.VISIBLE);
		else {
			alarmList.setVisibility(View.GONE);
			alarms = new ArrayList<Element>();
			alarmDetails = new HashMap<String, Element>();
		}
	}


	/**
	 * Reads the scanner's found services live, so its rows follow the order showFoundServices uses
	 * for item clicks. Types match case-insensitively, and any unknown type is shown as "Open
	 * Console" with the console icon.
	 */
	public class ServicesListAdapter extends BaseAdapter {
		private final Context context;

		public ServicesListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return scanner.countFoundServices();
		}

		@Override
		public Object getItem(int position) {
			return scanner.getFoundServices().get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled row is reused and only its title and icon are replaced.
			if(convertView == null) {
				LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = layoutInflater.inflate(R.layout.row_connect_service, parent, false);
			}

			if(scanner.getFoundServices().size() > position && scanner.getFoundServices().get(position) != null) {
				ImageView imageView = (ImageView)convertView.findViewById(R.id.textServiceRowImage);
				TextView titleView = (TextView)convertView.findViewById(R.id.textServiceRowName);
				String title = null;
				String service = (String)scanner.getFoundServices().get(position);

				if(service.equalsIgnoreCase("vnc"))
					title = "Connect with VNC";
				else if(service.equalsIgnoreCase("rdp"))
					title = "Connect with Windows RDP";
				else if(service.equalsIgnoreCase("ssh"))
					title = "Connect with SSH";
				else if(service.equalsIgnoreCase("telnet"))
					title = "Connect with Telnet";
				else
					title = "Open Console";

				if(titleView != null)
					titleView.setText(title);

				if(imageView != null) {
					int res = 0;
					if(service.equalsIgnoreCase("vnc"))
						res = R.drawable.services_vnc;
					else if(service.equalsIgnoreCase("rdp"))
						res = R.drawable.services_rdp;
					else if(service.equalsIgnoreCase("ssh"))
						res = R.drawable.services_ssh;
					else if(service.equalsIgnoreCase("telnet"))
						res = R.drawable.services_telnet;
					else
						res = R.drawable.vmware_console;

					imageView.setImageResource(res);
				}
			}

			return convertView;
		}
	}
}
