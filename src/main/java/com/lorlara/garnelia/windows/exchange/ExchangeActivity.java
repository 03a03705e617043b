/*
 * Menu screen for an Exchange server. onCreate reads the WindowsApi from the "windowsAPI" extra.
 * Each click handler then opens one sub-screen (groups, mailboxes or queues) and passes that same
 * object on under the same key. onCreate must therefore have run before any click, or a null is
 * forwarded.
 */
package com.lorlara.garnelia.windows.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.windows.WindowsApi;

public class ExchangeActivity extends BaseActivity {

	private WindowsApi windowsApi;
	
    public void clickGroups(View v) {
    	Intent i = new Intent(this, ExchangeGroupsActivity.class);
    	i.putExtra("windowsAPI", this.windowsApi);
    	startActivity(i);
    }

    public void clickMailboxes(View v) {
    	Intent i = new Intent(this, ExchangeMailboxesActivity.class);
    	i.putExtra("windowsAPI", this.windowsApi);
    	startActivity(i);
    }
    
    public void clickQueues(View v) {
    	Intent i = new Intent(this, ExchangeQueuesActivity.class);
    	i.putExtra("windowsAPI", this.windowsApi);
    	startActivity(i);
    }
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		// The extra key must match the one used by the click handlers above and read by the
		// screens they open.
		this.windowsApi = (WindowsApi) getIntent().getSerializableExtra("windowsAPI");
	}
}
