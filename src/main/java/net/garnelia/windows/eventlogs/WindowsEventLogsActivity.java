/*
 * Lists the event logs of a Windows host and opens the entries of the log the user taps. onCreate
 * reads a serialized WindowsAPI from the Intent, sets the title from the host's service properties
 * and starts refresh. refresh runs a PowerShell query off the UI thread for each log's display
 * name, log name and entry count. The sorted result replaces eventLogFiles on the UI thread, and
 * the inner adapter renders one row per log, with fallbacks for missing names or counts. Tapping a
 * row passes that log's JSON, its Log name and the WindowsAPI on to
 * WindowsEventLogsEntriesActivity.
 */
package net.garnelia.windows.eventlogs;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.services.Service;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WindowsEventLogsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    /**
     * Null until the first refresh finishes; the adapter reports zero rows until then.
     */
    private JsonArray eventLogFiles;
    private EventSoucesAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
        adapter = new EventSoucesAdapter(this);

        Service server = windowsAPI.serverInfo;

        setTitle(server.getStringProperty("name", server.getStringProperty("hostname"))+" - Event Viewer");

        ListView listView = findViewById(R.id.listView);
        listView.setAdapter(adapter);

        showStatus(getString(R.string.loading), true);
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    // The calculated EntriesCount column adds each log's entry count as a JSON
                    // field next to LogDisplayName and Log.
                    final JsonArray result = windowsAPI.sendPowershellCommand("Get-EventLog -list | Select -property LogDisplayName,Log,@{Name=\"EntriesCount\"; Expression = {$_.Entries.Count}}");

                    // Sorted by display name before the array is published, so rows appear in name
                    // order.
                    ITmanUtils.sort(result, "LogDisplayName");

                    hideStatus();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            // Assigned on the UI thread together with notifyDataSetChanged, so the
                            // adapter does not read the new array before it is told to redraw.
                            eventLogFiles = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure in the query or the sort shows the error and ends the activity.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public class EventSoucesAdapter extends BaseAdapter {
        private final Context context;

        public EventSoucesAdapter(Context am) {
            context = am;
        }

        public int getCount() {
            return eventLogFiles == null ? 0 : eventLogFiles.size();
        }

        public Object getItem(int position) {
            return eventLogFiles.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            // Reuses a recycled row when one is given and inflates a new one otherwise.
            if (v == null)
                v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_two_lines, parent, false);

            JsonObject source = eventLogFiles.get(position).getAsJsonObject();

            // Checks both that the field is present and that it is not JSON null, so a missing
            // value shows a placeholder instead of throwing.
            if (source.has("LogDisplayName") && !source.get("LogDisplayName").isJsonNull())
                ((TextView)v.findViewById(R.id.textView)).setText(source.get("LogDisplayName").getAsString());
            else
                ((TextView)v.findViewById(R.id.textView)).setText("Unknown Name");
            if (source.has("EntriesCount") && !source.get("EntriesCount").isJsonNull())
                ((TextView)v.findViewById(R.id.textView2)).setText(source.get("EntriesCount").getAsInt()+" records");
            else
                ((TextView)v.findViewById(R.id.textView2)).setText("unknown records");
            ((ImageView)v.findViewById(R.id.imageView)).setImageResource(R.drawable.eventviewer_ev);

            // The listener captures this row's source object and replaces any listener left on a
            // recycled view.
            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(WindowsEventLogsActivity.this, WindowsEventLogsEntriesActivity.class);
                    intent.putExtra("eventLogFile", source.toString());
                    intent.putExtra("logFileName", source.get("Log").getAsString());
                    intent.putExtra("windowsAPI", windowsAPI);
                    // The Runnable reloads the log list through refresh when launchActivity
                    // invokes it.
                    launchActivity(intent, RESULT_OK, new Runnable() {
                        public void run() {
                            refresh();
                        }
                    });
                }
            });
            return v;
        }
    }
}
