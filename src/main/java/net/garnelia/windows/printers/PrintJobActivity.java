/*
 * Shows one Windows print job, passed as a JSON string together with a serializable WindowsAPI in
 * the launching intent, and lets the user pause, resume or cancel it through WMI. Each action
 * first checks the subscription and shows a status message. It then runs the WMI call in the
 * background, sets result code 99 and writes an audit entry. Pause and resume then call refresh,
 * which re-queries the job by Name, replaces the printjob field and posts updateUI to the UI
 * thread; cancel finishes the screen instead. updateUI ends by invalidating the options menu, so
 * Pause or Resume is offered to match JobStatus.
 */
package net.garnelia.windows.printers;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.text.SimpleDateFormat;
import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class PrintJobActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	/**
	 * This is the current job row from WMI. refresh replaces it on a background thread, while
	 * updateUI and the menu read it on the UI thread. Its Name identifies the job in every query.
	 */
	private JsonObject printjob;

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_print_job);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
		printjob = (JsonObject) JsonParser.parseString(intent.getStringExtra("printjob"));

		updateUI();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_printjob, menu);
		
		// Only an exact JobStatus of "Paused" offers Resume. A missing or null status, or any
		// other text, offers Pause.
		if (printjob.has("JobStatus") && !printjob.get("JobStatus").isJsonNull() && printjob.get("JobStatus").getAsString().equals("Paused")) {
            menu.findItem(R.id.action_pause).setVisible(false);
            menu.findItem(R.id.action_resume).setVisible(true);
        } else {
        	menu.findItem(R.id.action_pause).setVisible(true);
        	menu.findItem(R.id.action_resume).setVisible(false);
        }

	    return true;
	}
	
	public void pauseJob() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Pausing...");
			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					// Name is read when the task runs, so it reflects the latest refresh.
					final String printJobStr = printjob.get("Name").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_PrintJob WHERE Name="+WindowsAPI.escapeWMIarg(printJobStr), "Pause", new JsonObject(), "root\\cimv2");
						// Result code 99 is set before the audit entry, so it stays set even if
						// the audit call or the refresh fails.
						setResult(99);
						AuditLog.logAction("Paused Print Job", printJobStr, "Windows Printer", windowsAPI.serverInfo);
						
						// Re-reads the job so the status text and the menu show the pause; refresh
						// starts its own background task.
						refresh();

					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
            	try {
					final String printJobStr = WindowsAPI.escapeWMIarg(printjob.get("Name").getAsString());

					// If no job matches, get(0) on the empty result throws, so the catch below
					// ends the screen through showMessageAndFinish.
					printjob = windowsAPI.wmiQuery("SELECT * FROM Win32_PrintJob WHERE Name="+printJobStr, "root\\cimv2").get(0).getAsJsonObject();
					hideStatus();
					
					runOnUiThread(new Runnable() {
						public void run() {
							// updateUI touches views, so it is posted to the UI thread, and only
							// after printjob has been replaced.
							updateUI();
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showMessageAndFinish(e);
				}
            }
        });
	}
	
	public void resumeJob() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Resuming...");
			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					final String printJobStr = printjob.get("Name").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_PrintJob WHERE Name="+WindowsAPI.escapeWMIarg(printJobStr), "Resume", new JsonObject(), "root\\cimv2");
						setResult(99);
						AuditLog.logAction("Resumed Print Job", printJobStr, "Windows Printer", windowsAPI.serverInfo);
						
						refresh();

					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These are independent ifs and each item id matches at most one, so one action starts;
		// super is called whichever item was chosen.
		if (item.getItemId() == R.id.action_pause)
			pauseJob();
		if (item.getItemId() == R.id.action_resume)
			resumeJob();
		if (item.getItemId() == R.id.action_cancel && ITmanUtils.ensureSubscribed()) {
			showStatus("Cancelling...");
			
	        ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					String printJobStr = printjob.get("Name").getAsString();
					
					try {
						// Cancel deletes the job with a DELETE request instead of a method call,
						// and finishes on success because there is no job left to refresh.
						windowsAPI.wmiRequest("SELECT * FROM Win32_PrintJob WHERE Name="+WindowsAPI.escapeWMIarg(printJobStr), "DELETE", "root\\cimv2");
						setResult(99);
						AuditLog.logAction("Cancelled Print Job", printJobStr, "Windows Printer", windowsAPI.serverInfo);
						finish();

					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	public void updateUI() {
		// Document, DataType, PrintProcessor, Owner, TotalPages and Size are read without null
		// checks; only JobStatus falls back to empty text.
		setTitle(printjob.get("Document").getAsString());
		
		setText(R.id.labelName, printjob.get("Document").getAsString());
		
		if (printjob.has("JobStatus") && !printjob.get("JobStatus").isJsonNull())
			setText(R.id.textStatus, printjob.get("JobStatus").getAsString());
		else
			setText(R.id.textStatus, "");
		
		setText(R.id.textDatatype, printjob.get("DataType").getAsString());
		setText(R.id.textProcessor, printjob.get("PrintProcessor").getAsString());
		setText(R.id.textOwner, printjob.get("Owner").getAsString());
		setText(R.id.textPages, printjob.get("TotalPages").getAsInt()+"");
		setText(R.id.textSize, printjob.get("Size").getAsInt()+" bytes");

		try {
			// The first 14 characters are read as year, month, day, hour, minute and second in the
			// device time zone, and parse(String) ignores any trailing text. If parsing fails, the
			// submitted field keeps its previous text.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
			Date date = sdf.parse(printjob.get("TimeSubmitted").getAsString());
			setText(R.id.textSubmitted, date.toString());
		} catch(Exception e) {}
		
		// Makes onCreateOptionsMenu run again, so the Pause or Resume choice follows the new
		// JobStatus.
		invalidateOptionsMenu();
	}
}
