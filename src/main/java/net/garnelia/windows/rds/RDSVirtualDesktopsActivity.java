/*
 * Lists the virtual desktops in one Remote Desktop collection and opens a detail screen for the
 * row that is tapped. onCreate reads the WindowsAPI object and the collection JSON from the
 * intent, makes a swipe call refresh, and loads the list once. refresh runs Get-RDVirtualDesktop
 * for the collection and passes the whole result array to the adapter. Errors go to
 * showMessageAndFinish.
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
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSVirtualDesktopsActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private JsonObject sessionCollection;
    private VirtualDesktopsAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_virtual_desktops);
        Intent intent = getIntent();
        windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
        // The adapter must exist before refresh, which fills it.
        adapter = new VirtualDesktopsAdapter(this, R.id.listView);

        // This must be parsed before the first refresh, because the command reads CollectionName
        // from it.
        sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));

        SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
        // Each swipe reruns the whole query and replaces the list's items.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { @Override public void onRefresh() { refresh(); } });

        refresh();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }



    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    String command = "Get-RDVirtualDesktop -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString());
                    JsonArray virtualDesktops = windowsAPI.sendRDSCommand(command);
                    ITmanUtils.log(virtualDesktops);
                    // The returned array replaces the list as it is, so an empty result shows an
                    // empty list.
                    adapter.setItems(virtualDesktops);
                    // The swipe spinner is stopped only on success; on failure the activity shows
                    // the error through showMessageAndFinish.
                    setRefreshing(false);
                    hideStatus();
                }
                catch(Exception e) { showMessageAndFinish(e); }
            }
        });
    }

    public class VirtualDesktopsAdapter extends JsonArrayListAdapter {
        public VirtualDesktopsAdapter(Activity act_, int rowId) { super(act_, rowId); }

        @Override
        public void updateView(int pos, JsonObject item, View row) {
            ((TextView) row.findViewById(R.id.textView)).setText(item.get("VirtualDesktopName").getAsString());
            TextView textView = (TextView) row.findViewById(R.id.textView2);
            // The subtitle joins the state's "ToString" text and the host name, for example
            // "Running - host01". Both keys must be present.
            textView.setText(item.get("State").getAsJsonObject().get("ToString").getAsString() + " - " + item.get("HostName").getAsString());

            ImageView imageView = row.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.rds_desktops);
        }

        @Override
        public void onClick(int pos, JsonObject item) {
            // JSON objects are passed as strings, the same way this activity receives
            // sessionCollection. The collection goes along with the desktop so the next screen has
            // both.
            Intent intent = new Intent(RDSVirtualDesktopsActivity.this, RDSVirtualDesktopActivity.class);
            intent.putExtra("windowsAPI", windowsAPI);
            intent.putExtra("virtualDesktop", item.toString());
            intent.putExtra("sessionCollection", sessionCollection.toString());
            startActivity(intent);
        }
    }
}
