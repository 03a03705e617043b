/*
 * Lists one level of a Windows DNS zone: the child domains directly under the current zone or
 * domain, then its resource records, both fetched by WMI queries and sorted by name. Tapping a
 * child domain opens another instance of this activity one level deeper, tapping a record opens
 * DNSRecordActivity, and long-pressing a record offers deletion through a PowerShell
 * Remove-DnsServerResourceRecord command. The adapter and the loader share the domains and records
 * arrays, and a null records array puts the list into its single loading-row state. New arrays are
 * swapped in on the UI thread before the adapter is notified.
 */
package net.garnelia.windows.dns;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.vmware.BaseActivityTask;
import net.garnelia.windows.WindowsAPI;

public class DNSRecordsActivity extends BaseActivity {
	private WindowsAPI windowsAPI;
	private DNSRecordsListAdapter adapter;
	private JsonObject zone;
	/**
	 * Null when browsing the zone root; the zone name then stands in as the domain name in
	 * queries, titles and record labels.
	 */
	private JsonObject domain;
	/**
	 * Null while loading: getCount then reports one row and getView shows the loading layout
	 * instead of indexing the arrays.
	 */
	private JsonArray records;
	private JsonArray domains;

	public class DNSRecordsListAdapter extends BaseAdapter {
		private final Context context;

		public DNSRecordsListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Domains come first and records follow, so positions below domains.size() are folders
			// and the rest are records offset by that size.
			return records == null ? 1 : domains.size() + records.size();
		}

		@Override
		public Object getItem(int i) {
			return i < domains.size() ? domains.get(i) : records.get(i - domains.size());
		}
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public View getView(int i, View view, ViewGroup view_group) {
			View rowView;
			if (records == null) {
				rowView = getLayoutInflater().inflate(R.layout.row_loading, view_group, false);
			} else if (i < domains.size()) {
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				rowView = inflater.inflate(R.layout.row_one_line, view_group, false);
				String domainName = domains.get(i).getAsJsonObject().get("Name").getAsString();

				((ImageView)rowView.findViewById(R.id.imageView)).setImageResource(R.drawable.win_old_folder);
				((TextView)rowView.findViewById(R.id.textView)).setText(domainName);

				// The child domain travels as JSON text alongside the zone and becomes the domain
				// of the new activity.
				rowView.setOnClickListener(v -> {
					JsonElement newDomain = domains.get(i).getAsJsonObject();
					Intent intent = new Intent(DNSRecordsActivity.this, DNSRecordsActivity.class);
					intent.putExtra("windowsAPI", windowsAPI);
					intent.putExtra("zone", zone.toString());
					intent.putExtra("domain", newDomain.toString());
					startActivity(intent);
				});
			} else {
				LayoutInflater inflater = getLayoutInflater();
				rowView = inflater.inflate(R.layout.row_two_lines, view_group, false);

				JsonObject record = records.get(i - domains.size()).getAsJsonObject();
				String zoneName = zone.get("Name").getAsString();
				String domainName = domain != null ? domain.get("Name").getAsString() : zoneName;
				String recordName = record.get("OwnerName").getAsString();
				if (recordName.equals(domainName))
					recordName = "(same as parent folder)";
				else if (recordName.contains("."))
					recordName = recordName.substring(0, recordName.indexOf("."));

				// The WMI class name holds the record type between the underscore and Type, so
				// MicrosoftDNS_AType yields A and MicrosoftDNS_MXType yields MX.
				String type = record.get("ObjectClass").getAsString();
				type = type.substring(type.indexOf("_")+1);
				type = type.substring(0, type.indexOf("Type"));
				String finalType = type;

				rowView.setOnClickListener(v -> {
					Intent intent = new Intent(DNSRecordsActivity.this, DNSRecordActivity.class);
					intent.putExtra("record", records.get(i - domains.size()).getAsJsonObject().toString());
					intent.putExtra("windowsAPI", windowsAPI);
					intent.putExtra("zone", zone.get("Name").getAsString());
					intent.putExtra("type", finalType);
					// This callback clears records, which brings back the loading row, and then
					// reloads; it is handed to launchActivity together with RESULT_OK.
					launchActivity(intent, RESULT_OK, new Runnable() {
						@Override public void run() {
							records = null;
							adapter.notifyDataSetChanged();
							refresh();
						}
					});
				});
				rowView.setOnLongClickListener(v -> {
					JsonObject currentRecord = records.get(i - domains.size()).getAsJsonObject();
					new AlertDialog.Builder(DNSRecordsActivity.this)
						.setMessage("FQDN: " + currentRecord.get("OwnerName").getAsString() + "\n\nIP:" + currentRecord.get("RecordData").getAsString())
						.setPositiveButton("DELETE", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Deletion goes ahead only when ITmanUtils.ensureSubscribed
								// returns true.
								if (ITmanUtils.ensureSubscribed())
									deleteRecord(currentRecord, finalType);
							}
						})
						.setNegativeButton("CANCEL", null).show();
					return true;
				});


				String typeName = type;
				// Types not listed here keep their bare name, such as PTR.
				switch (type) {
					case "A": typeName += " - Host"; break;
					case "AAAA": typeName += " - IPv6 Host"; break;
					case "NS": typeName += " - Name Server"; break;
					case "SOA": typeName += " - Start of Authority"; break;
					case "CNAME": typeName += " - Alias"; break;
					case "MX": typeName += " - Mail Exchanger"; break;
					case "TXT": typeName += " - Text"; break;
				}

				((ImageView)rowView.findViewById(R.id.imageView)).setImageResource(R.drawable.dns_record);
				((TextView)rowView.findViewById(R.id.textView)).setText(recordName + " " + typeName);
				((TextView)rowView.findViewById(R.id.textView2)).setText(record.get("RecordData").getAsString());
			}
			return rowView;
		}
	}

	// Static entry points used by the Runnable dispatchers
	public static void runRefreshFinished(DNSRecordsActivity activity) {
		activity.onRefreshFinished();
	}

	public static void runRecordAdded(DNSRecordsActivity activity) {
		activity.onRecordAdded();
	}

	public static void runLoadRecords(DNSRecordsActivity activity) {
		activity.loadRecords();
	}

	/**
	 * Matches the record-editor callback in getView: drop the old records, show the loading row,
	 * then reload.
	 */
	private void onRecordAdded() {
		records = null;
		adapter.notifyDataSetChanged();
		refresh();
	}

	private void onRefreshFinished() {
		adapter.notifyDataSetChanged();
		hideProgressBar();
	}

	/**
	 * Makes blocking WMI queries, so it has to run off the UI thread; both arrays are assigned
	 * together inside one UI-thread runnable.
	 */
	private void loadRecords() {
		try {
			String zone_name = zone.get("Name").getAsString();
			String domain_name;
			if (domain != null) domain_name = domain.get("Name").getAsString();
			else domain_name = zone_name;

			// The two LIKE patterns keep only direct children: under example.com, sub.example.com
			// matches, while a.sub.example.com is excluded by the second pattern.
			JsonArray newDomains = windowsAPI.wmiQuery("select * from MicrosoftDNS_Domain WHERE Name LIKE '%."+domain_name+"' AND NOT Name LIKE '%.%."+domain_name+"' and ContainerName='"+zone.get("Name").getAsString()+"'", "root\\microsoftdns");
			ITmanUtils.sort(newDomains, "Name");

			// Records are matched by exact DomainName, so only those owned at this level are
			// listed.
			JsonArray newRecords = windowsAPI.wmiQuery("select * from MicrosoftDNS_ResourceRecord WHERE DomainName='"+domain_name+"'", "root\\microsoftdns");
			ITmanUtils.sort(newRecords, "OwnerName");

			// Publishes the results, updates the list and hides the progress bar on the UI thread.
			runOnUiThread(() -> {
				domains = newDomains;
				records = newRecords;
				onRefreshFinished();
			});
		} catch (Exception e) {
			e.printStackTrace();
			// A failed load closes the screen rather than leaving the list on its loading row.
			showMessageAndFinish(e);
		}
	}

	public void addRecord(String type) {
		Intent intent = new Intent(this, DNSRecordActivity.class);
		intent.putExtra("windowsAPI", windowsAPI);
		intent.putExtra("type", type);
		intent.putExtra("zone", zone.get("Name").getAsString());
		if (domain != null)
			intent.putExtra("domain", domain.get("Name").getAsString());
		// The callback is a DNSRecordsTask with action 0, which routes to onRecordAdded to clear
		// and reload the list.
		launchActivity(intent, RESULT_OK, new DNSRecordsTask(this, 0));
	}

	public void deleteRecord(JsonObject record, String type) {
		showStatus(getString(R.string.deleting), true);
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					String ownerName = record.get("OwnerName").getAsString();
					String zoneName = zone.get("Name").getAsString();
					String name = ownerName.equals(zoneName) ? "@" : ownerName.substring(0, ownerName.indexOf(zoneName)-1);
					// Each argument passes through WindowsAPI.escapePSArg, and the target computer
					// comes from the record's own PSComputerName.
					String command = "Remove-DnsServerResourceRecord -ZoneName "+WindowsAPI.escapePSArg(zoneName)+" -RRType "+WindowsAPI.escapePSArg(type)+" -Name "+WindowsAPI.escapePSArg(name)+" -ComputerName "+WindowsAPI.escapePSArg(record.get("PSComputerName").getAsString())+" -Force";
					windowsAPI.sendPowershellCommand(command);
					AuditLog.logAction("Deleted Record", record.get("OwnerName").getAsString(), "Windows DNS Manager", windowsAPI.serverInfo);
					refresh();
					showMessage("Deleted record.");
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
		setContentView(R.layout.activity_dns_records);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI)getIntent().getSerializableExtra("windowsAPI");
		// The zone extra is required JSON text; domain is optional, and when it is absent the
		// activity shows the zone root.
		zone = (JsonObject)JsonParser.parseString(intent.getStringExtra("zone"));
		if (intent.hasExtra("domain"))
			domain = (JsonObject)JsonParser.parseString(intent.getStringExtra("domain"));

		adapter = new DNSRecordsListAdapter(getBaseContext());
		((ListView)findViewById(R.id.listView)).setAdapter(adapter);

		String zone_name = zone.get("Name").getAsString();
		String domain_name = domain != null ? domain.get("Name").getAsString() : zone_name;
		setTitle("Records - " + domain_name);

		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		menu.add(0, R.id.action_add, 0, "New Host (A)").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, R.id.action_add_user, 0, "New Alias (CNAME)").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		menu.add(0, R.id.action_add_machine, 0, "New Mail Exchanger (MX)").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_add) {
			addRecord("A");
		} else if (item.getItemId() == R.id.action_add_user) {
			addRecord("CNAME");
		} else if (item.getItemId() == R.id.action_add_machine) {
			addRecord("MX");
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Shows the progress bar before handing work to a background BaseActivityTask;
	 * onRefreshFinished is the step that hides it after loadRecords publishes.
	 */
	public void refresh() {
		showProgressBar();
		ITmanUtils.runInBackground(new BaseActivityTask(this, 3));
	}
}
