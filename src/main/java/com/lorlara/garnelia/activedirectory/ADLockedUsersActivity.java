package com.lorlara.garnelia.activedirectory;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;

public class ADLockedUsersActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_ad_locked_users);
		
		// Progress is shown as soon as the screen is created.
		showProgress("Loading...", true);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_ad_locked_users, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			// The menu has no items handled here, so every selection goes to the base class.
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
