/*
 * Lists the DHCP server's MAC filters of one kind, allow or deny as chosen by the launching
 * Intent, and lets the user delete an entry or move it to the other list. refresh fetches the list
 * on a background thread and swaps it into the shared filters field on the UI thread before
 * notifying the adapter. Tapping a row opens a dialog whose buttons call delete or move; both run
 * only when ITmanUtils.ensureSubscribed() returns true, send their PowerShell commands off the UI
 * thread, write an audit entry and then call refresh.
 */
package net.garnelia.windows.dhcp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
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
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPFilterActivity extends BaseActivity {

    /**
     * Filter objects from the server, each with a MacAddress string and an optional Description
     * that may be absent or JSON null; null before the first load, which getCount reports as zero.
     */
    private JsonArray filters;
    private WindowsAPI windowsAPI;
    private DHCPFilterListAdapter adapter;
    private int ipv=4;
    /**
     * True shows the Allow list and false the Deny list; it also picks the row icon, the move
     * button's label and the list move sends the filter to.
     */
    private boolean allow=true;

    // Wraps text as a single-quoted PowerShell string literal
    private static String quotePowershell(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * The MAC is read on the calling thread before the background work starts.
     */
    public void delete(JsonObject filter){
        if (ITmanUtils.ensureSubscribed()) {
            final String mac = filter.get("MacAddress").getAsString();
            showStatus("Deleting filter...", true);
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowsAPI.sendPowershellCommand("Remove-DhcpServerv" + ipv + "Filter -MacAddress " + mac);
                        AuditLog.logAction("Deleted Filter", mac, "Windows DHCP", windowsAPI.serverInfo);
                        refresh();
                    } catch(Exception e) {
                        Log.w("dhcp", Log.getStackTraceString(e));
                        showMessageAndFinish(getString(R.string.error, e.getMessage()));
                    }
                }
            });
        }
    }

    /**
     * Moving is two commands in order: the filter is removed from its current list, then added to
     * the opposite one, carrying over its description when present.
     */
    public void move(JsonObject filter) {
        if (ITmanUtils.ensureSubscribed()) {

            final String mac = filter.get("MacAddress").getAsString();
            showStatus(allow ? "Moving to Deny..." : "Moving to Allow...", true);
            ITmanUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    try {
                        windowsAPI.sendPowershellCommand("Remove-DhcpServerv" + ipv + "Filter -MacAddress " + mac);
                        if (filter.has("Description") && !filter.get("Description").isJsonNull()) {
                            String description = filter.get("Description").getAsString();
                            // The target list is the opposite of the one shown: with allow true,
                            // -List Deny is sent.
                            windowsAPI.sendPowershellCommand("Add-DhcpServerv" + ipv + "Filter -MacAddress " + mac+" -Description "+quotePowershell(description)+" -List " + (!allow ? "Allow" : "Deny"));

                        }
                        else {
                            windowsAPI.sendPowershellCommand("Add-DhcpServerv" + ipv + "Filter -MacAddress " + mac + " -List " + (!allow ? "Allow" : "Deny"));

                        }
                        // Logged only after both commands returned without throwing.
                        AuditLog.logAction(allow?"Moved to Deny Filter":"Moved to Allow Filter", mac, "Windows DHCP", windowsAPI.serverInfo);
                        refresh();
                    } catch(Exception e) {
                        Log.w("dhcp", Log.getStackTraceString(e));
                        showMessageAndFinish(getString(R.string.error, e.getMessage()));
                    }
                }

            });
        }
    }

    /**
     * Reads the activity's filters field directly, so it must be notified after that field is
     * replaced; getItem returns null and an item's id is its position.
     */
    public class DHCPFilterListAdapter extends BaseAdapter {


        private final Context context;

        public DHCPFilterListAdapter(Context context) {
            this.context = context;

        }

        @Override
        public int getCount() {
            return filters == null ? 0 : filters.size();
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                // If inflation fails the error is logged, the activity is asked to finish, and
                // null is returned for this row.
                try {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_two_lines_legacy, parent, false);
                } catch (Exception e) {
                    Log.d("Error Debug", e.toString());
                    showMessageAndFinish("Error " + e);
                    return null;
                }
            }
            final JsonObject filter = filters.get(position).getAsJsonObject();
            String mac = filter.get("MacAddress").getAsString();
            // A missing or JSON-null Description clears the second line, so a recycled row never
            // keeps an earlier filter's description.
            if (filter.has("Description") && !filter.get("Description").isJsonNull() ) {
                String description = filter.get("Description").getAsString();
                final TextView textView2 = view.findViewById(R.id.textView2);
                {
                    textView2.setText(description);

                }
            } else {
                final TextView textView2 = view.findViewById(R.id.textView2);
                {
                    textView2.setText("");

                }
            }


            final TextView textView = view.findViewById(R.id.textView);
            textView.setText(mac);
            // All rows share one icon, chosen by which list the activity shows.
            if (allow)
            {
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_allow);
            }
            else {
                ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_deny);
            }
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The filter is looked up again at tap time by position, so the dialog acts on
                    // whatever the array holds at that position then.
                    final JsonObject filter = filters.get(position).getAsJsonObject();
                    String mac = filter.get("MacAddress").getAsString();
                    AlertDialog.Builder builder = new AlertDialog.Builder(DHCPFilterActivity.this);
                    builder.setTitle(mac);
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            delete(filter);
                        }
                    });
                    builder.setNeutralButton(allow ? "MOVE TO DENY" : "MOVE TO ALLOW", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            move(filter);
                        }
                    });
                    // CANCEL only dismisses the dialog.
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {}
                    });
                    builder.show();

                }
            });
            return view;
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        // The up arrow is enabled only when an action bar exists.
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }

        Intent intent = getIntent();

        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv",4);
        // allow defaults to true, so a missing extra shows the Allow list.
        allow = intent.getBooleanExtra("allow",true);

        adapter = new DHCPFilterListAdapter(getBaseContext());
        ListView listView = (ListView) findViewById(R.id.listView);
        listView.setAdapter(adapter);

        this.setTitle(allow ? "Allow Filter" : "Deny Filter");


        refresh();

    }
    public void refresh() {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // For ipv 4 and allow true this sends Get-DhcpServerv4Filter -List Allow.
                    final JsonArray loaded = windowsAPI.sendPowershellCommand("Get-DhcpServerv"+ipv+"Filter -List "+(allow ? "Allow":"Deny"));
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            filters = loaded;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch(Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
                // Runs whether the load succeeded or failed, so the loading status set at the
                // start is hidden on both paths.
                hideStatus();
            }
        });
    }

}
