/*
 * Shows a searchable list of VMware inventory objects, virtual machines and folders, with usage
 * bars, alarm icons and console screenshots for each VM row. refresh runs in the background and
 * fills vms in one of three ways: one VM at a time from an id list passed in the intent, through a
 * temporary container view in tree mode, or with one folder call. It then sorts vms and calls
 * notifyAdapter, whose filter builds listedVMs, the only list the adapter and click handler read.
 * Tapping a folder opens a nested instance of this activity; tapping a VM opens
 * VirtualMachineActivity and hands launchActivity a callback that reloads that single VM.
 * Screenshots are fetched on worker threads and shared through a cache map and an id list, both
 * locked on the map.
 */
package net.garnelia.vmware;

import android.app.Activity;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;

import org.jdom2.Element;

/**
 * vmware, running and refreshTimeInMS are inherited, not declared in this class.
 */
public class VirtualMachinesActivity extends BaseVMwareActivity {

    /**
     * Holds the views of one row so getView can reuse a recycled row. Folder rows fill only name,
     * so the other view fields stay null there, which is why populateVMrow checks them for null.
     * objType records which layout the row was built from.
     */
    public static class VMViewHolder {
        TextView name;
        ImageView stateImage;
        ImageView imageAlarms;
        ImageView screenImage;
        ProgressBar progressCPU, progressMem, progressStorage;
        String objType;
    }

    /**
     * Ids from the intent's vmlist extra. When non-null, refresh loads each VM on its own;
     * otherwise it lists the contents of parentFolder.
     */
    private String[] vmIDs = new String[]{};
    /**
     * Sorted result of the last load. During a per-id load the unloaded slots are null, and the
     * comparator keeps them at the end.
     */
    private Element[] vms = new Element[]{};
    /**
     * The subset of vms that matches the current search. Only the filter's publishResults replaces
     * it.
     */
    private List<Element> listedVMs = new ArrayList<>();
    private String parentFolder = null;
    private boolean isTreeMode = false;
    private VirtualMachineListAdapter adapter;
    private SearchView searchView;
    /**
     * True while refresh loads ids one by one; populateVMrow starts no screenshot fetch during
     * that time.
     */
    private boolean loadingVMlist = false;
    /**
     * Set when the per-id loop stopped because running went false, so that onStart restarts
     * refresh.
     */
    private boolean loadingInterupted = false;

    /**
     * Maps a VM id to the path of its screenshot file in the cache directory. cachedScreenshotIds
     * holds the same ids in insertion order, so the oldest can be evicted once 25 are stored. Both
     * are only touched while the map's lock is held.
     */
    private HashMap<String, String> cachedScreenshots;
    private ArrayList<String> cachedScreenshotIds;
    private static final int MAX_SCREENSHOTS_CACHED = 25;

    /**
     * Fills a VM row from its property set. Each percentage is usage over the maximum times 100,
     * truncated: overallCpuUsage 750 with maxCpuUsage 2000 gives 37. A missing or zero maximum
     * shows 0.
     */
    private void populateVMrow(Context context, Element vmElement, String vmID, VMViewHolder holder) {
        float maxMem = (VMwareAPI.propSetValue("runtime.maxMemoryUsage", vmElement) != null ? Float.parseFloat(VMwareAPI.propSetValue("runtime.maxMemoryUsage", vmElement).getText()) : 0);
        float maxCPU = (VMwareAPI.propSetValue("runtime.maxCpuUsage", vmElement) != null ? Float.parseFloat(VMwareAPI.propSetValue("runtime.maxCpuUsage", vmElement).getText()) : 0);

        Element vmQuickStats = VMwareAPI.elementForName(VMwareAPI.propSetValue("summary", vmElement), "quickStats");
        String valueStr = VMwareAPI.valueForName(vmQuickStats, "overallCpuUsage");
        // A quick stat that is absent or empty counts as zero usage.
        float cpuUsage = (valueStr == null || valueStr.equals("")) ? 0f : Float.parseFloat(valueStr);
        valueStr = VMwareAPI.valueForName(vmQuickStats, "guestMemoryUsage");
        float memUsage = (valueStr == null || valueStr.equals("")) ? 0f : Float.parseFloat(valueStr);

        if (holder.progressCPU != null) updateProgressBar(holder.progressCPU, (maxCPU > 0f ? (int) (100 * cpuUsage / maxCPU) : 0));
        if (holder.progressMem != null) updateProgressBar(holder.progressMem, (maxMem > 0f ? (int) (100 * memUsage / maxMem) : 0));

        // The screenshot, state and storage views are only set when the row has a state icon, and
        // screenImage is then assumed to exist as well. The power-off placeholder goes in first
        // and stays unless the VM is powered on and an image arrives.
        if (holder.stateImage != null) {
            holder.screenImage.setImageResource(R.drawable.vmware_vmpoweroffscreen);
            // The VM id in the tag lets a late screenshot check that this view still shows the
            // same VM before drawing.
            holder.screenImage.setTag(vmID);

            String powerState = VMwareAPI.propSetValue("runtime.powerState", vmElement).getText();
            if (powerState.equals("poweredOn")) {
                holder.stateImage.setImageResource(R.drawable.vmware_start);
                boolean setImage = false;
                String imagePath;
                // The path is read under the lock. The file is then checked on disk because files
                // in the cache directory can be gone.
                synchronized (cachedScreenshots) { imagePath = cachedScreenshots.get(vmID); }
                if (imagePath != null && (new File(imagePath)).exists()) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                    // The bitmap is decoded on the calling thread; only setImageBitmap is posted
                    // to the UI thread.
                    final Bitmap image = BitmapFactory.decodeFile(imagePath, options);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            holder.screenImage.setImageBitmap(image);
                        }
                    });
                    setImage = true;
                }

                // Without the loadingVMlist check, every per-VM notifyAdapter during refresh would
                // rebind rows and start another fetch for each powered-on VM.
                if (!setImage && !loadingVMlist) {
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                // A fetch that starts after the activity stopped running does
                                // nothing.
                                if (!running) return;
                                final Bitmap screenshot = vmware.createScreenshot(vmID, 8);
                                if (screenshot != null) {
                                    File cacheDir = context.getCacheDir();
                                    // Each fetch writes a new, uniquely named temp file whose name
                                    // begins with the VM id.
                                    File tmpFile = File.createTempFile("garnelia_" + vmID, ".png", cacheDir);
                                    try {
                                        FileOutputStream out = new FileOutputStream(tmpFile);
                                        try { screenshot.compress(Bitmap.CompressFormat.PNG, 90, out); }
                                        finally { out.close(); }

                                        // Evict the oldest cached screenshot when the cache is full
                                        synchronized (cachedScreenshots) {
                                        // With 25 entries stored, the oldest id's file is deleted
                                        // and its list and map entries removed, which leaves 24.
                                        // Adding this VM brings the count back to 25.
                                        if (cachedScreenshotIds.size() >= MAX_SCREENSHOTS_CACHED) {
                                            String id = cachedScreenshotIds.get(0);
                                            String oldFilePath = cachedScreenshots.get(id);
                                            if (oldFilePath != null) {
                                                File oldFile = new File(oldFilePath);
                                                if (oldFile.exists()) oldFile.delete();
                                            }
                                            cachedScreenshotIds.remove(0);
                                            cachedScreenshots.remove(id);
                                        }
                                        cachedScreenshotIds.add(vmID);
                                        cachedScreenshots.put(vmID, tmpFile.getPath());
                                        }
                                    }
                                    catch (Exception e) { Log.e("Vmware", Log.getStackTraceString(e)); }
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            // Skips the draw if the view was recycled for another
                                            // VM while the fetch ran.
                                            if (vmID.equals(holder.screenImage.getTag())) holder.screenImage.setImageBitmap(screenshot);
                                        }
                                    });
                                }
                            }
                            catch (Exception ignored) {}
                        }
                    }).start();
                }
            }
            else if (powerState.equals("poweredOff")) holder.stateImage.setImageResource(R.drawable.vmware_stop);
            else if (powerState.equals("suspended")) holder.stateImage.setImageResource(R.drawable.vmware_suspend);

            // Storage use is committed bytes over committed plus uncommitted bytes, summed across
            // all datastores.
            long storageUsed = 0L, storageFree = 0L, storageTotal;
            Element vmStorage = VMwareAPI.propSetValue("storage", vmElement);
            Element[] datastores = VMwareAPI.elementsForName(vmStorage, "perDatastoreUsage");
            if (datastores != null) {
                for (int i = 0; i < datastores.length; ++i) {
                    Element perDatastoreUsage = datastores[i];
                    String committed = VMwareAPI.valueForName(perDatastoreUsage, "committed");
                    String uncommitted = VMwareAPI.valueForName(perDatastoreUsage, "uncommitted");
                    // Each perDatastoreUsage entry must carry numeric committed and uncommitted
                    // values; Long.parseLong throws on a missing one, and the exception leaves
                    // populateVMrow.
                    storageUsed += Long.parseLong(committed);
                    storageFree += Long.parseLong(uncommitted);
                }
            }

            storageTotal = storageUsed + storageFree;
            // 30 GB committed and 70 GB uncommitted give 30. The math is done in double, and a
            // zero total shows 0.
            if (holder.progressStorage != null) updateProgressBar(holder.progressStorage, (storageTotal > 0 ? (int)(100d * storageUsed / storageTotal) : 0));
        }

        // Red outranks yellow, and other statuses are ignored. The acknowledged icon shows only if
        // every red or yellow alarm is acknowledged: one acknowledged red plus one unacknowledged
        // yellow gives the plain red alert.
        boolean showRed = false, showYellow = false, ack = true;
        Element triggeredAlarms = VMwareAPI.propSetValue("triggeredAlarmState", vmElement);
        Element[] alarmArray;
        if (triggeredAlarms != null && (alarmArray = VMwareAPI.elementsForName(triggeredAlarms, "AlarmState")) != null) {
            for (int k = 0; k < alarmArray.length; ++k) {
                Element alarmState = alarmArray[k];
                String status = VMwareAPI.valueForName(alarmState, "overallStatus");
                // Every AlarmState must have an acknowledged value, because it is read before the
                // status is checked.
                boolean isAck = VMwareAPI.valueForName(alarmState, "acknowledged").equalsIgnoreCase("true");
                if (status != null) {
                    if (status.equalsIgnoreCase("red")) {
                        showRed = true;
                        ack = (ack && isAck);
                    }
                    else if (status.equalsIgnoreCase("yellow")) {
                        showYellow = true;
                        ack = (ack && isAck);
                    }
                }
            }
        }

        if (holder.imageAlarms != null) {
            if (showRed) {
                holder.imageAlarms.setImageResource(ack ? R.drawable.vmware_alert_ack : R.drawable.vmware_alert);
                holder.imageAlarms.setVisibility(View.VISIBLE);
            }
            else if (showYellow) {
                holder.imageAlarms.setImageResource(ack ? R.drawable.vmware_warning_ack : R.drawable.vmware_warning);
                holder.imageAlarms.setVisibility(View.VISIBLE);
            }
            else holder.imageAlarms.setVisibility(View.GONE);
        }
    }

    /**
     * This re-runs the current search filter on the UI thread; the filter's result is what updates
     * listedVMs. Before the options menu has made searchView, the filter runs with no query.
     */
    public void notifyAdapter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Filter.filter runs performFiltering on a background thread and posts
                    // publishResults back to this UI thread, so listedVMs is replaced there.
                    if (adapter != null && adapter.getFilter() != null)
                        adapter.getFilter().filter(searchView != null && searchView.getQuery() != null ? searchView.getQuery() : "");
                }
                catch (Exception e) { Log.e("Vmware", Log.getStackTraceString(e)); }
            }
        });
    }

    /**
     * Adapter over listedVMs rather than vms. getFilter builds a new Filter on every call, so it
     * never returns null.
     */
    public class VirtualMachineListAdapter extends BaseAdapter implements Filterable {
        private final Context context;
        public VirtualMachineListAdapter(Context context) { this.context = context; }
        /**
         * The item id is simply the position.
         */
        public int getCount()        { return (listedVMs == null ? 0 : listedVMs.size()); }
        public Object getItem(int i) { return listedVMs.get(i); }
        public long getItemId(int i) { return i; }

        public Filter getFilter()
        {
            return new Filter() {
                @Override
                public FilterResults performFiltering(CharSequence charSequence) {
                    FilterResults filterResults = new FilterResults();
                    List<Element> tempList=new ArrayList<>();

                    List<Element> filteredList = tempList;
                    if (vms != null) {
                        // An empty query lists every slot of vms, nulls included, as a fixed-size
                        // list backed by that array. Any other query keeps only non-null VMs whose
                        // name contains it, ignoring case: "web" matches "WebServer01".
                        if ("".equals(charSequence.toString())) filteredList = Arrays.asList(vms);
                        else {
                            String str = charSequence.toString().toLowerCase();
                            for (int i = 0; i < vms.length; ++i) {
                                Element vmElement = vms[i];
                                if (vmElement != null && VMwareAPI.propSetValue("name", vmElement).getText().toLowerCase().contains(str))
                                    tempList.add(vmElement);
                            }
                        }
                    }
                    filterResults.count = filteredList.size();
                    filterResults.values = filteredList;
                    return filterResults;
                }

                @Override
                public void publishResults(CharSequence charSequence, final FilterResults filterResults) {
                    // Swapping in the new list and then calling notifyDataSetChanged makes the
                    // ListView redraw from the new subset.
                    listedVMs = (List<Element>)filterResults.values;
                    notifyDataSetChanged();
                }
            };
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            VMViewHolder holder = null;
            View rowView = null;

            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (listedVMs == null || listedVMs.size() < position) return null;
            Element vmElement = listedVMs.get(position);
            // A null entry is a VM whose retrieval has not finished; it gets a new VM row reading
            // "Loading...", since a recycled view would still show another VM.
            if (vmElement == null) {
                rowView = inflater.inflate(R.layout.row_vm, parent, false);

                holder = new VMViewHolder();
                holder.name = (TextView)rowView.findViewById(R.id.textVMRowName);
                holder.stateImage = (ImageView)rowView.findViewById(R.id.imageVMRowStatus);
                holder.screenImage = (ImageView)rowView.findViewById(R.id.imageView);
                holder.progressCPU = (ProgressBar)rowView.findViewById(R.id.progressCPU);
                holder.progressMem = (ProgressBar)rowView.findViewById(R.id.progressMem);
                holder.progressStorage = (ProgressBar)rowView.findViewById(R.id.progressStorage);
                holder.imageAlarms = (ImageView)rowView.findViewById(R.id.imageAlarms);
                holder.name.setText("Loading...");
                rowView.setTag(holder);
                holder.objType = "VirtualMachine";
                return rowView;
            }

            // The type attribute of the obj child tells a Folder from a VM, and its text is the
            // object id.
            Element objElement = vmElement.getChild("obj", vmElement.getNamespace());
            String objType = objElement.getAttributeValue("type");
            String vmID = objElement.getText();
            boolean isFolder = "Folder".equals(objType);
            // A recycled row is reused only if it was built for the same object type, since
            // folders and VMs use different layouts. Loading rows are tagged VirtualMachine, so a
            // real VM can reuse them.
            if (convertView != null && ((VMViewHolder)convertView.getTag()).objType.equals(objType)) {
                holder = (VMViewHolder)convertView.getTag();
                rowView = convertView;
            }
            else {
                if (isFolder) {
                    rowView = inflater.inflate(R.layout.row_vmware_folder, parent, false);
                    holder = new VMViewHolder();
                    holder.name = (TextView) rowView.findViewById(R.id.textRowTitle);
                }
                else {
                    rowView = inflater.inflate(R.layout.row_vm, parent, false);
                    holder = new VMViewHolder();
                    holder.name = (TextView) rowView.findViewById(R.id.textVMRowName);
                    holder.stateImage = (ImageView) rowView.findViewById(R.id.imageVMRowStatus);
                    holder.screenImage = (ImageView) rowView.findViewById(R.id.imageView);
                    holder.progressCPU = (ProgressBar) rowView.findViewById(R.id.progressCPU);
                    holder.progressMem = (ProgressBar) rowView.findViewById(R.id.progressMem);
                    holder.progressStorage = (ProgressBar) rowView.findViewById(R.id.progressStorage);
                    holder.imageAlarms = (ImageView) rowView.findViewById(R.id.imageAlarms);
                }
                rowView.setTag(holder);
            }
            holder.objType = objType;

            if (holder.name != null && VMwareAPI.propSetValue("name", vmElement) != null) holder.name.setText(VMwareAPI.propSetValue("name", vmElement).getText());
            if (!isFolder) {
                // Folder rows show only their name.
                populateVMrow(context, vmElement, vmID, holder);
            }
            return rowView;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        refreshTimeInMS = -1;
        setContentView(R.layout.activity_listview);
        setupActionBar();

        Intent intent = getIntent();
        vmware = (VMwareAPI)intent.getSerializableExtra("vmware");
        parentFolder = (String)intent.getSerializableExtra("parentFolder");
        Boolean bTreeMode = (Boolean)intent.getSerializableExtra("isTreeMode");
        // A missing isTreeMode extra means false.
        isTreeMode = (bTreeMode != null && bTreeMode);
        String parentFolderName = (String)intent.getSerializableExtra("parentFolderName");
        if (parentFolderName != null) setTitle(parentFolderName);
        // When vmlist is present, refresh loads the VMs by id and ignores parentFolder and
        // isTreeMode.
        vmIDs = (String[])intent.getSerializableExtra("vmlist");

        ListView vmListView = (ListView) findViewById(R.id.listView);
        vmListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the filtered listedVMs, not vms. A null entry that is still
                // loading ignores the tap.
                final Element vmElement = listedVMs.get(position);
                if (vmElement == null) return;

                Element objElement = vmElement.getChild("obj", vmElement.getNamespace());
                boolean isFolder = "Folder".equals(objElement.getAttributeValue("type"));
                Intent intent = null;
                // A folder opens another instance of this activity in tree mode, rooted at that
                // folder and titled with its name.
                if (isFolder) {
                    String folderID = objElement.getText();
                    intent = new Intent(VirtualMachinesActivity.this, VirtualMachinesActivity.class);
                    intent.putExtra("vmware", vmware);
                    intent.putExtra("isTreeMode", true);
                    intent.putExtra("parentFolder", folderID);
                    intent.putExtra("parentFolderName", VMwareAPI.propSetValue("name", vmElement).getText());
                }
                else {
                    intent = new Intent(VirtualMachinesActivity.this, VirtualMachineActivity.class);
                    intent.putExtra("vmware", vmware);
                    intent.putExtra("vm", vmElement);
                }

                launchActivity(intent, Activity.RESULT_OK, new Runnable(){
                    @Override
                    public void run() {
                        // Only VMs are reloaded by the callback; it refetches that one VM by the
                        // id in its obj value.
                        if (!isFolder) {
                            String vmID = VMwareAPI.valueForName(vmElement, "obj");
                            reloadVM(vmID);
                        }
                    }
                });
            }
        });

        adapter = new VirtualMachineListAdapter(this);
        vmListView.setAdapter(adapter);

        // Created before the background load starts, so rows built by that load can use the cache.
        cachedScreenshots = new HashMap<>();
        cachedScreenshotIds = new ArrayList<>();

        showStatus(getString(R.string.loading), true);
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.vmware_list_search, menu);

        MenuItem searchItem = menu.findItem(R.id.search);
        searchView = (SearchView) searchItem.getActionView();

        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
        SearchableInfo info = searchManager.getSearchableInfo(getComponentName());
        searchView.setSearchableInfo(info);

        // Both typing and submitting filter at once. Returning false leaves SearchView its default
        // handling.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                adapter.getFilter().filter(newText);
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

    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Home closes this screen. Refresh reloads the whole list in the background and shows
            // the loading status.
            case android.R.id.home: finish(); return true;
            case R.id.refresh:
                showStatus(getString(R.string.loading), true);
                ITmanUtils.runInBackground(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Restarts the load only when an earlier per-id load was cut short.
        if (loadingInterupted) ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
    }

    /**
     * Runs off the UI thread. A VMwareException from any step ends the activity with its message;
     * other exceptions pass through to the caller.
     */
    public void refresh() {
        try {
            if (vmIDs != null) {
                // The new array starts with every slot null. Each loaded VM fills slot i, and
                // sorting puts the non-null entries first, so with 3 ids, after the second load
                // slots 0–1 hold sorted VMs and slot 2 is null. Rows appear as each VM arrives,
                // and the rest show Loading.
                vms = new Element[vmIDs.length];
                loadingVMlist = true;
                for (int i = 0; i < vmIDs.length && running; ++i) {
                    // The title shows progress such as "Loading 2/5".
                    updateTitle("Virtual Machines - Loading " + (i + 1) + "/" + vmIDs.length);
                    Element vmReturnVal = vmware.retrieveVirtualMachine(vmIDs[i], false);
                    vms[i] = VMwareAPI.elementForName(vmReturnVal, "returnval");
                    sortVMs();
                    notifyAdapter();
                    hideStatus();
                }
                loadingVMlist = false;
                // Records whether running was false when the loop ended, meaning the list may be
                // incomplete.
                loadingInterupted = !running;
            }
            else if (isTreeMode) {
                // Tree mode retrieves through a temporary container view that is destroyed right
                // after the call, even a failed one.
                String containerViewID = vmware.createContainerView("Folder", parentFolder);
                try {
                    vms = vmware.retrieveVirtualMachines(parentFolder, containerViewID);
                } finally {
                    // The finally block destroys the container view even when the retrieval
                    // throws.
                    vmware.destroyContainerView(containerViewID);
                }
            }
            else vms = vmware.retrieveVirtualMachines(parentFolder, null);

            sortVMs();
            notifyAdapter();
            hideStatus();
            // Only screens without a folder name get the default title back, which replaces the
            // loading progress text.
            if (getIntent().getSerializableExtra("parentFolderName") == null) updateTitle("Virtual Machines");
        }
        catch (VMwareException e) { showMessageAndFinish(e.getMessage()); }
    }

    /**
     * Refetches one VM in the background, puts it in the slot with the matching obj id and re-runs
     * the filter. The list is not re-sorted, so a renamed VM keeps its place until the next sort.
     * Any failure leaves the list as it was.
     */
    public void reloadVM(final String vmID) {
        ITmanUtils.runInBackground(new Runnable() {
            @Override
            public void run() {
                try {
                    Element vmReturnVal = vmware.retrieveVirtualMachine(vmID, false);
                    for (int i = 0; i < vms.length; ++i) {
                        if (vms[i] == null) continue;
                        String id = VMwareAPI.valueForName(vms[i], "obj");
                        if (vmID.equals(id)) {
                            vms[i] = VMwareAPI.elementForName(vmReturnVal, "returnval");
                            break;
                        }
                    }
                    notifyAdapter();
                }
                catch (Exception ignored) {}
            }
        });
    }

    public void sortVMs() {
        if (vms == null) return;
        // Sorts in place: nulls last, folders before VMs, and items of the same kind by name,
        // ignoring case. [VM "b", folder "z", null, VM "A"] becomes folder z, A, b, null.
        Arrays.sort(vms, new Comparator<Element>() {
            @Override
            public int compare(Element lhs, Element rhs) {
                if (lhs == null && rhs == null) return 0;
                if (rhs == null) return -1;
                if (lhs == null) return 1;

                try {
                    boolean isFolder1 = "Folder".equals(lhs.getChild("obj", lhs.getNamespace()).getAttributeValue("type"));
                    boolean isFolder2 = "Folder".equals(rhs.getChild("obj", rhs.getNamespace()).getAttributeValue("type"));
                    if ((isFolder1 && isFolder2 || !isFolder1 && !isFolder2)) {
                        Element nameProp1 = VMwareAPI.propSetValue("name", lhs);
                        Element nameProp2 = VMwareAPI.propSetValue("name", rhs);
                        if (nameProp1 != null & nameProp2 != null) return nameProp1.getText().compareToIgnoreCase(nameProp2.getText());
                        // When either name is missing, the result is 0 only if both are missing,
                        // and 1 otherwise.
                        return (nameProp1 == nameProp2 ? 0 : 1);
                    }
                    else if (isFolder1) return -1;
                }
                catch (Exception ignored) {}
                // Reached when lhs is a VM and rhs a folder, or when reading the obj type threw.
                return 1;
            }
        });
    }

    /**
     * Posts setTitle to the UI thread, so refresh can update the title from its background thread.
     */
    public void updateTitle(String text) {
        runOnUiThread(new Runnable(){
            @Override
            public void run() {
                setTitle(text);
            }
        });
    }
}
