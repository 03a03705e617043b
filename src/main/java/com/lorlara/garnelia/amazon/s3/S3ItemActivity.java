/*
 * Shows one S3 object's properties and metadata and runs delete, rename, make-public and download
 * actions on it. The activity takes the server, bucket, key, owner and storage class from its
 * launching intent and adds ItemTabsFragment. That fragment submits LoadObjectDetailsTask to the
 * single-threaded executor. getS3Object fetches the object once and caches it. The busy flag is
 * set as each action starts and disables every menu item the next time the menu is prepared; the
 * Future of the latest job is kept so onDestroy can cancel it.
 */
package com.lorlara.garnelia.amazon.s3;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.GetObjectRequest;
import com.amazonaws.services.s3.model.Owner;
import com.amazonaws.services.s3.model.S3Object;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.amazon.ServerCredentials;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class S3ItemActivity extends BaseActivity {

	ServerInfo serverInfo;
	String bucketName;
	String keyName;
	/**
	 * Cached result of getS3Object; null until the first successful fetch.
	 */
	S3Object s3Object;
	/**
	 * One worker thread, so detail loading and the actions run one at a time in submission order.
	 */
	ScheduledThreadPoolExecutor executor;
	/**
	 * While true, onPrepareOptionsMenu disables all menu items; getS3Object clears it after its
	 * fetch.
	 */
	boolean busy;
	private Future<?> task;
	/**
	 * Owner and storage class come from the intent rather than from a request made in this
	 * activity.
	 */
	private Owner owner;
	private String storageClass;

	public S3ItemActivity() {
		super();
		executor = new ScheduledThreadPoolExecutor(1);
	}

	/**
	 * A fragment showing the object's properties and metadata tabs.
	 */
	public static class ItemTabsFragment extends Fragment {

		public ItemTabsFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			S3ItemActivity activity = ((S3ItemActivity)getActivity());
			View rootView = inflater.inflate(R.layout.fragment_amazon_s3_item, container, false);
			TabHost th = (TabHost)rootView.findViewById(R.id.tabHost);
			// A TabHost found with findViewById needs setup() before tabs can be added.
			th.setup();
			TabSpec specs = th.newTabSpec("Tab 1");
			specs.setIndicator("Properties");
			specs.setContent(R.id.tab1);
			TabSpec specs2 = th.newTabSpec("Tab 3");
			specs2.setIndicator("Metadata");
			specs2.setContent(R.id.tab3);
			th.addTab(specs);
			th.addTab(specs2);
			// Tabs start hidden; INVISIBLE, unlike GONE, keeps their layout space.
			th.setVisibility(View.INVISIBLE);

			// Details load on the executor, and the Future is stored for cancellation in
			// onDestroy.
			activity.setTask(activity.getExecutor().submit(new LoadObjectDetailsTask(this, activity)));
			return rootView;
		}
	}

	final void deleteObject() {
		busy = true;
		this.showLoading("Deleting file");
		// Queued on the executor behind any job still running.
		task = executor.submit(new DeleteObjectTask(this));
	}

	private void downloadObject() {
		busy = true;
		System.out.println("doDownload");

		// These progress calls rely on the FEATURE_PROGRESS request made in onCreate; progress
		// starts at zero.
		setProgressBarVisibility(true);
		setProgress(0);
		task = executor.submit(new DownloadObjectTask(this));
	}

	private void makePublic() {
		busy = true;
		// Unlike delete, no loading message is shown for this action.
		task = executor.submit(new MakePublicTask(this));
	}

	private void showRenameDialog() {
		busy = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Rename");

		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);

		EditText editText = new EditText(this);
		editText.setSingleLine(true);
		// The editor starts with the last path segment: key docs/report.pdf gives report.pdf, and
		// because split drops trailing empty strings, docs/sub/ gives sub.
		String[] parts = keyName.split("/");
		editText.setText(parts[parts.length - 1]);
		layout.addView(editText);
		builder.setView(layout);

		// Back presses and outside touches do not dismiss the dialog.
		builder.setCancelable(false);
		// A null listener here, with the real one set on the button after show(), keeps a click
		// from dismissing the dialog by itself, so RenameConfirmListener receives the dialog and
		// the split key parts to act on.
		builder.setPositiveButton("RENAME", null);
		builder.setNegativeButton("CANCEL", new RenameCancelListener(S3ItemActivity.this));

		AlertDialog dialog = builder.show();
		final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		button.setTextColor(getResources().getColor(R.color.garnelia_green));
		button.setOnClickListener(new RenameConfirmListener(S3ItemActivity.this, editText, dialog, parts));
	}

	void setTask(Future<?> task) {
		this.task = task;
	}

	void setBusy(boolean busy) {
		this.busy = busy;
	}

	Owner getOwner() {
		return owner;
	}

	S3Object getS3Object() {
		// Fetched only once; getObject blocks on the network, so callers should stay off the UI
		// thread.
		if (s3Object == null) {
			AmazonS3Client s3 = new AmazonS3Client(new ServerCredentials(serverInfo));
			GetObjectRequest request = new GetObjectRequest(bucketName, keyName);
			try {
				s3Object = s3.getObject(request);
			}
			finally {
				// busy is cleared whether getObject succeeds or throws; a failure leaves s3Object
				// null, so the next call tries again.
				setBusy(false);
			}
		}

		return s3Object;
	}

	String getStorageClass() {
		return storageClass;
	}

	ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView or the framework throws;
		// FEATURE_PROGRESS backs the progress bar used by downloadObject.
		requestWindowFeature(Window.FEATURE_PROGRESS);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amazon_s3_item);
		setupViews();
		Intent intent = getIntent();
		serverInfo = (ServerInfo)intent.getSerializableExtra("serverInfo");
		bucketName = intent.getStringExtra("bucketName");
		keyName = intent.getStringExtra("keyName");
		owner = (Owner)intent.getSerializableExtra("owner");
		storageClass = intent.getStringExtra("storageClass");
		setTitle(keyName);
		// On a restart the restored fragment is reused instead of adding another.
		if (savedInstanceState == null) {
			// Getting the fragment manager
			FragmentManager fm = getFragmentManager();
			// Instantiating the fragment
			ItemTabsFragment listF = new ItemTabsFragment();

			// Creating the fragment transaction
			FragmentTransaction ft = fm.beginTransaction();
			// Adding the fragment to the container
			ft.add(R.id.container, listF);
			// Committing the transaction
			ft.commit();
		}
		// The loading indicator is requested on every creation, including restarts.
		showLoading(getResources().getString(R.string.loading));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_amazon_s3_item, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While actions are not allowed, every item except Up is consumed and ignored.
		if (item.getItemId() != android.R.id.home && !AppUtils.isActionAllowed()) {
			return true;
		}

		if (item.getItemId() == R.id.action_amazon_delete) {
			// Coloring the positive button has to follow show(), because getButton returns null
			// before that.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage("Are you sure you wish to delete this object?").setPositiveButton("DELETE", new DeleteObjectListener(S3ItemActivity.this)).setNegativeButton("CANCEL", null).show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			return true;
		}

		if (item.getItemId() == R.id.action_amazon_rename) {
			showRenameDialog();
			return true;
		}

		if (item.getItemId() == R.id.action_amazon_makepublic) {
			makePublic();
			return true;
		}

		if (item.getItemId() == R.id.action_amazon_download) {
			downloadObject();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Every item in the menu follows busy: all are disabled while an action runs, and all are
		// enabled otherwise.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setEnabled(!busy);
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels the latest job with interruption and stops the executor from taking new work.
		if (task != null) {
			task.cancel(true);
		}
		executor.shutdown();
	}

}
