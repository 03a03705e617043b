/*
 * Lists the objects and folders directly under one prefix of an S3 bucket and lets the user delete
 * the bucket or the open folder. The activity reads the server, bucket name and optional folder
 * path from its launching intent. It hosts ObjectListFragment, whose view submits a
 * LoadObjectsTask to the activity's single-threaded executor. getObjectListing fetches the listing
 * once and caches it in objectListing until reloadList clears the cache and swaps in a fresh
 * fragment. Delete jobs and the load job share that executor, so they run one after another, and
 * the Future of the latest one is kept so onDestroy can cancel it.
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
import android.widget.ListView;
import android.widget.TextView;

import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.S3ClientOptions;
import com.amazonaws.services.s3.model.ListObjectsRequest;
import com.amazonaws.services.s3.model.ObjectListing;
import com.lorlara.garnelia.BaseActivity;
import com.lorlara.garnelia.R;
import com.lorlara.garnelia.ServerInfo;
import com.lorlara.garnelia.amazon.ServerCredentials;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public class S3BucketActivity extends BaseActivity {

	/**
	 * One worker thread, so the load and delete jobs submitted here run one at a time in
	 * submission order; it is shut down in onDestroy.
	 */
	private ScheduledThreadPoolExecutor executor;
	ServerInfo serverInfo;
	String bucketName;
	/**
	 * Null when the bucket root is shown; otherwise the key prefix of the open folder, used as the
	 * listing prefix and as the title.
	 */
	String bucketPath;

	/**
	 * Cached result of getObjectListing; null means the next call fetches from the server.
	 */
	private ObjectListing objectListing;
	/**
	 * Future of the most recently submitted job, cancelled with interruption in onDestroy.
	 */
	private Future<?> task;
	boolean deleting = false;

	public S3BucketActivity() {
		super();
		this.executor = new ScheduledThreadPoolExecutor(1);
	}

	/**
	 * A fragment containing the list of objects in the bucket.
	 */
	public static class ObjectListFragment extends Fragment {

		private ListView listView;

		public ObjectListFragment() {
		}

		@Override
		public void onActivityResult(int requestCode, int resultCode, Intent data) {
			super.onActivityResult(requestCode, resultCode, data);
			// Only a result code of Integer.MAX_VALUE or Integer.MAX_VALUE - 1 rebuilds the list;
			// any other result, including RESULT_OK, leaves it as it is.
			if (resultCode == Integer.MAX_VALUE || resultCode == Integer.MAX_VALUE - 1) {
				((S3BucketActivity)getActivity()).reloadList();
			}
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
			S3BucketActivity activity = ((S3BucketActivity)getActivity());
			activity.showLoading(getResources().getString(R.string.loading));
			ServerInfo serverInfo = activity.getServerInfo();
			String bucketPath = activity.getBucketPath();
			String bucketName = activity.getBucketName();
			View rootView = inflater.inflate(R.layout.fragment_amazon_s3_bucket, container, false);

			listView = (ListView) rootView.findViewById(R.id.bucketList);

			// The same list instance is passed to the adapter and to LoadObjectsTask, so both work
			// on one backing collection.
			ArrayList objectData = new ArrayList<>();
			final ObjectListAdapter adapter = new ObjectListAdapter(this, objectData, inflater, bucketPath);
			listView.setAdapter(adapter);

			listView.setOnItemClickListener(new ObjectClickListener(this, serverInfo, bucketName));

			// The load runs on the activity's executor rather than the UI thread, and its Future
			// is stored so onDestroy can cancel it.
			activity.setTask(activity.getExecutor().submit(new LoadObjectsTask(this, activity, objectData, bucketPath, rootView, adapter)));
			return rootView;
		}
	}

	public static class ObjectViewHolder {

		public TextView label;

	}

	final void deleteBucket() {
		// The delete is queued on the executor, so it waits behind any load still running.
		deleting = true;
		this.showLoading("Deleting bucket");
		task = executor.submit(new DeleteBucketTask(this));
	}

	final void deleteFolder() {
		deleting = true;
		this.showLoading("Deleting folder");
		task = executor.submit(new DeleteFolderTask(this));
	}

	private void reloadList() {
		objectListing = null;
		// The tag is the string form of the fragment class, the same tag onCreate uses, so the
		// fragment added there is found here.
		Fragment old = getFragmentManager().findFragmentByTag(ObjectListFragment.class.toString());
		Fragment fragment = new ObjectListFragment();
		FragmentTransaction transaction = getFragmentManager().beginTransaction();
		if (old != null) {
			transaction.remove(old);			
		}
		// Removing the old fragment and adding the new one in one transaction keeps a single list
		// fragment in the container, and the new fragment's onCreateView starts a fresh load.
		transaction.add(R.id.container, fragment, ObjectListFragment.class.toString()).commit();		
	}

	void setTask(Future<?> task) {
		this.task = task;
	}

	String getBucketName() {
		return bucketName;
	}

	String getBucketPath() {
		return bucketPath;
	}

	ObjectListing getObjectListing() {
		// Fetches only on the first call after creation or after reloadList; the calls below block
		// on the network, so callers should stay off the UI thread.
		if (objectListing == null) {
			AmazonS3Client s3 = new AmazonS3Client(new ServerCredentials(serverInfo));
			S3ClientOptions options = new S3ClientOptions();
			// Path-style access puts the bucket name in the request path instead of in the host
			// name.
			options.setPathStyleAccess(true);
			s3.setS3ClientOptions(options);
			// The client is pointed at the bucket's own region before listing; for example, a
			// location of eu-west-1 maps to Regions.EU_WEST_1.
			String locationString = s3.getBucketLocation(bucketName);
			try {
				Region bucketRegion = Region.getRegion(Regions.fromName(locationString));
				s3.setRegion(bucketRegion);			
			}
			catch (IllegalArgumentException ex) {
				// unknown region name: keep the client's default region
			}
			ListObjectsRequest request = new ListObjectsRequest();
			request.withBucketName(bucketName);
			// With a / delimiter only keys directly under the prefix come back as objects, and
			// deeper keys fold into common prefixes: prefix photos/ lists photos/a.jpg as an
			// object and photos/raw/b.jpg as the common prefix photos/raw/.
			request.withDelimiter("/");
			// Without a folder path no prefix is set, so the top level of the bucket is listed.
			if (bucketPath != null) {
				request.setPrefix(bucketPath);				
			}
			objectListing = s3.listObjects(request);			
		}

		return objectListing;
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
		setContentView(R.layout.activity_amazon_s3_bucket);
		setupViews();
		Intent intent = getIntent();
		serverInfo = (ServerInfo)intent.getSerializableExtra("serverInfo");
		bucketName = intent.getStringExtra("bucketName");
		bucketPath = intent.getStringExtra("bucketPath");
		// The title is the folder path when one is open, otherwise the bucket name.
		setTitle(bucketPath != null ? bucketPath : bucketName);
		// After a restart the fragment manager restores the existing fragment, so adding one again
		// would stack a second list.
		if (savedInstanceState == null) {
			// Getting the fragment manager
			FragmentManager fm = getFragmentManager();
			// Instantiating the fragment
			ObjectListFragment listF = new ObjectListFragment();

			// Creating the fragment transaction
			FragmentTransaction ft = fm.beginTransaction();
			// Adding the fragment to the container
			ft.add(R.id.container, listF, ObjectListFragment.class.toString());
			// Committing the transaction
			ft.commit();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_amazon_s3_bucket, menu);
		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels the latest job, interrupting it if it is running; shutdown then lets queued jobs
		// finish but accepts no new ones.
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

		if (item.getItemId() == R.id.action_amazon_delete) {
			// The confirmation text depends on whether a folder is open; coloring the positive
			// button must follow show(), because getButton returns null before the dialog is
			// shown.
			AlertDialog dialog = new AlertDialog.Builder(this).setMessage(bucketPath == null ? "Are you sure you wish to delete this bucket?" : "Are you sure you wish to delete this folder and all its contents?").setPositiveButton("DELETE", new DeleteBucketListener(S3BucketActivity.this)).setNegativeButton("CANCEL", null).show();
			dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

}
