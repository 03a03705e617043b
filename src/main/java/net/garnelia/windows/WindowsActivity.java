/*
 * Shows a control screen for one Windows server and decides which tool buttons to offer from what
 * it finds on that server. On creation it starts background probes of port 135, the RDP or gateway
 * port, port 5985 and port 389. Each probe sets a flag, and updateUI, run on the UI thread, turns
 * those flags into button visibility. When port 5985 answers, the user picks credentials from the
 * keychain, a WindowsAPI is built, and the server's service list is scanned for roles that reveal
 * more buttons. Tool buttons check a subscription tier and, for most, a working WinRM login before
 * they open that tool's activity with the shared WindowsAPI.
 */
package net.garnelia.windows;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.util.Calendar;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.activedirectory.ADListActivity;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.services.Service;
import net.garnelia.sql.sqlserver.SqlInstancesActivity;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.dhcp.DHCPManagerActivity;
import net.garnelia.windows.dns.DNSManagerActivity;
import net.garnelia.windows.eventlogs.WindowsEventLogsActivity;
import net.garnelia.windows.exchange.ExchangeActivity;
import net.garnelia.windows.fileexplorer.WindowsFileExplorerActivity;
import net.garnelia.windows.hyperv.HyperVActivity;
import net.garnelia.windows.localusers.LocalUsersAndGroups;
import net.garnelia.windows.printers.PrintersActivity;
import net.garnelia.windows.rds.RDSActivity;
import net.garnelia.windows.services.WindowsServicesActivity;
import net.garnelia.windows.shares.SharedFoldersActivity;
import net.garnelia.windows.taskmanager.WindowsTasksActivity;
import net.garnelia.windows.taskscheduler.TaskSchedulerActivity;
import net.garnelia.windows.updates.WindowsUpdatesActivity;
import net.garnelia.windows.wsus.WSUSActivity;
import net.garnelia.windows.xenapp.XenAppActivity;

public class WindowsActivity extends BaseActivity {
	/**
	 * Server record passed in by the caller; testAuth and the Powershell launcher read the login,
	 * password and domain session properties that the keychain callback writes into it.
	 */
	private Service serverInfo;
	/**
	 * Built only in testAuth; until a WinRM login has worked it stays null, and the screens opened
	 * from here receive it as an intent extra.
	 */
	private WindowsAPI windowsAPI;
	/**
	 * Counts how many of the three probes that call done() have finished (WMI, RDP, WinRM); the
	 * LDAP probe does not count.
	 */
	int doneCount = 0;
	private boolean foundLDAP = false;
	private boolean foundActiveDirectory = false;
	private boolean foundRDP = false;
	private boolean foundWinRM = false;
	private boolean foundWMI = false;
	private boolean foundHyperV = false;
	private boolean foundDNS = false;
	private boolean foundDHCP = false;
	private boolean foundXenApp = false;
	private boolean foundRDS = false;
	private boolean foundWSUS = false;
	private boolean foundExchange = false;
	private boolean foundSqlServer = false;
	/**
	 * True when the chosen keychain entry is new; testAuth saves that entry after the first
	 * successful login and then clears this flag, so it is saved once.
	 */
	private boolean saveKeychain = false;
	private JsonObject keychainItem;
	/**
	 * Service list returned by WindowsAPI.loadServices at login, or null before that; openServices
	 * passes it on as JSON text.
	 */
	private JsonArray services = null;
	/**
	 * Set only after loadServices succeeds and cleared on any login failure; requireWinRM reads it
	 * to decide whether to show the login prompt again.
	 */
	private boolean winRMLoginSuccess = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_windows);

		serverInfo = (Service) getIntent().getSerializableExtra("serverInfo");
		// Uses the "name" property as the title and falls back to "hostname" when there is no
		// name.
		setTitle(serverInfo.getStringProperty("name", serverInfo.getStringProperty("hostname")));

		// The loading status stays up until done() or testAuth hides it, or the screen closes.
		showStatus(getString(R.string.loading), true);
		// Runs once with every flag false, so every tool button starts hidden until the probes
		// report.
		updateUI();

		detect();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(Menu.NONE, R.id.action_shutdown, Menu.NONE, "SHUTDOWN").setIcon(R.drawable.action_power).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		// Both items go to the action bar when there is room; the order value 1 places RESTART
		// after SHUTDOWN.
		menu.add(Menu.NONE, R.id.action_restart, 1, "RESTART").setIcon(R.drawable.action_restart).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
	    return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case R.id.action_shutdown:
	        shutdown();
	        break;
	    case R.id.action_restart:
	        reboot();
	        break;
	    // The Up arrow just closes this screen.
	    case android.R.id.home:
	        finish();
	        break;
	    default:
	        return super.onOptionsItemSelected(item);
	    }

	    return true;
	}

	/**
	 * Starts four probes that each run in the background and finish in any order; only the WMI,
	 * RDP and WinRM probes report through done().
	 */
	public void detect() {
		detectWMI();
		detectRDP();
		detectWinRM();
		detectLDAP();
	}

	/**
	 * Probes port 389 through the server's Agent; the result only affects whether the Active
	 * Directory button is shown, so it refreshes the UI directly and is not counted by done().
	 */
	public void detectLDAP() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				foundLDAP = ITmanUtils.probePort(serverInfo.getStringProperty("Agent"), serverInfo.getStringProperty("hostname"), 389);
				runOnUiThread(new Runnable() {
					public void run() {
						updateUI();
					}
				});
			}
		});
	}

	public void detectRDP() {
		ITmanUtils.runInBackground(1000, new Runnable() {
			public void run() {
				// A port property of 0 (unset) falls back to 3389.
				int port = (serverInfo.getIntProperty("port")!=0)?serverInfo.getIntProperty("port"):3389;

				// With a gateway, the gateway is probed instead of the server. For "gw:8443" the
				// host becomes "gw" and the port 8443; for plain "gw" the split gives one part, so
				// the port defaults to "443".
				if (serverInfo.getBooleanProperty("useGateway", false)) {
					String gateway = serverInfo.getStringProperty("gatewayHostname", "");
					String hostname = gateway.split(":")[0];
					gateway = gateway.split(":").length==2?gateway.split(":")[1]:"443";
					int gatewayPort = ITmanUtils.parseInt(gateway);
					foundRDP = ITmanUtils.probePort(serverInfo.getStringProperty("Agent"), hostname, gatewayPort);
				} else {
					foundRDP = ITmanUtils.probePort(serverInfo.getStringProperty("Agent"), serverInfo.getStringProperty("hostname"), port);
				}

				done();
			}
		});
	}

	public void detectWMI() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				// Port 135 is what foundWMI records; along with foundWinRM it decides whether the
				// general tool buttons appear.
				foundWMI = ITmanUtils.probePort(serverInfo.getStringProperty("Agent"), serverInfo.getStringProperty("hostname"), 135);
				done();
			}
		});
	}

	public void detectWinRM() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				// Port 5985 being open is what counts as WinRM present; a login is asked for
				// straight away, and done() then runs without waiting for that login.
				foundWinRM = ITmanUtils.probePort(serverInfo.getStringProperty("Agent"), serverInfo.getStringProperty("hostname"), 5985);
				if (foundWinRM) {
					showLoginScreen();
				}
				done();
			}
		});
	}

	/**
	 * Called once by each of the three counted probes. The count is taken under a lock on this, so
	 * exactly one caller sees 3 and makes the final decision. If nothing answered, the screen
	 * closes with a message. If WinRM is missing but RDP or WMI answered, the loading status is
	 * hidden here. When WinRM was found, the status stays up because testAuth hides it after
	 * login.
	 */
	public void done() {
		// The UI refresh is posted for every probe, so buttons appear as soon as each probe
		// finishes instead of waiting for all three.
		runOnUiThread(new Runnable() {
			public void run() {
				updateUI();
			}
		});

		int count;
		synchronized (this) {
			count = ++doneCount;
		}
		System.out.println("done:" + count);

		if (count==3) {
			if (!foundWinRM && !foundRDP && !foundWMI) {
				showMessageAndFinish("No services detected, please ensure the address is correct and the server is running!");
			} else if (!foundWinRM) {
				hideStatus();
			}
		}
	}

	public void showLoginScreen() {
		// Asks the keychain for login, password and domain, with only the password treated as
		// secret; cancelling does nothing, which leaves winRMLoginSuccess false.
		Keychain.showLogin(this, serverInfo, new String[]{ "password" }, new String[]{ "login", "password", "domain" }, new Keychain.KeychainListener() {
			public void onCancel() {

			}

			public void onSelected(JsonObject keychainItem, boolean isNewName) {
				WindowsActivity.this.keychainItem = keychainItem;
				WindowsActivity.this.saveKeychain = isNewName;

				// Copies only the fields the keychain entry holds into session properties, so a
				// missing domain leaves any earlier session domain in place.
				if (keychainItem.has("login")) {
					serverInfo.setSessionProperty("login", keychainItem.get("login").getAsString());
				}
				if (keychainItem.has("password")) {
					serverInfo.setSessionProperty("password", keychainItem.get("password").getAsString());
				}
				if (keychainItem.has("domain")) {
					serverInfo.setSessionProperty("domain", keychainItem.get("domain").getAsString());
				}

				testAuth();
			}
		});
	}

	public void testAuth() {
		// The status set here is hidden only on success; on failure an error message is shown
		// instead.
		showStatus("Logging in...", true);

		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					windowsAPI = new WindowsAPI(serverInfo);
					// Loading the service list doubles as the credential check; any exception here
					// means the login failed.
					services = windowsAPI.loadServices();
					winRMLoginSuccess = true;
					ITmanUtils.log("got services list");
					// Typed credentials the user ticked to save are kept once they have worked.
					if (saveKeychain) {
						saveKeychain = false;
						Keychain.saveToKeychain(keychainItem, serverInfo);
					}

					// Each service Name turns on one role flag. DHCP counts only when its State is
					// "Running"; every other role counts regardless of state.
					for (int i=0;i<services.size();i++) {
						JsonObject service = services.get(i).getAsJsonObject();

						switch (service.get("Name").getAsString()) {
						case "vmms":
							foundHyperV = true;
							break;

						case "DHCPServer":
							if (service.get("State").getAsString().equals("Running")) {
								foundDHCP = true;
							}
							break;

						case "DNS":
							foundDNS = true;
							break;

						case "MSExchangeIS":
							foundExchange = true;
							break;

						case "NTDS":
							foundActiveDirectory = true;
							break;

						case "RDMS":
							foundRDS = true;
							break;

						case "CitrixBrokerService":
							foundXenApp = true;
							break;

						case "WsusService":
							foundWSUS = true;
							break;

						case "MSSQLSERVER":
							foundSqlServer = true;
							break;
						}
						// Any service name starting with "MSSQL" sets the SQL Server flag, so
						// MSSQLSERVER is caught by both checks and other names with that prefix
						// are caught here.
						if (service.get("Name").getAsString().startsWith("MSSQL")) {
							foundSqlServer = true;
						}
					}

					runOnUiThread(new Runnable() {
						public void run() {
							updateUI();
						}
					});

					hideStatus();
				} catch (Exception e) {
					// All WinRM sessions are cleared so the next attempt starts without leftover
					// session state.
					winRMLoginSuccess = false;
					WinRM.cleanAllSessions();
					e.printStackTrace();

					// String.valueOf turns a null message into "null", so the contains check
					// cannot throw; a message with "401" gets the invalid-credentials text and any
					// other message is shown as it is.
					if (String.valueOf(e.getMessage()).contains("401")) {
						String message = e.toString();
						if (message == null || message.equals("null")) message = "";
						showMessage(getString(R.string.windows_invalid_credential_msg, message));
					} else {
						showMessage(e.getMessage());
					}
				}
			}
		});
	}

	/**
	 * Needs tier 20 and a working WinRM login. REBOOT restarts at once after a subscription check.
	 * SCHEDULE opens a date picker and then a time picker, which starts at the current time in
	 * 12-hour mode, and passes false to scheduleShutdown, meaning reboot.
	 */
	public void reboot() {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Are you sure you want to reboot this Windows server?").setPositiveButton("REBOOT", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				System.out.println("ID: "+id);
				if (ITmanUtils.ensureSubscribed()){
					sendShutdown(true);
				}
			}
		}).setNegativeButton("SCHEDULE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final Calendar today = Calendar.getInstance();
				DatePickerDialog datePicker = new DatePickerDialog(WindowsActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, final int year, final int month, final int day) {
						TimePickerDialog timePicker = new TimePickerDialog(WindowsActivity.this, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, final int hour, final int minute) {
								scheduleShutdown(false, year, month, day, hour, minute);
							}
						}, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), false);
						timePicker.show();
					}
				}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				datePicker.show();
			}
		}).setNeutralButton("CANCEL", null).show();
		// The button can only be recoloured after show(), because the dialog creates its buttons
		// when it is shown.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * Same flow as reboot, except that the immediate action passes false (shut down) to
	 * sendShutdown and the scheduled one passes true to scheduleShutdown.
	 */
	public void shutdown() {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Are you sure you want to shutdown this Windows server?").setPositiveButton("SHUTDOWN", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				System.out.println("ID: "+id);
				if (ITmanUtils.ensureSubscribed()){
					sendShutdown(false);
				}
			}
		}).setNegativeButton("SCHEDULE", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				final Calendar today = Calendar.getInstance();
				DatePickerDialog datePicker = new DatePickerDialog(WindowsActivity.this, new DatePickerDialog.OnDateSetListener() {
					public void onDateSet(DatePicker view, final int year, final int month, final int day) {
						TimePickerDialog timePicker = new TimePickerDialog(WindowsActivity.this, new TimePickerDialog.OnTimeSetListener() {
							public void onTimeSet(TimePicker view, final int hour, final int minute) {
								scheduleShutdown(true, year, month, day, hour, minute);
							}
						}, today.get(Calendar.HOUR_OF_DAY), today.get(Calendar.MINUTE), false);
						timePicker.show();
					}
				}, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH));
				datePicker.show();
			}
		}).setNeutralButton("CANCEL", null).show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.RED);
	}

	/**
	 * Here restart=true means reboot; scheduleShutdown's flag has the opposite sense, where true
	 * means shut down. "/t 0" sets no delay. On success or failure the screen closes, because the
	 * server is going down.
	 */
	public void sendShutdown(final boolean restart) {
		ITmanUtils.runInBackground(() -> {
			try {
				String command;
				String status;
				if (restart) {
					command = "shutdown /r /t 0";
					status = "Restarting...";
				} else {
					command = "shutdown /s /t 0";
					status = "Sending shutdown...";
				}
				showStatus(status);
				JsonArray response = windowsAPI.sendPowershellCommand(command);
				System.out.println("Response: " + response);

				// The audit entry is written only after sendPowershellCommand returns without an
				// exception.
				AuditLog.logAction((restart?"Rebooted":"Shutdown"), serverInfo.getStringProperty("hostname"), "Windows", serverInfo);
				showMessageAndFinish((restart?"The server has been sent the reboot command!":"The server has been sent the shutdown command!"));
			} catch (Exception e) {
				e.printStackTrace();
				showMessageAndFinish(e);
			}
		});
	}

	/**
	 * Builds a one-time schtasks job, run as System, that executes the immediate shutdown or
	 * restart command at the chosen time; /f lets it replace an existing task with the same name.
	 * Unlike sendShutdown, this keeps the screen open afterwards.
	 */
	public void scheduleShutdown(final boolean shutdown, final int year, final int month, final int day, final int hour, final int minute) {
		ITmanUtils.runInBackground(() -> {
			try {
				showStatus((shutdown?"Sending shutdown...":"Sending reboot..."));
				// DatePicker months count from zero, so 1 is added. With month 2, day 5, hour 9
				// and minute 7 the values become "03", "05", "09" and "07", giving /sd
				// "03/05/<year>" and /st "09:07".
				String monthStr = "" + (month + 1);
				if (month + 1 < 10) monthStr = "0" + monthStr;
				String dayStr = "" + day;
				if (day < 10) dayStr = "0" + dayStr;
				String hourStr = "" + hour;
				if (hour < 10) hourStr = "0" + hourStr;
				String minStr = "" + minute;
				if (minute < 10) minStr = "0" + minStr;

				String shutdownCommand;
				if (shutdown) {
					shutdownCommand = "shutdown /s /t 0";
				} else {
					shutdownCommand = "shutdown /r /t 0";
				}

				// Every value passed to schtasks goes through escapePSArg, because the line is run
				// as a PowerShell command.
				String command = "schtasks /create /sc ONCE /tn "+ WindowsAPI.escapePSArg((shutdown?"garnelia shutdown":"garnelia reboot")) + " /tr "+ WindowsAPI.escapePSArg(shutdownCommand)+ " /sd "+WindowsAPI.escapePSArg(monthStr + "/" +  dayStr + "/" + year)+ " /st "+WindowsAPI.escapePSArg(hourStr + ":" + minStr) + " /ru System /f";
				JsonArray response = windowsAPI.sendPowershellCommand(command);
				System.out.println("Response " + response);

				AuditLog.logAction((shutdown?"Shutdown":"Rebooted"), serverInfo.getStringProperty("hostname"), "Windows", serverInfo);
				showMessage((shutdown?"The server has been sent the shutdown command!":"The server has been sent the reboot command!"));

			} catch (Exception e) {
				e.printStackTrace();
				showMessage("Error shutting down computer: " + e);
			}
		});
	}

	@Override
	public void onCancelStatus() {
		// Cancelling the status leaves this screen open once any of these services was found;
		// otherwise the base class handles the cancel.
		if (foundWinRM || foundActiveDirectory || foundRDP || foundHyperV) {

		} else {
			super.onCancelStatus();
		}
	}

	/**
	 * Must run on the UI thread, because it touches views; the probes and testAuth post it there.
	 * The eleven general tools depend only on WMI or WinRM being found; each role button depends
	 * on its own flag.
	 */
	public void updateUI() {
		findViewById(R.id.buttonXenApp).setVisibility((foundXenApp)?View.VISIBLE:View.GONE);
		if(!(foundWMI || foundWinRM)) {
			findViewById(R.id.buttonEventLogs).setVisibility(View.GONE);
			findViewById(R.id.buttonFileExplorer).setVisibility(View.GONE);
			findViewById(R.id.buttonPowershell).setVisibility(View.GONE);
			findViewById(R.id.buttonPrinters).setVisibility(View.GONE);
			findViewById(R.id.buttonServices).setVisibility(View.GONE);
			findViewById(R.id.buttonSharedFolders).setVisibility(View.GONE);
			findViewById(R.id.buttonSystemInfo).setVisibility(View.GONE);
			findViewById(R.id.buttonTaskManager).setVisibility(View.GONE);
			findViewById(R.id.buttonTaskScheduler).setVisibility(View.GONE);
			findViewById(R.id.buttonWindowsUpdates).setVisibility(View.GONE);
			findViewById(R.id.buttonWindowsSessionManager).setVisibility(View.GONE);
		} else {
			findViewById(R.id.buttonEventLogs).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonFileExplorer).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonPowershell).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonPrinters).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonServices).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSharedFolders).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonSystemInfo).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonTaskManager).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonTaskScheduler).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonWindowsUpdates).setVisibility(View.VISIBLE);
			findViewById(R.id.buttonWindowsSessionManager).setVisibility(View.VISIBLE);
		}
		
		findViewById(R.id.buttonRDS).setVisibility((foundRDS)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonRDP).setVisibility((foundRDP)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonHyperV).setVisibility((foundHyperV)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonDHCP).setVisibility((foundDHCP)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonDNS).setVisibility((foundDNS)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonExchange).setVisibility((foundExchange)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonWSUS).setVisibility((foundWSUS)?View.VISIBLE:View.GONE);
		findViewById(R.id.buttonSqlServer).setVisibility((foundSqlServer)?View.VISIBLE:View.GONE);

		// Active Directory and Local Users are shown as alternatives. The AD button shows when the
		// NTDS service or port 389 was found. Local Users shows only when neither was found and
		// WMI or WinRM was. The early return is what keeps Local Users visible, because every
		// other path falls through to the line that hides it.
		if (foundActiveDirectory || foundLDAP) {
			findViewById(R.id.buttonActiveDirectory).setVisibility(View.VISIBLE);
		} else {
			if (foundWMI || foundWinRM) {
				findViewById(R.id.buttonActiveDirectory).setVisibility(View.GONE);
				findViewById(R.id.buttonLocalUsersAndGroups).setVisibility(View.VISIBLE);
				return;
			} else {
				findViewById(R.id.buttonActiveDirectory).setVisibility(View.GONE);
			}
		}
		findViewById(R.id.buttonLocalUsersAndGroups).setVisibility(View.GONE);
	}

	/**
	 * Checks the port first, then the login. A closed port gives setup advice. An open port
	 * without a successful login reopens the credential prompt, whose success runs testAuth.
	 * Either way it returns false, so the user must tap the button again after logging in.
	 */
	public boolean requireWinRM() {
		if (!foundWinRM) {
			showMessage("In order to remotely manage a Windows server you must have WinRM enabled on the server. Please run \"winrm quickconfig\" on the server to make sure it is running and configured properly.");
			return false;
		}

		if (!winRMLoginSuccess) {
			showLoginScreen();
			return false;
		}

		return true;
	}

	public void openRDP(View view) {
		// RDP needs no WinRM login, only a subscription; it gets the server record itself rather
		// than a WindowsAPI.
		if (!ITmanUtils.ensureSubscribed()) return;
		Intent intent = new Intent(this, RemoteDesktopActivity.class);
		intent.putExtra("serverInfo", (Serializable)serverInfo);
		startActivity(intent);
	}

	public void openRDS(View view) {
		// Tier 30 applies to RDS, XenApp, Active Directory, SQL Server, Exchange, Hyper-V, Windows
		// Updates and WSUS; the remaining tools in this class ask for tier 20.
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, RDSActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openXenApp(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, XenAppActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openServices(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsServicesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		// The list from login is sent as JSON text when present, so the next screen receives the
		// services already loaded.
		if (services != null) {
			intent.putExtra("services", services.toString());
		}
		startActivity(intent);
	}

	public void openTaskManager(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsTasksActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openTaskScheduler(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, TaskSchedulerActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openSessionManager(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsSessionsActivity.class);
		intent.putExtra("serverInfo", (Serializable)serverInfo);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	/**
	 * The only tool here that skips requireWinRM, since its button can appear from the LDAP probe
	 * alone; windowsAPI is passed as it stands, which is null until a WinRM login has worked.
	 */
	public void openActiveDirectory(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		Intent intent = new Intent(this, ADListActivity.class);
		intent.putExtra("serverInfo", (Serializable)serverInfo);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openSqlServer(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, SqlInstancesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		intent.putExtra("serverInfo", serverInfo);
		startActivity(intent);
	}

	public void openExchange(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, ExchangeActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openUsersAndGroups(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, LocalUsersAndGroups.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openEventLogs(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsEventLogsActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openFileExplorer(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsFileExplorerActivity.class);
		intent.putExtra("serverInfo", (Serializable)serverInfo);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openPrinters(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, PrintersActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	/**
	 * Rather than passing this server record on, builds a new Service of type "windows" that
	 * copies only the Agent, the hostname and the session credentials, plus fixed terminal colours
	 * and no size.
	 */
	public void openPowershell(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, TerminalActivity.class);
		Service service = new Service();
		service.setProperty("type", "windows");
		service.setProperty("Agent", serverInfo.getStringProperty("Agent"));
		service.setProperty("hostname", serverInfo.getStringProperty("hostname"));
		service.setProperty("termForegroundColor", 16777215);
		service.setProperty("termBackgroundColor", 74838);
		service.setProperty("termWidth", null);
		service.setProperty("termHeight", null);
		String domain = serverInfo.getSessionProperty("domain", null);

		service.setSessionProperty("login", serverInfo.getSessionProperty("login", null));
		// The domain is copied only when one was set, while login and password are copied even
		// when null.
		if (domain != null) service.setSessionProperty("domain", domain);
		service.setSessionProperty("password", serverInfo.getSessionProperty("password", null));
		intent.putExtra("serverInfo", (Serializable)service);
		startActivity(intent);
	}

	public void openHyperV(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, HyperVActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openDNS(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, DNSManagerActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openDHCP(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, DHCPManagerActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openWindowsUpdates(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsUpdatesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openWSUS(View view) {
		if (!ITmanUtils.requireTier(30)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WSUSActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openSharedFolders(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, SharedFoldersActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void openSysInfo(View view) {
		if (!ITmanUtils.requireTier(20)) return;
		if (!requireWinRM()) return;
		Intent intent = new Intent(this, WindowsInfoActivity.class);
		intent.putExtra("serverInfo", (Serializable)serverInfo);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}
}
