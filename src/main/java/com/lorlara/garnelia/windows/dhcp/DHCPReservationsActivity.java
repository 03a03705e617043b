/*
 * Lists the address reservations of one scope passed in as JSON. Each row shows the reserved
 * address above the entry's Name, with the reservation icon. Loading and deleting run tasks
 * through AppUtils.execute after showing progress. Delete does nothing when AppUtils.isConnected
 * is false. The adapter reads the reservations field on every call, so new data appears once the
 * field is replaced and the adapter notified.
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

public class DHCPReservationsActivity extends BaseActivity {
    WindowsApi windowsApi;

    JsonObject scope;
    /**
     * Null until loaded; getCount then reports zero rows.
     */
    JsonArray reservations;
    ReservationAdapter adapter;
    int ipVersion = 4;

    class ReservationAdapter extends BaseAdapter {

        private Context context;
        public ReservationAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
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
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null)
            {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_two_lines, null);
            }

            JsonObject reservation = reservations.get(position).getAsJsonObject();

            // Each entry needs an IPAddress object with ToString and a Name string; the second
            // line shows that Name value, held here as macAddress.
            String ipAddress = reservation.get("IPAddress").getAsJsonObject().get("ToString").getAsString();
            String macAddress = reservation.get("Name").getAsString();
            ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_leaseres);
            ((TextView)convertView.findViewById(R.id.textView)).setText(ipAddress);
            ((TextView)convertView.findViewById(R.id.textView2)).setText(macAddress);

            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_reservations);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);
        String scopeJSON = i.getStringExtra("scope");
        // The scope extra must be a JSON object text holding Name, or this cast or the title
        // lookup fails.
        scope = (JsonObject) new JsonParser().parse(scopeJSON);

        adapter = new ReservationAdapter(getBaseContext());
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView)findViewById(R.id.listView)).setOnItemClickListener(new ReservationClickListener(this));

        loadReservations();

        setTitle("Reservations - " + scope.get("Name").getAsString());
    }

    public void loadReservations() {
        showProgress("Loading...", true);
        AppUtils.execute(new LoadReservationsTask(this));
    }

    public void deleteReservation(JsonObject reservation) {
        // Without a connection nothing happens: no progress is shown and no task is started.
        if (AppUtils.isConnected()) {
            showProgress("Deleting reservation...", true);
            AppUtils.execute(new DeleteReservationTask(this, reservation));
        }
    }
}
