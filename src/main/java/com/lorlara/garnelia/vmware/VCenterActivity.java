/*
 * Front screen for one vCenter connection: asks for credentials, loads the server's header data,
 * and opens the inventory screens. onCreate reads the server entry and calls promptLogin, whose
 * credential callback fills in the client and runs loadData on a background thread. loadData reads
 * the service content, switches the client to the old API for 1.x to 4.x servers, shows the
 * instance name and UUID as the title, and counts triggered alarms. The show* handlers each pass
 * the connected client in an intent to the matching list screen.
 */
package com.lorlara.garnelia.vmware;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;

import org.jdom2.Element;

public class VCenterActivity extends VmwareBaseActivity {
	JsonObject settingsJson;
	boolean connected = false;
	
	@Override
	public void loadData() {
		try {
			// Get vCenter header information
			AppUtils.runOnUiThread(new Runnable() { public void run() { VCenterActivity.this.setTitle("Connecting..."); }});
			// Runs on a background thread; title changes are posted to the UI thread.
			Element serviceContent = VmwareClient.getChild(vmware.retrieveServiceContent(), "returnval");
			
			// API versions 1.x to 4.x switch the option off
			final Element about = VmwareClient.getChild(serviceContent, "about");
			final String apiVersion = VmwareClient.getChildText(about, "apiVersion");
			// indexOf(...) == 0 is a prefix test, e.g. "4.1" matches "4." and turns the option
			// off, while "5.0" and "10.0" match none and keep it on.
			if (apiVersion.indexOf("1.") == 0 || apiVersion.indexOf("2.") == 0 || apiVersion.indexOf("3.") == 0 || apiVersion.indexOf("4.") == 0) {
			    vmware.setUseNewApi(false);
			}
			
			// Look up vCenter instance name in OptionManager
			final String optionsManager = VmwareClient.getChildText(serviceContent, "setting");
			final Element queueId = vmware.retrieveObject(optionsManager, "OptionManager");
			Element settings = VmwareClient.getChild(queueId, "returnval");
			final Element[] options = VmwareClient.getChildren(VmwareClient.findElement("setting", settings), "OptionValue");
			// Stops at the first matching key; if no option has that key the title stays
			// "Connecting...".
			for (int i=0; i<options.length; i++) {
				String key = VmwareClient.getChildText(options[i], "key");
				if (key.equals("VirtualCenter.InstanceName")) {
					final String name = VmwareClient.getChildText(options[i], "value");
					AppUtils.runOnUiThread(new Runnable() { public void run() { VCenterActivity.this.setTitle(name + "\n" + VmwareClient.getChildText(about, "instanceUuid")); }});
					break;
				}
			}
			
			// Get all triggered alarms
			Element objectContentSet = VmwareClient.getChild(vmware.retrieveRootProperties(), "returnval");
			Element[] propSet = VmwareClient.getChildren(objectContentSet, "propSet");
	
			int alarmCount = 0;
			// Only the `triggeredAlarmState` property counts; the count stays 0 if it is absent,
			// and if it appeared twice the last one would win.
			for (int i=0; i<propSet.length; i++) {
				String name = VmwareClient.getChildText(propSet[i], "name");
				if (name.equals("triggeredAlarmState")) {
					Element val = VmwareClient.getChild(propSet[i], "val");
					Element[] alarms = VmwareClient.getChildren(val, "AlarmState");
					alarmCount = alarms.length;
				}
			}
			setViewText(R.id.buttonAlarms, "Alarms: " + alarmCount);
		} catch (VmwareException e) {
			showError("Error: " + e.getMessage());
		}
		// Reached on both success and failure, so the indicator never stays up after a load.
		hideProgress();
	}
	
	/**
	 * A new client is made before the credential prompt, and connect runs only from the callback
	 * once credentials are supplied.
	 */
	protected final void promptLogin() {
        vmware = new VmwareClient();
        // The first array lists the fields requested from the user, the second the fields the
        // server entry carries.
        KeychainHelper.requestCredentials(this, serverInfo, new String[] { "password" }, new String[] { "login", "password", "domain" }, new Runnable() {
            public void run() {
                connect();
            }
        });
    }
	
	public void connect() {
	    // Needs serverInfo, which onCreate sets before calling promptLogin.
	    vmware.hostname = serverInfo.getValue("hostname");
	    vmware.serverInfo = serverInfo;
	    AppUtils.runInBackground(new Runnable() { public void run() { loadData(); }});
    }
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_vcenter);
		setupActionBar();
		activeRequestId = -1;
		
		// Get server object
		Intent intent = getIntent();
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		
		// The main layout starts hidden here.
		findViewById(R.id.layoutVCenter).setVisibility(View.GONE);
	    setTitle("VMware");
	
		promptLogin();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.vmware_vcenter, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	public void showHosts(View source) {
		Intent intent = new Intent(this, HostsActivity.class);
		intent.putExtra("vmware", vmware);
		this.startActivityForResult(intent, 1);
	}
	
	public void showDatacenters(View source) {
		Intent intent = new Intent(this, DatacentersActivity.class);
		intent.putExtra("vmware", vmware);
		this.startActivityForResult(intent, 1);
	}
	
	public void showHostTrees(View source) {
		Intent intent = new Intent(this, DatacentersActivity.class);
		intent.putExtra("vmware", vmware);
		// Uses the datacenter screen in host tree mode; showVirtualMachineTrees does the same with
		// "vm".
		intent.putExtra("treeMode", "host");
		this.startActivityForResult(intent, 1);
	}
	
	public void showVirtualMachines(View source) {
		Intent intent = new Intent(this, VirtualMachinesActivity.class);
		intent.putExtra("vmware", vmware);
		this.startActivityForResult(intent, 1);
	}
	
	public void showVirtualMachineTrees(View source) {
		Intent intent = new Intent(this, DatacentersActivity.class);
		intent.putExtra("vmware", vmware);
		intent.putExtra("treeMode", "vm");
		this.startActivityForResult(intent, 1);
	}
	
	public void showAlarms(View source) {
		Intent intent = new Intent(this, AlarmsActivity.class);
		intent.putExtra("vmware", vmware);
		this.startActivityForResult(intent, 1);
	}
}
