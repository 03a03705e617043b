/*
 * Lists the session hosts of one collection, showing whether each host accepts new connections.
 * Tapping a host asks for confirmation to flip that state: a host marked "Yes" is offered Deny,
 * and any other value is offered Allow. The adapter's allowConnections and denyConnections methods
 * show a progress message and then start the matching task. onCreate reads the WindowsApi and the
 * collection, then starts a LoadSessionHostsTask; swipe-to-refresh uses a
 * LoadSessionHostsRefreshListener.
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
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.utils.BaseListAdapter;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSSessionHostsActivity extends BaseActivity {

    WindowsApi windowsApi;
    /**
     * Parsed from the "sessionCollection" extra, which must be the text of a JSON object.
     */
    JsonObject sessionCollection;
    SessionHostsAdapter listAdapter;

    private SwipeRefreshLayout refreshLayout;

    /**
     * Each call hands a new LoadSessionHostsTask, built around this activity, to
     * AppUtils.runAsync.
     */
    public void loadSessionHosts(){
        AppUtils.runAsync(new LoadSessionHostsTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_session_hosts);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
        this.listAdapter = new SessionHostsAdapter(this, R.id.listView);
        this.sessionCollection = (JsonObject)new JsonParser().parse(intent.getStringExtra("sessionCollection"));

        this.refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
        this.refreshLayout.setOnRefreshListener(new LoadSessionHostsRefreshListener(this));

        this.loadSessionHosts();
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

    class SessionHostsAdapter extends BaseListAdapter
    {
        public SessionHostsAdapter(Activity activity, int listViewId)
        {
            super(activity, listViewId);
        }

        @Override
        public void onItemClick(int index, JsonObject item)
        {
            // Only an exact, case-sensitive "Yes" counts as allowed; "yes", "No" or any other
            // value is treated as denied, so the dialog offers Allow.
            boolean allowingNew = item.get("NewConnectionAllowed").getAsJsonObject().get("ToString").getAsString().equals("Yes");

            String server = item.get("SessionHost").getAsString();

            String title;
            String positiveButton;
            Runnable r;

            // The question, the button label and the action are chosen together, so the
            // confirmation always offers the opposite of the current state.
            if(allowingNew)
            {
                title = "Do you want to deny new connections on '" + server + "'?";
                positiveButton = "Deny";
                // The action receives this adapter and the tapped row's JsonObject.
                r = new DenyConnectionsAction(this, item);
            }else{
                title = "Do you want to allow new connections on '" + server + "'?";
                positiveButton = "Allow";
                r = new AllowConnectionsAction(this, item);
            }

            // The negative label is fixed as "Cancel"; the Runnable is passed alongside the chosen
            // labels.
            RDSSessionHostsActivity.this.showConfirmation(
                    title,
                    positiveButton,
                    "Cancel",
                    r
            );
        }

        @Override
        public void bindView(int index, JsonObject item, View view)
        {
            TextView textView = (TextView) view.findViewById(R.id.textView);
            textView.setText(item.get("SessionHost").getAsString());

            // Uses the same exact "Yes" test as onItemClick, so the "Allowed" or "Denied" label
            // matches the action that a tap will offer.
            boolean allowingNew = item.get("NewConnectionAllowed").getAsJsonObject().get("ToString").getAsString().equals("Yes");

            TextView textView2 = (TextView) view.findViewById(R.id.textView2);
            textView2.setText(allowingNew ? "Allowed" : "Denied");

            ImageView imageView = (ImageView)view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.rds_server);
        }

        /**
         * Shows the "Allowing..." progress first, then hands an AllowConnectionsTask for the given
         * row to AppUtils.runAsync.
         */
        public void allowConnections(JsonObject item)
        {
            RDSSessionHostsActivity.this.showProgress("Allowing...");
            AppUtils.runAsync(new AllowConnectionsTask(this, item));
        }

        /**
         * Mirrors allowConnections: it shows "Denying..." and then starts a DenyConnectionsTask
         * for the given row.
         */
        public void denyConnections(JsonObject item)
        {
            RDSSessionHostsActivity.this.showProgress("Denying...");
            AppUtils.runAsync(new DenyConnectionsTask(this, item));
        }
    }
}
