/*
 * Lists the Remote Desktop collections on a server and opens the matching detail screen for a
 * tapped entry. refresh clears both result fields and starts two background queries at the same
 * time: one for session collections and one for virtual desktop collections. Each query stores its
 * sorted result and calls doneLoading. The synchronized check there lets only the call that finds
 * both results present fill the list and stop the refresh spinner.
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

import net.garnelia.BaseActivity;
import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.JsonArrayListAdapter;
import net.garnelia.windows.WindowsAPI;

public class RDSSessionCollectionsActivity extends BaseActivity {

	private WindowsAPI windowsAPI;
	private JsonArray sessionCollections;
	private JsonArray virtualdesktopCollections;
	private SessionCollectionsListAdapter adapter;

	/**
	 * Called from both loader threads, it returns early until both arrays are set. Session
	 * collections are shown when there is at least one; otherwise the virtual desktop list is
	 * shown, even when it is empty too.
	 */
	public synchronized void doneLoading() {
		if (virtualdesktopCollections == null || sessionCollections == null) { return; }
		adapter.setItems(sessionCollections.size() > 0 ? sessionCollections : virtualdesktopCollections);
		setRefreshing(false);
	}

	public void loadSessionCollections() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					// Sorted by CollectionName before doneLoading can show it.
					sessionCollections = windowsAPI.sendRDSCommand("Get-RDSessionCollection");
					ITmanUtils.sort(sessionCollections, "CollectionName");
					ITmanUtils.log(sessionCollections);
					doneLoading();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	public void loadVirtualDesktopCollections() {
		ITmanUtils.runInBackground(new Runnable() {
			@Override
			public void run() {
				try {
					virtualdesktopCollections = windowsAPI.sendRDSCommand("Get-RDVirtualDesktopCollection");
					ITmanUtils.sort(virtualdesktopCollections, "CollectionName");
					ITmanUtils.log(virtualdesktopCollections);
					doneLoading();
				} catch (Exception e) {
					showMessageAndFinish(e);
				}
			}
		});
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_refresh_listview);
		Intent intent = getIntent();
		windowsAPI = (WindowsAPI) intent.getSerializableExtra("windowsAPI");
		adapter = new SessionCollectionsListAdapter(this, R.id.listView);
		SwipeRefreshLayout swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		// A swipe reruns the same two-query load as the first start.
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
		// Clearing both fields under the same lock that doneLoading uses makes it wait for fresh
		// results from both queries before it updates the list.
		synchronized (this) {
			sessionCollections = null;
			virtualdesktopCollections = null;
		}
		loadSessionCollections();
		loadVirtualDesktopCollections();
	}

	public class SessionCollectionsListAdapter extends JsonArrayListAdapter {

		public SessionCollectionsListAdapter(Activity activity, int listViewID) {
			super(activity, listViewID);
			rowId = R.layout.row_one_line;
		}

		@Override
		public void onClick(int position, JsonObject item) {
			Intent intent;
			// The item's ToString value picks the target: any text containing "VirtualDesktop"
			// opens the virtual desktop screen, and anything else opens the session collection
			// screen.
			if (item.get("ToString").getAsString().contains("VirtualDesktop")) {
				intent = new Intent(RDSSessionCollectionsActivity.this, RDSVirtualDesktopCollectionActivity.class);
			} else {
				intent = new Intent(RDSSessionCollectionsActivity.this, RDSSessionCollectionActivity.class);
			}
			intent.putExtra("windowsAPI", windowsAPI);
			// The whole collection goes on as JSON text under the "sessionCollection" key, along
			// with the server connection under "windowsAPI".
			intent.putExtra("sessionCollection", item.toString());
			RDSSessionCollectionsActivity.this.startActivity(intent);
		}

		@Override
		public void updateView(int position, JsonObject item, View row) {
			TextView textView = (TextView) row.findViewById(R.id.textView);
			textView.setText(item.get("CollectionName").getAsString());
			ImageView imageView = (ImageView) row.findViewById(R.id.imageView);
			imageView.setImageResource(R.drawable.rds_collection);
		}
	}
}
