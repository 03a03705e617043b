/*
 * Shows the Exchange menu screen and opens the groups, mailboxes or queues screen when the
 * matching view is clicked. Each target activity is started with the same `WindowsAPI` object that
 * this activity received under the "windowsAPI" extra.
 */
package net.garnelia.windows.exchange;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.windows.WindowsAPI;

public class ExchangeActivity extends BaseActivity {
	private WindowsAPI windowsAPI;

	public void clickGroups(View view) {
		Intent intent = new Intent(this, ExchangeGroupsActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void clickMailboxes(View view) {
		Intent intent = new Intent(this, ExchangeMailboxesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	public void clickQueues(View view) {
		Intent intent = new Intent(this, ExchangeQueuesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exchange);
		
		// Read here, so the click handlers forward whatever the launcher passed; they would put
		// null if this extra were absent.
		windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
	}
}
