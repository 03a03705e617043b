/*
 * Shows one session collection, titled by its CollectionName, as a menu for opening its
 * configuration, user sessions, RemoteApps or session hosts. Each open method forwards the
 * WindowsAPI together with the collection serialized back to a JSON string, which
 * RDSRemoteAppsActivity, for example, parses again with JsonParser.
 */
package net.garnelia.windows.rds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class RDSSessionCollectionActivity extends BaseActivity {
    private WindowsAPI windowsAPI;
    private JsonObject sessionCollection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_session_collection);

        Intent intent = getIntent();
        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");

        // There is no catch here, so a missing extra or a missing CollectionName makes onCreate
        // itself throw.
        sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));
        setTitle(sessionCollection.get("CollectionName").getAsString());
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

    /**
     * The View parameter matches the android:onClick handler signature.
     */
    public void openConfiguration(View view) {
        Intent intent = new Intent(this, RDSSessionCollectionConfigurationActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        // JsonObject is passed as its toString text so it can travel as a string extra.
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }
    public void openConnections(View view) {
        // This opens the same screen as RDSActivity.openConnections, but adds the
        // sessionCollection extra, which that hub omits.
        Intent intent = new Intent(this, RDSUserSessionsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }
    public void openRemoteApps(View view) {
        Intent intent = new Intent(this, RDSRemoteAppsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }
    public void openSessionHosts(View view) {
        Intent intent = new Intent(this, RDSSessionHostsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }
}
