/*
 * Builds a ping request from the form fields and starts PingResultsActivity with the choices as
 * intent extras. It also lists earlier hosts kept as the "Ping Log" string set in the
 * "GarneLiaPrefs" shared preferences. The list adapter reads that set again on every count and row
 * request, so notifyDataSetChanged alone refreshes the list after clearLog empties the set or
 * after a launchActivity callback runs. Tapping a row starts a results screen for the host shown
 * in it.
 */
package net.garnelia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.agents.TunnelManager;
import net.garnelia.utils.ITmanUtils;

public class PingSettingsActivity extends BaseActivity {
	ListView listViewLogs;
	PingSettingsListAdapter adapterLogs;
	
	public void clearLog(View v) {
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				SharedPreferences settings = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
				// Stores an empty set rather than removing the key, so getCount then returns 0.
				settings.edit().putStringSet("Ping Log", new LinkedHashSet<String>()).apply();
				adapterLogs.notifyDataSetChanged();
			}
		});
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ping_settings);
		
		adapterLogs = new PingSettingsListAdapter(this);
		listViewLogs = findViewById(R.id.logList);
		listViewLogs.setAdapter(adapterLogs);
		listViewLogs.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
				Intent intent = new Intent(PingSettingsActivity.this, PingResultsActivity.class);
				// Indexes into toArray of the same set in the same way getView fills rows, so the
				// host sent is the one shown at that position.
				intent.putExtra("Hostname", (String) GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("Ping Log", new LinkedHashSet<String>()).toArray()[position]);
				// The callback refreshes the list on the UI thread, whichever thread runs it, so
				// any change to the stored log shows up.
				launchActivity(intent, RESULT_OK, new Runnable() {
					@Override
					public void run() {
						PingSettingsActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								adapterLogs.notifyDataSetChanged();
							}
						});
					}
				});
			}
		});
		
		// Fills the agent spinner that the start action reads.
		TunnelManager.loadAgentsSpinner(this);			
	}
   
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ping_settings, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // R.id values are not constants in this build, so the ids are compared in turn.
	    int itemId = item.getItemId();
	    if (itemId == android.R.id.home) {
            finish();
            return true;
	    } else if (itemId == R.id.action_startPing) {
        	// When ensureSubscribed returns false, the menu event is consumed and no ping starts.
        	if (!ITmanUtils.ensureSubscribed())
        		return true;
        	
			Intent intent = new Intent(this, PingResultsActivity.class);
			String strIP = ((EditText) findViewById(R.id.editHostname)).getText().toString();
			// An empty hostname puts an error on the field, moves focus there, and stops the
			// launch.
			if (strIP.length() == 0) {
				((EditText) findViewById(R.id.editHostname)).setError("You must enter a hostname or ip.");
				findViewById(R.id.editHostname).requestFocus();
				return true;
			}
			intent.putExtra("Hostname", strIP);					
			
			Spinner spinner = findViewById(R.id.spinnerAgent);
			// The Agent extra is sent only when an item after the first is selected; otherwise it
			// is left out.
			if (spinner.getSelectedItemPosition() > 0) {
				intent.putExtra("Agent", (String) spinner.getSelectedItem());				
			}				

			String strPackets = ((EditText) findViewById(R.id.editCount)).getText().toString();
			if (strPackets.length() > 0) {
				// Text that will not parse sends -1, while an empty field leaves the Count extra
				// out entirely.
				intent.putExtra("Count", ITmanUtils.parseInt(strPackets, -1));
			}

			String strInterval = ((EditText) findViewById(R.id.editTimeout)).getText().toString();
			if (strInterval.length() > 0) {
				// Unparseable timeout text falls back to 1.
				intent.putExtra("Timeout", ITmanUtils.parseInt(strInterval, 1));
			}
			
			String strSize = ((EditText) findViewById(R.id.editSize)).getText().toString();
			if (strSize.length() > 0) {
				// Unparseable text falls back to 52 and passes this check. A value such as 70000
				// shows the error and stops the launch.
				if (ITmanUtils.parseInt(strSize, 52) > 65506) {
					((EditText) findViewById(R.id.editSize)).setError("Size must be less than 65507");
					findViewById(R.id.editSize).requestFocus();
					return true;
				}
				intent.putExtra("Size", ITmanUtils.parseInt(strSize, 52));
			}

			// Frag is sent only when the switch is on, so an absent extra means off.
			if (((Switch)(findViewById(R.id.switchFragmentation))).isChecked())
				intent.putExtra("Frag", true);
				
			launchActivity(intent, RESULT_OK, new Runnable() {
				@Override
				public void run() {
					PingSettingsActivity.this.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							adapterLogs.notifyDataSetChanged();
						}
					});
				}
			});
			
			return true;
	    } else {
            return super.onOptionsItemSelected(item);
    	}
    }
	
	/**
	 * Holds no data of its own; every count and row reads the preferences afresh.
	 */
	public class PingSettingsListAdapter extends BaseAdapter {
		private final Context context;
		
		public PingSettingsListAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			SharedPreferences settings = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
			return settings.getStringSet("Ping Log", new LinkedHashSet<String>()).size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			// The row position doubles as its id.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowView;
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			// A fresh row is inflated on every call, and convertView is not reused.
			rowView = inflater.inflate(android.R.layout.simple_list_item_1, null);

			SharedPreferences settings = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
	    			
			Set<String> pingLogs = settings.getStringSet("Ping Log", new LinkedHashSet<String>());
			// Guards against a position past the end if the set shrank after getCount was read.
			if (position < pingLogs.size()) {
				((TextView) rowView.findViewById(android.R.id.text1)).setText((String) (pingLogs.toArray()[position]));
			}
			
			return rowView;
		}
		
	}
}
