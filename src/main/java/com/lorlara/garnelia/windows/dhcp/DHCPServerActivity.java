/*
 * Lists the scopes of one DHCP server for a single IP version, followed by fixed rows for server
 * options and, for IPv4 only, filters. onCreate reads the "windowsAPI" and "ipv" extras and
 * attaches ServerItemAdapter and a ScopeClickListener to the list. It then calls loadScopes, which
 * shows a progress message and hands this activity to a ScopeLoadTask. The adapter reads the
 * shared scopes and ipVersion fields directly. Nothing in this class assigns scopes, and while it
 * is null the list shows no rows.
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

/**
 * Displays the IPV4 or IPV6 scopes and options for a DHCP server
 */
public class DHCPServerActivity extends BaseActivity {

    /**
     * Set from the "ipv" extra, 4 when it is absent; it decides both how many fixed rows follow
     * the scopes and which JSON member labels each scope.
     */
    int ipVersion = 4;
    ServerItemAdapter adapter;
    JsonArray scopes;
    WindowsApi windowsApi;

    public void loadScopes() {
        showProgress("Loading...", true);
        AppUtils.execute(new ScopeLoadTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dhcp_server);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        Intent i = getIntent();
        windowsApi = (WindowsApi) i.getSerializableExtra("windowsAPI");
        ipVersion = i.getIntExtra("ipv", 4);

        // The stored context is used only to reach the layout inflater in getView.
        adapter = new ServerItemAdapter(getBaseContext());
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);
        ((ListView) findViewById(R.id.listView)).setOnItemClickListener(new ScopeClickListener(this));

        loadScopes();
        setTitle(ipVersion == 4 ? "IPv4" : "IPv6");
    }

    class ServerItemAdapter extends BaseAdapter {

        private Context context;

        public ServerItemAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            if (scopes == null) {
                return 0;
            }

            // Example: with 3 scopes, IPv4 gives 5 rows (indexes 0 to 2 are scopes, 3 is Server
            // Options, 4 is Filters), while IPv6 gives 4 rows with no Filters row.
            if (ipVersion == 6) {
                return scopes.size() + 1; // +1 for server options
            } else {
                return scopes.size() + 2; // +2 for server options and filters
            }
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return arg0;
        }

        @Override
        public View getView(int index, View convertView, ViewGroup arg2) {
            View view;
            // Every row uses row_one_line, so a recycled view can be reused as is; each branch
            // below sets both the icon and the text again, so nothing from the view's earlier row
            // remains.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_one_line, null);
            } else {
                view = convertView;
            }

            if (index < scopes.size()) {
                JsonObject scope = scopes.get(index).getAsJsonObject();

                ((ImageView) view.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.dhcp_folder);

                String scopeName = scope.get("Name").getAsString();
                String scopeId;
                // IPv4 scopes are labelled from the ToString member of the ScopeId object and IPv6
                // scopes from Prefix instead; each must be an object holding that string.
                if (ipVersion == 4) {
                    scopeId = scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString();
                    ((TextView) view.findViewById(R.id.textView)).setText("Scope [" + scopeId + "] " + scopeName);
                } else {
                    scopeId = scope.get("Prefix").getAsJsonObject().get("ToString").getAsString();
                    ((TextView) view.findViewById(R.id.textView)).setText("Scope [" + scopeId + "] " + scopeName);
                }
            } else if (index == scopes.size()) {
                ((ImageView) view.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.dhcp_serveroptions);

                ((TextView) view.findViewById(R.id.textView)).setText("Server Options");
            } else {
                ((ImageView) view.findViewById(R.id.imageView))
                        .setImageResource(R.drawable.dns_filters);

                ((TextView) view.findViewById(R.id.textView)).setText("Filters");
            }

            return view;
        }
    }
}
