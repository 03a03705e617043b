/*
 * Shows one XenServer VM, using the session and VM element passed as serialized intent extras. The
 * activity starts, shuts down or reboots the VM in the background, then records an audit entry,
 * sets RESULT_OK and calls refresh. refresh re-reads the VM record and keeps the VM reference in
 * its "name" child. It then calls loadVMMetrics, which fetches the metrics record and redraws.
 * updateUI fills the fields and toggles menu items by power_state. It reschedules itself every
 * minute.
 */
package net.garnelia.xenserver;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class XenServerVMActivity extends BaseActivity
{
	private XenServerSession xenServerSession;
	/**
	 * A struct member element: its "name" child is the VM reference and its value struct holds the
	 * record fields; replaced by refresh.
	 */
	private Element virtualMachine;
	/**
	 * Null until loadVMMetrics completes; updateUI leaves memory blank while it is null.
	 */
	private Element vmMetrics;
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_xenserver_vm, menu);
		
		// "Halted" shows only Start; any other state shows Shutdown and Reboot.
		if (XenServerSession.getParam(virtualMachine, "power_state").getText().equals("Halted")) {
			menu.findItem(R.id.action_start).setVisible(true);
			menu.findItem(R.id.action_shutdown).setVisible(false);
			menu.findItem(R.id.action_reboot).setVisible(false);
		} else {
			menu.findItem(R.id.action_start).setVisible(false);
			menu.findItem(R.id.action_shutdown).setVisible(true);
			menu.findItem(R.id.action_reboot).setVisible(true);
		}
		
		return true;
	}
	
	public void loadVMMetrics()
	{
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					// The VM's "metrics" member holds the reference to its metrics record.
					String vmMetricsRef = XenServerSession.getParam(virtualMachine, "metrics").getText();
					Element responseEl = xenServerSession.callMethod("VM_metrics.get_record", new Object[]{ vmMetricsRef });
					// Keeps the second response struct member, the one after Status, so getParam
					// can read memory_actual from it.
					vmMetrics = responseEl.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1);
					
					XenServerVMActivity.this.runOnUiThread(new Runnable() {
						public void run() {
							updateUI();
						}
					});
		            hideStatus();
				} catch (IOException e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					// A failed metrics load ends the activity rather than showing stale data.
					showMessageAndFinish(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_xen_server_vm);
		
		Intent intent = getIntent();
		xenServerSession = (XenServerSession)intent.getSerializableExtra("xenServerSession");
		virtualMachine = (Element)intent.getSerializableExtra("virtualMachine");

		// Draws from the passed VM element first; memory stays blank until the metrics load below
		// finishes.
		updateUI();
		loadVMMetrics();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		AlertDialog.Builder dialog;

		int id = item.getItemId();
		// Start runs without confirmation; shutdown and reboot need the red positive button in a
		// confirmation dialog.
		if (id == R.id.action_start) {
			startVM();
		} else if (id == R.id.action_shutdown) {
			dialog = new AlertDialog.Builder(this).setMessage("Shutdown the selected virtual machine?");
			dialog.setPositiveButton("SHUTDOWN", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					shutdownVM();
				}
			}).setNegativeButton("CANCEL", null);
			dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);			
		} else if (id == R.id.action_reboot) {
			dialog = new AlertDialog.Builder(this).setMessage("Reboot the selected virtual machine?");
			dialog.setPositiveButton("REBOOT", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which) {
					rebootVM();
				}
			}).setNegativeButton("CANCEL", null);
			dialog.show().getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	public void openConsole(View v)
	{
		// Only an exact "Running" power_state opens the console; every other state shows the
		// message.
		if (XenServerSession.getParam(virtualMachine, "power_state").getText().equals("Running")) {
			xenServerSession.connectToConsole(this, virtualMachine);
		} else {
			showMessage("The VM is currently shutdown, you must start it first.");
		}
	}

	public void rebootVM()
	{
		// Returns before any status or call when ensureSubscribed is false.
		if (!ITmanUtils.ensureSubscribed()) {
			return;
		}
		showStatus("Rebooting...");
		ITmanUtils.runInBackground(new Runnable() { 
			public void run() {
				try {
					xenServerSession.callMethod("VM.hard_reboot", new Object[]{ virtualMachine.getChild("name").getText() });

					// The audit entry uses the cached name_label, because refresh has not yet
					// replaced virtualMachine.
					AuditLog.logAction("Rebooted VM", XenServerSession.getParam(virtualMachine, "name_label").getText(), "XenServer", xenServerSession.host, xenServerSession.agent);
					setResult(Activity.RESULT_OK);
					// The status stays visible until refresh's metrics load calls hideStatus.
					refresh();
				} catch (Exception e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessage(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}

	public void refresh()
	{
		ITmanUtils.runInBackground(new Runnable()
		{
			public void run() {
				try {
					//Cache the VM name..the updated VM does not contain it
			        String vmName = virtualMachine.getChild("name").getText();
		        	Element responseEl = xenServerSession.callMethod("VM.get_record", new Object[]{ vmName });
					// The record replaces virtualMachine; the new element is given a "name" child
					// holding the cached reference, so later getChild("name") calls still find it.
					virtualMachine = responseEl.getChild("params").getChild("param").getChild("value").getChild("struct").getChildren().get(1);
					Element vmNameEl = new Element("name");
					vmNameEl.setText(vmName);
					virtualMachine.removeChild("name");
					virtualMachine.addContent(1, vmNameEl);					
					Log.i(XenServerSession.XEN_LOG_TAG, virtualMachine.getChild("name").getText());
					
					runOnUiThread(new Runnable() { 
						public void run() {
							updateUI();
						}
					});

			        // Chained after the record so memory reflects the new power state and the
			        // status indicator is cleared.
			        loadVMMetrics();
				} catch (Exception e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessage(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}

	public void shutdownVM()
	{
		if (!ITmanUtils.ensureSubscribed()) {
			return;
		}
		showStatus("Shutting down...");
		ITmanUtils.runInBackground(new Runnable() { 
			public void run() {
				try {
					xenServerSession.callMethod("VM.hard_shutdown", new Object[]{ virtualMachine.getChild("name").getText() });

					AuditLog.logAction("Shutdown VM", XenServerSession.getParam(virtualMachine, "name_label").getText(), "XenServer", xenServerSession.host, xenServerSession.agent);
					setResult(Activity.RESULT_OK);
					refresh();
				} catch (Exception e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessage(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}

	public void startVM()
	{
		if (!ITmanUtils.ensureSubscribed()) {
			return;
		}
		showStatus("Starting...");
		ITmanUtils.runInBackground(new Runnable() { 
			public void run() {
				try {
					// callMethod encodes the VM reference as a string and then the two flags as
					// boolean 0 and 1.
					xenServerSession.callMethod("VM.start", new Object[]{ virtualMachine.getChild("name").getText(), Boolean.FALSE, Boolean.TRUE });

					AuditLog.logAction("Started VM", XenServerSession.getParam(virtualMachine, "name_label").getText(), "XenServer", xenServerSession.host, xenServerSession.agent);
					setResult(Activity.RESULT_OK);
					refresh();
				} catch (Exception e) {
					Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
					showMessage(getString(R.string.error, e.getMessage()));
				}
			}
		});
	}
    
	public void updateUI()
	{
		setText(R.id.textName, XenServerSession.getParam(virtualMachine, "name_label").getText());
		setText(R.id.textDescription, XenServerSession.getParam(virtualMachine, "name_description").getText());
		setText(R.id.textStatus, XenServerSession.getParam(virtualMachine, "power_state").getText());

		Element tags = XenServerSession.getParam(virtualMachine, "tags");
		StringBuilder tagList = new StringBuilder();
		// The tags value is value/array/data, so get(0).get(0) reaches data and its children are
		// the tags; e.g. "web" and "prod" become "web,prod", and none gives "None".
		for (int i = 0; i < tags.getChildren().get(0).getChildren().get(0).getChildren().size(); i++) {
			if (tagList.toString().equals("")) {
				tagList = new StringBuilder(tags.getChildren().get(0).getChildren().get(0).getChildren().get(i).getText());
			} else {
				tagList.append(",").append(tags.getChildren().get(0).getChildren().get(0).getChildren().get(i).getText());
			}
		}
		if (tagList.length() != 0) {
			setText(R.id.textTags, tagList.toString());
		} else {
			setText(R.id.textTags, "None");
		}
		
        // other_config is a struct; its folder member's full text is shown, and a missing member
        // or struct gives "None".
        Element other_config = XenServerSession.getParam(virtualMachine, "other_config");
        if (other_config != null) {
	        Element folder = XenServerSession.getParamValue(other_config, "folder");
	        if (folder != null) {
	    		setText(R.id.textFolder, folder.getValue());
	        } else {
	    		setText(R.id.textFolder, "None");
	        }
        } else {
    		setText(R.id.textFolder, "None");
        }

        // A VM record without an os_version member shows "Unknown".
        Element os = XenServerSession.getParam(virtualMachine, "os_version");
        if (os != null) {
            setText(R.id.textOS, os.getText());
        } else {
            setText(R.id.textOS, "Unknown");
        }
        
		// Memory is shown only with metrics loaded and a "Running" state; a missing member or
		// unparsable number blanks it.
		if (vmMetrics != null && XenServerSession.getParam(virtualMachine, "power_state").getText().equals("Running")) {
			try {
				float mem = Float.parseFloat(XenServerSession.getParam(vmMetrics, "memory_actual").getText());
				setText(R.id.textMemory, ITmanUtils.formatMemLong(mem));
			} catch (Exception e) {
				Log.w(XenServerSession.XEN_LOG_TAG, Log.getStackTraceString(e));
				setText(R.id.textMemory, "");				
			}
		} else {
			setText(R.id.textMemory, "");
		}
		
		// Re-runs onCreateOptionsMenu so Start, Shutdown and Reboot match the current power_state.
		invalidateOptionsMenu();

		// Redraws from the cached elements 60000 ms later while running is true; this schedules no
		// new fetch.
		runOnUiThreadAfterDelay(60000, new Runnable() {
			public void run() {
				if (running) {
					updateUI();
				}
			}
		});
	}

}
