/*
 * Shows Windows updates for one remote host in two RecyclerViews and lets the user install all
 * pending updates. onCreate reads the WindowsApi from the intent, gives each list its own
 * UpdateAdapter, adds a swipe-to-refresh listener and starts a background load. Each adapter shows
 * a single loading row until it is given a JsonArray. installAll scans the first list for any
 * entry flagged RebootRequired and stores the answer in rebootRequired. finishInstallAll later
 * reads that flag to choose between rebooting and showing a completion message, so installAll must
 * run first.
 */
package com.lorlara.garnelia.windows.updates;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.auditlog.AuditLog;
import com.lorlara.garnelia.utils.AppUtils;
import com.lorlara.garnelia.windows.WindowsApi;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class WindowsUpdatesActivity extends BaseActivity {

	/**
	 * Built once in onCreate and used by every row bind, so every adapter depends on onCreate
	 * having run.
	 */
	private SimpleDateFormat dateFormat;
	String updateTitle;
	RecyclerView availableList;
	UpdateAdapter availableAdapter;
	RecyclerView installedList;
	UpdateAdapter installedAdapter;
	WindowsApi windowsApi;

	/**
	 * Shared between installAll, which sets it, and finishInstallAll, which reads it.
	 */
	boolean rebootRequired = false;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_windows_updates);
		getActionBar().setDisplayHomeAsUpEnabled(true); // Up Button
		SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeLayout);
		swipeRefreshLayout.setOnRefreshListener(new UpdatesRefreshListener(this));

		// The same serialized WindowsApi is passed on under the same "windowsAPI" key when a row
		// opens the details screen.
		windowsApi = (WindowsApi) getIntent().getSerializableExtra("windowsAPI");

		availableAdapter = new UpdateAdapter();
		installedAdapter = new UpdateAdapter();
		availableList = (RecyclerView) this.findViewById(R.id.recyclerViewAvailable);
		availableList.setLayoutManager(new LinearLayoutManager(this));
		availableList.setAdapter(availableAdapter);
		availableList.setHasFixedSize(false);
		availableList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));
		installedList = (RecyclerView) this.findViewById(R.id.recyclerViewInstalled);
		installedList.setLayoutManager(new LinearLayoutManager(this));
		installedList.setAdapter(installedAdapter);
		installedList.setHasFixedSize(false);
		installedList.addItemDecoration(new DividerItemDecoration(this, LinearLayoutManager.VERTICAL));

		dateFormat = new SimpleDateFormat("MM/d/yyyy h:mm a", Locale.getDefault());
		// A fixed zone means the displayed times do not follow the device's zone setting.
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT-8"));
		
		loadAvailableUpdates();
	}


	// Runs the reload task after a 5 second delay
	public void reloadAfterDelay() {
		AppUtils.runDelayed(5000, new DelayedReloadTask(this));
	}


	public void loadAvailableUpdates() {
		AppUtils.runInBackground(new LoadAvailableTask(this));
	}


	public void installAll() {
		// Reset before the scan so that a value left over from an earlier call cannot force a
		// reboot.
		rebootRequired = false;
		
		// One entry with RebootRequired true is enough to set the flag. Every entry must carry a
		// boolean RebootRequired field, or getAsBoolean fails.
		for(int i = 0; i < availableAdapter.getData().size(); i++) {
			if(availableAdapter.getData().get(i).getAsJsonObject().get("RebootRequired").getAsBoolean())
				rebootRequired = true;
		}

		if(rebootRequired)
			showConfirm("Some of these updates requires a reboot, are you sure you want to apply the updates and reboot the computer?", new RebootConfirmListener(this));
		else
			installUpdates();
	}


	public void finishInstallAll() {
		// The audit entry is written before the branch, so it is recorded whether or not a reboot
		// follows.
		AuditLog.log("Install All", null, "Windows Update", windowsApi.hostName);
		if(rebootRequired)
			installAndReboot();
		else
			showMessageThen("Installing updates has completed.", new InstallDoneListener(this));
	}


	public void installUpdates() {
		AppUtils.runInBackground(new InstallUpdatesTask(this));
	}


	public void installAndReboot() {
		AppUtils.runInBackground(new InstallAndRebootTask(this));
	}


	class UpdateAdapter extends RecyclerView.Adapter {
		private JsonArray data;
		
		@Override
		public int getItemCount() {
			// A null array counts as one item, which is the loading row. An empty array gives zero
			// rows.
			return data == null ? 1 : data.size();
		}

		
		public void setData(JsonArray data) {
			this.data = data;
		}

		
		@Override
		public int getItemViewType(int position) {
			// -1 marks the loading row and 0 marks a normal row, so onCreateViewHolder can choose
			// the layout.
			return data == null ? loadingViewType : 0;
		}


		@Override
		public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
			if(viewType == loadingViewType)
				return new UpdateViewHolder(getLayoutInflater().inflate(R.layout.row_loading, parent, false));
			
			return new UpdateViewHolder(getLayoutInflater().inflate(R.layout.row_two_lines, parent, false));
		}

		
		@Override
		public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
			// The loading row has no fields to fill.
			if(data == null)
				return;
			
			if(data.get(position).getAsJsonObject().has("Title"))
				((TextView) holder.itemView.findViewById(R.id.textView)).setText(data.get(position).getAsJsonObject().get("Title").getAsString());
			
			if(data.get(position).getAsJsonObject().has("Date")) {
				// HResult is read only when Date is present, so any entry with a Date must also
				// carry HResult.
				long hResult = data.get(position).getAsJsonObject().get("HResult").getAsLong();
				// Date is in seconds and Date wants milliseconds. For example, 1,500,000,000
				// becomes 1,500,000,000,000 ms.
				Date date = new Date(data.get(position).getAsJsonObject().get("Date").getAsLong() * 1000);
				
				// An HResult of zero is shown as Successful. One specific nonzero value is
				// labelled Pending Reboot. Any other nonzero value counts as Successful only if
				// UnmappedResultCode is present and zero; otherwise it is shown as Failed.
				if(hResult != 0) {
					if(hResult == -2145116140L)
						((TextView) holder.itemView.findViewById(R.id.textView2)).setText(dateFormat.format(date) + " - Pending Reboot");
					else {
						// The mask turns a negative long into its unsigned 32-bit form for hex
						// display. For example, -1 is shown as "0xffffffff" instead of 16 f's.
						if(data.get(position).getAsJsonObject().has("UnmappedResultCode") && data.get(position).getAsJsonObject().get("UnmappedResultCode").getAsInt() == 0)
							((TextView) holder.itemView.findViewById(R.id.textView2)).setText(dateFormat.format(date) + " - Successful");
						else
							((TextView) holder.itemView.findViewById(R.id.textView2)).setText(dateFormat.format(date) + " - Failed (0x" + Long.toHexString(hResult & 0xFFFFFFFFL) + ")");
					}
				}
				else
					((TextView) holder.itemView.findViewById(R.id.textView2)).setText(dateFormat.format(date) + " - Successful");
			}
			else if(data.get(position).getAsJsonObject().has("Description"))
				((TextView) holder.itemView.findViewById(R.id.textView2)).setText(data.get(position).getAsJsonObject().get("Description").getAsString());
			
			// The listener captures the bound position and reads data at click time, so it uses
			// whatever array the adapter holds by then.
			holder.itemView.setOnClickListener(v -> {
				Intent myIntent = new Intent(WindowsUpdatesActivity.this, WindowsUpdateDetailsActivity.class);
				
				// The field is removed from the shared row object itself, so it stays gone for
				// later clicks and rebinds.
				if(data.get(position).getAsJsonObject().has("DownloadContents") && data.get(position).getAsJsonObject().get("DownloadContents").isJsonArray())
					data.get(position).getAsJsonObject().remove("DownloadContents");
				
				myIntent.putExtra("windowsAPI", windowsApi);
				myIntent.putExtra("update", data.get(position).toString());
				startActivityForResult(myIntent, 99);
			});

			// Only positions beyond the highest one already animated get the slide-in. For
			// example, after rows 0 to 5 have been shown, rebinding row 3 on scroll-up does not
			// animate it again.
			if(position > lastAnimatedPosition) {
				runEntryAnimation(holder.itemView);
				lastAnimatedPosition = position;
			}
		}


		/**
		 * Must differ from the normal view type 0 returned by getItemViewType.
		 */
		private int loadingViewType = -1;
		private int lastAnimatedPosition = -1;


		private void runEntryAnimation(View view) {
			final Animation animation = AnimationUtils.loadAnimation(getApplicationContext(), android.R.anim.slide_in_left);
			view.setAnimation(animation);
		}


		class UpdateViewHolder extends RecyclerView.ViewHolder {
			public View itemView;


			UpdateViewHolder(View v) {
				super(v);
				itemView = v;
			}
		}


		public JsonArray getData() {
			return data;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu only when there are available updates
		if(this.availableAdapter.getData() != null && this.availableAdapter.getData().size() > 0)
			getMenuInflater().inflate(R.menu.windows_updates, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch(id) {
		case android.R.id.home:
			finish();
			return true;

		case R.id.action_install_all:
			// The menu event is consumed even when the action is not allowed.
			if(AppUtils.isActionAllowed("Install All Windows Update"))
				installAll();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
