/*
 * Lists the forward or reverse lookup zones of a DNS server as one-line folder rows. onCreate
 * reads the "windowsAPI" extra and the "reverse" flag (false when absent), which picks the title.
 * It attaches ZoneItemAdapter and a ZoneClickListener to the list, then calls loadZones to show a
 * progress message and run a ZonesLoadTask given this activity. The adapter reads the shared zones
 * array, which nothing in this class assigns; until it is set the list stays empty.
 */
package com.lorlara.garnelia.windows.dns;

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
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

/**
 * Prompts the user to select a forward lookup or reverse lookup zone
 */
public class DNSZonesActivity extends BaseActivity {

    WindowsApi windowsApi;
    /**
     * Package-private like zones, so the load task and click listener that receive this activity
     * can reach it; within this class it only picks the title.
     */
    boolean reverse = false;

    ZoneItemAdapter adapter;
    JsonArray zones;

    public void loadZones() {
        showProgress("Loading...", true);
        AppUtils.execute(new ZonesLoadTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_zones);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        reverse = i.getBooleanExtra("reverse", false);

        adapter = new ZoneItemAdapter(getBaseContext());
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        setTitle(reverse ? "Reverse Lookup Zones" : "Foreward Lookup Zones");
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new ZoneClickListener(this));

        loadZones();
    }

    class ZoneItemAdapter extends BaseAdapter {

        private Context context;

        public ZoneItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return zones == null ? 0 : zones.size();
        }

        @Override
        public Object getItem(int index) {
            // Positions map directly onto the zones array, so the element returned is the zone
            // drawn at that row.
            return zones.get(index);
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup arg2) {
            View view;
            // All rows share row_one_line, so a recycled view is reused, and both its icon and its
            // text are set again for the new zone.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_one_line, null);
            } else {
                view = convertView;
            }

            JsonObject zone = zones.get(index).getAsJsonObject();
            ((ImageView) view.findViewById(R.id.imageView))
                    .setImageResource(R.drawable.win_old_folder);
            // Each zone entry must be a JSON object with a string "Name" member, which becomes the
            // only text on the row.
            String name = zone.get("Name").getAsString();
            ((TextView) view.findViewById(R.id.textView)).setText(name);
            return view;
        }
    }
}
