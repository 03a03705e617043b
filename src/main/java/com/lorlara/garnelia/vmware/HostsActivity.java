/*
 * Lists the vCenter inventory entries (folders, clusters, compute resources and hosts) under one
 * parent folder and lets the user filter them by name and open them. loadData fetches the entries
 * on a background thread, sorts them by name and hands them to the UI thread, where `visibleHosts`
 * is refilled and the adapter redrawn. `hosts` holds the full sorted result and `visibleHosts` the
 * subset shown; the search filter rebuilds `visibleHosts` from `hosts`. Rows for standalone
 * compute resources fetch their first host's properties lazily, cache them in `computeSummaries`
 * and bind them only if the row still shows that entry.
 */
package com.lorlara.garnelia.vmware;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.SearchView.OnQueryTextListener;
import android.widget.TextView;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

public class HostsActivity extends VmwareBaseActivity {
	/**
	 * Full sorted result of the last load. It is replaced as a whole on each load and is the
	 * source the search filter reads from.
	 */
	Element[] hosts = new Element[0];
	/**
	 * Entries the list shows, in order. Only the load callback and publishResults refill it, both
	 * on the UI thread, and every adapter method indexes into it.
	 */
	List<Element> visibleHosts = new ArrayList<Element>();
	/**
	 * Keyed by the compute resource's object id. The value is the retrieved summary of that
	 * resource's first host. Entries are written on the UI thread and never removed.
	 */
	HashMap<String, Element> computeSummaries = new HashMap<String,Element>();
	
	SearchView searchView;
	/**
	 * Object id of the folder whose contents are listed, taken from the launching intent.
	 */
	private String parentFolderId = null;
	/**
	 * Chooses between a folder-limited traversal and listing every host in all folders.
	 */
	private boolean isTreeMode = false;
	
	@Override
	public void loadData() {
		// Called from a background thread, so the list update below is posted to the UI thread.
		try {
			if (isTreeMode) {
				// In tree mode, a server-side traversal spec limits retrieval to the folder's
				// children. The spec is destroyed once retrieval finishes, whether or not it succeeds.
				String traversalSpecId = vmware.createTraversalSpec("Folder", parentFolderId);
				try {
					hosts = VmwareClient.getChildren(vmware.retrieveContents(parentFolderId, traversalSpecId), "returnval");
				} finally {
					vmware.destroyTraversalSpec(traversalSpecId);
				}
			} else {
				// List all hosts found in all folders of the vCenter
				hosts = VmwareClient.getChildren(vmware.retrieveContents(parentFolderId, null), "returnval");
			}
			
			// Turn off progress indicator
			hideProgress();
			
			// Case-insensitive order by the entry's name, e.g. "esx-b" and "ESX-a" sort as "esx-a"
			// before "esx-b", so "ESX-a" comes first.
			Arrays.sort(hosts, new Comparator<Element>() {
				@Override
				public int compare(Element lhs, Element rhs) {
					String lhsName = VmwareClient.findElement("name", lhs).getText();
					String rhsName = VmwareClient.findElement("name", rhs).getText();
					return lhsName.toLowerCase().compareTo(rhsName.toLowerCase());
				}
			});
			
			// Update list view
			AppUtils.runOnUiThread(new Runnable() { public void run() {
				// Resets the view to the full list, so a search text still in the box no longer
				// applies until the query changes again.
				visibleHosts.clear();
				visibleHosts.addAll(Arrays.asList(hosts));
				((BaseAdapter)hostList.getAdapter()).notifyDataSetChanged();
			} });
		} catch (VmwareException e) {
			// A failure leaves `hosts` and the visible list as they were.
			showError(e.getMessage());
		}
	}
	
	private ListView hostList;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Reset active request id
		activeRequestId = -1;
		
		setContentView(R.layout.activity_hosts);
		setupActionBar();
		
		Intent intent = getIntent();
		// The client arrives serialized in the intent, so this activity works on its own copy of
		// the connection object.
		vmware = (VmwareClient) intent.getSerializableExtra("vmware");
		parentFolderId = (String) intent.getSerializableExtra("parentFolder");
		Boolean isTreeTemp = (Boolean) intent.getSerializableExtra("isTreeMode");
		// A missing extra counts as false, so only an explicit true turns on tree mode.
		isTreeMode = (isTreeTemp != null && isTreeTemp == true);
		String parentFolderName = (String) intent.getSerializableExtra("parentFolderName");
		if (parentFolderName != null) {
			this.setTitle(parentFolderName);
		}
		
		hostList = (ListView) findViewById(R.id.listHosts);
		// Rows map to `visibleHosts` by position, so a click opens the entry currently shown
		// there, even after filtering.
		hostList.setOnItemClickListener( new OnItemClickListener() {
			@SuppressLint({ "NewApi", "DefaultLocale" })
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Element hostTriplet = visibleHosts.get(position);
				Element managedElement = hostTriplet.getChild("obj",hostTriplet.getNamespace());
				String type = managedElement.getAttributeValue("type");
				// A folder opens another list of this same activity scoped to that folder; every
				// other type opens the detail screen for the object id.
				if (type.equals("Folder")) {
					Intent intent = new Intent(HostsActivity.this, HostsActivity.class);
					String folderId = managedElement.getText();
					intent.putExtra("vmware", vmware);
					intent.putExtra("parentFolder", folderId);
					HostsActivity.this.startActivityForResult(intent, 1);
				} else {
					Intent intent = new Intent(HostsActivity.this, HostActivity.class);
					String hostId = managedElement.getText();
					
					intent.putExtra("vmware", vmware);
					intent.putExtra("hostId", hostId);
					// From Jelly Bean on the detail screen is started without expecting a result;
					// older versions use request code 1.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					    HostsActivity.this.startActivity(intent);
					} else {
						HostsActivity.this.startActivityForResult(intent, 1);
					}
				}
			}
		});
		// The adapter must be attached before loadData's callback calls getAdapter on the list.
		adapter = new HostsAdapter(this);
		hostList.setAdapter(adapter);
	
		showProgress("Loading...", true);
		
		System.out.println("Refresh");
		
		// Network retrieval stays off the UI thread; the progress indicator shown above is hidden
		// inside loadData.
		AppUtils.runInBackground(new Runnable() {
			public void run() {
				loadData();
			}
		});
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		System.out.println("MENU");
		
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vmware_list_search, menu);

	    // Get the SearchView and set the searchable configuration
		MenuItem menuItem = menu.findItem(R.id.search);
		// Each change of the query text re-runs the adapter's filter, so the list narrows as the
		// user types; submitting does nothing more.
		searchView = (SearchView) menuItem.getActionView();
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
		searchView.setSearchableInfo(info);
                
        searchView.setOnQueryTextListener(new OnQueryTextListener() {
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				System.out.println("query: [" + query + "]");
				return true;
			}
			
			@Override
			public boolean onQueryTextChange(String newText) {
				System.out.println("newtext: [" + newText + "]");
				adapter.getFilter().filter(newText);
				return true;
			}
		});
		return true;
	}
	
	/** Menu */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;
			// Shows the progress indicator again and reloads on a background thread, in the same
			// way onCreate does.
			case R.id.refresh:
				showProgress("Loading...", true);
				
				AppUtils.runInBackground(new Runnable() {
					public void run() {
						loadData();
					}
				});
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}
	
	HostsAdapter adapter;
	
	/**
	 * Caches a row's child views so a recycled row is not searched again. Which fields are set
	 * depends on the layout: folder rows get only `titleView`.
	 */
	static class RowHolder {
		TextView titleView, detailView;
		ImageView alarmIcon;
		// Object id of the entry the row currently shows
		String boundId;
	}
	
	/**
	 * Backs the list with `visibleHosts`; the item id is simply the position.
	 */
	class HostsAdapter extends BaseAdapter implements Filterable {
		private Context context;
		public HostsAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return visibleHosts.size();
		}

		@Override
		public Filter getFilter() {
			// Each call returns a new Filter, so each query text change builds its own filter
			// object.
			return new Filter() {
				
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					// The filter builds the matching entries from `hosts` into a new list passed
					// through FilterResults. publishResults copies them into `visibleHosts` on the
					// UI thread and refreshes the view.
					List<Element> filtered = new ArrayList<Element>();
					
					// Matching is a lower-case substring test; an empty query matches every name
					// and restores the full list.
					constraint = constraint.toString().toLowerCase();
					
					for (Element host : hosts) {
						String name = VmwareClient.findElement("name", host).getText();
						if (name.toLowerCase().contains(constraint)) {
							filtered.add(host);
						}
					}
					
					FilterResults filterResults = new FilterResults();
					filterResults.values = filtered;
			        filterResults.count = filtered.size();
					return filterResults;
				}
				
				@SuppressWarnings("unchecked")
				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					visibleHosts.clear();
					visibleHosts.addAll((List<Element>) results.values);
					notifyDataSetChanged();
				}
			};
		}

		@Override
		public Object getItem(int position) {
			return visibleHosts.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// Three layouts exist: folder, cluster, and the host layout shared by compute
			// resources and host systems. getItemViewType must match this count so a recycled row
			// always has the layout, and holder fields, its type needs.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			Element hostTriplet = visibleHosts.get(position);
			String type = hostTriplet.getChild("obj",hostTriplet.getNamespace()).getAttributeValue("type");
			if ("Folder".equals(type)) return 0;
			if ("ClusterComputeResource".equals(type)) return 1;
			return 2;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View row, ViewGroup parent) {
			if (visibleHosts == null || visibleHosts.size() < position) {
				return null;
			}
			// Get host object that was clicked
			Element hostTriplet = visibleHosts.get(position);
			if (hostTriplet == null) return null;
			
			// The entry wraps an `obj` reference whose `type` attribute selects the layout and
			// binding, and whose text is the object id.
			Element managedElement = hostTriplet.getChild("obj",hostTriplet.getNamespace());
			String type = managedElement.getAttributeValue("type");
			String hostId = managedElement.getText();
			boolean isFolder = "Folder".equals(type);
			boolean isComputeResource = "ComputeResource".equals(type);
			boolean isCluster = "ClusterComputeResource".equals(type);
			boolean isHost = "HostSystem".equals(type);
			
			// Inflate custom row view into a generic list view
			RowHolder holder;
			if (row == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new RowHolder();
				
				if (isFolder) {
					row = inflater.inflate(R.layout.row_vmware_folder, null);
					holder.titleView = (TextView) row.findViewById(R.id.textRowTitle);
				} else if (isCluster) {
					row = inflater.inflate(R.layout.row_vmware_cluster, null);
					holder.titleView = (TextView) row.findViewById(R.id.textRowName);
					holder.detailView = (TextView) row.findViewById(R.id.textHosts);
					holder.alarmIcon = (ImageView) row.findViewById(R.id.imageAlarms);
				} else {
					row = inflater.inflate(R.layout.row_host, null);
					holder.titleView = (TextView) row.findViewById(R.id.textRowHostName);
					holder.detailView = (TextView) row.findViewById(R.id.textVirtualMachines);
					holder.alarmIcon = (ImageView) row.findViewById(R.id.imageAlarms);
				}
				row.setTag(holder);
			} else {
				holder = (RowHolder) row.getTag();
			}
			// Recorded on every bind, including recycled rows, so the asynchronous fetch below can
			// tell whether this row has since been reused for another entry.
			holder.boundId = hostId;
			
			// Set host name
			Element name = VmwareClient.findElement("name", hostTriplet);
			holder.titleView.setText(name.getText());		
			
			// Host style
			if (isHost) {
				bindHostRow(holder, hostTriplet);
			} else if (isCluster) {
				bindClusterRow(holder, hostTriplet);
			} else if (isComputeResource) {
				// A standalone compute resource carries no host details itself. Its first host's
				// properties are fetched once and cached under the compute resource's id; later
				// binds reuse the cache.
				Element summary = computeSummaries.get(hostId);
				if (summary == null) {
					holder.detailView.setText("Virtual Machines: Loading...");
					holder.alarmIcon.setVisibility(View.GONE);
					
					// Try to get the host from the compute resource
					Element hostRef = VmwareClient.findElement("host", hostTriplet);
					// With no host reference the row keeps its placeholder text and nothing is
					// fetched.
					if (hostRef.getChildren().size() > 0) {
						final String hostId2 = ((Element)hostRef.getChildren().get(0)).getText();
						final RowHolder holder2 = holder;
						final String finalHostId = hostId;
						
						AppUtils.runInBackground(new Runnable() {
							public void run() {
								try {
									final Element summary = VmwareClient.getChild(vmware.retrieveObject(hostId2, "HostSystem"), "returnval");
									if (summary != null) {
										// Cache host properties so they can be displayed later.
										// The cache is written and the result bound on the UI
										// thread, where rows and the cache are read.
										AppUtils.runOnUiThread(new Runnable() {
											public void run() {
												computeSummaries.put(finalHostId, summary);
												// If the row was recycled for another entry
												// meanwhile, only the cache is updated; the new
												// entry's row is left untouched.
												if (finalHostId.equals(holder2.boundId)) {
													bindHostRow(holder2, summary);
												}
											}
										});
									}
								} catch (VmwareException e) {
									showError(e.getMessage());
								}
							}
						});
					}
				} else {
					bindHostRow(holder, summary);
				}
			}
			
			return row;
		}
	}
	
	/**
	 * Reads the cluster's `numHosts` from its summary; clusters never show an alarm icon.
	 */
	public void bindClusterRow(RowHolder holder, Element summary) {
		summary = VmwareClient.findElement("summary", summary);
		holder.detailView.setText("Hosts: " + VmwareClient.getChildText(summary, "numHosts"));
		holder.alarmIcon.setVisibility(View.GONE);
	}

	/**
	 * Shows the number of VM references and picks an alarm icon from the triggered alarm states.
	 * Red outranks yellow, and the icon shows as acknowledged only if every red and yellow alarm
	 * is, e.g. one acknowledged red plus one unacknowledged yellow gives redError 1, allAck false
	 * and the plain alert icon.
	 */
	public void bindHostRow(RowHolder holder, Element host) {
		int redError = 0, yellowWarning = 0;
		// Stays true only while every red or yellow alarm is acknowledged
		boolean allAck = true;
		
		Element vmRefs = VmwareClient.findElement("vm", host);
		Element[] vms = VmwareClient.getChildren(vmRefs, "ManagedObjectReference");
		holder.detailView.setText("Virtual Machines: " + vms.length);
		
		Element alarmStates = VmwareClient.findElement("triggeredAlarmState", host);
		
		// Triggered alarm states
		if (alarmStates != null) {
			Element[] alarmStateArray = VmwareClient.getChildren(alarmStates, "AlarmState");

			if (alarmStateArray != null) {
				for (int i=0; i<alarmStateArray.length; i++) {
					Element alarmState = alarmStateArray[i];
					String overallStatus = VmwareClient.getChildText(alarmState, "overallStatus");
					boolean acknowledged = VmwareClient.getChildText(alarmState, "acknowledged").equalsIgnoreCase("true");
					// States other than red or yellow, and states with no status, are not counted.
					if (overallStatus == null) continue;
					
					if (overallStatus.equalsIgnoreCase("red")) {
						redError++;
						if (allAck && !acknowledged) {
							allAck = false;
						}
					} else if (overallStatus.equalsIgnoreCase("yellow")) {
						yellowWarning++;
						if (allAck && !acknowledged) {
							allAck = false;
						}
					}
				}
			}
		}
		
		// Icon for alarm state
		ImageView alarmIcon = holder.alarmIcon;
		if (redError > 0) {
			int iconId = (allAck ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
			alarmIcon.setImageResource(iconId);
			alarmIcon.setVisibility(View.VISIBLE);
		} else if (yellowWarning > 0) {
			int iconId = (allAck ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
			alarmIcon.setImageResource(iconId);
			alarmIcon.setVisibility(View.VISIBLE);
		} else {
			// With no red or yellow alarm the icon is hidden, which also clears an icon left from
			// a recycled row.
			alarmIcon.setVisibility(View.GONE);
		}
	}
}
