/*
 * Shows a Windows DNS server's overview screen: it takes the serialized WindowsAPI connection from
 * the launching intent, queries the server over WMI to put its name in the title, and offers a
 * Clear Cache action that runs a PowerShell command. Network work goes through
 * ITmanUtils.runInBackground, and title changes are posted back to the UI thread. The same
 * WindowsAPI object is passed on to DNSZonesActivity, whose reverse extra selects forward or
 * reverse zones.
 */
package net.garnelia.windows.dns;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.windows.WindowsAPI;

public class DNSManagerActivity extends BaseActivity {
	private WindowsAPI windowsAPI;

	public void clearCache() {
		showStatus("Clearing DNS cache...", false);
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					windowsAPI.sendPowershellCommand("Clear-DnsServerCache -Force");
					// The audit entry is written only after the command returns without throwing;
					// refresh then reloads the title before the confirmation appears.
					AuditLog.logAction("Clear DNS Cache", null, "Windows DNS Manager", windowsAPI.serverInfo);
					refresh();
					showMessage("DNS Cache Cleared.");
				} catch (Exception  e) {
					e.printStackTrace();
					showMessage(e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dnsmanager);
		// Every later call uses this connection, so it must be set here before refresh starts
		// background work.
		windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");

		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.action_clear, 0, "Clear Cache").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_clear) {
			clearCache();
		}
		return super.onOptionsItemSelected(item);
	}

	public void openForwardZones(View view) {
		Intent intent = new Intent(this, DNSZonesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		intent.putExtra("reverse", false);
		startActivity(intent);
	}

	public void openReverseZones(View view) {
		Intent intent = new Intent(this, DNSZonesActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		intent.putExtra("reverse", true);
		startActivity(intent);
	}

	public void refresh() {
		showStatus(getString(R.string.loading), true);
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					JsonArray servers = windowsAPI.wmiQuery("select * from MicrosoftDNS_Server", "root\\microsoftdns");

					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Only the first returned server object is used; a JSON null Name
							// falls back to the plain title.
							JsonElement serverName = servers.get(0).getAsJsonObject().get("Name");
							if (!serverName.isJsonNull())
								setTitle("DNS Manager - " + serverName.getAsString());
							else
								setTitle("DNS Manager");
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					showMessageAndFinish(e);
				}

				// Reached after both the success path and the failure path, so the loading status
				// is cleared either way.
				hideStatus();
			}
		});
	}
}
