/*
 * Shows the DHCP option values of a Windows server, either server-wide or for one scope passed as
 * JSON in the intent. onCreate reads the API object, the IP version and the optional scope,
 * attaches the adapter and calls refresh. refresh runs a Get-DhcpServerv<ipv>OptionValue
 * PowerShell query on a background thread, sorts the rows by OptionId and publishes them to the
 * shared options field on the UI thread. The adapter reads that field to draw each option's
 * zero-padded id, name and formatted value.
 */
package net.garnelia.windows.dhcp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DHCPOptionsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private int ipv = 4;
    private JsonObject scope;
    private JsonArray options;
    private DHCPOptionsListAdapter adapter;

    /**
     * DWord values are shown in hexadecimal, so a parsed value of 255 becomes "0xff"; every other
     * type comes back unchanged. Long.toHexString treats negatives as unsigned, so -1 would show
     * as "0xffffffffffffffff". The type check ignores case.
     */
    private String formatValue(String type, String value) {
        if (type.equalsIgnoreCase("DWord")) {
            return "0x" + Long.toHexString(ITmanUtils.parseLong(value));
        }
        return value;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_listview);
        if (getActionBar() != null) getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        ipv = intent.getIntExtra("ipv", 4);

        // The presence of a scope extra picks the mode; without it scope stays null, and refresh
        // then runs the server-wide query.
        if (intent.hasExtra("scope")) {
            scope = (JsonObject) JsonParser.parseString(intent.getStringExtra("scope"));
            setTitle("Scope Options - " + scope.get("Name").getAsString());
        } else {
            setTitle("Server Options");
        }

        // The adapter must exist before refresh, because the UI-thread callback calls
        // notifyDataSetChanged on it.
        adapter = new DHCPOptionsListAdapter(getBaseContext());
        ListView listView = (ListView)findViewById(R.id.listView);
        listView.setAdapter(adapter);

        refresh();
    }

    public void refresh() {
        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    final JsonArray result;
                    // IPv6 scopes are identified by their Prefix, all other versions by ScopeId;
                    // both are read from the nested ToString field of the scope JSON.
                    if (scope != null) {
                        if (ipv == 6) {
                            result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "OptionValue -Prefix " + scope.get("Prefix").getAsJsonObject().get("ToString").getAsString());
                        } else {
                            result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv + "OptionValue -ScopeId " + scope.get("ScopeId").getAsJsonObject().get("ToString").getAsString());
                        }
                    } else {
                        result = windowsAPI.sendPowershellCommand("Get-DhcpServerv" + ipv +"OptionValue");
                    }
                    // Sorting happens on the worker thread before publishing, so the list always
                    // shows options in OptionId order.
                    ITmanUtils.sort(result, "OptionId");

                    // options is replaced on the UI thread together with the notify, so the
                    // list never sees a new array before it redraws.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            options = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    // A failed query shows the error and closes the screen; control still falls
                    // through to hideStatus.
                    Log.w("dhcp", Log.getStackTraceString(e));
                    showMessageAndFinish(getString(R.string.error, e.getMessage()));
                }
                // This runs after both the success and the failure path, so the loading status is
                // cleared either way, possibly before the queued UI update has run.
                hideStatus();
            }
        });
    }

    public class DHCPOptionsListAdapter extends BaseAdapter {
        private final Context context;

        public DHCPOptionsListAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Until the first result is published the list reports no rows, so nothing is drawn
            // while loading.
            return options == null ? 0 : options.size();
        }

        @Override
        public Object getItem(int position) {
            // Rows are read straight from options by position, so no item object is needed here.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A view is inflated only when no recycled row is offered; if inflation throws, the
            // screen is closed and null is returned.
            if (convertView == null) {
                try {
                    LayoutInflater inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
                    convertView = inflater.inflate(R.layout.row_two_lines_legacy, parent, false);
                } catch (Exception e) {
                    Log.d("Error Debug", e.toString());
                    showMessageAndFinish("Error " + e);
                    return null;
                }
            }

            JsonObject option = options.get(position).getAsJsonObject();
            int id = option.get("OptionId").getAsInt();
            String name = option.get("Name").getAsString();

            TextView textView = (TextView) convertView.findViewById(R.id.textView);
            // The id is padded to three digits, so option 6 named "DNS Servers" shows as "006 DNS
            // Servers".
            textView.setText(String.format("%03d", id) + " " + name);

            String type = option.get("Type").getAsString();
            JsonElement value = option.get("Value");
            // A multi-valued option arrives as a JSON array; each entry is formatted and joined
            // with ", ", so a DWord array of 1 and 16 shows "0x1, 0x10".
            if (value.isJsonArray()) {
                JsonArray strings = value.getAsJsonArray();
                String[] labels = new String[strings.size()];
                for (int i = 0; i < strings.size(); i++) {
                    labels[i] = formatValue(type, strings.get(i).getAsString());
                }
                textView = (TextView) convertView.findViewById(R.id.textView2);
                textView.setText(TextUtils.join(", ", labels));
            } else {
                textView = (TextView) convertView.findViewById(R.id.textView2);
                textView.setText(formatValue(type, value.getAsString()));
            }

            return convertView;
        }
    }
}
