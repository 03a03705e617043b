/*
 * Lets the user pick a migration target for a virtual machine by walking down a VMware inventory
 * one level per tap: datacenter, then cluster or compute resource, then host, then datastore. Each
 * tap runs loadChildren on a background thread. It fetches the next level and swaps it into the
 * shared computeResources list on the UI thread, while a single loading row is shown. The resource
 * pool and host chosen on the way are kept in AtomicReferences shared with VirtualMachineActivity.
 * Tapping a datastore asks for confirmation and then calls relocateVm with those saved values.
 */
package net.garnelia.vmware;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.garnelia.R;
import net.garnelia.utils.ITmanUtils;
import net.garnelia.utils.RecyclerViewHolder;

import org.jdom2.Element;

class MigrationTargetAdapter extends RecyclerView.Adapter<RecyclerViewHolder> {
    final VirtualMachineActivity owner;
    /**
     * The list the rows are drawn from. Each level is cleared and refilled in place, so it must be
     * a mutable list; a fixed-size Arrays.asList view would throw on clear().
     */
    final List computeResources;
    /**
     * resourcePool and host start as "" in runMigrationLookup. They are set at the cluster or host
     * level and only read when the migration starts, so a pool set at the cluster level carries
     * through to the host and datastore levels.
     */
    final AtomicReference resourcePool;
    final AtomicReference host;
    /**
     * Holds the chooser AlertDialog. showHostChooser fills it on the UI thread after this adapter
     * is built, so it is read only at migration time, never in the constructor.
     */
    final AtomicReference dialog;

    /**
     * While true the adapter reports one row of view type 1 and binds nothing. It is only written
     * inside the runnable posted by setLoading.
     */
    private boolean loading = false;

    public MigrationTargetAdapter(VirtualMachineActivity owner, List computeResources, AtomicReference resourcePool, AtomicReference host, AtomicReference dialog) {
        this.owner = owner;
        this.computeResources = computeResources;
        this.resourcePool = resourcePool;
        this.host = host;
        this.dialog = dialog;
    }

    private void confirmMigration(AtomicReference dialog, List computeResources, int position, AtomicReference host, AtomicReference resourcePool) {
        // The confirm dialog reaches this method through the runnable that loadChildren posts to
        // the UI thread, so it is built on that thread.
        owner.confirm("Are you sure you want to move this virtual machine to this host and datastore?",() -> startMigration(dialog,computeResources,position,host,resourcePool));
    }

    private void startMigration(AtomicReference dialog, List computeResources, int position, AtomicReference host, AtomicReference resourcePool) {
        ITmanUtils.runInBackground(() -> performMigration(dialog,computeResources,position,host,resourcePool));
    }

    private void performMigration(AtomicReference dialog, List computeResources, int position, AtomicReference host, AtomicReference resourcePool) {
        // While this flag is true, updateUI leaves the "Migrating..." status visible instead of
        // hiding it.
        owner.currentlyMigrating=true;
        owner.showStatus("Migrating...");
        ((AlertDialog)dialog.get()).dismiss();
        try {
            // The datastore row's "obj" value is its managed object id, which is passed as the
            // target datastore.
            Element datastore = VMwareAPI.elementForName((Element)computeResources.get(position), "obj");
            owner.vmware.relocateVm(owner.vmID, datastore.getValue(), (String)host.get(), (String)resourcePool.get());
            owner.showMessage("Migration started.");
        } catch (VMwareException e) {
            owner.showMessage("Error migrating vm: " + e);
        }
        // Reached after a successful start and after a caught VMwareException, so the status gate
        // in updateUI is lifted in both cases.
        owner.currentlyMigrating=false;
    }

    private void setLoading(boolean loading) {
        // Posting both the flag and the notify means that, from a background thread, calls run on
        // the UI thread in posting order. The list swap posted between setLoading(true) and
        // setLoading(false) is therefore applied before the final notifyDataSetChanged redraws the
        // rows.
        owner.runOnUiThread(() -> {
            this.loading = loading;
            notifyDataSetChanged();
        });
    }

    /**
     * Runs on a background thread and descends one level, chosen by the tapped row's type. For
     * example, tapping a datacenter reads its hostFolder, retrieves that folder, takes its
     * childEntity children and shows them as compute resources. Tapping a cluster in that list
     * then shows its hosts.
     */
    private void loadChildren(String resourceType,List computeResources, int position, AtomicReference resourcePool, AtomicReference host,AtomicReference dialog) {
        try {
            switch (resourceType) {
                case "Datacenter":
                    setLoading(true);
                    Element hostFolder = VMwareAPI.propSetValue("hostFolder", (Element) computeResources.get(position));
                    Element folder = owner.vmware.retrieveFolder(hostFolder.getValue());

                    Element childEntity = VMwareAPI.propSetValue("childEntity", folder);
                    List list = childEntity.getChildren();
                    if (!list.isEmpty()) {
                        List computeList = Arrays.asList(owner.vmware.retrieveComputeResources(list));
                        owner.runOnUiThread(() -> {
                            computeResources.clear();
                            computeResources.addAll(computeList);
                        });
                    } else {
                        owner.showMessage("There are no resources in this datacenter");
                    }
                    break;
                case "ClusterComputeResource":
                    // The cluster's resource pool is saved before its hosts are listed, because
                    // host rows carry no pool of their own.
                    resourcePool.set(VMwareAPI.propSetValue("resourcePool", (Element) computeResources.get(position)).getValue());

                    Element hosts = VMwareAPI.propSetValue("host", (Element) computeResources.get(position));
                    list = hosts.getChildren();
                    if (!list.isEmpty()) {
                        setLoading(true);
                        Element[] response = owner.vmware.retrieveHosts(list);
                        owner.runOnUiThread(() -> {
                            computeResources.clear();
                            computeResources.addAll(Arrays.asList(response));
                        });
                    } else {
                        owner.showMessage("There are no resources in this cluster");
                    }
                    break;
                case "HostSystem":
                case "ComputeResource":
                    String hostId;
                    // A HostSystem row is itself the host, so its "obj" id is used. A
                    // ComputeResource row takes its resource pool and the first child of its host
                    // property. An empty host list makes get(0) throw, and the catch below reports
                    // it as a loading error.
                    if (resourceType.equals("HostSystem")) {
                        hostId = VMwareAPI.elementForName((Element) computeResources.get(position), "obj").getValue();
                    } else {
                        resourcePool.set(VMwareAPI.propSetValue("resourcePool", (Element) computeResources.get(position)).getValue());

                        Element resultHostId = VMwareAPI.propSetValue("host", (Element) computeResources.get(position));
                        resultHostId = resultHostId.getChildren().get(0);
                        hostId = resultHostId.getValue();
                    }
                    host.set(hostId);

                    // The datastores listed are the ones in the tapped row's own datastore
                    // property. An empty list keeps the current level and shows a message.
                    Element datastore = VMwareAPI.propSetValue("datastore", (Element) computeResources.get(position));
                    list = datastore.getChildren();
                    if (!list.isEmpty()) {
                        setLoading(true);
                        Element[] elements = owner.vmware.retrieveDatastores(list);

                        owner.runOnUiThread(() -> {
                            computeResources.clear();
                            computeResources.addAll(Arrays.asList(elements));
                        });
                    } else {
                        owner.showMessage("There are no datastores on this host");
                    }
                    break;
                case "Datastore":
                    // A datastore is the last level, so no children are loaded. Instead the
                    // confirmation is posted to the UI thread because it opens a dialog.
                    owner.runOnUiThread(() -> confirmMigration(dialog,computeResources,position,host,resourcePool));
                    break;
                default:
                    break;
            }
            // Always clears the loading row, also for levels that made no server call. An
            // exception skips this line and clears it in the catch instead.
            setLoading(false);
        } catch(Exception e) {
            // Also clears the loading row when the failure came after setLoading(true), so the
            // list does not stay on the spinner.
            setLoading(false);
            owner.showMessage("Error loading: " + e);
        }
    }

    private void onItemClicked(String resourceType,List computeResources, int position, AtomicReference resourcePool, AtomicReference host,AtomicReference dialog, View v) {
        // The fetch makes server calls, so it runs off the UI thread. The click listener only
        // schedules it.
        ITmanUtils.runInBackground(() -> loadChildren(resourceType,computeResources,position,resourcePool,host,dialog));
    }

    @Override
    public int getItemCount() {
        // The loading state replaces every row with one spinner row, whatever the list holds.
        return loading ? 1 : computeResources.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 selects row_loading and type 2 selects row_one_line in onCreateViewHolder.
        return loading ? 1 : 2;
    }

    @Override
    public void onBindViewHolder(RecyclerViewHolder holder, int pos) {
        if (loading) return;
        Element resource = (Element)computeResources.get(pos);
        Element container = VMwareAPI.elementForName(resource, "obj");
        // The "type" attribute of the row's "obj" element picks the icon here. The same value is
        // passed to loadChildren to choose the next level.
        String resourceType = container.getAttributeValue("type");

        switch (resourceType) {
            case "ClusterComputeResource":
                ((ImageView)holder.itemView.findViewById(R.id.imageView)).setImageResource(R.drawable.vmware_host_cluster);
                break;
            case "Datacenter":
                ((ImageView)holder.itemView.findViewById(R.id.imageView)).setImageResource(R.drawable.vmware_datacenters);
                break;
            case "Datastore":
                ((ImageView)holder.itemView.findViewById(R.id.imageView)).setImageResource(R.drawable.vmware_datastores);
                break;
            default:
                ((ImageView)holder.itemView.findViewById(R.id.imageView)).setImageResource(R.drawable.vmware_host);
        }
        ((TextView)holder.itemView.findViewById(R.id.textView)).setText(VMwareAPI.propSetValue("name", resource).getValue());

        // The listener captures this row's type and position. loadChildren reads computeResources
        // at that index when the tap is handled.
        holder.itemView.setOnClickListener((v) -> onItemClicked(resourceType, computeResources, pos, resourcePool, host, dialog,v));
    }

    @Override
    public RecyclerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == 1) {
            view = owner.getLayoutInflater().inflate(R.layout.row_loading,parent,false);
        } else {
            view = owner.getLayoutInflater().inflate(R.layout.row_one_line, parent, false);
        }
        return new RecyclerViewHolder(view);
    }
}
