/*
 * Lists every role held by each RDS server, with one row for each server and role pair. refresh
 * runs on creation and on each swipe. It sends Get-RDServer, flattens each server's Roles array
 * into separate objects holding Server and Role, and passes that flat array to the adapter. The
 * adapter's updateView shows both fields beside a fixed server icon.
 */
package net.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSServersActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private ServersListAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This shared layout supplies the swipeLayout and listView ids used below.
        setContentView(R.layout.activity_refresh_listview);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        adapter = new ServersListAdapter(this, R.id.listView);

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refresh();
            }
        });
        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonArray json = windowsAPI.sendRDSCommand("Get-RDServer");
                    ITmanUtils.log(json);
                    // The result is flattened: a server S with roles [R1, R2] yields {Server:S,
                    // Role:R1} and {Server:S, Role:R2}, and a server with an empty Roles array
                    // yields no row.
                    JsonArray rolesJson = new JsonArray();
                    for (int i = 0; i < json.size(); i++) {
                        JsonObject object = json.get(i).getAsJsonObject();
                        // Roles must be a JSON array; if it is missing or of another type this
                        // throws, and showMessageAndFinish handles it.
                        for (String role : ITmanUtils.toStringArray(object.get("Roles").getAsJsonArray())) {
                            JsonObject rolesObject = new JsonObject();
                            rolesObject.addProperty("Server", object.get("Server").getAsString());
                            rolesObject.addProperty("Role", role);
                            rolesJson.add(rolesObject);
                        }
                    }
                    // The rows are not sorted, so they keep the server order returned and then
                    // each server's role order.
                    adapter.setItems(rolesJson);
                    setRefreshing(false);
                } catch (Exception e) {showMessageAndFinish(e);}
            }
        });
    }

    /**
     * No rowId is set, so rows use the base class layout, which must contain textView, textView2
     * and imageView.
     */
    public class ServersListAdapter extends JsonArrayListAdapter {
        public ServersListAdapter(Activity activity, int listViewId) {
            super(activity, listViewId);
        }

        @Override
        public void updateView(int pos, JsonObject item, View view) {
            ((TextView) view.findViewById(R.id.textView)).setText(item.get("Server").getAsString());
            ((TextView) view.findViewById(R.id.textView2)).setText(item.get("Role").getAsString());
            ((ImageView) view.findViewById(R.id.imageView)).setImageResource(R.drawable.rds_server);
        }

        /**
         * Tapping a row does nothing.
         */
        @Override
        public void onClick(int pos, JsonObject item) {}
    }
}
