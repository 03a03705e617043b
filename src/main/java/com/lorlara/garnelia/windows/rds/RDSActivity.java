/*
 * Serves as the entry screen for remote desktop management. It reads a WindowsApi from the
 * "windowsAPI" intent extra and starts a LoadRdsTask as soon as it is created. Three click
 * handlers then open the collections, user sessions and servers screens. Each handler passes the
 * same WindowsApi on under the same "windowsAPI" key, which is the key the target screens read
 * back in their own onCreate.
 */
package com.lorlara.garnelia.windows.rds;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonObject;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class RDSActivity extends BaseActivity {

    WindowsApi windowsApi;
    JsonObject rdsInfo;

    /**
     * Wraps this activity in a LoadRdsTask and hands it to AppUtils.runAsync; onCreate calls this
     * once, after windowsApi has been read from the intent.
     */
    public void loadData(){
        AppUtils.runAsync(new LoadRdsTask(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rds);
        getActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        // The cast expects the extra to hold a WindowsApi; if the extra is missing, windowsApi
        // stays null and the open methods forward that null.
        this.windowsApi = (WindowsApi)intent.getSerializableExtra("windowsAPI");

        this.loadData();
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
     * The View argument lets the method serve as a click handler; it is not read.
     */
    public void openCollections(View view)
    {
        Intent intent = new Intent(this, RDSSessionCollectionsActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        this.startActivity(intent);
    }

    public void openConnections(View view)
    {
        // Unlike the collection screen's openConnections, this adds no "sessionCollection" extra,
        // so the sessions screen gets only the WindowsApi.
        Intent intent = new Intent(this, RDSUserSessionsActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        this.startActivity(intent);
    }

    public void openServers(View view)
    {
        Intent intent = new Intent(this, RDSServersActivity.class);
        intent.putExtra("windowsAPI", this.windowsApi);
        this.startActivity(intent);
    }
}
