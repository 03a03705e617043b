/*
 * Search screen that reads a container entry and a service from its intent. When started by a
 * search action, it titles itself with the query text and shows a searching status.
 */
package net.garnelia.activedirectory;

import android.app.SearchManager;
import android.content.Intent;
import android.os.Bundle;

import com.unboundid.ldap.sdk.Entry;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.services.Service;

public class ADSearchActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ad_search);
        setupActionBar();

        Intent intent = getIntent();
        Entry parent = (Entry) intent.getSerializableExtra("entry");
        Service serverInfo = (Service) intent.getSerializableExtra("serverInfo");

        // Only an ACTION_SEARCH launch sets the title and the status; any other launch just shows
        // the layout.
        if(Intent.ACTION_SEARCH.equals(intent.getAction())) {
            setTitle("Search - " + intent.getStringExtra(SearchManager.QUERY));
            showStatus("Searching...", true);
        }
    }
}
