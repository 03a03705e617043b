/*
 * Shows a list of VMware inventory items, either virtual machines or folders, each held as a jdom2
 * Element, and lets the user search, refresh and open them. Loading runs in the background through
 * loadVms, which fills vmElements, sorts it, and posts a list refresh to the main thread; the
 * adapter draws from visibleVms. When a list of ids is passed in, the ids are fetched one by one,
 * so partial results appear as they arrive. Otherwise a whole folder's contents are fetched at
 * once. The flags loadingInProgress and needsRefresh are shared by loading, row drawing and
 * onStart, so an interrupted load is resumed later.
 */
package com.lorlara.garnelia.vmware;

import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import com.lorlara.garnelia.R;
import com.lorlara.garnelia.utils.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.jdom2.Element;

public class VirtualMachinesActivity extends BaseActivity {
	/**
	 * Ids passed in the "vmlist" extra; onCreate replaces this default, and a null value selects
	 * folder mode in loadVms.
	 */
	private String[] vmListIds = {};
	/**
	 * Every loaded element in sorted order; during id-by-id loading, the slots not yet fetched
	 * stay null.
	 */
	Element[] vmElements = {};
	/**
	 * Rows the adapter actually shows, which may be a filtered subset of vmElements; a null entry
	 * is drawn as a "Loading..." row.
	 */
	List<Element> visibleVms = new ArrayList<>();
	/**
	 * Maps an item id to the path of a cached screenshot file; updateRow reads it for each
	 * powered-on VM.
	 */
	HashMap<String, String> thumbnailPaths;
	ArrayList<String> vmIds;
	VirtualMachinesAdapter adapter;
	private String parentFolder = null;
	private boolean isTreeMode = false;
	/**
	 * True while ids are fetched one by one; updateRow checks it and starts no thumbnail downloads
	 * until loading ends.
	 */
	private boolean loadingInProgress = false;
	/**
	 * Set when a load stopped early or failed mid-way, so that onStart starts a reload.
	 */
	private boolean needsRefresh = false;
	
	static int DEFAULT_PAGE_SIZE = 25;
	
	private ListView listView;
	SearchView searchView;
	
	/**
	 * Caches a row's child views so they are looked up once per inflated row; folder rows fill in
	 * only nameView.
	 */
	static class ViewHolder {
        TextView nameView;
        ImageView statusView;
        ImageView iconView;
        ProgressBar cpuBar;
        ProgressBar memoryBar;
        ProgressBar storageBar;
        ImageView alarmIcon;
        /**
         * Object type the row was inflated for; getView reuses a recycled row only when this
         * matches the new item's type.
         */
        String type;
    }
	
	/**
	 * Adapter over visibleVms that uses one layout for folders and another for all other object
	 * types, and supplies a VmFilter for search.
	 */
	class VirtualMachinesAdapter extends BaseAdapter implements Filterable {
		private Context context;
		
		public VirtualMachinesAdapter(Context _ctx) {
			context = _ctx;
		}
		
		@Override
		public int getCount() {
			return visibleVms == null ? 0 : visibleVms.size();
		}

		@Override
		public Object getItem(int position) {
			return visibleVms.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * The inflater is fetched on every call, because a placeholder row and a type change both
		 * need a new inflate.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			
			if (visibleVms == null || visibleVms.size() < position)
				return null;

			Element item = visibleVms.get(position);
			
			// Placeholder row while the element is still being loaded
			if (item == null) {
				View v = null;
	    		
	    		if (v == null) {
	    			v = inflater.inflate(R.layout.row_vm, null);
	    			ViewHolder holder = new ViewHolder();
	    			
	                holder.nameView = (TextView) v.findViewById(R.id.textVMRowName);
	                holder.statusView = (ImageView) v.findViewById(R.id.imageVMRowStatus);
	                holder.iconView = (ImageView) v.findViewById(R.id.imageView);
	                holder.cpuBar = (ProgressBar) v.findViewById(R.id.progressCPU);
	                holder.memoryBar = (ProgressBar) v.findViewById(R.id.progressMem);
	                holder.storageBar = (ProgressBar) v.findViewById(R.id.progressStorage);
	                holder.alarmIcon = (ImageView) v.findViewById(R.id.imageAlarms);
	                
	                holder.nameView.setText("Loading...");
	                
	    			v.setTag(holder);
	    			// Tagged as "VirtualMachine" so that a VM row drawn later into this recycled
	    			// view can reuse it.
	    			holder.type = "VirtualMachine";
	    		}
	    		
	    		return v;
			}
			
			// The "obj" child carries the object type as an attribute and the managed object id as
			// its text.
			Element elem = (Element) item.getChild("obj", item.getNamespace());
			String itemType = elem.getAttributeValue("type");
			String itemId = elem.getText();
			
			boolean isFolder = "Folder".equals(itemType);
			
			View view = convertView;
			ViewHolder holder;
			
			// Reuse the row only when it was inflated for the same object type
			if (view != null && ((ViewHolder)convertView.getTag()).type.equals(itemType)) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				if (isFolder) {
					view = inflater.inflate(R.layout.row_vmware_folder, null);
					
	    			holder = new ViewHolder();
	                holder.nameView = (TextView) view.findViewById(R.id.textRowTitle);

	    			view.setTag(holder);
				} else {
	    			view = inflater.inflate(R.layout.row_vm, null);
	    			holder = new ViewHolder();
	    			
	                holder.nameView = (TextView) view.findViewById(R.id.textVMRowName);
	                holder.statusView = (ImageView) view.findViewById(R.id.imageVMRowStatus);
	                holder.iconView = (ImageView) view.findViewById(R.id.imageView);
	                holder.cpuBar = (ProgressBar) view.findViewById(R.id.progressCPU);
	                holder.memoryBar = (ProgressBar) view.findViewById(R.id.progressMem);
	                holder.storageBar = (ProgressBar) view.findViewById(R.id.progressStorage);
	                holder.alarmIcon = (ImageView) view.findViewById(R.id.imageAlarms);
	    			
	    			view.setTag(holder);
				}
			}
						
			// Set after both the reuse and the inflate paths, so the tag always matches what the
			// row now shows.
			holder.type = itemType;
			
			TextView textName = holder.nameView;
			
			if (textName != null && VmwareClient.getElementByPath("name", item) != null) {
				textName.setText(VmwareClient.getElementByPath("name", item).getText());
			}
			
			// Folder rows have only a name, so usage bars, status and alarms are drawn for other
			// types only.
			if (!isFolder) {
				updateRow(context, item, itemId, holder);
			}

			return view;
		}
		
		@Override
		public Filter getFilter() {
			return new VmFilter(this);
		}
	}
	
	/**
	 * Fills a VM row with CPU and memory bars, power status, thumbnail, storage bar and alarm
	 * icon, reading each value by path from the element.
	 */
	private void updateRow(Context context, final Element item,
			final String itemId, ViewHolder holder) {
		float maxMem = 0;
		float maxCpu = 0;
		
		// Missing maxima stay at 0, and the bar code below then shows 0% rather than dividing by
		// zero.
		if (VmwareClient.getElementByPath("runtime.maxMemoryUsage", item) != null)
			maxMem = Float.parseFloat(VmwareClient.getElementByPath("runtime.maxMemoryUsage", item).getText());
		
		if (VmwareClient.getElementByPath("runtime.maxCpuUsage", item) != null)
			maxCpu = Float.parseFloat(VmwareClient.getElementByPath("runtime.maxCpuUsage", item).getText());
		
		Element quickStats = VmwareClient.getChildElement(VmwareClient.getElementByPath("summary", item), "quickStats");
		
		String cpuStr = VmwareClient.getChildText(quickStats, "overallCpuUsage");
		float cpu = (cpuStr == null || cpuStr.equals("")) ? 0 : Float.parseFloat(cpuStr);
		
		String memStr = VmwareClient.getChildText(quickStats, "guestMemoryUsage");
		float mem = (memStr == null || memStr.equals("")) ? 0 : Float.parseFloat(memStr);
		
		if (holder.cpuBar != null) {
			// Percentage of the maximum, truncated: 500 used of 2000 gives 25.
			setProgressValue(holder.cpuBar, (maxCpu > 0) ? (int) ((cpu / maxCpu) * 100) : 0);
		}
		
		if (holder.memoryBar != null) {
			setProgressValue(holder.memoryBar, (maxMem > 0) ? (int) ((mem / maxMem) * 100) : 0);
		}
		
		// Only row_vm holders have a status view, so this block skips any holder without one.
		if (holder.statusView != null) {
			// Shows the powered-off screen image first; a cached or downloaded thumbnail may
			// replace it for powered-on VMs.
			holder.iconView.setImageResource(R.drawable.vmware_vmpoweroffscreen);
			
			String powerState = VmwareClient.getElementByPath("runtime.powerState", item).getText();
			
			if (powerState.equals("poweredOn")) {
				holder.statusView.setImageResource(R.drawable.vmware_start);
				
				boolean hasThumbnail = false;
				
				// A cached path counts only if the file still exists; otherwise a download is
				// attempted below.
				String tmpFileName = thumbnailPaths.get(itemId);
				
				if (tmpFileName != null && (new File(tmpFileName)).exists()) {
					Bitmap bmp = null;
				
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inPreferredConfig = Bitmap.Config.ARGB_8888;
					bmp = BitmapFactory.decodeFile(tmpFileName, options);
					
					// The decoded bitmap is applied to the row on the main thread.
					AppUtils.runOnMainThread(new ThumbnailSetter(this, holder, bmp));
					
					hasThumbnail = true;
				}
				
				// Fetch the screenshot in the background unless the list is still loading
				if (!hasThumbnail && !loadingInProgress) {
					new Thread(new ThumbnailLoader(this, itemId, context, holder)).start();
				}
			} else if (powerState.equals("poweredOff")) {
				holder.statusView.setImageResource(R.drawable.vmware_stop);
			} else if (powerState.equals("suspended")) {
				holder.statusView.setImageResource(R.drawable.vmware_suspend);
			}
			
			// Sums committed and uncommitted bytes over every datastore the VM uses.
			long committed = 0;
			long uncommitted = 0;
			
			Element storage = VmwareClient.getElementByPath("storage", item);
			Element[] datastores = VmwareClient.getChildElements(storage, "perDatastoreUsage");
			
			if (datastores != null) {
				for (int i = 0; i < datastores.length; i++) {
					Element ds = datastores[i];
					committed += Long.parseLong(VmwareClient.getChildText(ds, "committed"));
					uncommitted += Long.parseLong(VmwareClient.getChildText(ds, "uncommitted"));
				}
			}
			
			long total = committed + uncommitted;
			
			if (holder.storageBar != null) {
				// Committed share of the total: 30 committed and 10 uncommitted give 75.
				setProgressValue(holder.storageBar,
						(int) ((total > 0) ? ((double) committed * 100.0 / (double) total) : 0));
			}
		}
		
		// Starts as acknowledged, so the icon shows an unacknowledged form only if some red or
		// yellow alarm is unacknowledged; other statuses are ignored.
		boolean alarmsRed = false;
		boolean alarmsYellow = false;
		boolean alarmsAck = true;
		
		Element alarms = VmwareClient.getElementByPath("triggeredAlarmState", item);
		
		if (alarms != null) {
			Element[] alarmStates = VmwareClient.getChildElements(alarms, "AlarmState");
			
			if (alarmStates != null) {
				for (int i = 0; i < alarmStates.length; i++) {
					Element alarm = alarmStates[i];
					
					String status = VmwareClient.getChildText(alarm, "overallStatus");
					boolean ack = VmwareClient.getChildText(alarm, "acknowledged").equalsIgnoreCase("true");
					
					if (status != null) {
						if (status.equalsIgnoreCase("red")) {
							alarmsRed = true;
							// Red and yellow alarms both feed the one ack flag, so a red
							// acknowledged alarm with a yellow unacknowledged one still shows the
							// plain red alert.
							alarmsAck = alarmsAck && ack;
						} else if (status.equalsIgnoreCase("yellow")) {
							alarmsYellow = true;
							alarmsAck = alarmsAck && ack;
						}
					}
				}
			}
		}
		
		if (holder.alarmIcon != null) {
			// Red outranks yellow; with no red or yellow alarm the icon is removed from the
			// layout.
			if (alarmsRed) {
				holder.alarmIcon.setImageResource(
						alarmsAck ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
				holder.alarmIcon.setVisibility(View.VISIBLE);
			} else if (alarmsYellow) {
				holder.alarmIcon.setImageResource(
						alarmsAck ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
				holder.alarmIcon.setVisibility(View.VISIBLE);
			} else {
				holder.alarmIcon.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Reloads one VM's properties off the main thread, as when a detail screen returns.
	 */
	public void refreshVm(final String itemId) {
		AppUtils.runInBackground(new RefreshVmTask(this, itemId));
	}
	
	public void setStatusTitle(final String text) {
		AppUtils.runOnMainThread(new StatusUpdateTask(this, text));
    }
	
	@Override
	public void loadVms() {
		try {
			if (vmListIds != null) {
				vmElements = new Element[vmListIds.length];
				this.loadingInProgress = true;
				
				// Stops early when running goes false; the ids left unfetched stay null in
				// vmElements.
				for (int i = 0; i < vmListIds.length && running; i++) {
					setStatusTitle("Virtual Machines - Loading " + (i + 1) + "/" + vmListIds.length);
					
					Element result = vmwareClient.retrieveProperties(vmListIds[i], false);
					vmElements[i] = VmwareClient.getChildElement(result, "returnval");
					
					sortVms();
					refreshList();
					// Called on every pass, so the progress indicator is hidden as soon as the
					// first item is shown.
					hideProgress();
				}
				
				this.loadingInProgress = false;
				// If the loop stopped because running went false, onStart reloads the list later.
				needsRefresh = !running;
			} else {
				if (isTreeMode)  {
					// In tree mode a property collector is created for the folder and destroyed in
					// the finally block, even if retrieval throws.
					String propertyCollector = vmwareClient.createPropertyCollector("Folder", parentFolder);
					
					try {
						vmElements = vmwareClient.retrieveFolderContents(parentFolder, propertyCollector);
					} finally {
						vmwareClient.destroyPropertyCollector(propertyCollector);
					}
				}	else {
					vmElements = vmwareClient.retrieveFolderContents(parentFolder, null);
				}
			}
			
			sortVms();
			refreshList();
			
			hideProgress();
			
			setStatusTitle("Virtual Machines");
		} catch (VmwareException e) {
			// A failure part-way through id loading marks the list for reload; folder-mode
			// failures only show the error.
			if (this.loadingInProgress) {
				this.loadingInProgress = false;
				needsRefresh = true;
			}
			showError(e.getMessage());
			return;
		}
	}
	
	/**
	 * Posts the adapter update to the main thread, so this can be called from background loading.
	 */
	public void refreshList() {
		AppUtils.runOnMainThread(new ListRefreshTask(this));
    }
	
	/**
	 * Sorts vmElements in place with VmComparator; a null array is left alone.
	 */
	public void sortVms() {
		if (vmElements != null) {
			Arrays.sort(vmElements, new VmComparator(this));
        }
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent extras) {
		super.onActivityResult(requestCode, resultCode, extras);
		
		// A result code of 1 with a "vmID" extra refreshes only that VM, not the whole list.
		if (resultCode == 1 && extras != null) {
			if (extras.hasExtra("vmID")) {
				refreshVm(extras.getStringExtra("vmID"));
			}
		}
	}
	
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        pendingRequestCode = -1;
        
        setContentView(R.layout.activity_virtualmachines);
               
        setupActionBar();
        
        Intent xtras = getIntent();
        vmwareClient = (VmwareClient) xtras.getSerializableExtra("vmware");
        
        // The folder id and tree mode are read before loading, because loadVms uses both when no
        // id list is given.
        parentFolder = (String) xtras.getSerializableExtra("parentFolder");
        
        Boolean treeMode = (Boolean) xtras.getSerializableExtra("isTreeMode");
        isTreeMode = treeMode != null && treeMode.booleanValue();
        
        String folderName = (String) xtras.getSerializableExtra("parentFolderName");
        if (folderName != null)
        	(this).setTitle(folderName);
        
        final ListView vmListView = (ListView) findViewById(R.id.listHostVirtualMachines);
        
        vmListIds = (String[]) xtras.getSerializableExtra("vmlist");

        listView = (ListView) findViewById(R.id.listHostVirtualMachines);
        listView.setOnItemClickListener(new ItemClickListener(this));
        adapter = new VirtualMachinesAdapter(this);
        listView.setAdapter(adapter);
        
        // Must exist before the background load starts, because updateRow reads it for every
        // powered-on row.
        thumbnailPaths = new HashMap<String, String>();
        
        vmIds = new ArrayList<String>();
        
        showProgress("Loading...", true);
        AppUtils.runInBackground(new InitialLoadTask(this));
    }
    
    @Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.vmware_list_search, menu);
		
		MenuItem searchItem = menu.findItem(R.id.search);
		// The search view's query listener passes the typed text to SearchQueryListener.
		searchView = (SearchView) searchItem.getActionView();
		
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchableInfo searchableInfo = searchManager.getSearchableInfo(getComponentName());
		searchView.setSearchableInfo(searchableInfo);
		
		SearchView.OnQueryTextListener queryTextListener = new SearchQueryListener(this);
		searchView.setOnQueryTextListener(queryTextListener);
		
		return true;
	}
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	switch (item.getItemId()) {
    		case R.id.refresh:
    			// Shows progress on the main thread first, then reloads everything in the
    			// background.
    			showProgress("Loading...", true);
    			AppUtils.runInBackground(new RefreshMenuTask(this));
    			return true;
    		case android.R.id.home:
            	finish();
            	return true;
    	}
    	
        return super.onOptionsItemSelected(item);
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Resume loading if it was interrupted before finishing
    	if (needsRefresh) {
    		AppUtils.runInBackground(new ReloadTask(this));
    	}
    }
}
