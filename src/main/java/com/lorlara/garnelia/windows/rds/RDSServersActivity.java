/*
 * Shows a refreshable list of servers, with the "Server" value on the first line of each row, the
 * "Role" value on the second, and a fixed server icon. onCreate reads the WindowsApi, binds a
 * ServersAdapter to R.id.listView, and wires swipe-to-refresh to a LoadServersRefreshListener. It
 * then starts a LoadServersTask through loadServers. Rows have no click action.
 */
package com.lorlara.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.BaseListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSServersActivity extends BaseActivity {

    WindowsApi windowsApi;
    ServersAdapter listAdapter;

    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Each call hands a new LoadServersTask, built around this activity, to AppUtils.runAsync;
     * onCreate makes the first call.
     */
    public void loadServers(){
        AppUtils.runAsync(new LoadServersTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_listview);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
        // The adapter is created before the load starts, so it already exists for whatever fills
        // it.
        this.listAdapter = new ServersAdapter(this, R.id.listView);

        this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        // The listener gets this activity, which owns loadServers, so a pull can trigger another
        // load.
        this.swipeRefreshLayout.setOnRefreshListener(new LoadServersRefreshListener(this));

        this.loadServers();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        final int id = item.getItemId();

        if(id == android.R.id.home)
        {
            this.finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Unlike the other adapters here, this one keeps the base adapter's default row layout,
     * because it needs a second text view for the role.
     */
    class ServersAdapter extends BaseListAdapter
    {
        public ServersAdapter(Activity activity, int listViewId)
        {
            super(activity, listViewId);
        }

        @Override
        public void onItemClick(int index, JsonObject item) {

        }

        @Override
        public void bindView(int index, JsonObject item, View view)
        {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            // Both "Server" and "Role" must be present and hold strings; getAsString throws on a
            // JSON array, object or null.
            textView.setText(item.get("Server").getAsString());

            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView2.setText(item.get("Role").getAsString());

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.rds_server);
        }
    }
}
