/*
 * Shows one XenServer host, its memory and the virtual machines on it, and offers maintenance
 * mode, reboot and a console. onCreate points a XenServerSession at the saved hostname, then the
 * Keychain prompt supplies credentials to doLogin. Each step then starts the next on a background
 * thread: login, then refresh (host record), then loadHostMetrics, then loadVMs. Each step writes
 * its result to a field that updateUI and the list adapter read on the UI thread. Maintenance and
 * reboot actions need a loaded host record and re-enter this chain when they finish.
 */
package net.garnelia.xenserver;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.keychain.Keychain;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;


public class XenServerHostActivity extends BaseActivity {
	/**
	 * The serialized Service passed in the starting intent; it supplies the hostname, the Agent
	 * property and the audit-log target.
	 */
	private Service serverInfo;
	/**
	 * The credential record chosen in the Keychain prompt; doLogin reads its "login" and
	 * "password" fields.
	 */
	private JsonObject keychainItem;
	private XenServerSession xenServerSession;
	private XenServerVirtualMachinesAdapter adapter;
	/**
	 * The first record from host.get_all_records. It stays null until refresh succeeds, so the
	 * menu, updateUI and the host actions all check it first.
	 */
	private Element host;
	private Element hostMetrics;
	/**
	 * Null until loadVMs finishes, so the adapter reports zero rows before that. It is replaced
	 * only on the UI thread.
	 */
	private List<Element> virtualMachines;
    private Element control_domain;

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Before the host record is loaded no items are inflated. updateUI calls
		// invalidateOptionsMenu so the menu is rebuilt once the record arrives.
		if (host != null) {
			getMenuInflater().inflate(R.menu.menu_xenserver_host, menu);
			// Enter is offered only while the host's "enabled" boolean is "1". Exit is offered
			// otherwise, so exactly one of the two is visible.
			if (XenServerSession.getParam(host, "enabled").getChild("boolean").getText().equals("1")) {
				menu.findItem(R.id.action_enter_maintenance).setVisible(true);
				menu.findItem(R.id.action_exit_maintenance).setVisible(false);
			} else {
				menu.findItem(R.id.action_enter_maintenance).setVisible(false);
				menu.findItem(R.id.action_exit_maintenance).setVisible(true);
			}
		}
		return true;
	}

	public void doLogin() {
		showStatus("Logging in...", true);
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				// Runs off the UI thread, so keychainItem must already be set by the Keychain
				// callback in login.
				Object[] params = {keychainItem.get("login").getAsString(), keychainItem.get("password").getAsString()};
				try {
					Element response = xenServerSession.callMethod("session.login_with_password", params);
					// Keeps the text of the second member of the response struct as the session
					// value used by later calls.
					xenServerSession.session = response.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1).getChild("value").getText();
					showStatus("Loading VM's...");
					refresh();
				} catch (IOException e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					// A failed login is classified by the exception's text. Here the login is
					// retried against the pool master on a fresh session that keeps the same
					// Agent, reusing the same credentials.
					if (e.toString().contains("HOST_IS_SLAVE")) {
						//The host is not the pool master, so log into the master instead.
						String master = xenServerSession.master;
						xenServerSession = new XenServerSession();
						xenServerSession.host = master;
						xenServerSession.agent = serverInfo.getStringProperty("Agent", null); 
						doLogin();
						return;
					}
					// Connection failures and null-pointer text both produce the "not a valid
					// XenServer" message; anything else shows the raw error. Both paths close the
					// activity.
					if (e.toString().contains("NullPointer") || e.toString().contains("Could not connect")) {
						showMessageAndFinish("The server '" + serverInfo.getStringProperty("hostname") + "' does not appear to be a valid XenServer, please ensure the hostname is correct. If you are attempting to manage a XenApp/XenDesktop server please select the Add Windows option.");
					} else {
						showMessageAndFinish(getString(R.string.error, e.getMessage()));
					}
				}
			}
		});
	}

	public void enterMaintenanceMode() {
		if (host != null) {
			// Work starts only when ensureSubscribed returns true; otherwise nothing happens.
			if (ITmanUtils.ensureSubscribed()) {
				showStatus("Entering maintenance mode...");
				ITmanUtils.runInBackground(new Runnable() {
					public void run() {
						try {
							// The host is addressed by the text of its record's "name" child,
							// which loadVMs also compares with each VM's resident_on.
							xenServerSession.callMethod("host.disable", new Object[]{host.getChild("name").getText()});
							AuditLog.logAction("Entered Maintenance Mode", XenServerSession.getParam(host, "name_label").getText(), "XenServer", serverInfo);
							// Re-reading the host updates the "enabled" flag, which flips the
							// maintenance menu items through updateUI.
							refresh();
						} catch (Exception e) {
							Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
							showMessage(getString(R.string.error, e.getMessage()));
						}
					}
				});
			}
		}
	}

	public void exitMaintenanceMode() {
		if (host != null) {
			if (ITmanUtils.ensureSubscribed()) {
				showStatus("Exiting maintenance mode...");
				ITmanUtils.runInBackground(new Runnable() {
					public void run() {
						try {
							xenServerSession.callMethod("host.enable", new Object[]{host.getChild("name").getText()});
							AuditLog.logAction("Exited Maintenance Mode", XenServerSession.getParam(host, "name_label").getText(), "XenServer", serverInfo);
							refresh();
						} catch (Exception e) {
							Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
							showMessage(getString(R.string.error, e.getMessage()));
						}
					}
				});
			}
		}
	}

	public void loadHostMetrics() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					Element response = xenServerSession.callMethod("host_metrics.get_all_records", new Object[]{});
					// The metrics record of the host shown, the one its "metrics" field names.
					List<Element> records = response.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1).getChild("value").getChild("struct").getChildren();
					// Falls back to the first metrics record, so hostMetrics is set even if no
					// record's name matches the host's "metrics" reference.
					hostMetrics = records.get(0);
					for (Element record : records)
						if (record.getChild("name").getText().equals(XenServerSession.getParam(host, "metrics").getText()))
							hostMetrics = record;
					runOnUiThread(new Runnable() {
						public void run() {
							updateUI();
						}
					});
                    // Chained here rather than from refresh, so the VM list is loaded only after
                    // both host and metrics have been read.
                    loadVMs();
				} catch (IOException e) {
					Log.e(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessageAndFinish(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}

	public void loadVMs() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					Element response = xenServerSession.callMethod("VM.get_all_records", new Object[]{});
					List<Element> vmStructs = response.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1).getChild("value").getChild("struct").getChildren();
					final List<Element> loaded = new ArrayList<Element>();
					for (Element vmStruct : vmStructs) {
						// A VM is listed only when it is neither a template nor a control domain
						// and its other_config "HideFromXenCenter" entry is not "true". An absent
						// entry counts as not hidden.
						boolean isTemplate = XenServerSession.getParam(vmStruct, "is_a_template").getChild("boolean").getText().equals("1");
                        boolean isControlDomain = XenServerSession.getParam(vmStruct, "is_control_domain").getChild("boolean").getText().equals("1");
						Element xenCenterHidden = XenServerSession.getParamValue(XenServerSession.getParam(vmStruct, "other_config"), "HideFromXenCenter");
						boolean isXenCenterHidden = false;
						if (xenCenterHidden != null) {
							isXenCenterHidden = xenCenterHidden.getText().equals("true");
						}

						if (!isTemplate && !isControlDomain && !isXenCenterHidden) {
							loaded.add(vmStruct);
						}
                        // The control domain is never listed but is kept for openConsole, which
                        // connects through it: the one resident on the host shown.
                        if (isControlDomain && XenServerSession.getParam(vmStruct, "resident_on").getText().equals(host.getChild("name").getText())) {
                            XenServerHostActivity.this.control_domain = vmStruct;
                        }
					}

					// The list is swapped on the UI thread, right before notifyDataSetChanged, so
					// the adapter never sees a list being built.
					runOnUiThread(() -> {
                        virtualMachines = loaded;
                        adapter.notifyDataSetChanged();
                        setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
                    });
					hideStatus();
				} catch (IOException e) {
					Log.e(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessageAndFinish(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}


	public void login() {
		// Prompts for a stored credential; cancelling leaves the activity at its status screen
		// with no login attempt.
		Keychain.showLogin(this, serverInfo, new String[]{"password"}, new String[]{"login", "password"}, new Keychain.KeychainListener() {
			public void onCancel() {
			}

			public void onSelected(JsonObject item, boolean goPro) {
				keychainItem = item;
				doLogin();
			}
		});
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xen_server_host);
		serverInfo = (Service)getIntent().getSerializableExtra("serverInfo");
		xenServerSession = new XenServerSession();
		// Both session fields must be set before the first callMethod. The same two properties are
		// copied again when doLogin switches to the pool master.
		xenServerSession.host = serverInfo.getStringProperty("hostname", null);
		xenServerSession.agent = serverInfo.getStringProperty("Agent", null);
		adapter = new XenServerVirtualMachinesAdapter();
		((ListView)findViewById(R.id.listView)).setAdapter(adapter);
		login();
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == R.id.action_enter_maintenance) {
			enterMaintenanceMode();
			return true;
		}

		if (id == R.id.action_exit_maintenance) {
			exitMaintenanceMode();
			return true;
		}

		if (id == R.id.action_reboot) {
			reboot();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void openConsole(View v) {
		// Does nothing until loadVMs has found a control domain resident on this host.
		if (control_domain != null) {
			xenServerSession.connectToConsole(this, control_domain);
			AuditLog.logAction("Connected to Console", XenServerSession.getParam(host, "name_label").getText(), "XenServer", xenServerSession.host, xenServerSession.agent);
		}
	}

	public void reboot() {
		if (host != null) {
			if (ITmanUtils.ensureSubscribed()) {
				showStatus("Rebooting...");
				ITmanUtils.runInBackground(new Runnable() {
					public void run() {
						try {
							// An enabled host is disabled before host.reboot is sent; a host
							// already disabled goes straight to the reboot call.
							if (XenServerSession.getParam(host, "enabled").getChild("boolean").getText().equals("1")) {
								xenServerSession.callMethod("host.disable", new Object[]{host.getChild("name").getText()});
							}
							xenServerSession.callMethod("host.reboot", new Object[]{host.getChild("name").getText()});
							AuditLog.logAction("Rebooted Host", XenServerSession.getParam(host, "name_label").getText(), "XenServer", serverInfo);
							showStatus("Waiting 90 seconds for host to reboot...");
							// Blocks only this background thread. After 90 seconds login() shows
							// the credential prompt again and starts a new session chain.
							Thread.sleep(90 * 1000);
							login();
						} catch (Exception e) {
							Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
							showMessage(getString(R.string.error, e.getMessage()));
						}
					}
				});
			}
		}
	}

	public void refresh() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					Element response = xenServerSession.callMethod("host.get_all_records", new Object[]{});
					// Only the first host record in the response is used. Its "name" child text is
					// the reference that the maintenance, reboot and VM-residency code all use.
					host = response.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1).getChild("value").getChild("struct").getChildren().get(0);
					runOnUiThread(new Runnable() {
						public void run() {
							updateUI();
						}
					});
					// loadHostMetrics reads host's "metrics" field, so it must run after host has
					// been assigned here.
					loadHostMetrics();
				} catch (IOException e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessageAndFinish(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}

	public void updateUI() {
		if (host != null) {
			setText(R.id.textName, (XenServerSession.getParam(host, "name_label").getText()));
			Element other_config = XenServerSession.getParam(host, "other_config");

			Element folder;
			// Shows "None" when there is no other_config or no "folder" entry.
			if (other_config != null && (folder = XenServerSession.getParamValue(other_config, "folder")) != null) {
				setText(R.id.textFolder, folder.getValue());
			} else {
				setText(R.id.textFolder, "None");
			}

			// boot_time is parsed as seconds, truncated, then turned into milliseconds. For
			// example, "1000.7" becomes 1000, and 1,000,000 ms are subtracted from the current
			// time to get the uptime.
			String bootTime = XenServerSession.getParamValue(other_config, "boot_time").getText();
			long uptime = System.currentTimeMillis() - ((long)Double.parseDouble(bootTime)) * 1000L;
			setText(R.id.textUptime, ITmanUtils.formatUptime(uptime));

			if (XenServerSession.getParam(host, "enabled").getChild("boolean").getText().equals("1")) {
				setText(R.id.textStatus, "Yes");
			} else {
				setText(R.id.textStatus, "DISABLED");
			}

			setText(R.id.textDescription, XenServerSession.getParam(host, "name_description").getText());

			Element tags = XenServerSession.getParam(host, "tags");
			StringBuilder tagsBuilder = new StringBuilder();
			// Walks the children under the first child of the first child of "tags", joining their
			// texts with commas. For example, tags "a" and "b" give "a,b".
			for (int tag = 0; tag < tags.getChildren().get(0).getChildren().get(0).getChildren().size(); tag++) {
				// The first non-empty text starts the builder, and every later tag is prefixed
				// with a comma.
				if (tagsBuilder.toString().equals("")) {
					tagsBuilder = new StringBuilder(tags.getChildren().get(0).getChildren().get(0).getChildren().get(tag).getText());
				} else {
					tagsBuilder.append(",");
					tagsBuilder.append(tags.getChildren().get(0).getChildren().get(0).getChildren().get(tag).getText());
				}
			}
			if (tagsBuilder.toString().equals("")) {
				setText(R.id.textTags, "None");
			} else {
				setText(R.id.textTags, tagsBuilder.toString());
			}
		}

		// Filled only after loadHostMetrics; both values are parsed as whole numbers before
		// formatting.
		if (hostMetrics != null) {
			long memTotal = Long.parseLong(XenServerSession.getParam(hostMetrics, "memory_total").getText());
			long memFree = Long.parseLong(XenServerSession.getParam(hostMetrics, "memory_free").getText());
			setText(R.id.textMemory, ITmanUtils.formatMem(memFree) + " free (" + ITmanUtils.formatMem(memTotal) + " total)");
		}

		// Forces onCreateOptionsMenu to run again, so the menu matches the latest host state.
		invalidateOptionsMenu();
	}

	/**
	 * Backs the VM ListView from virtualMachines, reusing recycled row views and showing each VM's
	 * name_label and power_state.
	 */
	public class XenServerVirtualMachinesAdapter extends BaseAdapter {
		public int getCount() {
			return (virtualMachines == null) ? 0 : virtualMachines.size();
		}

		public Object getItem(int position) {
			return virtualMachines.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = LayoutInflater.from(XenServerHostActivity.this).inflate(R.layout.row_two_lines, parent, false);
			}

			Element virtualMachine = virtualMachines.get(position);
			((TextView)convertView.findViewById(R.id.textView)).setText(XenServerSession.getParam(virtualMachine, "name_label").getText());
			((TextView)convertView.findViewById(R.id.textView2)).setText(XenServerSession.getParam(virtualMachine, "power_state").getText());
			((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.citrix_machinecatalog);
			convertView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// Called before the session object is put into the intent for the VM screen.
					XenServerHostActivity.this.xenServerSession.removeSockets();
					Intent intent = new Intent(XenServerHostActivity.this, XenServerVMActivity.class);
					intent.putExtra("virtualMachine", virtualMachines.get(position));
					intent.putExtra("xenServerSession", xenServerSession);
					// Once the VM screen returns, the VM list is reloaded, so any power-state
					// changes show up.
					launchActivity(intent, Activity.RESULT_OK, new Runnable() {
						public void run() {
							loadVMs();
						}
					});
				}
			});
			return convertView;
		}
	}
}
