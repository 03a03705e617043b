/*
 * Lists the session hosts of one Remote Desktop collection and lets the user allow or deny new
 * connections on a host. refresh queries the hosts of the collection named in the
 * "sessionCollection" extra on a background thread and hands the array to the adapter. Tapping a
 * row asks for confirmation and, when ITmanUtils.ensureSubscribed returns true, calls allow or
 * deny. These send Set-RDSessionHost, write an audit entry and then call refresh again, so the row
 * shows the new state.
 */
package net.garnelia.windows.rds;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.auditlog.AuditLog;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSSessionHostsActivity extends BaseActivity {

	private WindowsAPI windowsAPI;
	private JsonObject sessionCollection;
	private SessionHostsAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_rds_session_hosts);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
		adapter = new SessionHostsAdapter(this, R.id.listView);
		// The collection arrives as JSON text, and only its CollectionName is used, to scope the
		// host query.
		sessionCollection = (JsonObject) JsonParser.parseString(intent.getStringExtra("sessionCollection"));

		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() { @Override public void onRefresh() { refresh(); } });
		refresh();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	public void refresh() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// The collection name goes through escapePSArg before it is appended to the
					// command string.
					String command = "Get-RDSessionHost" + " -CollectionName " + WindowsAPI.escapePSArg(sessionCollection.get("CollectionName").getAsString());
					JsonArray sessionHosts = windowsAPI.sendRDSCommand(command);
					ITmanUtils.log(sessionHosts);
					adapter.setItems(sessionHosts);
					// Stops the swipe spinner and hides any "Allowing..." or "Denying..." status
					// left by allow or deny, since both end by calling refresh.
					setRefreshing(false);
					hideStatus();

				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	public class SessionHostsAdapter extends JsonArrayListAdapter {

		public SessionHostsAdapter(Activity activity, int listViewID) {
			super(activity, listViewID);
		}

		@Override
		public void updateView(int position, JsonObject item, View row) {
			((TextView) row.findViewById(R.id.textView)).setText(item.get("SessionHost").getAsString());
			// A host counts as allowed only when the ToString of NewConnectionAllowed is exactly
			// "Yes"; any other value shows "Denied".
			boolean enabled = item.get("NewConnectionAllowed").getAsJsonObject().get("ToString").getAsString().equals("Yes");
			((TextView) row.findViewById(R.id.textView2)).setText(enabled ? "Allowed" : "Denied");
			((ImageView) row.findViewById(R.id.imageView)).setImageResource(R.drawable.rds_server);
		}

		@Override
		public void onClick(int position, final JsonObject item) {
			// The current state picks the action: an allowed host is offered Deny and a denied one
			// Allow. For example, a host reading "Yes" gets the prompt "Do you want to deny new
			// connections on 'host'?".
			boolean allowed = item.get("NewConnectionAllowed").getAsJsonObject().get("ToString").getAsString().equals("Yes");
			String host = item.get("SessionHost").getAsString();
			BaseActivity activity = RDSSessionHostsActivity.this;
			String message = allowed ? "Do you want to deny new connections on '" + host + "'?" : "Do you want to allow new connections on '" + host + "'?";
			Runnable action = new Runnable() {
				@Override
				public void run() {
					// The change runs only after the user confirms and only when ensureSubscribed
					// returns true.
					if (ITmanUtils.ensureSubscribed()) {
						if (allowed) {
							deny(item);
						} else {
							allow(item);
						}
					}
				}
			};
			activity.confirm(message, allowed ? "Deny" : "Allow" , "Cancel", action);
		}

		/**
		 * Shows a status, then on a background thread sets NewConnectionAllowed to Yes for the
		 * host, logs the action and reloads the list; a failure closes the screen with the error.
		 */
		public void allow(final JsonObject item) {
			RDSSessionHostsActivity.this.showStatus("Allowing...");
			ITmanUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						JsonObject params = new JsonObject();
						// The host name is sent in a parameter object instead of being joined into
						// the command text.
						params.addProperty("SessionHost", item.get("SessionHost").getAsString());
						windowsAPI.sendRDSCommand("Set-RDSessionHost -NewConnectionAllowed Yes", params);
						AuditLog.logAction("Allow New Connections", item.get("SessionHost").getAsString(), "RDS", windowsAPI.serverInfo);
						RDSSessionHostsActivity.this.refresh();
					} catch (Exception e) {
						e.printStackTrace();
						RDSSessionHostsActivity.this.showMessageAndFinish(e);
					}
				}
			});
		}

		/**
		 * Works like allow, but sets NewConnectionAllowed to No and logs "Deny New Connections".
		 */
		public void deny(final JsonObject item) {
			RDSSessionHostsActivity.this.showStatus("Denying...");
			ITmanUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					try {
						JsonObject params = new JsonObject();
						params.addProperty("SessionHost", item.get("SessionHost").getAsString());
						windowsAPI.sendRDSCommand("Set-RDSessionHost -NewConnectionAllowed No", params);
						AuditLog.logAction("Deny New Connections", item.get("SessionHost").getAsString(), "RDS", windowsAPI.serverInfo);
						RDSSessionHostsActivity.this.refresh();
					} catch (Exception e) {
						e.printStackTrace();
						RDSSessionHostsActivity.this.showMessageAndFinish(e);
					}
				}
			});
		}

	}

}
