/*
 * Shows one Windows printer and its queued print jobs, taking the printer's JSON and a
 * serializable WindowsAPI from the launching intent. Each menu action (pause, resume, set as
 * default, print test page, cancel all jobs) checks the subscription. It then runs a WMI method in
 * the background on the Win32_Printer matched by DeviceID and writes an audit entry. Pause, resume
 * and set-default then call refresh, which re-reads the printer, posts updateUI and reloads the
 * jobs; test page and cancel-all only reload the jobs. loadJobs fills the printJobs array behind
 * PrintJobsAdapter, and tapping a row opens PrintJobActivity for that job.
 */
package net.garnelia.windows.printers;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class PrinterActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	/**
	 * This is the current Win32_Printer row, replaced by refresh on a background thread. DeviceID
	 * keys every printer action, while Name keys the job query and the title.
	 */
	private JsonObject printer;
	private PrintJobsAdapter adapter;
	/**
	 * Null until the first loadJobs finishes. It is only assigned on the UI thread, where the
	 * adapter reads it.
	 */
	private JsonArray printJobs;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.activity_printer);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
		printer = (JsonObject) JsonParser.parseString(intent.getStringExtra("printer"));

		// updateUI can run before the adapter exists because it only fills printer fields and
		// rebuilds the menu.
		updateUI();
        
    	// The adapter must be attached before loadJobs, because its UI-thread callback calls
    	// notifyDataSetChanged on it. Until then getCount returns 0.
    	adapter = new PrintJobsAdapter(this);
		ListView listView = (ListView)findViewById(R.id.listView);
		listView.setAdapter(adapter);

		showStatus(getString(R.string.loading), true);
		
		loadJobs();
	}

	/**
	 * Maps the numeric PrinterState to a label. A null printer, or a missing or null state, gives
	 * "Unknown", and any unlisted value gives, for example, "Unknown (26)". Some values share a
	 * label: 8 and 128 give "Offline", 1024 and 16384 give "Ready", and 23 and 4194304 give "Door
	 * Open". The menu's paused check uses 1, 129, 1027 and 131073, which are exactly the values
	 * labelled here with Paused, so a new paused state needs both places updated.
	 */
	static public String getStateName(JsonObject printer) {
		if (printer == null || !printer.has("PrinterState") || printer.get("PrinterState").isJsonNull())
			return "Unknown";
		
		int state = printer.get("PrinterState").getAsInt();

	    if (state == 0)
	        return "Idle";
	    else if (state == 1)
	        return "Paused";
	    else if (state == 2)
	        return "Error";
	    else if (state == 3)
	        return "Pending Deletion";
	    else if (state == 4)
	        return "Paper Jam";
	    else if (state == 5)
	        return "Paper Out";
	    else if (state == 6)
	        return "Manual Feed";
	    else if (state == 7)
	        return "Paper Problem";
	    else if (state == 8)
	        return "Offline";
	    else if (state == 9)
	        return "I/O Active";
	    else if (state == 10)
	        return "Busy";
	    else if (state == 11)
	        return "Printing";
	    else if (state == 12)
	        return "Output Bin Full";
	    else if (state == 13)
	        return "Not available";
	    else if (state == 14)
	        return "Waiting";
	    else if (state == 15)
	        return "Processing";
	    else if (state == 16)
	        return "Initializing";
	    else if (state == 17)
	        return "Warming Up";
	    else if (state == 18)
	        return "Toner Low";
	    else if (state == 19)
	        return "No Toner";
	    else if (state == 20)
	        return "Page Punt";
	    else if (state == 21)
	        return "User Intervention Required";
	    else if (state == 22)
	        return "Out of Memory";
	    else if (state == 23)
	        return "Door Open";
	    else if (state == 24)
	        return "Server Unknown";
	    else if (state == 25)
	        return "Power Save";
	    else if (state == 128)
	        return "Offline";
	    else if (state == 129)
	        return "Paused - Offline";
	    else if (state == 132)
	        return "Deleting - Error";
	    else if (state == 1024)
	        return "Ready";
	    else if (state == 1027)
	        return "Paused - Error";
	    else if (state == 1034)
	        return "Error - Paper Jam";
	    else if (state == 1042)
	        return "Error - Out of Paper";
	    else if (state == 1154)
	        return "Error - Offline";
	    else if (state == 1158)
	        return "Error - Deleting - Offline";
	    else if (state == 16384)
	        return "Ready";
	    else if (state == 131072)
	        return "Toner/Ink Low";
	    else if (state == 131073)
	        return "Paused - Toner/Ink Low";
	    else if (state == 262144)
	        return "No Toner/Ink";
	    else if (state == 4194304)
	        return "Door Open";
	    else
	        return "Unknown (" + state + ")";
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_printer, menu);
		
		// When no state is known, neither item's visibility is set, so the menu resource's
		// defaults apply.
		if (printer != null && printer.has("PrinterState") && !printer.get("PrinterState").isJsonNull()) {
			int state = printer.get("PrinterState").getAsInt();

			// States in which the printer is paused
			if (state == 1 || state == 131073 || state == 1027 || state == 129) {
				menu.findItem(R.id.action_pause).setVisible(false);
				menu.findItem(R.id.action_resume).setVisible(true);
			} else {
				menu.findItem(R.id.action_pause).setVisible(true);
				menu.findItem(R.id.action_resume).setVisible(false);
			}
		}

	    return true;
	}
	
	public void cancelAllJobs() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Cancelling All Jobs...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					// DeviceID is read when the task runs, so it reflects the latest refresh.
					String printerStr = printer.get("DeviceID").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_Printer WHERE DeviceID="+WindowsAPI.escapeWMIarg(printerStr), "CancelAllJobs", new JsonObject(), "root\\cimv2");
						AuditLog.logAction("Cancelled All Jobs", printerStr, "Windows Printer", windowsAPI.serverInfo);
						// Only the job list is reloaded. Unlike pause, resume and set-default, no
						// result code 99 is set and the printer row is not re-read.
						loadJobs();
					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	public void loadJobs() {
		ITmanUtils.runInBackground(new Runnable() {
			public void run() {
				try {
					// For a printer named Office, the pattern becomes 'Office,%'. It matches a job
					// named "Office, 12" but not one on a printer named "Office2".
					String printerName = WindowsAPI.escapeWMIargNoQuotes(printer.get("Name").getAsString());
					// Jobs are matched by prefix, so every Win32_PrintJob whose Name begins with
					// the printer's Name and a comma is listed. The NoQuotes escape is used because the single
					// quotes and the % wildcard are written into the query here.
					final JsonArray jobs = windowsAPI.wmiQuery("select * from Win32_PrintJob WHERE Name LIKE '"+printerName+",%'", "root\\cimv2");
					
					hideStatus();
					runOnUiThread(new Runnable() {
					    public void run() {
							// printJobs is swapped on the UI thread, so it cannot change between
							// the adapter's getCount and getView calls.
							printJobs = jobs;
							adapter.notifyDataSetChanged();
							// Recomputes the ListView height from its new rows, so it has to
							// follow notifyDataSetChanged.
							setListViewHeightBasedOnChildren((ListView)findViewById(R.id.listView));
					    }
					});
				} catch (Exception e) {
					e.printStackTrace();
					showMessageAndFinish(e);
				}
			}
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// These are independent ifs, each id matches one action, and each action method checks the
		// subscription itself.
		if (item.getItemId() == R.id.action_setdefault)
			setDefault();
		
		if (item.getItemId() == R.id.action_printtest)
			printTestPage();
		
		if (item.getItemId() == R.id.action_pause)
			pausePrinter();
		
		if (item.getItemId() == R.id.action_resume)
			resumePrinter();
		
		if (item.getItemId() == R.id.action_cancel)
			cancelAllJobs();

	    return super.onOptionsItemSelected(item);
	}
	
	public void pausePrinter() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Pausing...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					String printerStr = printer.get("DeviceID").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_Printer WHERE DeviceID="+WindowsAPI.escapeWMIarg(printerStr), "Pause", new JsonObject(), "root\\cimv2");
						AuditLog.logAction("Paused", printerStr, "Windows Printer", windowsAPI.serverInfo);
						// A failing WMI call skips both the audit entry and result code 99 and
						// goes straight to showMessageAndFinish.
						setResult(99);
						refresh();
					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	public void printTestPage() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Printing Test Page...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					String printerStr = printer.get("DeviceID").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_Printer WHERE DeviceID="+WindowsAPI.escapeWMIarg(printerStr), "PrintTestPage", new JsonObject(), "root\\cimv2");
						AuditLog.logAction("Printed Test Page", printerStr, "Windows Printer", windowsAPI.serverInfo);
						// Only the job list is reloaded, so the new test job can appear. No result
						// code is set and the printer row is not re-read.
						loadJobs();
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
            		String printerStr = WindowsAPI.escapeWMIarg(printer.get("DeviceID").getAsString());

            		// If no printer matches, get(0) on the empty result throws and ends in
            		// showMessageAndFinish. Otherwise the printer field is replaced here, on the
            		// background thread, before updateUI is posted.
            		printer = windowsAPI.wmiQuery("SELECT * FROM Win32_Printer WHERE DeviceID="+printerStr, "root\\cimv2").get(0).getAsJsonObject();

            		runOnUiThread(new Runnable() {
						public void run() {
                    		updateUI();
						}
                    });
            		
            		// loadJobs starts its own background task, so the job list reloads separately
            		// from the posted updateUI.
            		loadJobs();
				} catch (Exception e) {
					e.printStackTrace();
					showMessageAndFinish(e);
				}
            }
        });
	}
	
	public void resumePrinter() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Resuming...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					String printerStr = printer.get("DeviceID").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_Printer WHERE DeviceID="+WindowsAPI.escapeWMIarg(printerStr), "Resume", new JsonObject(), "root\\cimv2");
						AuditLog.logAction("Resumed", printerStr, "Windows Printer", windowsAPI.serverInfo);
						setResult(99);
						refresh();
					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	public void setDefault() {
		if (ITmanUtils.ensureSubscribed()) {
			showStatus("Setting as Default...");

			ITmanUtils.runInBackground(new Runnable() {
				public void run() {
					String printerStr = printer.get("DeviceID").getAsString();
					
					try {
						windowsAPI.wmiCall("SELECT * FROM Win32_Printer WHERE DeviceID="+WindowsAPI.escapeWMIarg(printerStr), "SetDefaultPrinter", new JsonObject(), "root\\cimv2");
						AuditLog.logAction("Set as Default", printerStr, "Windows Printer", windowsAPI.serverInfo);
						setResult(99);
						refresh();
					} catch(Exception e) {
						System.out.println(e);
						showMessageAndFinish(e);
					}
				}
			});
		}
	}
	
	public void updateUI() {
		// Name is read without a null check, while Location and DriverName fall back to empty text
		// when missing or null.
		setTitle(printer.get("Name").getAsString());
		
		setText(R.id.textName, printer.get("Name").getAsString());
		
		setText(R.id.textStatus, getStateName(printer));
		
		if (printer.has("Location") && !printer.get("Location").isJsonNull())
			setText(R.id.textLocation, printer.get("Location").getAsString());
		else
			setText(R.id.textLocation, "");
		
		if (printer.has("DriverName") && !printer.get("DriverName").isJsonNull())
			setText(R.id.textModel, printer.get("DriverName").getAsString());
		else
			setText(R.id.textModel, "");
		
		// Makes onCreateOptionsMenu run again, so PrinterState is checked again for Pause or
		// Resume.
		invalidateOptionsMenu();
	}
	
	/**
	 * As an inner class it reads the activity's printJobs, printer and windowsAPI fields directly,
	 * always the current values.
	 */
	public class PrintJobsAdapter extends BaseAdapter {
        private final Context context;

        public PrintJobsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
			// Null before the first load, so the list shows no rows until loadJobs assigns
			// printJobs.
			return printJobs == null ? 0 : printJobs.size();
        }

        @Override
        public Object getItem(int position) {
            // There is no null check; rows are only requested below getCount, which is 0 while
            // printJobs is null.
            return printJobs.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, so ids are not stable across reloads.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // A recycled row keeps its old text and listener, so both are overwritten below for
            // the new position.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, parent, false);
            }
            
            JsonObject rowValue = printJobs.get(position).getAsJsonObject();
            
            ((TextView) convertView.findViewById(R.id.textView)).setText(rowValue.get("Document").getAsString());
            TextView textView = (TextView) convertView.findViewById(R.id.textView2);
            
            // For example, Owner "admin" with TotalPages 3 reads "admin (3 Pages)". Owner and
            // TotalPages must be present and non-null.
            textView.setText(rowValue.get("Owner").getAsString()+" ("+rowValue.get("TotalPages").getAsInt()+" Pages)");

            // The listener captures position and reads printJobs when tapped, so it uses whichever
            // array is current at that moment.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                	Intent intent = new Intent(PrinterActivity.this, PrintJobActivity.class);
                	// The job goes as a JSON string, which PrintJobActivity parses back with
                	// JsonParser, and windowsAPI travels as a Serializable extra.
                	intent.putExtra("printjob", printJobs.get(position).getAsJsonObject().toString());
                	intent.putExtra("printer", printer.toString());
                    intent.putExtra("windowsAPI", windowsAPI);
                    // launchActivity gets request code 99, the same code PrintJobActivity sets on
                    // pause, resume and cancel, plus a runnable that reloads the job list.
                    launchActivity(intent, 99, new Runnable() {
						public void run() {
							loadJobs();
						}
					});
                }
            });

            return convertView;
        }
    }
}
