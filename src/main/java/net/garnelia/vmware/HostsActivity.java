/*
 * Lists the hosts, clusters and folders under one parent folder of a VMware connection and lets
 * the user drill into them. refresh runs off the UI thread and stores the name-sorted result in
 * hosts. It then, on the UI thread, either re-applies the search filter or shows all of hosts
 * through listedHosts, which the adapter and the click handler both index. Tapping a folder or
 * cluster opens another HostsActivity in tree mode for that object, and tapping any other row
 * opens HostActivity. Rows for ComputeResource entries fetch their host details lazily and cache
 * them in hostDetails.
 */
package net.garnelia.vmware;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

public class HostsActivity extends BaseVMwareActivity {
	/**
	 * Full, name-sorted result of the last refresh. It is empty until the first refresh completes,
	 * so filtering before then lists nothing.
	 */
	private Element[]    hosts     = new Element[0];
	/**
	 * Rows currently shown, a subset of hosts after a search. It is replaced as a whole, by the
	 * filter or by refresh, rather than mutated.
	 */
	private List<Element>listedHosts = new ArrayList<>();
	/**
	 * Host details fetched for ComputeResource rows, keyed by the row's obj id. It is written on
	 * the UI thread and is not cleared by refresh.
	 */
	private final HashMap<String, Element>
				         hostDetails = new HashMap<>();
	private HostListAdapter adapter;
	private SearchView   searchView;
	/**
	 * Object id whose children are listed; null when the intent carries none.
	 */
	private String       parentFolder = null;
	private boolean      isTreeMode = false;
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This activity will take care of its own refresh mechanism
		refreshTimeInMS = -1;
		
		// Setups the main view
		setContentView(R.layout.activity_listview);
		setupActionBar();
		
		// Get the required variables from the intent
		Intent intent = getIntent();
		vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
		parentFolder = (String)intent.getSerializableExtra("parentFolder");
		Boolean isTreeMode = (Boolean)intent.getSerializableExtra("isTreeMode");
		// An absent extra leaves tree mode off; the null check avoids unboxing a null Boolean.
		this.isTreeMode = (isTreeMode != null && isTreeMode);
		String title = (String)intent.getSerializableExtra("parentFolderName");
		if (title != null) {
			setTitle(title);
		}

		// Set the onclick listener,
		ListView list = findViewById(R.id.listView);
		// position indexes listedHosts, so a click maps to the filtered row that was tapped.
		list.setOnItemClickListener((parent, view, position, id) -> {
			// Determine if this is a folder or host

			Element hostElement = listedHosts.get(position);
			Element obj = hostElement.getChild("obj", hostElement.getNamespace());
			String objtype  = obj.getAttributeValue("type");
			boolean isFolder  = "Folder".equals(objtype);
			boolean isCluster = "ClusterComputeResource".equals(objtype);
			boolean isHost    = "ComputeResource".equals(objtype);
			Intent openIntent;

			// Folders and clusters open a nested list in tree mode, scoped to this object's id and
			// titled with its name.
			if (isFolder || isCluster) {
				String parentFolderId = obj.getText();
				openIntent = new Intent(HostsActivity.this, HostsActivity.class);
				openIntent.putExtra("vmware", vmware);
				openIntent.putExtra("isTreeMode", true);
				openIntent.putExtra("parentFolder", parentFolderId);
				openIntent.putExtra("parentFolderName", VMwareAPI.propSetValue("name", hostElement).getText());
			} else if (isHost) {
				List<Element> hostChildren = VMwareAPI.propSetValue("host", hostElement).getChildren();
				// A ComputeResource without host children ignores the click; otherwise its first
				// host id is passed on.
				if (hostChildren.isEmpty()) {
					return;
				}
				Element elementChildHost = hostChildren.get(0);
				String  hostId = elementChildHost.getText();
				openIntent = new Intent(HostsActivity.this, HostActivity.class);
				openIntent.putExtra("vmware", vmware);
				openIntent.putExtra("hostId", hostId);
			} else {
				openIntent = new Intent(HostsActivity.this, HostActivity.class);
				openIntent.putExtra("vmware", vmware);
				openIntent.putExtra("host", hostElement);
			}
			startActivity(openIntent);
		});

		// Set the adapter
		list.setAdapter(adapter = new HostListAdapter(this));

		// Do an initial refresh
		showStatus(getString(R.string.loading), true);
		// The first load runs in the background; refresh posts the list update back to the UI
		// thread itself.
		ITmanUtils.runInBackground(this::refresh);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.vmware_list_search, menu);

		// Capture the searchView and hook up the search
		searchView = (SearchView)menu.findItem(R.id.search).getActionView();
		SearchManager searchManager = (SearchManager)getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
		searchView.setSearchableInfo(searchableInfo);
		// Both typing and submitting filter by the query. Returning false leaves SearchView's
		// default handling in place.
		searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextChange(String query) {
				adapter.getFilter().filter(query);
				return false;
			}
			
			@Override
			public boolean onQueryTextSubmit(String query) {
				adapter.getFilter().filter(query);
				return false;
			}
		});

		return true;
	}
	

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
		case android.R.id.home:
			// Close the activity
			finish();
			return true;
			
		case R.id.refresh:
			showStatus(getString(R.string.loading), true);
			// A manual refresh runs off the UI thread like the initial one, with the loading
			// status shown first.
			ITmanUtils.runInBackground(new Runnable() {
				@Override
				public void run() {
					refresh();
				}
			});
			return true;

			
		default:
			return super.onOptionsItemSelected(item);
		}
	}
	
	
	public class HostListAdapter extends BaseAdapter implements Filterable {
		private final Context context;
		public HostListAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public int getCount() {
			return listedHosts.size();
		}
		
		@Override
		public Filter getFilter() {
			// A new Filter is built per call. Android runs performFiltering on a worker thread and
			// publishResults on the UI thread, so listedHosts is replaced on the UI thread here as
			// in refresh.
			return new Filter() {
				@Override
				public void publishResults(CharSequence constraint, FilterResults results) {
					listedHosts = (List<Element>)results.values;
					HostListAdapter.this.notifyDataSetChanged();
				}
				
				@Override
				public FilterResults performFiltering(CharSequence constraint) {
					FilterResults results = new FilterResults();
					List<Element> filtered = new ArrayList<>();
					
					// An empty query shows every host as a list view over the hosts array.
					// Otherwise names are matched case-insensitively as substrings, so "esx"
					// matches "ESX-02".
					if ("".equals(constraint.toString())) {
						filtered = Arrays.asList(hosts);
					} else {
						String lower = constraint.toString().toLowerCase();
						// The field is read once, so the loop walks one array even if refresh
						// assigns a new one meanwhile.
						Element[] allHosts = hosts;
						for (int i =0; i < allHosts.length; i++) {
							Element element = allHosts[i];
							if (VMwareAPI.propSetValue("name", element).getText().toLowerCase().contains(lower)) {
								filtered.add(element);
							}
						}
					}
					
					results.count  = filtered.size();
					results.values = filtered;
					
					return results;
				}
			};
		}
		
		@Override
		public Object getItem(int position) {
			return listedHosts.get(position);
		}
		
		@Override
		public long getItemId(int position) {
			return position;
		}
		
		@Override
		public int getViewTypeCount() {
			// Three layouts are used, for folder, cluster and host rows, matching the values
			// returned by getItemViewType.
			return 3;
		}

		@Override
		public int getItemViewType(int position) {
			// One type per row layout inflated in getView, so a recycled row has the right views.
			Element element = listedHosts.get(position);
			String objType = element.getChild("obj", element.getNamespace()).getAttributeValue("type");
			return "Folder".equals(objType) ? 0 : "ClusterComputeResource".equals(objType) ? 1 : 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (listedHosts == null || listedHosts.size() < position) {
				return null;
			}

			View rowView = convertView;
			final Element element = listedHosts.get(position);
			if (element == null) {
				return null;
			}

			Element obj = element.getChild("obj", element.getNamespace());
			String  objType = obj.getAttributeValue("type");
			String objId  = obj.getText();
			boolean isFolder  = "Folder".equals(objType);
			boolean isHost    = "ComputeResource".equals(objType);
			boolean isCluster = "ClusterComputeResource".equals(objType);
			boolean isStandAloneHost = "HostSystem".equals(objType);

			final ViewHolder holder;
			
			// A recycled row comes from the same view type, so its holder already points at the
			// right views for this layout.
			if (rowView == null) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				holder = new ViewHolder();

				if (isFolder) {
					rowView = inflater.inflate(R.layout.row_vmware_folder, parent, false);
					holder.title = rowView.findViewById(R.id.textRowTitle);
				} else if (isCluster) {
					rowView = inflater.inflate(R.layout.row_vmware_cluster, parent, false);
					holder.title = rowView.findViewById(R.id.textRowName);
					holder.subtitle = rowView.findViewById(R.id.textHosts);
				} else {
					rowView = inflater.inflate(R.layout.row_host, parent, false);
					holder.title = rowView.findViewById(R.id.textRowHostName);
					holder.subtitle = rowView.findViewById(R.id.textVirtualMachines);
				}

				// Folder layouts have no alarms image, so imageAlarms stays null for folder rows
				// and is never touched for them.
				if (!isFolder) {
					holder.imageAlarms = rowView.findViewById(R.id.imageAlarms);
				}

				rowView.setTag(holder);
			} else {
				holder = (ViewHolder)rowView.getTag();
			}
			// Records which object the row now shows, so a background fetch started for an earlier
			// entry can tell that the row was recycled.
			holder.boundId = objId;
			
			holder.title.setText(VMwareAPI.propSetValue("name", element).getText());

			// For each, look for a specific attribute they want to display
			if (isStandAloneHost) {
				populateHostRow(holder, element);
			} else if (isCluster) {
				populateClusterRow(holder, element);
			} else if (isHost) {
				// Do we already have details about this host?
				Element hostDeets = hostDetails.get(objId);
				if (hostDeets != null) {
					// Looks like we already have them, just use them
					populateHostRow(holder, hostDeets);
				} else {
					// No details for this host, fetch it in the background!
					holder.subtitle.setText("Virtual Machines: Loading...");
					// Until the details arrive, the row shows a loading text and no alarm icon.
					holder.imageAlarms.setVisibility(View.GONE);

					Element elementHost = VMwareAPI.propSetValue("host", element);
					// Without a host child nothing is fetched, and the row keeps the loading text.
					if (elementHost.getChildren().size() > 0) {
						Element elementChildHost = elementHost.getChildren().get(0);
						final String hostId = elementChildHost.getText();

						ITmanUtils.runInBackground(new Runnable() {
							@Override
							public void run() {
								try {
									// Get the host info
									final Element host = VMwareAPI.elementForName(vmware.retrieveHostSystem(hostId), "returnval");

									// Cache it and populate the row on the UI thread, where both are read;
									// the row is skipped if it now shows another entry
									HostsActivity.this.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											hostDetails.put(objId, host);
											if (objId.equals(holder.boundId)) populateHostRow(holder, host);
										}
									});
								} catch (VMwareException e) {
									// A failed fetch is shown; nothing is cached, so the row keeps its
									// loading text.
									Log.e("Vmware", Log.getStackTraceString(e));
									showMessage(e);
								}
							}
						});
					}
				}
			}
			
			return rowView;
		}
	}

	/**
	 * Holds one row's views; subtitle and imageAlarms are null for folder rows.
	 */
	public static class ViewHolder {
		TextView  title;
		TextView  subtitle;
		ImageView imageAlarms;
		String    boundId;
	}

	/**
	 * Clusters show their host count from summary.numHosts and never show an alarm icon.
	 */
	public void populateClusterRow(final ViewHolder holder, Element host) {
		// Show the number of hosts in the cluster
		Element summary = VMwareAPI.propSetValue("summary", host);
		holder.subtitle.setText("Hosts: " + VMwareAPI.valueForName(summary, "numHosts"));

		// Update the alarms icon
		holder.imageAlarms.setVisibility(View.GONE);
	};


	/**
	 * Sets the VM count from the ManagedObjectReference children of the vm property, then picks
	 * the alarm icon from triggeredAlarmState.
	 */
	public void populateHostRow(final ViewHolder holder, Element host) {
		// Get the Virtual Machines
		Element vmElement = VMwareAPI.propSetValue("vm", host);
		Element[] vms = VMwareAPI.elementsForName(vmElement, "ManagedObjectReference");
		holder.subtitle.setText("Virtual Machines: " + vms.length);

		// Update the alarms icon
		ImageView imageAlarms = holder.imageAlarms;
		boolean hasAlarms    = false;
		boolean hasAlerts    = false;
		// Stays true only if every red or yellow alarm is acknowledged; other statuses do not
		// affect it.
		boolean hasBeenAcked = true;
		Element alarmStateElement = VMwareAPI.propSetValue("triggeredAlarmState", host);
		Element[] states;
		if (alarmStateElement == null || (states = VMwareAPI.elementsForName(alarmStateElement, "AlarmState")) == null) {
			imageAlarms.setVisibility(View.GONE);
		} else {
			// Loop through the elements and look for alarms we care to care about
			for (int j = 0; j < states.length; j++) {
				Element state = states[j];
				String alarmStatus = VMwareAPI.valueForName(state, "overallStatus");
				boolean acked = "true".equalsIgnoreCase(VMwareAPI.valueForName(state, "acknowledged"));
				if (alarmStatus != null) {
					if (alarmStatus.equalsIgnoreCase("red")) {
						hasAlerts = true;
						hasBeenAcked = hasBeenAcked && acked;
					} else if (alarmStatus.equalsIgnoreCase("yellow")) {
						hasAlarms = true;
						hasBeenAcked = hasBeenAcked && acked;
					}
				}
			}

			// Did we find any alarms
			if (hasAlerts) {
				imageAlarms.setImageResource(hasBeenAcked ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
				imageAlarms.setVisibility(View.VISIBLE);
			} else if (hasAlarms) {
				imageAlarms.setImageResource(hasBeenAcked ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
				imageAlarms.setVisibility(View.VISIBLE);
			} else {
				imageAlarms.setVisibility(View.GONE);
			}
		}
	}
	

	@Override
	public void refresh() {
		Log.d("Vmware", "Refreshing");
		try {
			// In tree mode a temporary container view over the parent folder is created and
			// destroyed after the retrieval, even a failed one. Otherwise none is passed.
			if (isTreeMode) {
				String containerViewId = vmware.createContainerView("Folder", parentFolder);
				try {
					hosts = VMwareAPI.elementsForName(vmware.retrieveHostSystems(parentFolder, containerViewId), "returnval");
				} finally {
					vmware.destroyContainerView(containerViewId);
				}
			} else {
				hosts = VMwareAPI.elementsForName(vmware.retrieveHostSystems(parentFolder, null), "returnval");
			}
			
			// The loading status is cleared as soon as the data is in, before sorting and display.
			hideStatus();

			// Sorts case-insensitively by name, so both the full and the filtered list keep that
			// order.
			Arrays.sort(hosts, new Comparator<Element>() {
				@Override
				public int compare(Element lhs, Element rhs) {
					String lhsName = VMwareAPI.propSetValue("name", lhs).getText();
					String rhsName = VMwareAPI.propSetValue("name", rhs).getText();
					return lhsName.compareToIgnoreCase(rhsName);
				}
			});

			// Once the menu exists, the current query is re-applied so a search survives a
			// refresh. Before that, the whole sorted array is shown.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (searchView != null) {
						adapter.getFilter().filter(searchView.getQuery());
					} else {
						listedHosts = Arrays.asList(hosts);
						adapter.notifyDataSetChanged();
					}
				}
			});
		} catch(VMwareException e) {
			// A failed retrieval shows its message and closes the screen.
			showMessageAndFinish(e.getMessage());
		}
	}
}
