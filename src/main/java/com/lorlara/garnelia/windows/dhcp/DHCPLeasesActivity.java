/*
 * Lists the leases of one scope and marks each lease whose ClientId matches a MAC address in the
 * allow or deny filter arrays. A row shows the address and host name, then either the expiry time
 * or, when no expiry is set, "Reservation", followed by any filter note. Each action (load, delete
 * lease, add or delete a reservation, add to or remove from either filter) shows progress and
 * hands a task to AppUtils.execute. All actions except loadLeases do nothing when
 * AppUtils.isConnected is false. leases, allowFilters and denyFilters may be null, and they are
 * read again on every getView.
 */
package com.lorlara.garnelia.windows.dhcp;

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
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.text.SimpleDateFormat;

public class DHCPLeasesActivity extends BaseActivity {
    WindowsApi windowsApi;

    JsonObject scope;
    JsonArray leases;
    /**
     * A null filter array means no lease matches it, so no filter note appears.
     */
    JsonArray allowFilters;
    JsonArray denyFilters;
    LeaseAdapter adapter;

    int ipVersion = 4;

    class LeaseAdapter extends BaseAdapter {

        private Context context;
        public LeaseAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return leases == null ? 0 : leases.size();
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
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, null);
            }

            JsonObject lease = leases.get(position).getAsJsonObject();

            // Each row scans the filters one by one, so the cost grows with filter count times
            // visible rows. The match ignores case, so "00-15-5D-01-02-03" matches
            // "00-15-5d-01-02-03". Every filter needs MacAddress and every lease needs ClientId.
            boolean isAllowFilter = false;
            if (allowFilters != null) {
                for (int i=0; i<allowFilters.size(); i++) {
                    JsonObject filter = allowFilters.get(i).getAsJsonObject();
                    if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                        isAllowFilter = true;
                        break;
                    }
                }
            }

            boolean isDenyFilter = false;
            if (denyFilters != null) {
                for (int i=0; i<denyFilters.size(); i++) {
                    JsonObject filter = denyFilters.get(i).getAsJsonObject();
                    if (filter.get("MacAddress").getAsString().equalsIgnoreCase(lease.get("ClientId").getAsString())) {
                        isDenyFilter = true;
                        break;
                    }
                }
            }

            String filterDescription = "";
            if (isAllowFilter)
            {
                filterDescription = " - Filter Allow";
            }
            // When a ClientId is on both lists, the deny note wins because this assignment runs
            // after the allow one.
            if (isDenyFilter)
            {
                filterDescription = " - Filter Deny";
            }

            String ipAddress = lease.get("IPAddress").getAsJsonObject().get("ToString").getAsString();

            String hostName = null;
            if (lease.has("HostName") && !lease.get("HostName").isJsonNull())
            {
                hostName = lease.get("HostName").getAsString();
            }

            if (hostName == null)
            {
                ((TextView)convertView.findViewById(R.id.textView)).setText(ipAddress);
            }
            else {
                ((TextView) convertView.findViewById(R.id.textView)).setText(ipAddress + " - " + hostName);
            }

            // A lease with an expiry gets the lease icon and its time; one without is shown with
            // the reservation icon.
            if (lease.has("LeaseExpiryTime") && !lease.get("LeaseExpiryTime").isJsonNull()) {
                long date = lease.get("LeaseExpiryTime").getAsLong();

                ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_lease);
                // LeaseExpiryTime is treated as seconds and multiplied by 1000 into the
                // milliseconds that format expects, e.g. 1500000000 becomes 1500000000000. The
                // pattern gives month/day/year and 12-hour time with an AM/PM marker, in the
                // device's default time zone and locale.
                SimpleDateFormat ft = new SimpleDateFormat("M/d/yyyy h:mm aaa");
                ((TextView) convertView.findViewById(R.id.textView2)).setText("Expiry: " + ft.format(date * 1000) + filterDescription);
            }
            else {
                ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_leaseres);
                ((TextView) convertView.findViewById(R.id.textView2)).setText("Reservation" + filterDescription);
            }

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_leases);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);
        String scopeJSON = i.getStringExtra("scope");
        // The scope extra must be a JSON object text holding Name, or this cast or the title
        // lookup fails.
        scope = (JsonObject) new JsonParser().parse(scopeJSON);

        adapter = new LeaseAdapter(getBaseContext());
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView)findViewById(R.id.listView)).setOnItemClickListener(new LeaseClickListener(this));

        // loadLeases is started before the title is set; the title reads only scope, so this order
        // does not affect it.
        loadLeases();

        setTitle("Leases - " + scope.get("Name").getAsString());
    }

    public void loadLeases() {
        showProgress("Loading...", true);
        AppUtils.execute(new LoadLeasesTask(this));
    }

    public void deleteLease(JsonObject lease) {
        // Without a connection nothing happens: no progress is shown and no task runs. The methods
        // below follow the same rule.
        if (AppUtils.isConnected()) {
            showProgress("Deleting Lease...");
            AppUtils.execute(new DeleteLeaseTask(this, lease));
        }
    }

    public void addReservation(JsonObject lease) {
        if (AppUtils.isConnected()) {
            showProgress("Adding Reservation...");
            AppUtils.execute(new AddReservationTask(this, lease));
        }
    }

    public void deleteReservation(JsonObject reservation) {
        if (AppUtils.isConnected()) {
            showProgress("Deleting reservation...", true);
            AppUtils.execute(new DeleteLeaseReservationTask(this, reservation));
        }
    }

    public void addToAllowFilter(JsonObject lease) {
        if (AppUtils.isConnected()) {
            showProgress("Adding to Allow Filter...");
            AppUtils.execute(new AddAllowFilterTask(this, lease));
        }
    }

    public void deleteFromAllowFilter(JsonObject lease) {
        if (AppUtils.isConnected()) {
            showProgress("Deleting from Allow Filter...");
            AppUtils.execute(new DeleteAllowFilterTask(this, lease));
        }
    }

    public void addToDenyFilter(JsonObject lease) {
        if (AppUtils.isConnected()) {
            showProgress("Adding to Deny Filter...");
            AppUtils.execute(new AddDenyFilterTask(this, lease));
        }
    }

    public void deleteFromDenyFilter(JsonObject lease) {
        if (AppUtils.isConnected()) {
            showProgress("Deleting from Deny Filter...");
            AppUtils.execute(new DeleteDenyFilterTask(this, lease));
        }
    }
}
