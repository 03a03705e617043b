/*
 * Screen that gathers traceroute options and lists earlier hosts, which are kept in the
 * "TraceRoute Log" string set of the private "GarneLiaPrefs" preferences. The list adapter keeps
 * no copy of that set and rereads it on every count and row request, so calling
 * notifyDataSetChanged is enough to show the current log. Tapping a logged host, or choosing the
 * start action, opens TraceRouteResultsActivity with a "Hostname" extra. The start action also
 * adds optional agent, TTL, timeout, count and resolve extras, and both launches refresh the list
 * through the callback given to launchActivity.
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

public class TraceRouteSettingsActivity extends BaseActivity {

    TraceRouteSettingsListAdapter adapter;

    /**
     * Row i shows element i of the set's toArray order, which is the same index the row-click
     * handler uses to pick the hostname.
     */
    public class TraceRouteSettingsListAdapter extends BaseAdapter {
        private final Context context;

        public TraceRouteSettingsListAdapter(Context context) {
            super();
            this.context = context;
        }

        @Override
        public int getCount() {
            SharedPreferences prefs = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
            // When the key is absent, the empty default gives a count of zero, so the list shows
            // no rows.
            Set<String> entries = prefs.getStringSet("TraceRoute Log", new LinkedHashSet<>());
            return entries.size();
        }
        @Override
        public Object getItem(int i) {
            return null;
        }
        @Override
        public long getItemId(int i) {
            return i;
        }
        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // A new row is inflated on every call rather than reusing the passed view.
            View rowView = inflater.inflate(android.R.layout.simple_list_item_1, null);

            SharedPreferences prefs = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
            Set<String> entries = prefs.getStringSet("TraceRoute Log", new LinkedHashSet<>());
            TextView nameView = rowView.findViewById(android.R.id.text1);
            // The index stays valid only while the stored set keeps the size that getCount last
            // reported.
            nameView.setText((String)entries.toArray()[i]);

            return rowView;
        }
    }

    /**
     * Taking a View parameter lets this method be bound as a click handler; it replaces the log
     * with an empty set.
     */
    public void clearLog(View view) {
        SharedPreferences prefs = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putStringSet("TraceRoute Log", new LinkedHashSet<>());
        // commit writes synchronously, so the adapter's next read already sees the empty set.
        prefsEditor.commit();

        runOnUiThread(new Runnable() {
            public void run() {
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traceroute_settings);

        setupActionBar();

        // The adapter must be assigned here before clearLog or any launch callback runs, since
        // they all dereference it.
        adapter = new TraceRouteSettingsListAdapter(this);
        ListView listView = findViewById(R.id.logList);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent i = new Intent(TraceRouteSettingsActivity.this, TraceRouteResultsActivity.class);

                SharedPreferences prefs = GarneLiaApp.getAppContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
                Set<String> entries = prefs.getStringSet("TraceRoute Log", new LinkedHashSet<>());
                // The row position indexes the freshly read set in the same way getView does.
                i.putExtra("Hostname", (String)entries.toArray()[position]);

                launchActivity(i, RESULT_OK, new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            public void run() {
                                adapter.notifyDataSetChanged();
                            }
                        });
                    }
                });
            }
        });

        TunnelManager.loadAgentsSpinner(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ping_settings, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == android.R.id.home) {
            this.finish();
            return true;

        } else if (id == R.id.action_startPing) {
            // When this check fails, the event is consumed and nothing is launched.
            if (!ITmanUtils.ensureSubscribed()) {
                return true;
            }

            Intent i = new Intent(TraceRouteSettingsActivity.this, TraceRouteResultsActivity.class);
            String hostname = ((EditText) findViewById(R.id.editHostname)).getText().toString();
            // An empty hostname puts an error on the field and focuses it, and no results screen
            // is started.
            if (hostname.length() == 0) {
                ((EditText) findViewById(R.id.editHostname)).setError("You must enter a hostname or ip address.");
                findViewById(R.id.editHostname).requestFocus();
                return true;
            }
            i.putExtra("Hostname", hostname);
            Spinner s = findViewById(R.id.spinnerAgent);
            // Position 0 is treated as no agent, so only a later selection adds the "Agent" extra.
            if (s.getSelectedItemPosition() > 0) {
                i.putExtra("Agent", (String) s.getSelectedItem());
            }
            // The hostname variable is reused to hold the text of each following field in turn.
            hostname = ((EditText) findViewById(R.id.editTTL)).getText().toString();
            if (hostname.length() > 0) {
                // A blank field adds no extra at all; the second argument is passed to
                // ITmanUtils.parseInt as its fallback, for example 64 for TTL.
                i.putExtra("TTL", ITmanUtils.parseInt(hostname, 64));
            }
            hostname = ((EditText) findViewById(R.id.editTimeout)).getText().toString();
            if (hostname.length() > 0) {
                i.putExtra("Timeout", ITmanUtils.parseInt(hostname, 1));
            }
            hostname = ((EditText) findViewById(R.id.editCount)).getText().toString();
            if (hostname.length() > 0) {
                i.putExtra("Count", ITmanUtils.parseInt(hostname, -1));
            }
            if (((Switch)findViewById(R.id.switchResolveAddress)).isChecked()) {
                // "Resolve" is only ever put as true, so an unchecked switch leaves the extra
                // absent.
                i.putExtra("Resolve", true);
            }

            // The list is refreshed when the results screen, which logs the host, finishes.
            launchActivity(i, RESULT_OK, new Runnable() {
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
            return true;

        } else {
            // Items not handled above fall through to the base class.
            return super.onOptionsItemSelected(item);
        }
    }

}
