/*
 * The top-level DHCP screen for one IP version. refresh runs Get-DhcpServerv<ipv>Scope on a
 * background thread and publishes the array to the scopes field on the UI thread. The adapter
 * shows one row per scope, followed by a Server Options row and, except for IPv6, a Filters row.
 * Tapping a scope opens the scope screen with its JSON, while the two fixed rows open the options
 * or filters screen without a scope.
 */
package net.garnelia.windows.dhcp;

import android.content.Context;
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
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPServerActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private int ipv = 4;
    private JsonArray scopes;
    private DHCPScopesListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);

        // Any exception during setup shows the error and closes the screen; failures of the
        // background query are handled inside refresh instead.
        try {
            if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

            Intent intent = getIntent();
            windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
            ipv = intent.getIntExtra("ipv", 4);

            adapter = new DHCPScopesListAdapter(getBaseContext());
            ListView listView = (ListView)findViewById(R.id.listView);
            listView.setAdapter(adapter);

            refresh();

            // An ipv of 4 gives the title "IPv4"; any other value gives "IPv6".
            setTitle(ipv == 4 ? "IPv4" : "IPv6");
        } catch (Exception e) {
            showMessageAndFinish("Error: " + e);
        }
    }

    public void refresh() {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "Scope");
                    runOnUiThread(() -> {
                        scopes = result;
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

    public class DHCPScopesListAdapter extends BaseAdapter {
        private final Context context;

        public DHCPScopesListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Row count example: with 3 scopes, IPv4 has 5 rows (scopes at 0 to 2, Server Options
            // at 3, Filters at 4), while IPv6 has 4 rows with no Filters row.
            if (scopes == null) return 0;
            if (ipv == 6) return scopes.size() + 1;
            return scopes.size() + 2;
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
            TextView textView;

            // Inflation here is not wrapped in a try, so an error propagates to the list.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.row_one_line, parent, false);
            }

            // Positions below scopes.size() are scope rows, the position equal to it is Server
            // Options, and the one after it is Filters.
            if (position < scopes.size()) {
                JsonObject scope = scopes.get(position).getAsJsonObject();

                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.dhcp_folder);

                String name = scope.get("Name").getAsString();
                // An ipv of 4 shows the ScopeId; any other version shows the Prefix.
                String ip = ipv == 4  ? scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString() : scope.get("Prefix").getAsJsonObject().get("ToString").getAsString();

                textView = (TextView)convertView.findViewById(R.id.textView);
                textView.setText("Scope [" + ip + "] " + name);
            } else if (position == scopes.size()) {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.dhcp_serveroptions);
                textView = (TextView)convertView.findViewById(R.id.textView);
                textView.setText("Server Options");
            } else {
                ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
                imageView.setImageResource(R.drawable.dns_filters);
                textView = (TextView)convertView.findViewById(R.id.textView);
                textView.setText("Filters");
            }

            // Reset on every bind so a recycled view acts for its current position, and the same
            // position rules as the rendering above choose the target.
            convertView.setOnClickListener(view -> {
                if (position < scopes.size()) {
                    JsonObject scope = scopes.get(position).getAsJsonObject();
                    Intent intent = new Intent(DHCPServerActivity.this, DHCPScopeActivity.class);
                    intent.putExtra("windowsAPI", windowsAPI);
                    intent.putExtra("ipv", ipv);
                    intent.putExtra("scope", scope.toString());
                    startActivity(intent);
                } else {
                    Intent intent;
                    if (position == scopes.size()) {
                        intent = new Intent(DHCPServerActivity.this, DHCPOptionsActivity.class);
                    } else {
                        intent = new Intent(DHCPServerActivity.this, DHCPFiltersActivity.class);
                    }
                    // No scope extra is added, so the options screen opens in server-wide mode.
                    intent.putExtra("windowsAPI", windowsAPI);
                    intent.putExtra("ipv", ipv);
                    startActivity(intent);
                }
            });

            return convertView;
        }
    }
}
