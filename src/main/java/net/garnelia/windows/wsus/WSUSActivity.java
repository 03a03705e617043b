/*
 * Shows a summary dashboard for one WSUS server and opens the detail screens from it. onCreate
 * takes the WindowsAPI connection from the launching intent and calls refresh. refresh sends a
 * series of PowerShell commands in one background task: the server name and version, the
 * synchronization status, and four update counts through loadCount, each of which writes its
 * result onto a button label. The click handlers start other activities and pass the same
 * WindowsAPI object, plus either a classification title or a search string. windowsAPI must be set
 * before refresh or any click handler runs.
 */
package net.garnelia.windows.wsus;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WSUSActivity extends BaseActivity{
	/**
	 * Read from the "windowsAPI" serializable extra in onCreate and put unchanged into every
	 * intent this screen starts.
	 */
	private WindowsAPI windowsAPI;

	/**
	 * The classification string given here is the label that WSUSUpdatesActivity receives; the
	 * other update buttons differ only in this value.
	 */
	public void clickAllUpdates(View v){
		Intent intent = new Intent(this,WSUSUpdatesActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		intent.putExtra("classification","All Updates");
		startActivity(intent);
	}

	public void clickComputers(View v){
		Intent intent = new Intent(this,WSUSComputersActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		startActivity(intent);
	}
	public void clickCriticalUpdates(View v){
		Intent intent = new Intent(this,WSUSUpdatesActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		intent.putExtra("classification","Critical Updates");
		startActivity(intent);
	}

	/**
	 * The prompt runs through ITmanUtils.runInBackground and the activity launch is posted back
	 * with runOnUiThread. A null answer, or one that is blank after trimming, opens nothing.
	 */
	public void clickSearch(View v){
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				final String searchString=inputDialog("Search", true,false,"",0);
				if(searchString==null || searchString.trim().equals("")){
					return;
				}
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Intent intent = new Intent(WSUSActivity.this,WSUSUpdatesActivity.class);
						intent.putExtra("windowsAPI",windowsAPI);
						intent.putExtra("search",searchString);
						startActivity(intent);
					}
				});
			}
		});
	}

	public void clickSecurityUpdates(View v){
		Intent intent = new Intent(this,WSUSUpdatesActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		intent.putExtra("classification","Security Updates");
		startActivity(intent);
	}

	public void clickSynchronizations(View v){
		Intent intent = new Intent(this,WSUSSynchronizationsActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		startActivity(intent);
	}

	public void clickWSUSUpdates(View v){
		Intent intent = new Intent(this,WSUSUpdatesActivity.class);
		intent.putExtra("windowsAPI",windowsAPI);
		intent.putExtra("classification","WSUS Updates");
		startActivity(intent);
	}

	/**
	 * Builds one of three scripts. A null classification counts every NotApproved update; "WSUS
	 * Updates" counts infrastructure updates with no approval filter; any other title counts
	 * NotApproved updates whose classification Title matches. The first result element is read as
	 * the count, for example "Critical Updates" with result [12] becomes "Critical Updates\n12
	 * updates waiting to be approved" on buttonCriticalUpdates.
	 */
	public void loadCount(String classification){
		String cmd;
		if(classification==null){
			cmd="$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates]::NotApproved;$wsus.GetUpdateCount($updatescope)";
		}else{
			if(classification.equals("WSUS Updates")){
				cmd="$wsus = Get-WsusServer;$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;$updatescope.IsWsusInfrastructureUpdate = $true;$wsus.GetUpdateCount($updatescope)";
			}else{
				// The title is escaped before it goes into the script. Assigning the result of
				// Classifications.Add to $ignore keeps that return value out of the output, so the
				// first result element is the count.
				cmd="$wsus = Get-WsusServer;"
						+ "$updatescope = New-Object Microsoft.UpdateServices.Administration.UpdateScope;"
						+ "$classification = $wsus.GetUpdateClassifications() |? {$_.Title -eq "+WindowsAPI.escapePSArg(classification)+"};"
						+ "$updatescope.ApprovedStates = [Microsoft.UpdateServices.Administration.ApprovedStates]::NotApproved;"
						+ "$ignore = $updatescope.Classifications.Add($classification);"
						+ "$wsus.GetUpdateCount($updatescope)";
			}
		}
		JsonArray result = windowsAPI.sendPowershellCommand(cmd);
		String l;
		int viewId;
		if(classification==null){
			l="All Updates\n"+result.get(0).getAsInt()+" updates waiting to be approved";
			viewId= R.id.buttonAllUpdates;
		}else if(classification.equals("Critical Updates")){
			l="Critical Updates\n"+result.get(0).getAsInt()+" updates waiting to be approved";
			viewId= R.id.buttonCriticalUpdates;
		}else if(classification.equals("Security Updates")){
			l="Security Updates\n"+result.get(0).getAsInt()+" updates waiting to be approved";
			viewId= R.id.buttonSecurityUpdates;
		}else if(classification.equals("WSUS Updates")){
			// No "waiting to be approved" here, because this scope has no approval-state filter.
			l = "WSUS Updates\n" + result.get(0).getAsInt() + " updates";
			viewId = R.id.buttonWSUSUpdates;
		}else{
			// A classification with no matching button still sends its command, but the result is
			// dropped and no view changes.
			return;
		}

		setText(viewId, l);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsus);

		SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refresh();
			}
		});

		Intent intent=getIntent();
		// Must be assigned before refresh, because the background task dereferences it straight
		// away.
		windowsAPI=(WindowsAPI)intent.getSerializableExtra("windowsAPI");
		refresh();
	}

	public void refresh(){
		ITmanUtils.runInBackground(new Runnable() {

			@Override
			public void run() {
				try{
					// Only the first object from Get-WsusServer is used; its Name and Version fill
					// the header.
					JsonObject server=windowsAPI.sendPowershellCommand("Get-WsusServer").get(0).getAsJsonObject();
					setText(R.id.textViewTitle,server.get("Name").getAsString());
					setText(R.id.textViewSubtitle,server.get("Version").getAsString());

					JsonArray subscriptionInfo=windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetSubscription().GetSynchronizationStatus()");
					// The status object's "ToString" property is used as its display text.
					setText(R.id.buttonSynchronizations,"Synchronization - "+subscriptionInfo.get(0).getAsJsonObject().get("ToString").getAsString());
					// The counts run one after another in this same task. An exception in any of
					// them skips the remaining counts and goes to the catch.
					loadCount(null);
					loadCount("Critical Updates");
					loadCount("Security Updates");
					loadCount("WSUS Updates");
				}catch(Exception e){
					// Any failure here shows the error and closes the screen.
					showMessageAndFinish(e);
				}finally{
					// Runs on success and on failure, so the pull-to-refresh spinner always stops.
					// It is posted to the UI thread because it changes a view.
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							SwipeRefreshLayout swipeLayout = findViewById(R.id.swipeLayout);
							swipeLayout.setRefreshing(false);
						}
					});
				}
			}
		});
	}
}
