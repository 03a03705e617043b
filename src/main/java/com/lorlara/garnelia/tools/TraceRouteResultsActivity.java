/*
 * Runs a traceroute to the host named in the launching intent and lists the hops as they arrive.
 * onCreate picks one of three tracer implementations from the intent extras and starts it with a
 * progress indicator. It also puts the hostname at the front of a traceroute history kept in
 * shared preferences. The nested adapter reads the tracer's hops vector directly: each hop is a
 * Hashtable whose values are vectors of ping results, and each value, or each hop with no values,
 * becomes one list row below a header row. The options menu offers pause and resume from the
 * tracer's flags, and finishing or destroying the activity stops the tracer.
 */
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.GarneLiaApp;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.Vector;

public class TraceRouteResultsActivity extends BaseActivity {
    TraceRouteAdapter adapter;
    private TraceRouteJob tracer;
    private String hostname;

    @Override
    public void finish() {
        // Stopping in finish as well as in onDestroy ends the trace as soon as the screen is
        // closed, not only when the system destroys it.
        if (tracer != null)
            tracer.stop();
        super.finish();
    }

    @Override
    protected void onDestroy() {
        if (tracer != null)
            tracer.stop();
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_traceroute_results);
        setupActionBar();

        Intent starter = this.getIntent();

        TraceRouteCallback callback = new TraceRouteCallback(this);

        // An Agent extra sends the trace through that agent; otherwise the host platform uses
        // HostTraceTask and other platforms use IcmpTraceTask. Missing extras default to TTL 64,
        // Count -1, Timeout 1 and no name resolution.
        if (starter.getStringExtra("Agent") != null) {
            tracer = new AgentTraceTask(starter.getStringExtra("Hostname"), starter.getIntExtra("TTL", 64), starter.getIntExtra("Count", -1), starter.getIntExtra("Timeout", 1), starter.getBooleanExtra("Resolve", false), starter.getStringExtra("Agent"), callback);
        } else {
            if (AppUtils.isHostPlatform()) {
                tracer = new HostTraceTask(starter.getStringExtra("Hostname"), starter.getIntExtra("TTL", 64), starter.getIntExtra("Count", -1), starter.getIntExtra("Timeout", 1), starter.getBooleanExtra("Resolve", false), callback);
            } else {
                tracer = new IcmpTraceTask(starter.getStringExtra("Hostname"), starter.getIntExtra("TTL", 64), starter.getIntExtra("Count", -1), starter.getIntExtra("Timeout", 1), starter.getBooleanExtra("Resolve", false), callback);
            }
        }

        hostname = starter.getStringExtra("Hostname");

        ListView list = (ListView) findViewById(R.id.traceRouteList);

        adapter = new TraceRouteAdapter(this);

        list.setAdapter(adapter);

        AuditLog.log("Traceroute", tracer.target, "Tools");

        showProgress("Resolving hostname", true);
        tracer.start();
        // Result code 1 tells the settings screen to reload its log.
        setResult(1);

        // The history is rebuilt with the most recent entry first: the current host leads,
        // followed by the earlier entries without it, so a repeated host moves to the front
        // instead of appearing twice.
        LinkedHashSet<String> routes = new LinkedHashSet<String>();
        routes.add(hostname);
        // The set from getStringSet is copied because SharedPreferences requires that the set it
        // returns is not modified.
        Set<String> log = new LinkedHashSet<String>(GarneLiaApp.getContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).getStringSet("TraceRoute Log", new LinkedHashSet<String>()));
        SharedPreferences.Editor editor = GarneLiaApp.getContext().getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE).edit();
        if (log.size() > 0) {
            log.remove(hostname);
            routes.addAll(log);
        }
        editor.putStringSet("TraceRoute Log", routes);
        // commit writes the history synchronously before onCreate returns.
        editor.commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.traceroute_results, menu);

        // A repeat count of 0 hides the pause item; otherwise the item shows play while paused
        // after at least one run and pause while running, and in any other state it keeps the icon
        // from the menu resource.
        if (tracer.repeatCount == 0) {
            menu.findItem(R.id.action_pause).setVisible(false);
        } else if (tracer.paused && tracer.runCount > 0) {
            menu.findItem(R.id.action_pause).setIcon(R.drawable.tools_play);
        } else if(tracer.running) {
            menu.findItem(R.id.action_pause).setIcon(R.drawable.tools_pause);
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case R.id.action_pause:
                // In this code, the item's icon is set only in onCreateOptionsMenu, so the toggle
                // alone does not change it.
                tracer.togglePause();
                return true;
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads tracer.hops on every call instead of keeping its own copy, so the rows follow the
     * trace as it grows.
     */
    class TraceRouteAdapter extends BaseAdapter
    {
        private Context context;

        public TraceRouteAdapter(Context context)
        {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Each value in a hop gets one row, a hop with no replies gets one placeholder row,
            // and the header adds one more: hop sizes 1, 0 and 2 give 1 + 1 + 2 + 1 = 5 rows.
            int count = 0;
            for (int i = 0; i < tracer.hops.size(); i++) {
                count += ((Hashtable<?, ?>)tracer.hops.elementAt(i)).size() == 0 ? 1 : ((Hashtable<?, ?>)tracer.hops.elementAt(i)).size();
            }
            return count + 1;
        }

        @Override
        public Object getItem(int position) {
            // Rows are built in getView from tracer state, so there is no item object to return.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            // Row 0 is the header, and each row's view is inflated anew on every call instead of
            // reusing convertView.
            if(position == 0)
            {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_traceroute_title, null);

                ((TextView) convertView.findViewById(R.id.textAddress)).setText(tracer.target);
                // While the trace is running with a known hop limit, the stats line shows the
                // limit and the packet size, led by the resolved address unless the target is
                // already an IPv4 literal; otherwise it shows only the resolved address.
                if (tracer.running && tracer.maxHops != 0) {
                    if (AppUtils.isIPv4Address(tracer.target))
                        ((TextView) convertView.findViewById(R.id.textStats)).setText(tracer.maxHops + " hops max, " + tracer.packetSize + " byte packet");
                    else
                        ((TextView) convertView.findViewById(R.id.textStats)).setText(tracer.resolvedAddress + ", " + tracer.maxHops + " hops max, " + tracer.packetSize + " byte packet");
                } else {
                    ((TextView) convertView.findViewById(R.id.textStats)).setText(tracer.resolvedAddress);
                }
            }
            else
            {
                int hopIndex = 0;
                int hopGroup = 1;
                int hopInGroup = 0;
                // The loop walks the hops: hopIndex is the first row of the current hop, hopGroup
                // is its 1-based number, hopInGroup is the value within it, and sectionIndex ends
                // as the value count of the hop that owns the row.
                int consumedIndex = position - 1;
                int sectionIndex = 0;

                Vector<PingResult> hopResponses = null;

                for (int i = 0; i < tracer.hops.size(); i++) {
                    sectionIndex = ((Hashtable<?, ?>) tracer.hops.elementAt(i)).size();
                    // An empty hop owns exactly one row, the '*' row, and leaves hopResponses
                    // null.
                    if (consumedIndex == hopIndex && ((Hashtable<?, ?>) tracer.hops.elementAt(i)).values().size() == 0) {
                        hopGroup = i + 1;
                        break;
                    }
                    // When the row lies past this hop, the hop's rows are skipped (one row if the
                    // hop is empty); with sizes 1, 0 and 2, position 4 gives consumedIndex 3,
                    // which skips hops 1 and 2 and lands on hop 3 with hopInGroup 1.
                    if (consumedIndex >= hopIndex + ((Hashtable<?, ?>) tracer.hops.elementAt(i)).size()) {
                        hopIndex += ((Hashtable<?, ?>) tracer.hops.elementAt(i)).size() == 0 ? 1 : ((Hashtable<?, ?>) tracer.hops.elementAt(i)).size();
                        continue;
                    }
                    // Hashtable gives no ordering of its values, so which responder a given
                    // hopInGroup picks depends on the table's iteration order.
                    Object[] responses = ((Hashtable<?, ?>) tracer.hops.elementAt(i)).values().toArray();
                    hopInGroup = consumedIndex - hopIndex;
                    hopResponses = (Vector<PingResult>) responses[hopInGroup];
                    hopGroup = i + 1;
                    break;
                }

                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_traceroute_single, null);

                // Hops with several values get a start image on the first row, an end image on the
                // last and a middle image otherwise, with the hop number on the right; single rows
                // put the number on the left, and only the last hop gets the end image.
                if(sectionIndex > 1) {
                    if(hopInGroup == 0) {
                        ((ImageView) convertView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_start);
                    } else if(hopInGroup == sectionIndex - 1) {
                        ((ImageView) convertView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_end);
                    } else {
                        ((ImageView) convertView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_multi_mid);
                    }
                    ((TextView) convertView.findViewById(R.id.textCountRight)).setText("" + hopGroup);
                    ((TextView) convertView.findViewById(R.id.textCountLeft)).setText("");
                } else {
                    if (hopGroup == tracer.hops.size()) {
                        ((ImageView) convertView.findViewById(R.id.traceImage)).setImageResource(R.drawable.tracert_end);
                        ((TextView) convertView.findViewById(R.id.textCountRight)).setText("");
                        ((TextView) convertView.findViewById(R.id.textCountLeft)).setText("" + hopGroup);
                    } else {
                        ((TextView) convertView.findViewById(R.id.textCountRight)).setText("");
                        ((TextView) convertView.findViewById(R.id.textCountLeft)).setText("" + hopGroup);
                    }
                }

                if (hopResponses != null && hopResponses.size() > 0) {

                    // The first response supplies the address shown, and the hostname is added
                    // only when name resolution was requested and a hostname came back.
                    PingResult primary = (PingResult) hopResponses.elementAt(0);

                    ((TextView) convertView.findViewById(R.id.textAddress)).setText((primary.hostname != null && tracer.resolveNames) ?  primary.hostname + " (" + primary.address + ")" : primary.address);

                    float avg = 0;

                    // Averages every reply time in this row's vector and prints it to three
                    // decimals: replies of 10.0 and 12.5 ms give Avg: 11.250 ms.
                    for (int i = 0; i < hopResponses.size(); i++) {
                        avg += ((PingResult) hopResponses.elementAt(i)).time;
                    }

                    avg = (avg / hopResponses.size());

                    ((TextView) convertView.findViewById(R.id.textAverage)).setText("Avg: " + String.format("%.3f", avg) + " ms");

                    ((TextView) convertView.findViewById(R.id.textResponses)).setText("Responses: " + hopResponses.size());

                } else {

                    ((TextView) convertView.findViewById(R.id.textAddress)).setText("*");

                    ((TextView) convertView.findViewById(R.id.textAverage)).setText("");

                    ((TextView) convertView.findViewById(R.id.textResponses)).setText("");

                }

            }

            return convertView;
        }
    }
}
