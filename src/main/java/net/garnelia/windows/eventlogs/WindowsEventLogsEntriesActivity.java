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
import com.google.gson.JsonParser;

import java.text.Format;
import java.text.SimpleDateFormat;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

/**
 * Lists the newest entries of one event log (the "logFileName" extra); a tap opens the entry in
 * WindowsEventLogActivity, which steps through this same list.
 */
public class WindowsEventLogsEntriesActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private String logFileName;
    private String logDisplayName;
    private JsonArray entries;
    private EntriesAdapter adapter;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        logFileName = intent.getStringExtra("logFileName");
        JsonObject eventLogFile = JsonParser.parseString(intent.getStringExtra("eventLogFile")).getAsJsonObject();
        logDisplayName = ITmanUtils.getStringValue(eventLogFile, "LogDisplayName");
        setTitle(logDisplayName);

        adapter = new EntriesAdapter(this);
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);

        showStatus(getString(R.string.loading), true);
        refresh();
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    // EntryType is an enum on the server, so its name is selected as text.
                    final JsonArray result = windowsAPI.sendPowershellCommand("Get-EventLog -LogName " + WindowsAPI.escapePSArg(logFileName) + " -Newest 100 | Select -Property EventID,Source,TimeGenerated,@{Name=\"EntryType\"; Expression = {$_.EntryType.ToString()}},Category,UserName,MachineName,Message");
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            entries = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public class EntriesAdapter extends BaseAdapter {
        private final Context context;

        public EntriesAdapter(Context context) {
            this.context = context;
        }

        public int getCount() {
            return entries == null ? 0 : entries.size();
        }

        public Object getItem(int position) {
            return entries.get(position);
        }

        public long getItemId(int position) {
            return position;
        }

        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null)
                v = ((LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.row_two_lines, parent, false);

            JsonObject entry = entries.get(position).getAsJsonObject();
            String eventType = entry.get("EntryType").getAsString();
            Format formatter = new SimpleDateFormat("M/d/yyyy h:mm:ss aaa");

            // Same 20-bit mask as the entry screen's title.
            ((TextView)v.findViewById(R.id.textView)).setText(entry.get("Source").getAsString() + " - " + (entry.get("EventID").getAsInt() & 0xFFFFF));
            ((TextView)v.findViewById(R.id.textView2)).setText(eventType + " - " + formatter.format(entry.get("TimeGenerated").getAsLong() * 1000));
            ((ImageView)v.findViewById(R.id.imageView)).setImageResource(eventType.equals("Error") ? R.drawable.eventviewer_error : eventType.equals("Warning") ? R.drawable.eventviewer_warning : eventType.equals("SuccessAudit") ? R.drawable.eventviewer_auditsuccess : eventType.equals("FailureAudit") ? R.drawable.eventviewer_auditfail : R.drawable.eventviewer_info);

            v.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    Intent intent = new Intent(WindowsEventLogsEntriesActivity.this, WindowsEventLogActivity.class);
                    intent.putExtra("index", position);
                    intent.putExtra("eventLogEntries", entries.toString());
                    intent.putExtra("LogDisplayName", logDisplayName);
                    startActivity(intent);
                }
            });
            return v;
        }
    }
}
