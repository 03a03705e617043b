/*
 * Lists the buckets of one S3 server and lets the user create a new bucket. The activity reads the
 * server from its launching intent and hosts BucketListFragment, whose view submits
 * LoadBucketsTask to the single-threaded executor. getBuckets asks the server once and caches the
 * list until reloadBuckets clears it and replaces the fragment, which starts a new load. The busy
 * flag, set when the add dialog opens, disables every menu item the next time the menu is
 * prepared, and the Future of the latest job is kept so onDestroy can cancel it.
 */
package com.lorlara.garnelia.amazon.s3;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.Bucket;
import com.amazonaws.services.s3.model.Region;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.amazon.ServerCredentials;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class S3RootActivity extends BaseActivity {

	/**
	 * One worker thread, so bucket loads run one at a time in submission order.
	 */
	ScheduledThreadPoolExecutor executor;
	ServerInfo serverInfo;

	/**
	 * Cached bucket list; null means the next getBuckets call asks the server.
	 */
	private List<Bucket> buckets;
	private Future<?> task;
	/**
	 * While true, onPrepareOptionsMenu disables all menu items.
	 */
	boolean busy = false;

	public S3RootActivity() {
		super();
		this.executor = new ScheduledThreadPoolExecutor(1);
	}

	/**
	 * A fragment containing a bucket list view.
	 */
	public static class BucketListFragment extends Fragment {

		private ListView listView;
		ArrayAdapter<Bucket> adapter;

		public BucketListFragment() {
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only result codes Integer.MAX_VALUE and Integer.MAX_VALUE - 1 reload the buckets;
			// other results leave the list as it is.
			if (resultCode == Integer.MAX_VALUE || resultCode == Integer.MAX_VALUE - 1) {
				((S3RootActivity)getActivity()).reloadBuckets();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			S3RootActivity activity = ((S3RootActivity)getActivity());
			View rootView = inflater.inflate(R.layout.fragment_amazon_s3_root, container, false);

			listView = (ListView) rootView.findViewById(R.id.bucketList);

			adapter = new BucketListAdapter(this, getActivity(), R.layout.listitem_amazon_s3, R.id.bucketLabel, new ArrayList<Bucket>());
			// With change notification off, edits to the adapter do not refresh the list until
			// notifyDataSetChanged is called.
			adapter.setNotifyOnChange(false);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new BucketClickListener(this, activity));

			// Loading runs on the executor, and its Future is kept for cancellation in onDestroy.
			activity.setTask(activity.getExecutor().submit(new LoadBucketsTask(this, activity, rootView)));
			return rootView;
		}
	}

	private void showAddBucketDialog() {
		// Set before the dialog opens, so the next menu preparation disables every item while the
		// dialog is up.
		busy = true;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("New Bucket");

		final View dialogLayout = LayoutInflater.from(this).inflate(R.layout.view_amazon_s3_add_bucket, null);
		builder.setView(dialogLayout);

		EditText nameEditText = (EditText)dialogLayout.findViewById(R.id.editBucketName);

		// Text typed into the name field passes through BucketNameFilter before it reaches the
		// field.
		nameEditText.setFilters(new InputFilter[] { new BucketNameFilter(S3RootActivity.this) });

		Spinner regionSpinner = (Spinner)dialogLayout.findViewById(R.id.editRegion);
		final RegionAdapter adapter = new RegionAdapter(this, this, R.layout.row_region, R.id.regionLabel);
		// Cleared first, so the spinner holds exactly the Region constants minus US_GovCloud.
		adapter.clear();
		adapter.addAll(Region.values());
		adapter.remove(Region.US_GovCloud);
		System.out.println("region count " + adapter.getCount());
		regionSpinner.setAdapter(adapter);
		// The first remaining Region constant is preselected.
		regionSpinner.setSelection(0);		

		// Back presses and outside touches cannot dismiss the dialog; only CREATE or CANCEL closes
		// it.
		builder.setCancelable(false);

		// Because this listener is given to the builder rather than set on the button, the dialog
		// dismisses itself after the click.
		builder.setPositiveButton("CREATE", new CreateBucketListener(this, nameEditText, adapter, regionSpinner));
		builder.setNegativeButton("CANCEL", new CancelBucketListener(this));

		AlertDialog dialog = builder.show();

		final Button button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		// getButton returns null until the dialog is shown, so this must follow show().
		button.setTextColor(getResources().getColor(R.color.garnelia_green));
	}

	final void reloadBuckets() {
		buckets = null;
		// The tag matches the one onCreate uses, so the fragment added there is found and removed.
		Fragment old = getFragmentManager().findFragmentByTag(BucketListFragment.class.toString());
		Fragment fragment = new BucketListFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (old != null) {
			transaction.remove(old);			
		}
		// Remove and add share one transaction, leaving one list fragment whose onCreateView
		// starts a new load.
		transaction.add(R.id.container, fragment, BucketListFragment.class.toString()).commit();		
	}

	void setTask(Future<?> task) {
		this.task = task;
	}

	List<Bucket> getBuckets() {
		// Fetched only on the first call after creation or after reloadBuckets; listBuckets blocks
		// on the network, so callers should stay off the UI thread.
		if (buckets == null) {
			AmazonS3Client s3 = new AmazonS3Client(new ServerCredentials(serverInfo));

			buckets = s3.listBuckets();
		}

		return buckets;
	}

	ServerInfo getServerInfo() {
		return serverInfo;
	}

	ScheduledThreadPoolExecutor getExecutor() {
		return executor;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_amazon_s3_root);
		setupViews();
		Intent intent = getIntent();
		serverInfo = (ServerInfo)intent.getSerializableExtra("serverInfo");
		// On a restart the restored fragment is reused rather than adding a second one.
		if (savedInstanceState == null) {
			// Getting the fragment manager
			FragmentManager fm = getFragmentManager();
			// Instantiating the fragment
			BucketListFragment listF = new BucketListFragment();

			// Creating the fragment transaction
			FragmentTransaction ft = fm.beginTransaction();
			// Adding the fragment to the container
			ft.add(R.id.container, listF, BucketListFragment.class.toString());
			// Committing the transaction
			ft.commit();
		}
		// The loading indicator is requested on every creation, including restarts.
		showLoading(getResources().getString(R.string.loading));

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_amazon_s3_root, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the latest load with interruption; shutdown lets queued work finish but refuses
		// new jobs.
		if (task != null) {
			task.cancel(true);
		}
		executor.shutdown();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// While actions are not allowed, every item except Up is consumed and ignored.
		if (item.getItemId() != android.R.id.home && !AppUtils.isActionAllowed()) {
			return true;
		}

		if (item.getItemId() == R.id.action_amazon_add) {
			showAddBucketDialog();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// All items share one state: disabled while busy, enabled otherwise.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			item.setEnabled(!busy);
		}
		return super.onPrepareOptionsMenu(menu);
	}

}
