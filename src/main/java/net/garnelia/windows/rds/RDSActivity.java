/*
 * Shows the name of the RDS connection broker and serves as a hub that opens the session
 * collection, user session and server screens. onCreate reads the serialized WindowsAPI from the
 * intent and then calls refresh, which queries the broker through that object. Each open method
 * forwards the same WindowsAPI to the next screen as an extra.
 */
package net.garnelia.windows.rds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class RDSActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private JsonObject connectionBroker;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds);

        Intent intent = getIntent();
        // This must be assigned before refresh runs, because the background work calls
        // sendRDSCommand on it; if the extra is absent the call fails and the catch ends the
        // activity.
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");

        refresh();
    }

    /**
     * No menu items are inflated; returning true keeps the menu enabled so the home button reaches
     * onOptionsItemSelected.
     */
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

    /**
     * The View parameter matches the signature Android requires for android:onClick handlers.
     */
    public void openCollections(View view) {
        Intent intent = new Intent(this, RDSSessionCollectionsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }
    public void openConnections(View view) {
        Intent intent = new Intent(this, RDSUserSessionsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }
    public void openServers(View view) {
        Intent intent = new Intent(this, RDSServersActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        startActivity(intent);
    }

    public void refresh() {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    JsonArray array = windowsAPI.sendRDSCommand("Get-RDServer -Role RDS-CONNECTION-BROKER");
                    ITmanUtils.log(array);
                    // Only the first returned row is used; an empty result makes get(0) throw, and
                    // showMessageAndFinish handles it.
                    connectionBroker = array.get(0).getAsJsonObject();
                    setText(R.id.textConnectionBroker, connectionBroker.get("Server").getAsString());
                } catch (Exception e) {showMessageAndFinish(e);}
            }
        });
    }
}
