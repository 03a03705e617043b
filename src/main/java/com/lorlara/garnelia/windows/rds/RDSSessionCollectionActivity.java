/*
 * Shows one session collection, titled with its "CollectionName", with buttons to its
 * configuration, connections, session hosts and remote apps. onCreate parses the collection from
 * the "sessionCollection" extra and keeps the WindowsApi. Each open method starts its screen with
 * both values, turning the collection back into JSON text with toString so the target can parse it
 * the same way. This screen itself loads no data.
 */
package com.lorlara.garnelia.windows.rds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSSessionCollectionActivity extends BaseActivity {

    private WindowsApi windowsApi;
    private JsonObject sessionCollection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds_session_collection);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");
        // The extra must be the text of a JSON object; RDSSessionCollectionsActivity sends the
        // tapped row's item.toString() under this key.
        this.sessionCollection = (JsonObject)new JsonParser().parse(intent.getStringExtra("sessionCollection"));

        // Requires a string "CollectionName"; if the key is absent, get returns null and this line
        // throws.
        this.setTitle(this.sessionCollection.get("CollectionName").getAsString());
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

    public void openConfiguration(View view)
    {
        Intent intent = new Intent(this, RDSSessionCollectionConfigurationActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        // The collection travels as JSON text rather than as an object, so each target screen
        // re-parses it with JsonParser.
        intent.putExtra("sessionCollection", this.sessionCollection.toString());
        this.startActivity(intent);
    }

    public void openConnections(View view)
    {
        Intent intent = new Intent(this, RDSUserSessionsActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        intent.putExtra("sessionCollection", this.sessionCollection.toString());
        this.startActivity(intent);
    }

    public void openSessionHosts(View view)
    {
        Intent intent = new Intent(this, RDSSessionHostsActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        intent.putExtra("sessionCollection", this.sessionCollection.toString());
        this.startActivity(intent);
    }

    public void openRemoteApps(View view)
    {
        Intent intent = new Intent(this, RDSRemoteAppsActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        intent.putExtra("sessionCollection", this.sessionCollection.toString());
        this.startActivity(intent);
    }
}
