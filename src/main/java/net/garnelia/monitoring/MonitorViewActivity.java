/*
 * Shows one monitor's details: a header with a response chart, an event timeline and uptime
 * totals, then a list of the monitor's events. The monitor JSON comes from the intent or from the
 * monitor cache. Response points and events are fetched from the API on background threads and
 * stored in chartData and events, which ChartDataSeries, the timeline and the list then read.
 * startDate and endDate are shared by the range picker, loadChart, loadEvents and updateEvents.
 * The header holder assigns the spinner and other views that every load method reads, so loading
 * starts from the spinner's selection listener and the onStart polling loop waits until the
 * spinner exists.
 */
package net.garnelia.monitoring;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.androidplot.xy.BoundaryMode;
import com.androidplot.xy.LineAndPointFormatter;
import com.androidplot.xy.XYGraphWidget;
import com.androidplot.xy.XYPlot;
import com.androidplot.xy.XYSeries;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.DecimalFormat;
import java.text.FieldPosition;
import java.text.Format;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import ru.slybeaver.slycalendarview.SlyCalendarDialog;
import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.browser.BrowserActivity;
import net.garnelia.custom.CustomServiceActivity;
import net.garnelia.remotedesktop.RemoteDesktopActivity;
import net.garnelia.scale.thrift.ThriftUtilsKt;
import net.garnelia.scanner.HostInfoActivity;
import net.garnelia.services.FolderActivity;
import net.garnelia.services.Service;
import net.garnelia.terminal.TerminalActivity;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.LocalSettings;
import net.garnelia.vmware.VCenterActivity;
import net.garnelia.windows.WindowsActivity;
import net.garnelia.xenserver.XenServerHostActivity;
import androidx.core.content.ContextCompat;

/**
 * Fields such as spinner, plot, timelineView, textUptime and textDowntime are only assigned when
 * MonitorSumaryHolderView is built for list position 0, so methods that use them depend on the
 * header row having been created.
 */
public class MonitorViewActivity extends BaseActivity {

    /**
     * Millisecond spans used to step back from the current time: one hour is 60 × 60 × 1000 =
     * 3,600,000, one day is 24 hours and one week is 7 days.
     */
    private static final long ONE_HOUR = 3600000L;
    private static final long ONE_DAY = 86400000L;
    private static final long ONE_WEEK = 604800000L;

    private RecyclerView recyclerView;
    private Spinner spinner;
    private ArrayAdapter spinnerAdapter;
    private Button buttonAll;
    private Button buttonMin;
    private Button buttonAvg;
    private Button buttonMax;
    private Group buttonsView;

    /**
     * The monitor being shown. Every request reads its "monitorId", and an accepted edit replaces
     * it.
     */
    private JsonObject monitor;
    /**
     * Only set when a "parent" extra was passed. It is forwarded to the editor so the edited
     * monitor keeps its group.
     */
    public JsonObject parentGroup;

    private MonitorTimelineView timelineView;
    /**
     * Latest event array from the API, which may be replaced by load25Events. shownEvents is the
     * copy the list draws, and it is only swapped on the UI thread.
     */
    private JsonArray events;
    private JsonArray shownEvents;
    /**
     * Selected range in epoch milliseconds, where an endDate of 0 means "up to now". The picker
     * callback and the background runnables of loadChart and loadEvents all write these values.
     */
    private long startDate = 0;
    private long endDate = 0;
    /**
     * Last preset range (0 to 2) the user picked. It is never set to 3, so closing the picker
     * without a range can restore it.
     */
    private int lastSpinnerSelection;

    /**
     * Chart points, each read for "date" plus optional "min", "max", "sum", "items" and
     * "responseTime".
     */
    private JsonArray chartData;

    private XYPlot plot;

    /**
     * 0 draws all three series, 1 only min, 2 only average and 3 only max. It only applies when
     * the spinner is not on the last-60-minutes range.
     */
    private int graphMode = 0;
    /**
     * Time the last load was started. The onStart loop reloads once this is more than 60 s old.
     */
    private long lastRefresh = 0;

    private TextView textUptime;
    private TextView textDowntime;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning before inflating leaves the menu empty, so monitors opened from a Windows
        // group and hc3 monitors show no actions.
        if (getIntent().getBooleanExtra("fromWindowsGroup", false)) {
            return true;
        }

        if (ThriftUtilsKt.jsonStringEquals(monitor, "type", "hc3")) {
            return true;
        }

        getMenuInflater().inflate(R.menu.menu_monitor_view, menu);
        if (ThriftUtilsKt.jsonStringEquals(monitor, "type", "hc3")) {
            menu.findItem(R.id.action_edit).setVisible(false);
            menu.findItem(R.id.action_manage).setVisible(false);
        }

        // Edit and delete stay only when the signed-in login owns the monitor or the stored role
        // is 1. For example, owner 7 viewed by login 9 with role 0 loses both items.
        if (monitor != null) {
            if (monitor.get("loginId").getAsInt() != LocalSettings.getInt("loginId", 0) &&
                    LocalSettings.getInt("role", 0) != 1) {
                menu.removeItem(R.id.action_edit); // only the owner or admins can edit the details.
                menu.removeItem(R.id.action_delete); // only the owner or admins can delete the monitor.
            }

            // Manage stays only for Windows monitors or monitors with a "host" or "url", the same
            // cases onOptionsItemSelected can open.
            if (!ThriftUtilsKt.jsonStringEquals(monitor, "type", "windows") &&
                    !monitor.has("host") && !monitor.has("url")) {
                menu.removeItem(R.id.action_manage);
            }
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.action_edit) {
            // The editor activity is chosen from the monitor's "type". It receives the current
            // JSON and, when present, the parent group.
            Intent intent = new Intent(this, MonitorUtils.Companion.getEditorForMonitorType(monitor.get("type").getAsString()));
            intent.putExtra("monitor", monitor.toString());
            if (parentGroup != null) {
                intent.putExtra("parent", parentGroup.toString());
            }
            launchActivity(intent, new OnActivityResult() {
                @Override
                public void onActivityResult(int resultCode, Intent data) {
                    if (resultCode == RESULT_OK) {
                        setResult(RESULT_OK);
                        // The editor returns the saved monitor as JSON, which replaces the local
                        // copy before the title and data are reloaded. setResult tells this
                        // activity's caller that something changed.
                        monitor = (JsonObject) JsonParser.parseString(data.getStringExtra("monitor"));
                        setTitle(MonitorUtils.Companion.getDisplayName(monitor));
                        forceRefresh();
                    }
                }
            });
            return true;
        } else if (id == R.id.action_manage) {
            // Branches are checked in order, so a Windows monitor that also has a host is opened
            // as "windows", with its host and auth ID. Any non-null agent is passed on in all
            // three branches.
            if (ThriftUtilsKt.jsonStringEquals(monitor, "type", "windows")) {
                Service service = new Service();
                service.setProperty("type", "windows");
                service.setProperty("hostname", monitor.get("host").getAsString());
                service.setProperty("authID", monitor.get("auth").getAsString());
                if (monitor.has("agent") && !monitor.get("agent").isJsonNull()) {
                    service.setProperty("Agent", monitor.get("agent").getAsString());
                }
                openServer(service);
            } else if (monitor.has("host")) {
                Service service = new Service();
                service.setProperty("type", "HOST");
                service.setProperty("hostname", monitor.get("host").getAsString());
                // A host monitor's single "host" value fills both the hostname and the ip
                // property.
                service.setProperty("ip", monitor.get("host").getAsString());
                if (monitor.has("agent") && !monitor.get("agent").isJsonNull()) {
                    service.setProperty("Agent", monitor.get("agent").getAsString());
                }
                openServer(service);
            } else if (monitor.has("url")) {
                Service service = new Service();
                service.setProperty("type", "web");
                service.setProperty("url", monitor.get("url").getAsString());
                if (monitor.has("agent") && !monitor.get("agent").isJsonNull()) {
                    service.setProperty("Agent", monitor.get("agent").getAsString());
                }
                openServer(service);
            } else {
                showMessage("Cannot manage this type of server.");
            }
        } else if (id == R.id.action_delete) {
            // Deletion only starts after the user confirms. It shows a "deleting" status until the
            // request finishes.
            confirm("Are you sure you want to delete this monitor?", new Runnable() {
                @Override
                public void run() {
                    showStatus(getString(R.string.deleting));
                    // The request runs off the UI thread. Any exception hides the status and shows a
                    // message, so the activity stays open when the delete throws.
                    ITmanUtils.runInBackground(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String token = LocalSettings.getString("login_token", null);
                                // The monitor is named by its monitorId query parameter and
                                // authorised with the stored login token as a bearer token.
                                HttpURLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor?monitorid=" + monitor.get("monitorId").getAsString(), false);
                                connection.setRequestMethod("DELETE");
                                connection.setRequestProperty("Authorization", "Bearer " + token);

                                ITmanUtils.log(connection);
                                // log keeps quiet about a failed request, so an error status or a
                                // network error is raised here and nothing is logged as deleted.
                                if (connection.getResponseCode() / 100 != 2) throw new Exception(connection.getResponseCode() + ": " + connection.getResponseMessage());

                                // RESULT_OK is set before finish so the calling screen can see the
                                // monitor is gone. The audit entry names the monitor by "name",
                                // falling back to "host".
                                setResult(RESULT_OK);
                                hideStatus();

                                // log audit entry
                                AuditLog.logAction("Deleted Monitor", monitor.get("name") != null ? monitor.get("name").getAsString() : monitor.get("host").getAsString(), "Monitoring", monitor.get("host") != null ? monitor.get("host").getAsString() : null, monitor.get("agent") != null && !monitor.get("agent").isJsonNull() ? monitor.get("agent").getAsString() : null);

                                // The activity closes only after a 2xx response; any other status
                                // ends in the catch block.
                                finish();
                            } catch (Exception e) {
                                e.printStackTrace();
                                hideStatus();
                                runOnUiThread(() -> showMessage(e.toString()));
                            }
                        }
                    });
                }
            });
        }

        // Only the edit branch returns true directly. Manage, delete and unknown items all go on
        // to the base class handler.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens a two-date calendar dialog for the "Custom" spinner item. A chosen range is stored and
     * both loads rerun; otherwise the previous preset is restored.
     */
    public void showRangePicker() {
        SlyCalendarDialog.Callback listener = new SlyCalendarDialog.Callback() {
            @Override
            public void onDataSelected(Calendar startDate, Calendar endDate, int daysOfWeekSelected, int daysOfMonthSelected) {
                // The dialog can report without a full range. Only when both ends are present are
                // the new dates stored and loaded.
                if (startDate != null && endDate != null) {
                    MonitorViewActivity.this.startDate = startDate.getTimeInMillis();
                    MonitorViewActivity.this.endDate = endDate.getTimeInMillis();
                    // Redraws the spinner so the "Custom" item shows the chosen dates.
                    spinnerAdapter.notifyDataSetChanged();
                    loadChart();
                    loadEvents();
                } else {
                    // re-select last option
                    if (lastSpinnerSelection != 3) {
                        // Re-selecting the old preset fires the spinner listener again, which
                        // reloads that range.
                        spinner.setSelection(lastSpinnerSelection);
                    }
                }
            }

            @Override
            public void onCancelled() {
                // re-select last option
                if (lastSpinnerSelection != 3) {
                    spinner.setSelection(lastSpinnerSelection);
                }
            }
        };

        new SlyCalendarDialog()
                .setSingle(false)
                .setHeaderColor(ContextCompat.getColor(this, R.color.garnelia_green))
                .setCallback(listener)
                .show(getSupportFragmentManager(), "TAG_SLYCALENDAR");
    }

    /**
     * Static entry point for other code to trigger the same reload as a swipe-to-refresh.
     */
    public static void refreshActivity(MonitorViewActivity activity) {
        activity.onRefreshGesture();
    }

    private void onRefreshGesture() {
        forceRefresh();
    }

    /**
     * Sets up axis label formats and the initial axis ranges for the response plot. It runs once,
     * when the header row is built.
     */
    public void configurePlot() {
        plot.getLayoutManager();

        XYGraphWidget graphWidget = plot.getGraph();

        // Right-edge (Y) labels are truncated to whole numbers, so 12.7 prints as "12". Parsing is
        // not supported and returns null.
        graphWidget.getLineLabelStyle(XYGraphWidget.Edge.RIGHT).setFormat(new Format() {
            @Override
            public StringBuffer format(Object object, StringBuffer buffer, FieldPosition field) {
                return new StringBuffer(Integer.toString(((Number) object).intValue()));
            }

            @Override
            public Object parseObject(String source, ParsePosition position) {
                return null;
            }
        });

        // config domain labels
        graphWidget.getLineLabelStyle(XYGraphWidget.Edge.BOTTOM).setFormat(new Format() {
            @Override
            public StringBuffer format(Object o, StringBuffer stringBuffer, FieldPosition fieldPosition) {
                // Domain values are epoch milliseconds. The label pattern follows the current
                // spinner item: minutes for the hour range, hours for the day range, and month and
                // day otherwise.
                long date = ((Number) o).longValue();
                Spinner spinner = (Spinner) findViewById(R.id.spinner);
                int selection = spinner.getSelectedItemPosition();
                SimpleDateFormat sdf;
                if (selection == 0) {
                    // "5:30"
                    sdf = new SimpleDateFormat("h:mm");
                } else if (selection == 1) {
                    // "5 am"
                    sdf = new SimpleDateFormat("h a");

                    // set am/pm strings to lowercase
                    DateFormatSymbols dfs = new DateFormatSymbols();
                    // Replaces the locale's AM/PM strings, so 17:00 prints as "5 pm".
                    dfs.setAmPmStrings(new String[]{"am", "pm"});
                    sdf.setDateFormatSymbols(dfs);

                } else {
                    // "Dec 1"
                    sdf = new SimpleDateFormat("MMM d");
                }

                return new StringBuffer(sdf.format(new Date(date)));
            }

            @Override
            public Object parseObject(String source, ParsePosition position) {
                return null;
            }
        });

        // set 0 min on the Y axis
        plot.setRangeLowerBoundary(0, BoundaryMode.FIXED);
        // The Y axis starts fixed at 0. Its upper bound starts at the monitor's graph range value
        // and grows when data exceeds it.
        plot.setRangeUpperBoundary(MonitorUtils.Companion.getGraphRangeValue(monitor), BoundaryMode.GROW);
        // Starts on the last hour, matching the spinner's default item, until updateChart sets the
        // real range.
        plot.setDomainBoundaries(System.currentTimeMillis() - ONE_HOUR, System.currentTimeMillis(), BoundaryMode.FIXED);
        plot.redraw();
    }

    /**
     * Called by both updateChart and updateEvents. The refresh spinner only stops once both
     * chartData and events have been loaded at least once.
     */
    public void doneLoad() {
        // we only want it to finish loading when both chart and description data have finished.
        if (events != null & chartData != null) {
            setRefreshing(false);
        }
    }

    /**
     * Without a monitor, for example when the cache lookup failed, nothing is requested.
     */
    public void forceRefresh() {
        if (monitor == null) {
            return;
        }

        // Stamping the time here makes the onStart loop wait a full 60 s before its next automatic
        // reload.
        lastRefresh = System.currentTimeMillis();
        loadChart();
        loadEvents();
    }

    /**
     * Fetches the newest 25 events with no date range and replaces events with them. It blocks on
     * the network, so it is only called from loadEvents' background runnable. A failure shows the
     * error and closes the activity.
     */
    public void load25Events() {
        try {
            String token = LocalSettings.getString("login_token", null);
            URLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor/event?monitorid=" + monitor.get("monitorId").getAsString() + "&limit=" + 25, false);
            connection.setRequestProperty("Authorization", "Bearer " + token);

            events = (JsonArray) JsonParser.parseString(ITmanUtils.readStreamFully(connection.getInputStream()));

            updateEvents();
        } catch (Exception e) {
            e.printStackTrace();

            showMessageAndFinish(e);
        }
    }

    /**
     * Works out the range and aggregation period from the spinner, fetches response points into
     * chartData, then posts a MonitorActivityTask with code 1 to the UI thread.
     */
    public void loadChart() {
        showProgressBar();

        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The period is left unset for the hour range, 60 for the day range, and 240 for
                // the week and custom ranges.
                int period = 0; // default means don't set an interval

                // Presets overwrite startDate and clear endDate to mean "now". Item 3 keeps the
                // dates set by the range picker.
                int selection = spinner.getSelectedItemPosition();
                if (selection == 0) {
                    startDate = System.currentTimeMillis() - ONE_HOUR;
                    endDate = 0;
                } else if (selection == 1) {
                    startDate = System.currentTimeMillis() - ONE_DAY;
                    endDate = 0;
                    period = 60;
                } else {
                    if (selection == 2) {
                        startDate = System.currentTimeMillis() - ONE_WEEK;
                        endDate = 0;
                    }
                    period = 240;
                }

                try {
                    String token = LocalSettings.getString("login_token", null);
                    // For the day range the query is "monitorid=<id>&period=60&startDate=<now −
                    // 86,400,000>". endDate is only added when it is non-zero, as with a custom
                    // range.
                    URLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor/response?" +
                            "monitorid=" + monitor.get("monitorId").getAsString() +
                            (period == 0 ? "" : ("&period=" + period)) +
                            "&startDate=" + startDate + (endDate != 0 ? ("&endDate=" + endDate) : ""), false);
                    connection.setRequestProperty("Authorization", "Bearer " + token);

                    String jsonString = ITmanUtils.readStreamFully(connection.getInputStream());
                    System.out.println(jsonString);
                    chartData = JsonParser.parseString(jsonString).getAsJsonArray();

                    runOnUiThread(new MonitorActivityTask(MonitorViewActivity.this, 1));
                } catch (Exception e) {
                    e.printStackTrace();
                    // A chart failure only stops the refresh indicator and shows the error. The
                    // activity stays open, unlike an event failure.
                    setRefreshing(false);
                    runOnUiThread(() -> showMessage(e.toString()));
                }
            }
        });
    }

    /**
     * Fetches events for the same range as loadChart, hands them to the timeline and totals
     * through updateEvents, and tops up to 25 events when the range is sparse.
     */
    public void loadEvents() {
        showProgressBar();

        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                // Item 3 is not matched here, so a custom range keeps the picker's dates.
                int selection = spinner.getSelectedItemPosition();
                if (selection == 0) {
                    startDate = System.currentTimeMillis() - ONE_HOUR;
                    endDate = 0;
                } else if (selection == 1) {
                    startDate = System.currentTimeMillis() - ONE_DAY;
                    endDate = 0;
                } else if (selection == 2) {
                    startDate = System.currentTimeMillis() - ONE_WEEK;
                    endDate = 0;
                }

                // The timeline gets the same range so it can place events; 0 still means "now".
                timelineView.startDate = startDate;
                timelineView.endDate = endDate;

                try {
                    String token = LocalSettings.getString("login_token", null);
                    URLConnection connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor/event?" +
                            "monitorid=" + monitor.get("monitorId").getAsString() +
                            "&rangeStart=" + startDate +
                            (endDate == 0 ? "" : ("&rangeEnd=" + endDate)), false);
                    connection.setRequestProperty("Authorization", "Bearer " + token);

                    String jsonString = ITmanUtils.readStreamFully(connection.getInputStream());
                    System.out.println(jsonString);
                    System.out.println("parsing json: " + jsonString.length());

                    JsonElement json = JsonParser.parseString(jsonString);
                    // A body that is not a JSON array counts as having no events. The activity is
                    // closed only if there is also no chart data, so a monitor with response
                    // points stays open.
                    if (!json.isJsonArray()) {
                        setRefreshing(false);
                        if (chartData == null || chartData.size() == 0) {
                            showMessageAndFinish("No monitoring data was found yet.");
                        }
                        return;
                    }

                    events = json.getAsJsonArray();

                    System.out.println("parsed json: " + events.size());

                    updateEvents();

                    // fewer than 25 events in this range: load up to 25 events without a date range
                    if (events.size() < 25 && selection != 3) {
                        // With fewer than 25 events in a preset range, the newest 25 are loaded
                        // instead, replacing this range's events. A custom range keeps exactly
                        // what it returned.
                        load25Events();
                    }
                } catch (Exception e) {
                    e.printStackTrace();

                    // Any failure in the event request closes the activity with the error.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    /**
     * Resolves the monitor from a cached monitorId or from a "monitor" JSON extra, sets the title,
     * and attaches the list adapter that creates the header row.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_monitor_view);

        Intent intent = getIntent();

        // Launches by ID look the monitor up in the locally cached monitor list instead of
        // receiving its JSON.
        if (intent.hasExtra("monitorId")) {
            JsonArray cached_monitors = MonitorUtils.Companion.loadMonitorsFromCache();
            String monitorId = intent.getStringExtra("monitorId");
            if (cached_monitors != null) {
                for (JsonElement mon : cached_monitors) {
                    // The first cached entry whose monitorId matches is used; others are skipped.
                    if (!monitorId.equals(mon.getAsJsonObject().get("monitorId").getAsString())) {
                        continue;
                    }
                    monitor = mon.getAsJsonObject();
                    break;
                }
            }

            // The method keeps running after this call. Later code checks monitor for null, so no
            // header controls are set up for a missing monitor.
            if (monitor == null) {
                showMessageAndFinish("Monitor not found.");
            }
        } else {
            // Without "monitorId", a "monitor" JSON extra is required here.
            monitor = JsonParser.parseString(intent.getStringExtra("monitor")).getAsJsonObject();
            if (intent.getStringExtra("parent") != null) {
                parentGroup = JsonParser.parseString(intent.getStringExtra("parent")).getAsJsonObject();
            }
        }

        if (monitor != null) {
            setTitle(MonitorUtils.Companion.getDisplayName(monitor));
        }

        SwipeRefreshLayout refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        recyclerView = (RecyclerView) findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter always has at least the header row, so the header holder, spinner and plot
        // get created on the first layout.
        recyclerView.setAdapter(new MonitorViewAdapter());
        refreshLayout.setOnRefreshListener(() -> onRefreshGesture());
    }

    /**
     * Starts a background loop that reloads the chart and events every 60 s while the inherited
     * running flag stays true. A new loop starts each time onStart runs.
     */
    @Override
    public void onStart() {
        super.onStart();

        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    while (running) {
                        // The spinner check skips polling until the header row exists. lastRefresh
                        // is set before loading so the next pass waits another 60 s.
                        if (spinner != null && lastRefresh < System.currentTimeMillis() - 60000) {
                            lastRefresh = System.currentTimeMillis();
                            loadChart();
                            loadEvents();
                        }

                        // Polls once a second. An interrupt or any other exception leaves the loop
                        // silently.
                        Thread.sleep(1000);
                    }
                } catch (Exception e) {
                }
            }
        });
    }

    /**
     * Maps a service's "type" to the activity that manages it, case-insensitively, and passes the
     * Service as the "serverInfo" extra. Unknown types show a message instead.
     */
    public void openServer(Service device) {
        Intent intent;

        // pick the activity for the service type
        String type = device.getStringProperty("type");
        if (type.equalsIgnoreCase("vmware")) {
            intent = new Intent(this, VCenterActivity.class);
        } else if (type.equalsIgnoreCase("xenserver")) {
            intent = new Intent(this, XenServerHostActivity.class);
        } else if (type.equalsIgnoreCase("web")) {
            intent = new Intent(this, BrowserActivity.class);
        } else if (type.equalsIgnoreCase("Folder")) {
            intent = new Intent(this, FolderActivity.class);
        } else if (type.equalsIgnoreCase("SSH") || type.equalsIgnoreCase("Telnet")) {
            // Terminal and remote-desktop types open only when ensureSubscribed returns true;
            // otherwise nothing is launched.
            if (!ITmanUtils.ensureSubscribed()) return;
            intent = new Intent(this, TerminalActivity.class);
        } else if (type.equalsIgnoreCase("vnc")) {
            if (!ITmanUtils.ensureSubscribed()) return;
            intent = new Intent(this, RemoteDesktopActivity.class);
        } else if (type.equalsIgnoreCase("ard")) {
            if (!ITmanUtils.ensureSubscribed()) return;
            intent = new Intent(this, RemoteDesktopActivity.class);
        } else if (type.equalsIgnoreCase("rdp") || type.equalsIgnoreCase("windows")) {
            intent = new Intent(this, WindowsActivity.class);
        } else if (type.equalsIgnoreCase("amazon")) {
            intent = new Intent(this, CustomServiceActivity.class);
        } else if (type.equalsIgnoreCase("HOST")) {
            intent = new Intent(this, HostInfoActivity.class);
        } else {
            showMessage("Unable to manage this type of server on Android.");
            return;
        }

        intent.putExtra("serverInfo", device);
        startActivity(intent);
    }

    /**
     * Position 0 is the summary header, and every later position is one event from shownEvents,
     * offset by one.
     */
    public class MonitorViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private MonitorViewAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // View type 0 inflates the summary layout and type 1 an event row, as chosen in
            // onCreateViewHolder.
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup group, int viewType) {
            RecyclerView.ViewHolder sh = null;

            LayoutInflater inflater = LayoutInflater.from(group.getContext());
            if (viewType == 0) {
                View view = inflater.inflate(R.layout.view_monitorsumary, group, false);
                sh = new MonitorSumaryHolderView(view);
            } else {
                View view = inflater.inflate(R.layout.row_monitor_event, group, false);
                sh = new MonitorEventHolderView(view);
            }
            return sh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The header needs no binding because its holder wires itself to the activity's fields
            // when constructed.
            if (position > 0) {
                ((MonitorEventHolderView) holder).setEvent(shownEvents.get(position - 1).getAsJsonObject());
            }
        }

        @Override
        public int getItemCount() {
            // One header plus one row per shown event. With 3 events this returns 4, and position
            // 1 shows shownEvents[0].
            return shownEvents != null ? shownEvents.size() + 1 : 1;
        }
    }

    /**
     * One event row: up or down icon, status text, time span and duration. Tapping opens the
     * event's detail screen.
     */
    public class MonitorEventHolderView extends RecyclerView.ViewHolder {
        private final ImageView imageView;
        private final TextView textStatus;
        private final TextView textPeriod;
        private final TextView textDuration;

        public MonitorEventHolderView(View view) {
            super(view);
            imageView = (ImageView) view.findViewById(R.id.imageView);
            textStatus = (TextView) view.findViewById(R.id.textName);
            textPeriod = (TextView) view.findViewById(R.id.textDate);
            textDuration = (TextView) view.findViewById(R.id.textTime);

            // The row flashes light grey for 500 ms as touch feedback while the detail activity
            // starts.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    itemView.setBackgroundColor(Color.LTGRAY);
                    runOnUiThreadAfterDelay(500, new Runnable() {
                        @Override
                        public void run() {
                            itemView.setBackgroundResource(R.color.transparent);
                        }
                    });

                    Intent intent = new Intent(MonitorViewActivity.this, MonitorEventViewActivity.class);
                    intent.putExtra("monitor", monitor.toString());
                    // Subtracting 1 skips the header row to find the event in shownEvents.
                    intent.putExtra("event", shownEvents.get(getAbsoluteAdapterPosition() - 1).getAsJsonObject().toString());
                    startActivity(intent);
                }
            });
        }

        /**
         * Fills the row from an event's "success", "startDate" and optional "endDate", all epoch
         * milliseconds.
         */
        public void setEvent(JsonObject event) {
            boolean up = event.get("success").getAsBoolean();
            imageView.setImageResource(up ? R.drawable.monitoring_up : R.drawable.monitoring_lrgdown);
            textStatus.setText(up ? "Service is UP" : "Service is DOWN");
            long startDate = event.get("startDate").getAsLong();
            // An event without "endDate" is still open, so it is shown as lasting until now.
            long endDate = event.has("endDate") ? event.get("endDate").getAsLong() : System.currentTimeMillis();

            SimpleDateFormat sdf = new SimpleDateFormat("MMM d h:mm a");
            textPeriod.setText(sdf.format(new Date(startDate)) + " - " + sdf.format(new Date(endDate)));

            textDuration.setTextColor(ContextCompat.getColor(MonitorViewActivity.this, up ? R.color.monitor_green : R.color.monitor_red));
            // Duration is end minus start. For example, 10:00 to 10:45 formats 2,700,000 ms, in
            // green when up and red when down.
            textDuration.setText(ITmanUtils.formatUptime(endDate - startDate));
        }
    }

    /**
     * Builds the summary header and wires its controls to the activity's fields. It sets up the
     * range spinner, chart mode buttons, timeline and plot, and labels or hides the chart by
     * monitor type.
     */
    public class MonitorSumaryHolderView extends RecyclerView.ViewHolder {
        public MonitorSumaryHolderView(View view) {
            super(view);

            // All header wiring is skipped when no monitor was found, so the activity fields stay
            // null.
            if (monitor != null) {
                spinner = (Spinner) view.findViewById(R.id.spinner);
                textUptime = (TextView) view.findViewById(R.id.textTotalUptime);
                textDowntime = (TextView) view.findViewById(R.id.textTotalDowntime);
                buttonsView = (Group) view.findViewById(R.id.plotLegend);
                // The min/avg/max legend stays hidden until a range other than the last 60 minutes
                // is chosen.
                buttonsView.setVisibility(View.GONE); // for initial load

                buttonAll = (Button) view.findViewById(R.id.buttonAll);
                buttonMin = (Button) view.findViewById(R.id.buttonMin);
                buttonAvg = (Button) view.findViewById(R.id.buttonAvg);
                buttonMax = (Button) view.findViewById(R.id.buttonMax);
                // Only one mode button is selected at a time. The clicked one sets graphMode and
                // the chart is redrawn from the current chartData without a new request.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        buttonAll.setSelected(false);
                        buttonAvg.setSelected(false);
                        buttonMin.setSelected(false);
                        buttonMax.setSelected(false);

                        if (v == buttonAll) {
                            graphMode = 0;
                            buttonAll.setSelected(true);
                        } else if (v == buttonMin) {
                            graphMode = 1;
                            buttonMin.setSelected(true);
                        } else if (v == buttonAvg) {
                            graphMode = 2;
                            buttonAvg.setSelected(true);
                        } else if (v == buttonMax) {
                            graphMode = 3;
                            buttonMax.setSelected(true);
                        }
                        updateChart();
                    }
                };

                buttonAll.setOnClickListener(listener);
                buttonMin.setOnClickListener(listener);
                buttonAvg.setOnClickListener(listener);
                buttonMax.setOnClickListener(listener);

                // Item indexes are fixed: 0 hour, 1 day, 2 week, 3 custom. loadChart, loadEvents,
                // the label formatter and updateChart all compare against these numbers.
                String[] items = {"Last 60 minutes", "Last 24 hours", "Last 7 days", "Custom"};
                spinnerAdapter = new ArrayAdapter<String>(MonitorViewActivity.this, android.R.layout.simple_spinner_dropdown_item, items) {
                    @Override
                    public View getView(int position, View convertView, ViewGroup parent) {
                        View view = super.getView(position, convertView, parent);

                        // show the custom range ("MMM d, yyyy") on the "Custom" item
                        if (position == 3) {
                            // The "Custom" item shows its dates once both range ends are set, for
                            // example "Mar 1, 2024 - Mar 7, 2024" style text from the pattern.
                            DateFormat df = new SimpleDateFormat("MMM d, yyyy");
                            if (startDate != 0 && endDate != 0) {
                                TextView text1 = (TextView) view.findViewById(android.R.id.text1);
                                text1.setText(df.format(new Date(startDate)) + " - " + df.format(new Date(endDate != 0 ? endDate : System.currentTimeMillis())));
                            }
                        }
                        return view;
                    }
                };
                spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                spinner.setAdapter(spinnerAdapter);
                // The initial selection makes the listener fire, which starts the first chart and
                // event load.
                spinner.setSelection(0);
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                        // The legend shows only for ranges other than the last hour, and only when
                        // the plot itself is visible.
                        buttonsView.setVisibility(position == 0 || plot.getVisibility() == View.GONE ? View.GONE : View.VISIBLE);

                        // Choosing "Custom" opens the picker and leaves loading to its callback.
                        // lastSpinnerSelection is only updated for presets.
                        if (spinner.getSelectedItemPosition() == 3) {
                            showRangePicker();
                        } else {
                            lastSpinnerSelection = spinner.getSelectedItemPosition();
                            setRefreshing(true);
                            loadChart();
                            loadEvents();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {

                    }
                });

                timelineView = (MonitorTimelineView) view.findViewById(R.id.eventsView);
                plot = (XYPlot) view.findViewById(R.id.pingPlot);

                // Configured before any type-specific hiding, so the plot has formats even for
                // monitors whose chart is later hidden.
                configurePlot();

                // The chart label and visibility depend on "type". Network monitors hide the
                // chart, timeline and legend; custom monitors keep the chart with an empty label.
                String type = monitor.get("type").getAsString();
                switch (type) {
                    // network monitors have no chart at all; custom monitors have no graph label
                    case "network":
                    case "custom":
                    {
                        if (type.equals("custom")) {

                            ((TextView)view.findViewById(R.id.textGraphTime)).setText("");
                        } else {
                            view.findViewById(R.id.pingPlot).setVisibility(View.GONE);
                            view.findViewById(R.id.textGraphTime).setVisibility(View.GONE);
                            view.findViewById(R.id.eventsView).setVisibility(View.GONE);
                            view.findViewById(R.id.plotLegend).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonAll).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonMin).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonMax).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonAvg).setVisibility(View.GONE);
                        }
                        break;
                    }
                    case "speedtest":
                    {
                        ((TextView) view.findViewById(R.id.textGraphTime)).setText("Mbs");
                        break;
                    }
                    case "hc3":
                    {
                        // hc3 monitors need a "subtype". An unlisted subtype leaves the label
                        // empty.
                        String subtype = monitor.get("subtype").getAsString();
                        String s = "";
                        if (subtype.equals("cpu")) {
                            s = "CPU % Utilization";
                        } else if (subtype.equals("ram")) {
                            s = "Memory % Utilization";
                        } else if (subtype.equals("disk")) {
                            s = "Disk % Utilization";
                        } else if (subtype.equals("iops")) {
                            s = "IOPS";
                        } else if (subtype.equals("lat")) {
                            s = "Lat (ms)";
                        } else if (subtype.equals("vms")) {
                            s = "Running VMs";
                        } else if (subtype.equals("nodes")) {
                            s = "Active Nodes";
                        }
                        ((TextView) view.findViewById(R.id.textGraphTime)).setText(s);
                        break;
                    }
                    case "windows":
                    {
                        String text = "";
                        boolean hideChart = false;
                        // Windows monitors need a "metric". "Service" hides the chart like a
                        // network monitor, and other unlisted metrics keep the chart with an empty
                        // label.
                        String metric = monitor.get("metric").getAsString();
                        switch (metric) {
                            case "CPU"                  -> text = "CPU % Utilization";
                            case "Memory"               -> text = "Memory % Utilization";
                            case "AD Locked Users"      -> text = "Locked Users";
                            case "Windows Updates"      -> text = "Updates Available";
                            case "Disk Space"           -> text = "Disk % Utilization";
                            // service monitors have no chart
                            case "Service"              -> hideChart = true;
                        }
                        if (hideChart) {
                            view.findViewById(R.id.pingPlot).setVisibility(View.GONE);
                            view.findViewById(R.id.textGraphTime).setVisibility(View.GONE);
                            view.findViewById(R.id.eventsView).setVisibility(View.GONE);
                            view.findViewById(R.id.plotLegend).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonAll).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonMin).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonMax).setVisibility(View.GONE);
                            view.findViewById(R.id.buttonAvg).setVisibility(View.GONE);
                        } else if (text.isEmpty()) {

                        ((TextView)view.findViewById(R.id.textGraphTime)).setText("");
                    } else {
                            ((TextView) view.findViewById(R.id.textGraphTime)).setText(text);
                        }
                        break;
                    }
                    case "snmp":
                    {
                        // SNMP monitors with no metric, or a metric other than Storage or Custom,
                        // are labelled as network traffic.
                        if (!monitor.has("metric")) {
                            ((TextView) view.findViewById(R.id.textGraphTime)).setText("Network Traffic KB/s");
                        } else {
                            if (monitor.get("metric").getAsString().equals("Storage")) {
                                ((TextView) view.findViewById(R.id.textGraphTime)).setText("% Storage Utilization");
                            } else if (monitor.get("metric").getAsString().equals("Custom")) {
                                ((TextView) view.findViewById(R.id.textGraphTime)).setText("");
                            } else {
                                ((TextView) view.findViewById(R.id.textGraphTime)).setText("Network Traffic KB/s");
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the plot series from chartData for the current range and mode, sets the domain to
     * that range, and reports completion to doneLoad.
     */
    public void updateChart() {

        // Clearing first keeps series from earlier draws from stacking up.
        plot.clear();

        int selection = spinner.getSelectedItemPosition();

        // The hour range draws a single response-time series (type 3). Longer ranges draw the
        // aggregated max, average and min series selected by graphMode.
        if (selection == 0) {
            LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(0, 11, 196), null, Color.argb(140, 182, 195,  238), null);
            formatter.getLinePaint().setStrokeWidth(5);
            plot.addSeries(new ChartDataSeries(3), formatter);

        } else {
            // Mode 0 adds all three series; modes 3, 2 and 1 add only max, average or min
            // respectively.
            if (graphMode == 0 || graphMode == 3) {
                LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(213, 94, 64), null, Color.argb(160, 242, 205, 195), null);
                formatter.getLinePaint().setStrokeWidth(5);
                plot.addSeries(new ChartDataSeries(1), formatter);
            }

            if (graphMode == 0 || graphMode == 2) {
                LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(0, 11, 196), null, Color.argb(160, 182, 195,  238), null);
                formatter.getLinePaint().setStrokeWidth(5);
                plot.addSeries(new ChartDataSeries(2), formatter);
            }

            if (graphMode == 0 || graphMode == 1) {
                LineAndPointFormatter formatter = new LineAndPointFormatter(Color.rgb(70, 160, 45), null, Color.argb(160, 198, 228, 192), null);
                formatter.getLinePaint().setStrokeWidth(5);
                plot.addSeries(new ChartDataSeries(0), formatter);
            }
        }

        // The domain's right edge defaults to now and may be pulled back to the last data point
        // below.
        long dMax = System.currentTimeMillis();

        if (selection == 0) {
            // last 60 minutes
            long min = System.currentTimeMillis() - ONE_HOUR;

            // snap the range to the data when it is within 85 seconds of the edges
            double offset = 85000; // 85 sec

            // Both checks need data points, which are assumed to be ordered by "date" from first
            // to last.
            if (chartData != null && chartData.size() > 0) {
                JsonElement lastDate = chartData.get(chartData.size()-1).getAsJsonObject().get("date");
                long last = lastDate.getAsLong();
                JsonElement firstDate = chartData.get(0).getAsJsonObject().get("date");
                long first = firstDate.getAsLong();
                // If the newest point is under 85 s old, the axis ends at it. For example, a point
                // 40 s old becomes the right edge, avoiding an empty strip.
                if ((System.currentTimeMillis() - last) < offset) {
                    dMax = last;
                }

                // Likewise, a first point within 85 s of one hour ago becomes the left edge.
                if (Math.abs(min - first) < offset) {
                    min = first;
                }
            }

            plot.setDomainBoundaries(min, dMax, BoundaryMode.FIXED);
        } else if (selection == 1) {
            // last 24 hours
            plot.setDomainBoundaries(System.currentTimeMillis() - ONE_DAY, System.currentTimeMillis(), BoundaryMode.FIXED);
        } else if (selection == 2) {
            // last 7 days
            plot.setDomainBoundaries(System.currentTimeMillis() - ONE_WEEK, System.currentTimeMillis(), BoundaryMode.FIXED);
        } else if (selection == 3) {
            // custom range
            plot.setDomainBoundaries(startDate, endDate, BoundaryMode.FIXED);
        }

        // Redrawing here shows the new series and bounds at once.
        plot.redraw();

        doneLoad();
    }

    /**
     * Passes events to the timeline, adds up up and down time inside the current range, then on
     * the UI thread shows the totals and swaps the list's events.
     */
    public void updateEvents() {
        int size = events.size();
        Log.i("Monitor", "Updating timeline");
        events.toString();
        timelineView.setEvents(events);
        Log.i("Monitor", "Done Updating timeline");

        long now = System.currentTimeMillis();
        // An endDate of 0 means the range runs to now, so the clip uses the current time.
        long rangeEnd = endDate;
        if (rangeEnd == 0) {
            rangeEnd = now;
        }

        Log.i("Monitor", "Calculating downtime");
        long uptime = 0;
        long downtime = 0;
        // Each event is clipped to the range before its length counts toward uptime or downtime,
        // according to its "success" flag.
        for (int i = 0; i < size; i++) {
            JsonObject event = events.get(i).getAsJsonObject();
            long eventStart = event.get("startDate").getAsLong();
            long eventEnd = event.has("endDate") ? event.get("endDate").getAsLong() : now;

            // only count the part of the event inside the selected range
            if (eventStart <= rangeEnd && eventEnd >= startDate) {
                // Example: range 10:00 to 11:00 and a down event from 9:30 to 10:20 counts only
                // 10:00 to 10:20, adding 20 minutes of downtime.
                long start = startDate;
                if (eventStart >= start) {
                    start = eventStart;
                }
                if (eventEnd > rangeEnd) {
                    eventEnd = rangeEnd;
                }
                long duration = eventEnd - start;
                DateUtils.formatDateTime(this, start, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                DateUtils.formatDateTime(this, eventEnd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                DateUtils.formatDateRange(this, start, eventEnd, DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE);
                if (!event.get("success").getAsBoolean()) {
                    downtime += duration;
                } else {
                    uptime += duration;
                }
            }
        }
        Log.i("Monitor", "Downtime done");

        // With 50 min up and 10 min down this is 50 × 100 / 60 = 83.333…%. With no overlapping
        // events both sums are 0 and the division gives NaN.
        double uptimePercent = uptime * 100.0 / (uptime + downtime);
        long totalDowntime = downtime;
        // Final copies of the totals and array are handed to the UI runnable, since events may be
        // replaced before it runs.
        JsonArray currentEvents = events;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Shows up to three decimals with no trailing zeros: 83.3333 becomes "83.333" and
                // 100.0 becomes "100".
                NumberFormat format = new DecimalFormat("##.###");
                textUptime.setText(format.format(uptimePercent) + " %");
                textDowntime.setText(ITmanUtils.formatUptimeShort(totalDowntime));
                timelineView.invalidate();
                System.out.println("Updating list");
                // The list only picks up new events here on the UI thread, so the adapter's data
                // changes together with notifyDataSetChanged.
                shownEvents = currentEvents;
                recyclerView.getAdapter().notifyDataSetChanged();
                System.out.println("Done Updating list");
                doneLoad();
            }
        });
    }

    /**
     * Exposes chartData to the plot as one series. type selects the value: 0 min, 1 max, 2
     * average, 3 response time.
     */
    public class ChartDataSeries implements XYSeries {
        // min, max, average, response time

        public int type;

        public ChartDataSeries(int type) {
            this.type = type;
        }

        @Override
        public String getTitle() {
            return "Responses";
        }

        @Override
        public int size() {
            // Every series shares the same chartData, so all have one point per fetched item.
            return chartData.size();
        }

        @Override
        public Number getX(int index) {
            JsonObject item = chartData.get(index).getAsJsonObject();
            // X values are the point's "date" in epoch milliseconds, matching the domain bounds
            // set in updateChart.
            return item.get("date").getAsLong();
        }

        /**
         * Missing or null values fall through to 0, except for the average, which first tries
         * later points.
         */
        @Override
        public Number getY(int index) {
            JsonObject item = chartData.get(index).getAsJsonObject();

            if (type == 0) {
                if (item.has("min") && !item.get("min").isJsonNull()) {
                    return item.get("min").getAsDouble();
                }
            } else if (type == 1) {
                if (item.has("max") && !item.get("max").isJsonNull()) {
                    return item.get("max").getAsDouble();
                }
            } else if (type == 2) {
                // no average here: use the next point's value
                if (item.has("sum") && !item.get("sum").isJsonNull()) {
                    // The average is sum over items, for example a sum of 300 over 4 items gives
                    // 75. A point with 0 items is treated like a missing average.
                    double sum = item.get("sum").getAsDouble();
                    int items = item.get("items").getAsInt();

                    if (items != 0) {
                        return sum / items;
                    }
                }
                // The recursion walks forward until a point has an average. The last point with
                // none returns 0.
                if (chartData.size() > index+1) {
                    return getY(index + 1);
                }

            } else if (type == 3) {
                if (item.has("responseTime") && !item.get("responseTime").isJsonNull()) {
                    return item.get("responseTime").getAsInt();
                }
            }

            // Default when the selected field is absent or null, which draws the point on the zero
            // baseline.
            return 0;
        }
    }
}
