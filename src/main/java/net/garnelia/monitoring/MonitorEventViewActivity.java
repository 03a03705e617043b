/*
 * Shows one monitoring event as a summary row followed by the responses recorded during it, with
 * pull-to-refresh. onCreate parses the monitor and event from JSON intent extras, attaches the
 * adapter and calls refresh, which shows progress and starts a background task. loadResponses
 * re-fetches the event, requests the responses in its time span, stores them in the shared
 * responses field and queues a UI task; finishRefresh then rebinds every row and stops the
 * spinners. The adapter reads the monitor, event and responses fields each time it binds. While
 * the event has no endDate, one delayed poll per minute stays queued on the main looper until the
 * screen is destroyed.
 */
package net.garnelia.monitoring;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;

public class MonitorEventViewActivity extends BaseActivity {

    /**
     * Both start as parsed intent extras; event is later replaced with the server copy by
     * loadEvent, and the adapter reads whichever is current.
     */
    private JsonObject monitor, event;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Null until the first successful load, so the list shows only the summary row; a failed load
     * keeps the previous array.
     */
    private JsonArray responses;
    // The one poll waiting for the next refresh of an ongoing event; onDestroy removes it.
    private final Handler pollHandler = new Handler(Looper.getMainLooper());
    /**
     * A single instance is kept so removeCallbacks can match and remove exactly the runnable that
     * postDelayed queued.
     */
    private final Runnable poll = new MonitorEventViewTask(this, 1);

    /**
     * Month abbreviation, day and 12-hour time with an AM/PM marker in the default locale, used by
     * every row and by loadEvent.
     */
    private final SimpleDateFormat format = new SimpleDateFormat("MMM d h:mm a");

    // Entry points used by the UI-thread and background tasks.
    public static void runFinishRefresh(MonitorEventViewActivity activity) {
        activity.finishRefresh();
    }

    public static void runLoadResponses(MonitorEventViewActivity activity) {
        activity.loadResponses();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_recyclerview);

        Intent intent = getIntent();
        // getAsJsonObject throws if an extra holds JSON that is not an object, so both extras must
        // be objects.
        monitor = JsonParser.parseString(intent.getStringExtra("monitor")).getAsJsonObject();
        event = JsonParser.parseString(intent.getStringExtra("event")).getAsJsonObject();

        swipeRefreshLayout = findViewById(R.id.swipeLayout);
        // The spinner shows before the first load begins; finishRefresh clears it on success or
        // failure.
        swipeRefreshLayout.setRefreshing(true);

        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(new EventViewAdapter());

        swipeRefreshLayout.setOnRefreshListener(new MonitorEventResultListener(5, this));

        refresh();
    }

    /**
     * Called from onCreate; the progress bar stays up until finishRefresh runs.
     */
    public void refresh() {
        showProgressBar();
        ITmanUtils.runInBackground(new MonitorEventViewTask(this, 0));
    }

    private void finishRefresh()
    {
        // Rebinding all rows also rebuilds the summary row from the event as last loaded.
        recyclerView.getAdapter().notifyDataSetChanged();
        swipeRefreshLayout.setRefreshing(false);
        hideProgressBar();
    }

    /**
     * Fetches the event and its responses, then hands them to the UI thread. It reschedules itself
     * for as long as the event stays open and the screen is not destroyed.
     */
    private void loadResponses() {
        try {
            // Read before loadEvent replaces the event, so the window starts at the startDate the
            // screen already had.
            long startTime = event.get("startDate").getAsLong();
            loadEvent();
            // An ongoing event has no endDate, so the window runs up to the current time.
            long endDate = (event.has("endDate")) ? event.get("endDate").getAsLong() : System.currentTimeMillis();

            // The upper bound stops one millisecond before the end, e.g. an endDate of 5000 is
            // sent as 4999.
            endDate--;

            String token = LocalSettings.getString("login_token", null);
            // Requests at most 25 responses with forward=false for this monitor between startTime
            // and the adjusted endDate.
            HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor/response?limit=25&forward=false&monitorid=" + monitor.get("monitorId").getAsString() + "&startDate=" + startTime + "&endDate=" + endDate, false);
            conn.setRequestProperty("Authorization", "Bearer " + token);
            ITmanUtils.log(conn);
            InputStream in = conn.getInputStream();

            // A body that is not a JSON array makes getAsJsonArray throw, which the catch below
            // handles.
            responses = JsonParser.parseString(ITmanUtils.readStreamFully(in)).getAsJsonArray();
            // Queued only after responses is assigned, so the UI task sees the new array.
            runOnUiThread(new MonitorActivityTask(this, 0));
        }
        catch (Exception e) {
            e.printStackTrace();
            runOnUiThread(() -> { finishRefresh(); showMessage(e.toString()); });
        }

        // This checks the event from loadEvent if that call succeeded, otherwise the event as it
        // was before.
        if (event.has("endDate")) return;

        // Scheduled on the UI thread, so a refresh replaces the poll already waiting instead of
        // starting a second chain, and none is scheduled once the screen is destroyed.
        runOnUiThread(() -> {
            pollHandler.removeCallbacks(poll);
            // 60000 ms is one minute between polls.
            if (!isDestroyed()) pollHandler.postDelayed(poll, 60000);
        });
    }

    @Override
    protected void onDestroy() {
        // Removes any queued poll so none runs after the activity is gone.
        pollHandler.removeCallbacks(poll);
        super.onDestroy();
    }

    /**
     * Fetches the event matching this monitor and the current startDate and replaces the event
     * field with the first array element; an empty array makes get(0) throw
     * IndexOutOfBoundsException.
     */
    public void loadEvent() throws IOException {
        long startTime = event.get("startDate").getAsLong();

        String token = LocalSettings.getString("login_token", null);
        HttpURLConnection conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor/event?monitorid=" + monitor.get("monitorId").getAsString() + "&eventStartDate=" + startTime, false);
        conn.setRequestProperty("Authorization", "Bearer " + token);
        ITmanUtils.log(conn);
        InputStream in = conn.getInputStream();

        event = JsonParser.parseString(ITmanUtils.readStreamFully(in)).getAsJsonArray().get(0).getAsJsonObject();

        setText(R.id.textStart, format.format(new Date(startTime)));
    }

    /**
     * Position 0 uses view type 0, the event summary layout; every other position uses type 1, a
     * two-line response row.
     */
    public class EventViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private EventViewAdapter() {}

        @Override
        public int getItemViewType(int position) {
            if (position == 0) return 0;
            else return 1;
        }

        @Override
        public int getItemCount() {
            // One summary row plus one per response, e.g. 25 responses give 26 rows.
            if (responses != null) return 1 + responses.size();
            return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == 0)
            {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View view = inflater.inflate(R.layout.view_monitorevent, parent, false);
                return new EventSummaryHolderView(view);
            }

            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            View view = inflater.inflate(R.layout.row_two_lines, parent, false);
            view.findViewById(R.id.viewSeparator).setVisibility(View.VISIBLE);
            return new ResponseHolderView(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Row 0 is the event summary; the rest are responses
            if (position > 0)
            {
                ResponseHolderView holderView = (ResponseHolderView)holder;
                // Row positions are shifted by the summary row, so position 1 shows responses[0].
                JsonObject object = responses.get(position - 1).getAsJsonObject();


                holderView.setResponse(object);
            }
            // The summary row reads the event as last loaded each time it is bound.
            else new EventSummaryHolderView(holder.itemView);
        }
    }

    /**
     * Shows a response's date on the first line and a monitor-type-specific description on the
     * second.
     */
    public class ResponseHolderView extends RecyclerView.ViewHolder {
        public TextView textView, textView2;

        public ResponseHolderView(View view)
        {
            super(view);

            textView = (TextView) view.findViewById(R.id.textView);
            textView2 = (TextView) view.findViewById(R.id.textView2);
        }

        public void setResponse(JsonObject object) {
            // Each response needs a "date" in epoch milliseconds; a missing one makes get return
            // null and the call throw.
            long startTime = object.get("date").getAsLong();

            textView.setText(format.format(new Date(startTime)));

            System.out.println(object);

            // Error responses return early, before "success" is read, so they need not carry it.
            if (object.has("error")) {
                // For network monitors the error is read as a plain string.
                if (monitor.get("type").getAsString().equals("network"))
                {
                    String text = object.get("error").getAsString();
                    textView2.setText(text);
                    return;
                }

                JsonElement jsonError = object.get("error");

                try {

                    if (jsonError.isJsonObject()) {
                        JsonObject errorObj = jsonError.getAsJsonObject();

                        // An object with both fields prints as "errno, code", e.g. errno 5 and
                        // code X give "5, X".
                        if (errorObj.has("errno") && errorObj.has("code")) {
                            textView2.setText(errorObj.get("errno").getAsString() + ", " + errorObj.get("code").getAsString());
                            return;
                        }
                        // In Gson a JsonObject does not support getAsString, so this throws and
                        // the catch shows the object's JSON text instead.
                        String text = "Error - " + jsonError.getAsString();
                        textView2.setText(text);
                    } else {
                        String text = "Error - " + jsonError.toString();
                        textView2.setText(text);
                    }
                } catch (Exception ex) {
                    String text = "Error - " + jsonError.toString();
                    textView2.setText(text);
                }

                return;
            }

            // A response with no error must carry "success".
            boolean success = object.get("success").getAsBoolean();

            String responseTime = "";

            try {
                // A missing or JSON-null responseTime leaves the empty string, giving text such as
                // "Response in  ms".
                if (object.has("responseTime") && object.get("responseTime") != JsonNull.INSTANCE)
                    responseTime = object.get("responseTime").getAsString();
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Monitor types not listed here leave textView2 unchanged.
            switch (monitor.get("type").getAsString()) {
                case "http":
                    // For example statusCode 200 and responseTime 120 show "Response Code 200 in
                    // 120ms".
                    if (object.has("statusCode")) {
                        textView2.setText("Response Code " + object.get("statusCode").getAsInt() + " in " + responseTime + "ms");
                    } else if (object.has("responseTime")) textView2.setText("Response in " + responseTime + " ms");
                    else textView2.setText("No response");
                    break;

                case "tcp":
                case "ping":
                    if (object.has("responseTime")) textView2.setText("Response in " + responseTime + " ms");
                    else textView2.setText("No response");
                    break;

                case "windows":
                    // Windows monitors need a "metric" field; any other metric shows Success or
                    // Error from the response.
                    if (monitor.get("metric").getAsString().equals("CPU"))
                    {
                        textView2.setText("CPU Usage " + responseTime + " %");
                    }
                    else if (monitor.get("metric").getAsString().equals("Disk Space"))
                        textView2.setText("Drive usage: "+responseTime+" %");
                    else if (monitor.get("metric").getAsString().equals("Memory"))
                        textView2.setText("Memory usage: "+responseTime+" %");
                    else if (monitor.get("metric").getAsString().equals("Service"))
                        textView2.setText(monitor.get("service").getAsString()+((success) ? " is Running" : " is Stopped"));
                    else textView2.setText((success)?"Success":"Error");
                    break;

                case "snmp":
                    // SNMP monitors without a metric, or with one other than Storage or Custom,
                    // show the value as KB/s.
                    if (!monitor.has("metric"))
                        textView2.setText(responseTime + " KB/s");
                    else if (monitor.get("metric").getAsString().equals("Storage"))
                        textView2.setText(responseTime + " %");
                    else if (monitor.get("metric").getAsString().equals("Custom"))
                        textView2.setText(responseTime + "");
                    else
                        textView2.setText(responseTime+" KB/s");
                    break;

                case "speedtest":
                    // The download value is cut at the first dot, e.g. "94.7" shows as 94; without
                    // a dot the whole string is used. "upload" must be present and numeric.
                    int div = responseTime.indexOf(".");
                    if (div == -1) div = responseTime.length();
                    textView2.setText("Download " + responseTime.substring(0, div) + " Mb/s - Upload " + object.get("upload").getAsInt() + " Mb/s");
                    break;

                case "hc3":
                    String text = "";
                    // An empty responseTime shows "Error in data"; a value that is not numeric
                    // makes parseDouble throw for the numeric subtypes.
                    if (responseTime != null && !responseTime.isEmpty()) {
                        // A subtype not listed leaves text empty, which clears the second line.
                        switch (monitor.get("subtype").getAsString()) {
                            case "ram":
                                text = ITmanUtils.formatDigits(Double.parseDouble(responseTime), 3) + "% RAM Usuage";
                                break;

                            case "vms":
                                text = responseTime + " running VMs.";
                                break;

                            case "lat":
                                text = "latency: " + ITmanUtils.formatDigits(Double.parseDouble(responseTime), 3) + " ms";
                                break;

                            case "cpu":
                                text = ITmanUtils.formatDigits(Double.parseDouble(responseTime), 3) + "% CPU Usuage";
                                break;

                            case "iops":
                                text = ITmanUtils.formatDigits(Double.parseDouble(responseTime), 3) + " iops";
                                break;

                            case "nodes":
                                text = responseTime + " running nodes";
                                break;

                            case "disk":
                                text = ITmanUtils.formatDigits(Double.parseDouble(responseTime), 3) + "% Disk Usuage";
                                break;
                        }
                    } else text = "Error in data";

                    textView2.setText(text);
                    break;

                case "custom":
                    if (object.has("responseTime")) textView2.setText("Value: " + responseTime);
                    else textView2.setText("No response");
                    break;

                case "network":
                    // Reads "success" directly, so network responses without an error need it.
                    if (object.get("success").getAsBoolean())
                        textView2.setText("Network was up");
                    else
                        textView2.setText("Network was down");
                    break;
            }
        }
    }

    /**
     * Reads the event at construction; onBindViewHolder constructs one over the row again on each
     * bind, so the row shows the event as last loaded.
     */
    public class EventSummaryHolderView extends RecyclerView.ViewHolder {
        /**
         * A missing endDate shows "Ongoing"; the icon follows the event's success flag.
         */
        public EventSummaryHolderView(View view) {
            super(view);

            long startTime = event.get("startDate").getAsLong();

            TextView textStart, textEnd;
            textStart = (TextView) view.findViewById(R.id.textStart);
            textStart.setText(format.format(new Date(startTime)));

            if (event.has("endDate")) {
                textEnd = (TextView) view.findViewById(R.id.textEnd);
                textEnd.setText(format.format(new Date(event.get("endDate").getAsLong())));
            } else {
                textEnd = (TextView) view.findViewById(R.id.textEnd);
                textEnd.setText("Ongoing");
            }

            if (event.get("success").getAsBoolean())
                ((ImageView)view.findViewById(R.id.imageView5)).setImageResource(R.drawable.monitoring_up);
            else
                ((ImageView)view.findViewById(R.id.imageView5)).setImageResource(R.drawable.monitoring_lrgdown);
        }
    }
}
