/*
 * Lists the DHCP reservations of one scope and lets the user delete one. onCreate reads the API
 * object, IP version and scope JSON, attaches the adapter and calls refresh, which queries
 * Get-DhcpServerv<ipv>Reservation on a background thread and publishes the result to the
 * reservations field on the UI thread. Tapping a row opens a dialog whose DELETE button calls
 * delete. delete removes the reservation by its IP address, records the action in the audit log
 * and then calls refresh to reload the list.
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
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPReservationsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private int ipv = 4;
    private JsonObject scope;
    private JsonArray reservations;
    private DHCPReservationsListAdapter adapter;

    /**
     * Returns without any message when ensureSubscribed is false. The reservation is identified
     * only by its IP address string, and the audit entry is written only after the remove command
     * returns without throwing.
     */
    public void delete(JsonObject reservation) {
        if (!ITmanUtils.ensureSubscribed()) return;

        showStatus("Deleting reservation...", true);

        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    String ip = reservation.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    windowsAPI.sendPowershellCommand("Remove-DhcpServerv" + ipv + "Reservation -IPAddress " + ip);
                    AuditLog.logAction("Deleted Reservation", ip, "Windows DHCP", windowsAPI.serverInfo);

                    // Called from the worker thread; refresh starts its own background query and
                    // replaces the deleting status with the loading status.
                    refresh();
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv", 4);
        // The scope extra is always read here, so this screen only works for a single scope; its
        // Name, Prefix and ScopeId fields are used below.
        scope = (JsonObject) JsonParser.parseString(intent.getStringExtra("scope"));

        adapter = new DHCPReservationsListAdapter(getBaseContext());
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        // refresh only starts a background task, so the title is set right away regardless of when
        // the query finishes.
        refresh();
        setTitle("Reservations - " + scope.get("Name").getAsString());
    }

    public void refresh() {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray result;
                    // IPv6 scopes are queried by Prefix, all others by ScopeId, each taken from
                    // the nested ToString field.
                    if (ipv == 6) {
                        result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Reservation -Prefix " + scope.get("Prefix").getAsJsonObject().get("ToString").getAsString());
                    } else {
                        result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Reservation -ScopeId " + scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString());
                    }
                    // Swapping the array and notifying together on the UI thread keeps getCount
                    // and getView consistent with the data the list redraws from.
                    runOnUiThread(() -> {
                        reservations = result;
                        adapter.notifyDataSetChanged();
                    });
                } catch (Exception e) {
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
                hideStatus();
            }
        });
    }

    public class DHCPReservationsListAdapter extends BaseAdapter {
        private final Context context;

        public DHCPReservationsListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Reports no rows until the first query has been published.
            return reservations == null ? 0 : reservations.size();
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
        public View getView(int position, View view, ViewGroup parent) {
            // Inflates only when no recycled row is given; an inflation error closes the screen
            // and returns null.
            if (view == null) {
                try {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    view = inflater.inflate(R.layout.row_two_lines_legacy, parent, false);
                } catch (Exception e) {
                    Log.d("Error Debug", e.toString());
                    showMessageAndFinish("Error " + e);
                    return null;
                }
            }

            JsonObject reservation = reservations.get(position).getAsJsonObject();
            String ip = reservation.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
            String name = reservation.get("Name").getAsString();

            ImageView imageView = (ImageView) view.findViewById(R.id.imageView);
            // Every row uses the same reservation icon.
            imageView.setImageResource(R.drawable.dhcp_leaseres);

            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(ip);

            textView = (TextView) view.findViewById(R.id.textView2);
            textView.setText(name);

            // A new listener is set on each bind, replacing the one on a recycled view. It
            // captures the position and re-reads the reservation when clicked, so after a refresh
            // it acts on whatever row now sits at that position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    JsonObject reservation = reservations.get(position).getAsJsonObject();
                    String ip = reservation.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
                    String name = reservation.get("Name").getAsString();

                    AlertDialog.Builder builder = new AlertDialog.Builder(DHCPReservationsActivity.this);
                    builder.setTitle("Reservation");
                    builder.setMessage("IP: " + ip + "\n" + name);
                    // The delete runs with the reservation object read at click time; this dialog
                    // is the only confirmation step.
                    builder.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            delete(reservation);
                        }
                    });
                    // CANCEL has no action; the dialog simply closes.
                    builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    });
                    builder.show();
                }
            });
            return view;
        }
    }
}
