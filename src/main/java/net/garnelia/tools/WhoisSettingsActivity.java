/*
 * Lets the user start a WHOIS lookup and lists the hostnames stored in the "Whois Log" string set
 * of the "GarneLiaPrefs" preferences. The list adapter reads that set again on every getCount and
 * getView call, so each notify shows whatever is currently stored. Tapping an entry or choosing
 * the start action opens WhoisResultsActivity with a "Hostname" extra, and the callback passed to
 * launchActivity refreshes the list. clearLog stores an empty set and refreshes the list.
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
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

import net.garnelia.BaseActivity;
import net.garnelia.GarneLiaApp;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

public class WhoisSettingsActivity extends BaseActivity
{
    /**
     * Created in onCreate; clearLog and the launch callbacks notify it so it re-reads the stored
     * log.
     */
    WhoisSettingsListAdapter adapter;

    public void clearLog(View button)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SharedPreferences prefs = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                // Writing an empty set replaces the whole log, and commit finishes the write
                // before the refresh that follows reads it.
                edit.putStringSet("Whois Log", new LinkedHashSet<String>());
                edit.commit();
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_whois_settings);

        adapter = new WhoisSettingsListAdapter(this);
        ListView logList = (ListView) findViewById(R.id.logList);
        logList.setAdapter(adapter);
        logList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(WhoisSettingsActivity.this, WhoisResultsActivity.class);
                // The tapped position indexes the array of the stored set, the same lookup getView
                // uses for the row text.
                intent.putExtra("Hostname", (String) GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("Whois Log", new LinkedHashSet<String>()).toArray()[position]);
                launchActivity(intent, RESULT_OK, new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.whois_settings, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Any other menu item goes to the base class.
        if (id != R.id.action_startWhois)
            return super.onOptionsItemSelected(item);

        // When ensureSubscribed returns false, the item counts as handled and nothing is launched.
        if (!ITmanUtils.ensureSubscribed())
            return true;

        Intent intent = new Intent(this, WhoisResultsActivity.class);
        String hostname = ((EditText) findViewById(R.id.editDomain)).getText().toString();
        if (hostname.length() == 0) {
            ((EditText) findViewById(R.id.editDomain)).setError("You must enter a hostname or ip address.");
            findViewById(R.id.editDomain).requestFocus();
            return true;
        }
        if (hostname.split("\\.").length < 2) {
            ((EditText) findViewById(R.id.editDomain)).setError("You must enter a valid hostname or ip.");
            findViewById(R.id.editDomain).requestFocus();
            return true;
        }
        intent.putExtra("Hostname", hostname);
        launchActivity(intent, RESULT_OK, new Runnable() {
            @Override
            public void run() {
                // The refresh is posted so the notify runs on the UI thread, whichever thread
                // calls the callback.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        adapter.notifyDataSetChanged();
                    }
                });

            }
        });
        return true;
    }

    public class WhoisSettingsListAdapter extends BaseAdapter
    {
        private final Context context;

        public WhoisSettingsListAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            return GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("Whois Log", new LinkedHashSet<String>()).size();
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
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call with no parent; convertView is not reused.
            View rowView = inflater.inflate(android.R.layout.simple_list_item_1, null);
            Set<String> log = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("Whois Log", new LinkedHashSet<String>());
            TextView tv = (TextView) rowView.findViewById(android.R.id.text1);
            // The row text comes from the stored set's array at this position. The row count comes
            // from a separate read, so both depend on the set staying unchanged between those
            // calls.
            tv.setText((String) log.toArray()[position]);
            return rowView;
        }
    }
}
