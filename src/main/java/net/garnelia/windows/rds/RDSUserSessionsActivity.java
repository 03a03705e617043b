/*
 * Lists RDS user sessions, limited to one session collection when a "sessionCollection" extra is
 * given, and opens RDSUserSessionActivity for a tapped row. refresh runs Get-RDUserSession off the
 * UI thread, sorts the result by UserName and hands it to the adapter. It runs on creation, on
 * swipe-to-refresh, and when the detail screen returns RESULT_OK. getStateName is also used by the
 * detail and virtual-desktop screens to turn session state names into labels.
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

public class RDSUserSessionsActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    /**
     * Null when no "sessionCollection" extra was passed; every session is then requested.
     */
    private JsonObject collection;
    private UserSessionsListAdapter adapter;

    /**
     * Maps STATE_CONNECTED and STATE_ACTIVE to "Active" and STATE_DISCONNECTED to "Disconnected".
     * Any other value is returned unchanged, so unknown states appear as their raw names.
     */
    public static String getStateName(String state) {
        if (state.equals("STATE_CONNECTED"))
            return "Active";
        else if (state.equals("STATE_DISCONNECTED"))
            return "Disconnected";
        else if (state.equals("STATE_ACTIVE"))
            return "Active";
        return state;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_refresh_listview);

        SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout)findViewById(R.id.swipeLayout);
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                refresh();
            }
        });

        Intent intent = getIntent();

        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        // The adapter is created before refresh() is called, because the background task calls
        // setItems on it.
        adapter = new UserSessionsListAdapter(this, R.id.listView);
        if (intent.hasExtra("sessionCollection")) {
            collection = JsonParser.parseString(intent.getStringExtra("sessionCollection")).getAsJsonObject();
        }

        refresh();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu; returning true only reports the menu as handled.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            public void run() {
                try {
                    String command = "Get-RDUserSession";
                    if (collection != null) {
                        String collectionName = collection.get("CollectionName").getAsString();
                        // The collection name is escaped with escapePSArg because it is joined
                        // into the PowerShell command text.
                        command += " -CollectionName " + WindowsAPI.escapePSArg(collectionName);
                    }
                    JsonArray userSessions = windowsAPI.sendRDSCommand(command);

                    // Sorted in place by UserName before being handed to the adapter.
                    ITmanUtils.sort(userSessions, "UserName");
                    ITmanUtils.log(userSessions);

                    adapter.setItems(userSessions);
                    // Clears the spinner started by a swipe or by the detail-screen callback; on
                    // failure the activity finishes instead.
                    setRefreshing(false);
                }
                catch (Exception ex) {
                    showMessageAndFinish(ex);
                }
            }
        });
    }

    public class UserSessionsListAdapter extends JsonArrayListAdapter {
        public UserSessionsListAdapter(Activity activity, int listViewResourceId) {
            super(activity, listViewResourceId);
        }

        /**
         * Passes the shared WindowsAPI object and the row as a JSON string. On RESULT_OK, after a
         * disconnect or log off, the callback shows the spinner and reloads the list.
         */
        public void onClick(int position, JsonObject item) {
            Intent intent = new Intent(RDSUserSessionsActivity.this, RDSUserSessionActivity.class);
            intent.putExtra("windowsAPI", windowsAPI);
            intent.putExtra("usersession", item.toString());
            launchActivity(intent, Activity.RESULT_OK, new Runnable() {
                public void run() {
                    setRefreshing(true);
                    refresh();
                }
            });
        }

        public void updateView(int position, JsonObject item, View view) {
            TextView textUser = view.findViewById(R.id.textView);
            textUser.setText(item.get("DomainName").getAsString() + "\\" + item.get("UserName").getAsString());

            // The second line reads "label - ServerName", for example "Disconnected - " followed
            // by the server name.
            String state = item.get("SessionState").getAsJsonObject().get("ToString").getAsString();
            state = getStateName(state);
            TextView textView2 = view.findViewById(R.id.textView2);
            textView2.setText(state + " - " + item.get("ServerName").getAsString());

            ImageView imageView = view.findViewById(R.id.imageView);
            imageView.setImageResource(R.drawable.rds_connection);
        }
    }
}
