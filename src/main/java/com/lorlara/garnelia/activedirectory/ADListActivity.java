/*
 * Shows one level of the directory tree in the ADListFragment from its layout, either for an entry
 * passed in the intent or, when none is passed, for the root in create mode. In create mode it
 * loads with LoadDirectoryTask if a password is stored and otherwise asks for credentials through
 * KeychainHelper. Only that root screen closes the LdapHelper connection on finish. Menu items and
 * the locked-users button launch child screens with the shared serverInfo and entry, and search
 * launches pass through the startActivity override so they carry the same extras.
 */
package com.lorlara.garnelia.activedirectory;

import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SearchView;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.keychain.KeychainHelper;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class ADListActivity extends BaseActivity {

	/**
	 * Cancelling the progress closes the screen, and through finish() also closes the connection
	 * in create mode.
	 */
	@Override
    public void onProgressCancelled() {
    	finish();
    }
	
	public void clickLockedUsers(View view) {
		Intent intent = new Intent(this, ADLockedUsersActivity.class);
		intent.putExtra("serverInfo", serverInfo);
		// Relies on the layout containing this fragment id; lockoutDuration and entry come from
		// the fragment's state, not from this activity's fields.
		ADListFragment fragment = ((ADListFragment) getFragmentManager().findFragmentById(R.id.activedirectorylist_fragment));
		intent.putExtra("lockoutDuration", fragment.lockoutDuration);
		intent.putExtra("entry", fragment.entry);
		intent.putExtra("locked", true);
		startActivity(intent);
	}
	
	public void promptCredentials() {
		// The result is handled by KeychainCallback, which is given this activity.
		KeychainHelper.requestCredentials(ADListActivity.this, serverInfo, new String[] { "password" }, new String[] { "login", "password", "domain" }, new KeychainCallback(this));
	}
	
	@Override
	public void finish() {
		super.finish();
		// Only the root screen, opened without an entry, owns the connection; child list screens
		// opened with an entry reuse it and leave it open.
		if (createMode)
			LdapHelper.closeConnection(serverInfo);
	}
	
	private boolean createMode = false;
	b.c.b.c.z entry;
	ServerInfo serverInfo;
	private WindowsApi windowsApi;
	
	public void findBitLocker() {
		AppUtils.runInBackground(new BitlockerSearchTask(this));
	}
	
	public void loadOrPromptLogin() {
		// With no stored password the user must be asked first; otherwise loading starts right
		// away behind a progress indicator.
		if (serverInfo.getString("password", (String) null) != null) {
			showProgress("Loading...", true);
			loadData();
		} else {
			promptCredentials();
		}
	}
	
	public void loadData() {
		AppUtils.runInBackground(new LoadDirectoryTask(this));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_list);
		
		setupActionBar();
		
		//Load the entry contents
		Intent intent = getIntent();
		// A null entry means create mode below.
		entry = (b.c.b.c.z) intent.getSerializableExtra("entry");
		serverInfo = (ServerInfo) intent.getSerializableExtra("serverInfo");
		windowsApi = (WindowsApi) intent.getSerializableExtra("windowsAPI");
		
		if (entry != null) {
			setTitle(entry.b("name"));
			showProgress("Loading...", true);
			// Locked-user browsing is offered only on the root screen, so its button and view4 are
			// hidden here.
			findViewById(R.id.buttonLockedUsers).setVisibility(View.GONE);
			findViewById(R.id.view4).setVisibility(View.GONE);
		} else {
			createMode = true;
			loadOrPromptLogin();
		}
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.ad_list, menu);
        
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) menu.findItem(R.id.search)
                .getActionView();
        // With searchable info set, submitted searches go through the startActivity override
        // below, which adds serverInfo and entry.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));


        // BitLocker search is offered only in create mode.
        if (!createMode) {
        	menu.removeItem(R.id.action_find_bitlocker);
        }
        return true;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_new_group:
                intent = new Intent(this, ADNewGroupActivity.class);
                // entry is null in create mode, so the new object's screen then gets no parent.
                intent.putExtra("parent", entry);
    			intent.putExtra("serverInfo", serverInfo);
    			startActivity(intent);
                return true;
            case R.id.action_new_user:
            	intent = new Intent(this, ADNewUserActivity.class);
                intent.putExtra("parent", entry);
    			intent.putExtra("serverInfo", serverInfo);
    			startActivity(intent);
    			return true;
                
            case R.id.action_find_bitlocker:
            	findBitLocker();
                return true;
                
    		case android.R.id.home:
    			// This is called when the Home (Up) button is pressed
    			// in the action bar.
    			finish();
    			return true;
    			
				default:
					return super.onOptionsItemSelected(item);
        }
	}
	
	@Override
	public void startActivity(Intent intent) {
		// Only search intents get these extras, which ADSearchActivity and ADListFragment read
		// back under the same keys.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			intent.putExtra("serverInfo", serverInfo);
			intent.putExtra("entry", entry);
		}
		super.startActivity(intent);
	}
}
