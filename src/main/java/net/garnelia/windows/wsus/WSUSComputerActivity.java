/*
 * Shows the details of one WSUS computer target, passed as a JSON string extra, and allows it to
 * be deleted. onCreate fills the static fields from that JSON and then starts a chain of
 * background loads: loadStatus, then loadServicePack, then loadTargetGroups. Each step starts the
 * next one only after its own command succeeds, and a failure at any step shows the error and
 * closes the screen. The delete menu item asks for confirmation, deletes the target on the server
 * and finishes with result code 99.
 */
package net.garnelia.windows.wsus;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class WSUSComputerActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	/**
	 * Parsed from the "computer" extra. Its "Id" is used in every server command, and its
	 * "ComputerTargetGroupIds" lists the groups the computer belongs to.
	 */
	private JsonObject computer;

	/**
	 * Checks the subscription, shows the deleting status and deletes in the background. On failure
	 * it shows the error and keeps the screen open.
	 */
	public void delete() {
		if (!ITmanUtils.ensureSubscribed("WSUS Delete Computer")) {
			return;
		}
		showStatus(getString(R.string.deleting));
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String id = computer.get("Id").getAsString();
					windowsAPI.sendPowershellCommand("$s = Get-WsusServer; " +
							"$s.GetComputerTarget(" + WindowsAPI.escapePSArg(id) + ").Delete()");
					// Result code 99 is set before finishing so that the launching activity
					// receives it.
					setResult(99);
					showMessageAndFinish("Deleted");
				} catch (Exception e) {
					showMessage(e);
				}
			}
		});
	}

	public void loadServicePack() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String id = computer.get("Id").getAsString();
					JsonArray obj = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $c = $s.GetComputerTarget(" + WindowsAPI.escapePSArg(id) + "); $c.OSInfo.Version | select -property *");
					// A ServicePackMajor of 0 is shown as "None"; any other value is shown as its
					// number, for example 2 shows "2".
					int servicePackMajor = obj.get(0).getAsJsonObject().get("ServicePackMajor").getAsInt();
					if (servicePackMajor == 0) {
						setText(R.id.textServicePack, "None");
					} else {
						setText(R.id.textServicePack, servicePackMajor + "");
					}
					// Last step of the load chain, reached only after the service pack query
					// succeeds.
					loadTargetGroups();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	/**
	 * First step of the load chain. It maps FailedCount to errors, InstalledCount to installed,
	 * NotInstalledCount to needed and UnknownCount to no status.
	 */
	public void loadStatus() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String id = computer.get("Id").getAsString();
					JsonObject obj = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $c = $s.GetComputerTarget(" + WindowsAPI.escapePSArg(id) + "); $c.GetUpdateInstallationSummary()").get(0).getAsJsonObject();
					setText(R.id.textErrors, obj.get("FailedCount").getAsInt() + "");
					setText(R.id.textInstalled, obj.get("InstalledCount").getAsInt() + "");
					setText(R.id.textNeeded, obj.get("NotInstalledCount").getAsInt() + "");
					setText(R.id.textNoStatus, obj.get("UnknownCount").getAsInt() + "");
					loadServicePack();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	/**
	 * Looks up a name for each of the computer's group IDs in the full group list, keeping the
	 * computer's order. An ID with no matching group leaves a null entry in that position.
	 */
	public void loadTargetGroups() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JsonArray allGroups = windowsAPI.sendPowershellCommand("$s = Get-WsusServer; $s.GetComputerTargetGroups()");
					String[] groupIds = ITmanUtils.toStringArray(computer.get("ComputerTargetGroupIds").getAsJsonArray());
					String[] groups = new String[groupIds.length];
					for (int i=0; i<groupIds.length; i++) {
						for (JsonObject group : ITmanUtils.toObjectArray(allGroups)) {
							if (group.get("Id").getAsString().equals(groupIds[i])) {
								groups[i] = group.get("Name").getAsString();
							}
						}
					}
					setText(R.id.textGroups, TextUtils.join(", ", groups));
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_wsuscomputer);
		Intent intent = getIntent();
		windowsAPI =(WindowsAPI)intent.getSerializableExtra("windowsAPI");
		// The extra must hold a JSON object at the top level, or this cast throws.
		computer= (JsonObject) JsonParser.parseString(intent.getStringExtra("computer"));
		ITmanUtils.log(computer);
		setTitle(computer.get("FullDomainName").getAsString());
		setText(R.id.textOperatingSystem, computer.get("OSDescription").getAsString());
		// OSInfo, IPAddress and BiosInfo must be present as nested objects. A missing key makes
		// get return null, and the chained call then throws inside onCreate.
		setText(R.id.textLanguage, computer.get("OSInfo").getAsJsonObject().get("DefaultUILanguage").getAsString());
		setText(R.id.textIPAddress, computer.get("IPAddress").getAsJsonObject().get("ToString").getAsString());
		setText(R.id.textMake, computer.get("Make").getAsString());
		setText(R.id.textModel, computer.get("Model").getAsString());
		setText(R.id.textProcessor, computer.get("OSArchitecture").getAsString());
		setText(R.id.textBiosVersion,
				computer.get("BiosInfo").getAsJsonObject().get("Name").getAsString() + " " +
				computer.get("BiosInfo").getAsJsonObject().get("Version").getAsString());
		setText(R.id.textFirmwareVersion, computer.get("BiosInfo").getAsJsonObject().get("FirmwareVersion").getAsString());
		setText(R.id.textOperator, computer.get("BiosInfo").getAsJsonObject().get("MobileOperator").getAsString());
		// The server queries start only after the fields from the intent's JSON are filled.
		loadStatus();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.wsus_computer, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()){
			case R.id.action_delete:
				// delete runs only from the confirmation callback.
				confirm("Are you sure you want to delete this computer?", new Runnable() {
					@Override
					public void run() {
						delete();
					}
				});
				return true;
			case android.R.id.home:
				finish();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
}
