package com.lorlara.garnelia.tools;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlara.garnelia.AgentLoader;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.GarneLiaApp;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Settings screen for a trace route. It lists the saved "TraceRoute Log" entries and builds the
 * intent for TraceRouteResultsActivity from the form fields.
 */
public class TraceRouteSettingsActivity extends BaseActivity {

	Set<String> logEntries;
	LogAdapter logAdapter;
	
	/**
	 * Event for the Clear Log button. Clears the log entry list.
	 * 
	 * @param view The button object that was clicked.
	 */
	public void clearLog(View view) {
		SharedPreferences settings = GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0);
		// commit() writes synchronously, so the re-read on the next line already sees the empty
		// set.
		settings.edit().putStringSet("TraceRoute Log", new LinkedHashSet<String>()).commit();
		// The adapter reads logEntries directly, so this field must be replaced before the clear
		// task runs.
		logEntries = GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0).getStringSet("TraceRoute Log", new LinkedHashSet<String>());
		AppUtils.runOnUiThread(new LogClearedTask(this));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Only request code 42 coming back with result code 1 refreshes the list. Any other result
		// leaves it unchanged.
		if(requestCode == 42 && resultCode == 1){
			AppUtils.runOnUiThread(new LogRefreshTask(this));
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_traceroute_settings);
		setupActionBar();
		
		// Default to an empty set so getCount() returns 0 when no log has been stored yet.
		logEntries = GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0).getStringSet("TraceRoute Log", new LinkedHashSet<String>());
		logAdapter = new LogAdapter(this);
		ListView lv = (ListView)findViewById(R.id.logList);
		lv.setAdapter(logAdapter);
		lv.setOnItemClickListener(new LogItemClickListener(this));

		AgentLoader.loadAgents(this);
	}
	
	class LogAdapter extends BaseAdapter {

		private Context context;
		
		public LogAdapter(Context context){
			super();
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return logEntries.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			LayoutInflater i = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = i.inflate(android.R.layout.simple_list_item_1, null);
			TextView t = (TextView)v.findViewById(android.R.id.text1);
			// Position indexes the set's iteration order, which is copied to a new array for every
			// row.
			String s = (String)logEntries.toArray()[position];
			t.setText(s);
			return v;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ping_settings, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_startPing:
        	// When checkAccess() fails nothing starts, but the item still counts as handled.
        	if(AppUtils.checkAccess()){
	        	Intent i = new Intent(this, TraceRouteResultsActivity.class);
	        	// Get the hostname field.
	        	String hostname = (((android.widget.EditText)findViewById(R.id.editHostname)).getText()).toString();
	        	if(hostname.length() == 0){
	        		// Error: Enter a hostname.
	        		((android.widget.EditText)findViewById(R.id.editHostname)).setError("You must enter a hostname or ip address.");
	        		findViewById(R.id.editHostname).requestFocus();
	        		return true;
	        	} else {
	        		i.putExtra("Hostname", hostname);
	        	}
	        	// Get the agent selection.
	        	Spinner spinnerAgent = (Spinner)findViewById(R.id.spinnerAgent);
	        	// Spinner position 0 sends no Agent extra. Only the later entries name an agent.
	        	if(spinnerAgent.getSelectedItemPosition() > 0){
	        		i.putExtra("Agent", (String)spinnerAgent.getSelectedItem());
	        	}
	        	// Get the ttl value.
	        	String ttl = (((android.widget.EditText)findViewById(R.id.editTTL)).getText()).toString();
	        	// A blank field adds no extra. Non-blank text goes through Integer.parseInt; text it
	        	// rejects (non-digits or values past the int range) adds no extra either, so the
	        	// results screen uses its default. Timeout and Count behave the same way.
	        	if(ttl.length() > 0){
	        		try { i.putExtra("TTL", Integer.parseInt(ttl)); } catch (NumberFormatException e) { }
	        	}
	        	// Get the timeout value.
	        	String timeout = (((android.widget.EditText)findViewById(R.id.editTimeout)).getText()).toString();
	        	if(timeout.length() > 0){
	        		try { i.putExtra("Timeout", Integer.parseInt(timeout)); } catch (NumberFormatException e) { }
	        	}
	        	// Get the count value.
	        	String count = (((android.widget.EditText)findViewById(R.id.editCount)).getText()).toString();
	        	if(count.length() > 0){
	        		try { i.putExtra("Count", Integer.parseInt(count)); } catch (NumberFormatException e) { }
	        	}
	        	// Get the value of the Resolve Address switch.
	        	boolean resolve = ((Switch)findViewById(R.id.switchResolveAddress)).isChecked();
	        	// Resolve is sent only when the switch is on, so its absence means off.
	        	if(resolve){
	        		i.putExtra("Resolve", true);
	        	}
	        	startActivityForResult(i, 42);
        	}
            return true;
		case android.R.id.home:
            finish();
            return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
}
