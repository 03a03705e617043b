/*
 * Acts as a dashboard for a WSUS server. It shows update counts on category buttons and opens the
 * related screens. onCreate reads the WindowsApi from the intent and starts a background load of
 * the counts. updateButtonCount runs a PowerShell query through windowsApi and writes the first
 * element of the result into the button for that category. Each click handler starts another
 * activity and passes the same WindowsApi under "windowsAPI".
 */
package com.lorlara.garnelia.windows.wsus;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import com.google.gson.JsonArray;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.io.IOException;

public class WSUSActivity extends BaseActivity {

	WindowsApi windowsApi;
	/**
	 * Kept as a field, but used only in onCreate in this code.
	 */
	private SwipeRefreshLayout swipeLayout;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsus);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Up Button
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(new RefreshListener(this));

		windowsApi = (WindowsApi) getIntent().getSerializableExtra("windowsAPI");
		loadUpdateCounts();
	}


	public void loadUpdateCounts() {
		AppUtils.runInBackground(new LoadCountsTask(this));
	}


	/**
	 * Runs synchronously and throws IOException, so callers must run it off the UI thread and deal
	 * with failures.
	 */
	public void updateButtonCount(String type) throws IOException {
		JsonArray count;
		
		// A null type counts all updates that are not yet approved. "WSUS Updates" counts
		// infrastructure updates with no approval filter. Any other value is treated as a
		// classification title, quoted through WindowsApi.quote, and counts the not-approved
		// updates in it. Each script ends in a single GetUpdateCount, read as element 0.
		if(type == null)
			count = windowsApi.runPowerShell("$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates]::NotApproved;$wsus.GetUpdateCount($updatescope)");
		else if(type.equals("WSUS Updates"))
			count = windowsApi.runPowerShell("$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;$updatescope.IsWsusInfrastructureUpdate = $true;$wsus.GetUpdateCount($updatescope)");
		else
			count = windowsApi.runPowerShell("$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;$classification = $wsus.GetUpdateClassifications() |? {$_.Title -eq " + WindowsApi.quote(type) + "};$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates]::NotApproved;$ignore = $updatescope.Classifications.Add($classification);$wsus.GetUpdateCount($updatescope)");

		// Null is handled before the switch because switching on a null String throws
		// NullPointerException.
		if(type == null) {
			setViewText(R.id.buttonAllUpdates, "All Updates\n" + count.get(0).getAsInt() + " updates waiting to be approved");
			return;
		}

		switch(type) {
		case "Critical Updates":
			setViewText(R.id.buttonCriticalUpdates, "Critical Updates\n" + count.get(0).getAsInt() + " updates waiting to be approved");
			return;

		case "Security Updates":
			setViewText(R.id.buttonSecurityUpdates, "Security Updates\n" + count.get(0).getAsInt() + " updates waiting to be approved");
			return;

		case "WSUS Updates":
			// No "waiting to be approved" here, because this count has no approval-state filter.
			setViewText(R.id.buttonWSUSUpdates, "WSUS Updates\n" + count.get(0).getAsInt() + " updates");
			return;

		default:
			return;
		}
	}


	public void clickComputers(View view) {
		Intent myIntent = new Intent(this, WSUSComputersActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		startActivityForResult(myIntent, 99);
	}


	/**
	 * The screen receives the label "All Updates", while the count for this button is fetched with
	 * a null type.
	 */
	public void clickAllUpdates(View view) {
		Intent myIntent = new Intent(this, WSUSUpdatesActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		myIntent.putExtra("classification", "All Updates");
		startActivityForResult(myIntent, 99);
	}


	public void clickCriticalUpdates(View view) {
		Intent myIntent = new Intent(this, WSUSUpdatesActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		myIntent.putExtra("classification", "Critical Updates");
		startActivityForResult(myIntent, 99);
	}


	public void clickSecurityUpdates(View view) {
		Intent myIntent = new Intent(this, WSUSUpdatesActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		myIntent.putExtra("classification", "Security Updates");
		startActivityForResult(myIntent, 99);
	}


	public void clickWSUSUpdates(View view) {
		Intent myIntent = new Intent(this, WSUSUpdatesActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		myIntent.putExtra("classification", "WSUS Updates");
		startActivityForResult(myIntent, 99);
	}


	public void clickSynchronizations(View view) {
		Intent myIntent = new Intent(this, WSUSSynchronizationsActivity.class);
		myIntent.putExtra("windowsAPI", windowsApi);
		startActivityForResult(myIntent, 99);
	}


	/**
	 * The search runs in the background, so nothing else happens on the UI thread here.
	 */
	public void clickSearch(View view) {
		AppUtils.runInBackground(new SearchTask(this));
	}

}
