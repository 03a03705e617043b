/*
 * Hub screen for one virtual desktop collection. It sets the title to the collection's
 * CollectionName and, from four click handlers, opens the virtual desktops, connections,
 * RemoteApps and configuration screens. Each handler forwards the same WindowsAPI object and the
 * collection, turned back into a JSON string, under "sessionCollection"; RDSUserSessionsActivity
 * uses that key to limit its list to this collection.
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

public class RDSVirtualDesktopCollectionActivity extends BaseActivity {

    private WindowsAPI windowsAPI;
    private JsonObject sessionCollection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_virtual_desktop_collection);
        Intent intent = getIntent();

        windowsAPI = (WindowsAPI)intent.getSerializableExtra("windowsAPI");
        // The collection arrives as a JSON string and is parsed once here; every handler below
        // reads this field.
        sessionCollection = JsonParser.parseString(intent.getStringExtra("sessionCollection")).getAsJsonObject();
        String collectionName = sessionCollection.get("CollectionName").getAsString();
        setTitle(collectionName);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates no menu items; returning true only reports the menu as handled.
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

    /**
     * The View parameter matches the signature Android requires for handlers named in a layout's
     * onClick attribute.
     */
    public void openVirtualDesktops(View view) {
        Intent intent = new Intent(this, RDSVirtualDesktopsActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        // The collection is passed on as a JSON string, the form the receiving screens parse with
        // JsonParser.
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }

    public void openConnections(View view) {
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

    public void openConfiguration(View view) {
        Intent intent = new Intent(this, RDSVirtualDesktopCollectionConfigurationActivity.class);
        intent.putExtra("windowsAPI", windowsAPI);
        intent.putExtra("sessionCollection", sessionCollection.toString());
        startActivity(intent);
    }
}
