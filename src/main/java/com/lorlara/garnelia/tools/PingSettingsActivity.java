/*
 * Collects ping options from a form, packs them as intent extras and starts PingResultsActivity
 * for a result with request code 42. When it returns result code 1, LogLoadTask runs. The list
 * below the form shows logEntries, the string set read from the "Ping Log" preference, through
 * LogListAdapter. That adapter reads the activity's field directly, so replacing the field, as
 * clearLog does, changes what the list shows.
 */
package com.lorlara.garnelia.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.GarneLiaApp;
import com.lorlara.garnelia.NetworkUtils;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Form for starting a ping, plus a list of past entries stored under "Ping Log" in the
 * "GarneLiaPrefs" preferences.
 */
public class PingSettingsActivity extends BaseActivity {

    /**
     * Read from preferences in onCreate and clearLog; a new LinkedHashSet is used only when no set
     * is stored.
     */
    Set<String> logEntries;
    LogListAdapter logAdapter;

    public void clearLog(View v) {
        // commit() writes synchronously, so the reread on the next line already sees the empty set
        // before ClearLogTask runs.
        GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0).edit().putStringSet("Ping Log", new LinkedHashSet<String>()).commit();
        logEntries = GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0).getStringSet("Ping Log", new LinkedHashSet<String>());
        AppUtils.runTask(new ClearLogTask(this));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        super.onActivityResult(requestCode, resultCode, data);

        // 42 is the request code passed to startActivityForResult below, and 1 is the code
        // PingResultsActivity sets in onCreate. Any other pair leaves the list alone.
        if(requestCode == 42 && resultCode == 1)
        {
            AppUtils.runTask(new LogLoadTask(this));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ping_settings);
        initActionBar();

        logEntries = GarneLiaApp.getInstance().getSharedPreferences("GarneLiaPrefs", 0).getStringSet("Ping Log", new LinkedHashSet<String>());
        logAdapter = new LogListAdapter(this);

        ListView list = (ListView) findViewById(R.id.logList);
        list.setAdapter(logAdapter);
        list.setOnItemClickListener(new SettingsItemClickListener(this));

        NetworkUtils.checkConnection(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ping_settings, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case android.R.id.home:
                finish();
                return true;

            case R.id.action_startPing:
                // When AppUtils.isReady() is false, the item is consumed without starting
                // anything.
                if(AppUtils.isReady()) {
                    Intent intent = new Intent(this, PingResultsActivity.class);

                    String entry = ((EditText) findViewById(R.id.editHostname)).getText().toString();

                    // An empty hostname stops here with an error on the field, before any other
                    // field is read.
                    if (entry.length() == 0) {
                        ((EditText) findViewById(R.id.editHostname)).setError("You must enter a hostname or ip.");
                        findViewById(R.id.editHostname).requestFocus();
                        return true;
                    } else {
                        intent.putExtra("Hostname", entry);

                        Spinner ddl = ((Spinner) findViewById(R.id.spinnerAgent));

                        // Position 0 of the agent spinner adds no Agent extra, so
                        // PingResultsActivity builds a non-agent session. Any later position sends
                        // the selected item's text.
                        if (ddl.getSelectedItemPosition() > 0) {
                            intent.putExtra("Agent", (String) ddl.getSelectedItem());
                        }

                        entry = ((EditText) findViewById(R.id.editCount)).getText().toString();

                        // Blank fields, and text that is not an int, are left out so
                        // PingResultsActivity's defaults apply: Count -1, Timeout 1, Size 52.
                        if (entry.length() > 0) {
                            try { intent.putExtra("Count", Integer.parseInt(entry)); } catch (NumberFormatException e) { }
                        }

                        entry = ((EditText) findViewById(R.id.editTimeout)).getText().toString();

                        if (entry.length() > 0) {
                            try { intent.putExtra("Timeout", Integer.parseInt(entry)); } catch (NumberFormatException e) { }
                        }

                        entry = ((EditText) findViewById(R.id.editSize)).getText().toString();

                        if (entry.length() > 0) {
                            try {
                            // A size above 65506, such as "70000", shows an error and starts
                            // nothing. Text that does not parse skips this check and is left out
                            // like the other fields.
                            if (Integer.parseInt(entry) > 65506) {
                                ((EditText) findViewById(R.id.editSize)).setError("Size must be less than 65507");
                                findViewById(R.id.editSize).requestFocus();
                                return true;
                            } else {
                                intent.putExtra("Size", Integer.parseInt(entry));
                            }
                            } catch (NumberFormatException e) { }
                        }

                        // Frag is added only when the switch is on; otherwise PingResultsActivity
                        // falls back to false.
                        if (((Switch) findViewById(R.id.switchFragmentation)).isChecked()) {
                            intent.putExtra("Frag", true);
                        }

                        // Request code 42 is the value onActivityResult checks for.
                        startActivityForResult(intent, 42);
                        return true;
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Shows each log entry as a one-line row.
     */
    class LogListAdapter extends BaseAdapter {
        private Context context;

        public LogListAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            return logEntries.size();
        }

        @Override
        public Object getItem(int position) {
            // No item object is exposed; getView builds each row straight from logEntries.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View row = inflater.inflate(android.R.layout.simple_list_item_1, null);

            TextView text = (TextView) row.findViewById(android.R.id.text1);
            // The set is copied to an array on each call to reach the entry at position, so row
            // order follows the set's iteration order.
            text.setText((String) logEntries.toArray()[position]);

            return row;
        }
    }
}
