/*
 * Lists the MAC filters of one list, allow or deny, chosen by the "allow" extra. Each row shows
 * the address, an optional description and an icon for that list. Loading, deleting and moving a
 * filter each show progress and then start a task through AppUtils.execute. Delete and move do
 * nothing at all when AppUtils.isConnected is false. The adapter reads the filters field on every
 * call, so the rows follow whatever array was last stored there once the adapter is notified.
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
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class DHCPFilterActivity extends BaseActivity {
    WindowsApi windowsApi;
    /**
     * True for the allow list and false for the deny list; it picks the row icon, the title and
     * the move message.
     */
    boolean allow = true;
    int ipVersion = 4;
    JsonArray filters;
    FilterAdapter adapter;

    class FilterAdapter extends BaseAdapter {

        private Context context;
        public FilterAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            return filters == null ? 0 : filters.size();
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

            // Despite its name, this holds one filter entry. It needs a MacAddress string;
            // Description may be absent or JSON null.
            JsonObject scope = filters.get(position).getAsJsonObject();

            String macAddress = scope.get("MacAddress").getAsString();

            String description = null;
            if (scope.has("Description") && !scope.get("Description").isJsonNull())
            {
                description = scope.get("Description").getAsString();
            }

            ((TextView)convertView.findViewById(R.id.textView)).setText(macAddress);
            // A recycled row would otherwise keep the previous row's description, so an empty
            // string is set when there is none.
            if (description == null)
            {
                ((TextView)convertView.findViewById(R.id.textView2)).setText("");
            }
            else
            {
                ((TextView)convertView.findViewById(R.id.textView2)).setText(description);
            }

            // The icon is set on every call for the same reason: a recycled view keeps whatever
            // image it last had.
            if (allow)
            {
                ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_allow);
            }
            else
            {
                ((ImageView)convertView.findViewById(R.id.imageView)).setImageResource(R.drawable.dhcp_deny);
            }


            return convertView;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_filter);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);
        allow = i.getBooleanExtra("allow", true);

        adapter = new FilterAdapter(getBaseContext());
        ((ListView)findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView)findViewById(R.id.listView)).setOnItemClickListener(new FilterClickListener(this));

        // Title and list kind both come from the same flag, e.g. allow=false gives "Deny Filter"
        // and the deny icon.
        setTitle(allow ? "Allow Filter" : "Deny Filter");

        loadFilters();
    }

    public void loadFilters() {
        showProgress("Loading...", true);
        AppUtils.execute(new LoadFiltersTask(this));
    }

    public void deleteFilter(JsonObject filter) {
        if (AppUtils.isConnected()) {
            // The filter must carry MacAddress; only that string is passed to the delete task.
            String macAddress = filter.get("MacAddress").getAsString();
            showProgress("Deleting filter...", true);
            AppUtils.execute(new DeleteFilterTask(this, macAddress));
        }
    }

    public void moveFilter(JsonObject filter) {
        if (AppUtils.isConnected()) {
            String macAddress = filter.get("MacAddress").getAsString();
            // The message names the target list: a filter on the allow list moves to deny, and the
            // reverse. The task gets both the address and the whole filter object.
            showProgress(allow ? "Moving to Deny..." : "Moving to Allow...", true);
            AppUtils.execute(new MoveFilterTask(this, macAddress, filter));
        }
    }
}
