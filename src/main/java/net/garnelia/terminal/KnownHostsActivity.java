/*
 * Lists known host entries kept in the GarneLiaPrefs preferences under keys starting with
 * knownhost_, and lets the user delete one or all of them after a confirmation. loadHosts rescans
 * the preferences into the hosts field and installs a fresh adapter, and every deletion path calls
 * it again to refresh the list. The adapter reads hosts directly, shows each key without its
 * prefix next to the value LocalSettings returns for it, and routes its delete button to
 * confirmDeleteHost.
 */
package net.garnelia.terminal;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.LocalSettings;

public class KnownHostsActivity extends BaseActivity {
	private List<String> hosts;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_knownhosts);
		setupActionBar();

		loadHosts();
	}
	

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.known_hosts, menu);
		return true;
	}
	
	
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_clear:
			new AlertDialog.Builder(this).setMessage("Are you sure you want to delete all the known hosts'?").
			setPositiveButton("DELETE", new android.content.DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Each full key, prefix included, is cleared through LocalSettings before the
					// list is rebuilt.
					for (int i =0; i < hosts.size(); i++)
						LocalSettings.setString(hosts.get(i), null);
					AuditLog.logAction("Deleted All Known Hosts");
					loadHosts();
				}
			}).setNegativeButton("CANCEL", null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xffff0000);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	
	public void loadHosts() {
		hosts = new ArrayList<String>();
		// Rebuilds the list from scratch, so order follows the preference map's key set and is not
		// sorted.
		SharedPreferences prefs = getSharedPreferences("GarneLiaPrefs", Context.MODE_PRIVATE);
		for (String key : prefs.getAll().keySet())
			if (key.startsWith("knownhost_")) hosts.add(key);

		((ListView)findViewById(R.id.listView)).setAdapter(new KnownHostsListAdapter(this));
	}
	
	
	public void confirmDeleteHost(final String host) {
		// substring(10) drops the 10-character knownhost_ prefix, e.g. knownhost_example.org shows
		// as example.org.
		new AlertDialog.Builder(this).setMessage("Are you sure you want to delete '"+host.substring(10)+"'?").
		setPositiveButton("DELETE", new android.content.DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				AuditLog.logAction("Deleted Known Host", host.substring(10));
				LocalSettings.setString(host, null);
				loadHosts();
			}
		}).setNegativeButton("CANCEL", null).show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(0xffff0000);
	}
	
	
	public class KnownHostsListAdapter extends BaseAdapter {
		private final Context context;

		public KnownHostsListAdapter(Context context) {
			super();
			this.context = context;
		}

		public int getCount() {
			return hosts.size();
		}

		public Object getItem(int position) {
			return hosts.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View view, ViewGroup parent) {
			// Recycled rows are rebound in full, including a new click listener for that row's
			// host.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.row_knownhost, parent, false);
			}

			final String host = hosts.get(position);
			String fingerprint = LocalSettings.getString(host, null);
			
			((TextView)view.findViewById(R.id.text1)).setText(host.substring(10));
			((TextView)view.findViewById(R.id.text2)).setText(fingerprint);

			((Button)view.findViewById(R.id.buttonDelete)).setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					confirmDeleteHost(host);
				}
			});

			return view;
		}
	}
}
