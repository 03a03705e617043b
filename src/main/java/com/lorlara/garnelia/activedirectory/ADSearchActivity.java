package com.lorlara.garnelia.activedirectory;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;

/**
 * Shows results for "query" under the entry and server that ADListActivity.startActivity adds to
 * every ACTION_SEARCH intent.
 */
public class ADSearchActivity extends BaseActivity {

	private b.c.b.c.z entry;
	private ServerInfo serverInfo;
	private String query;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_search);
		
		setupActionBar();
		
		//Get the intent, verify the action and get the query
		Intent intent = getIntent();
		
		//Load the entry contents
		entry = (b.c.b.c.z) intent.getSerializableExtra("entry");
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		
		// Without ACTION_SEARCH, query stays null and neither the title nor the progress is set.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			query = intent.getStringExtra("query");
			// The title shows the raw query, for example "Search - smith".
			setTitle("Search - " + query);
			showProgress("Searching...", true);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.ad_search, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
    		case android.R.id.home:
    			// This is called when the Home (Up) button is pressed
    			// in the action bar.
    			finish();
    			return true;
    			
				default:
					return super.onOptionsItemSelected(item);
        }
	}

}
