/*
 * Shows the details of one WSUS computer, passed as a JSON string in the "computer" intent extra.
 * onCreate parses that string and fills the title and text views straight from its fields. It then
 * starts a background load of further details. Status refresh, patch info and deletion also run as
 * background tasks. Deletion happens only after a confirm dialog, an isActionAllowed check and a
 * loading indicator.
 */
package com.lorlara.garnelia.windows.wsus;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

public class WSUSComputerActivity extends BaseActivity {

	JsonObject computer;
	WindowsApi windowsApi;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsuscomputer);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Up Button

		Intent myIntent = getIntent();
		windowsApi = (WindowsApi) myIntent.getSerializableExtra("windowsAPI");
		// Every field read below must be present. A missing one makes get return null, and the
		// chained call then throws inside onCreate.
		computer = (JsonObject) new JsonParser().parse(myIntent.getStringExtra("computer"));
		AppUtils.logJson(computer);
		setTitle(computer.get("FullDomainName").getAsString());

		setViewText(R.id.textOperatingSystem, computer.get("OSDescription").getAsString());
		setViewText(R.id.textLanguage, computer.get("OSInfo").getAsJsonObject().get("DefaultUILanguage").getAsString());
		// IPAddress arrives as an object, and its text form is held in the ToString property.
		setViewText(R.id.textIPAddress, computer.get("IPAddress").getAsJsonObject().get("ToString").getAsString());
		setViewText(R.id.textMake, computer.get("Make").getAsString());
		setViewText(R.id.textModel, computer.get("Model").getAsString());
		// The processor line shows the OS architecture value.
		setViewText(R.id.textProcessor, computer.get("OSArchitecture").getAsString());
		setViewText(R.id.textBiosVersion, computer.get("BiosInfo").getAsJsonObject().get("Name").getAsString() + " " + computer.get("BiosInfo").getAsJsonObject().get("Version").getAsString());
		setViewText(R.id.textFirmwareVersion, computer.get("BiosInfo").getAsJsonObject().get("FirmwareVersion").getAsString());
		setViewText(R.id.textOperator, computer.get("BiosInfo").getAsJsonObject().get("MobileOperator").getAsString());
		loadComputerDetails();
	}


	public void loadComputerDetails() {
		AppUtils.runInBackground(new LoadDetailsTask(this));
	}


	public void refreshStatus() {
		AppUtils.runInBackground(new LoadStatusTask(this));
	}


	public void loadPatchInfo() {
		AppUtils.runInBackground(new LoadPatchesTask(this));
	}


	public void deleteComputer() {
		if(AppUtils.isActionAllowed("WSUS Delete Computer")) {
			// The loading indicator is shown before the task starts, and only when the action is
			// allowed.
			showLoading("Deleting...");
			AppUtils.runInBackground(new DeleteComputerTask(this));
		}
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.wsus_computer, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_delete:
			// The delete menu item only asks for confirmation here; the deletion itself is left to
			// DeleteConfirmListener.
			showConfirm("Are you sure you want to delete this computer?", new DeleteConfirmListener(this));
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
