/*
 * Lists broker delivery groups with their enabled state. refresh runs Get-BrokerDesktopGroup in
 * the background and swaps the array on the UI thread, and any failure closes the screen with the
 * error. Tapping a row opens XenAppDeliveryGroupActivity with that group as a JSON string and the
 * same WindowsAPI. The tap registers a callback through launchActivity that reloads the list.
 */
package net.garnelia.windows.xenapp;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class XenAppDeliveryGroupsActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    private XenAppDeliveryGroupsAdapter adapter;
    /**
     * Null until the first successful refresh. The adapter counts that state as zero rows.
     */
    private JsonArray deliveryGroups;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_xen_app_delivery_groups);

        windowsAPI = (WindowsAPI) getIntent().getSerializableExtra("windowsAPI");

        adapter = new XenAppDeliveryGroupsAdapter(this);
        ((ListView) findViewById(R.id.listView)).setAdapter(adapter);

        // The loading status stays up until refresh's background command returns and hideStatus
        // runs.
        showStatus(getString(R.string.loading), true);
        refresh();

    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    // Replaces the whole array on the UI thread. The adapter reads this field, so
                    // the new data shows only after notifyDataSetChanged on the UI thread.
                    final JsonArray result = windowsAPI.sendPowershellCommandRaw("Get-BrokerDesktopGroup", "Citrix.Broker.Admin.V2", null);
                    hideStatus();
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            deliveryGroups = result;
                            adapter.notifyDataSetChanged();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any failure of the command, including a lost connection, ends this activity
                    // with the error message instead of showing an empty list.
                    showMessageAndFinish(e);
                }
            }
        });
    }

    public class XenAppDeliveryGroupsAdapter extends BaseAdapter {

        private final Context context;

        public XenAppDeliveryGroupsAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getCount() {
            // Zero rows before the first load lets the adapter be attached in onCreate before any
            // data exists.
            return deliveryGroups == null ? 0 : deliveryGroups.size();
        }

        @Override
        public Object getItem(int position) {
            return deliveryGroups.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            View view;

            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.row_two_lines, parent, false);
            } else {
                view = convertView;
            }

            // This object is used only for drawing. The click listener below looks up the group by
            // position again when tapped, so it reads whichever array is current at that moment.
            final JsonObject deliveryGroup = deliveryGroups.get(position).getAsJsonObject();

            ((TextView) view.findViewById(R.id.textView)).setText(deliveryGroup.get("Name").getAsString());

            if (deliveryGroup.get("Enabled").getAsBoolean())
                ((TextView) view.findViewById(R.id.textView2)).setText("State: Enabled");
            else
                ((TextView) view.findViewById(R.id.textView2)).setText("State: Disabled");

            // A new listener is set on every bind, which replaces the one a recycled row carried
            // from its previous position.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent i = new Intent(XenAppDeliveryGroupsActivity.this, XenAppDeliveryGroupActivity.class);
                    // The group is passed as its JSON text, alongside the WindowsAPI that opens
                    // the group screen's own server calls.
                    i.putExtra("deliveryGroup", deliveryGroups.get(position).getAsJsonObject().toString());
                    i.putExtra("windowsAPI", windowsAPI);
                    // Passes RESULT_OK and a callback that reruns refresh, which reloads every
                    // group from the server. BaseActivity's launchActivity decides when that
                    // callback runs.
                    launchActivity(i, RESULT_OK, new Runnable() {
                        @Override
                        public void run() {
                            refresh();
                        }
                    });
                }
            });

            return view;
        }
    }

}
