/*
 * Shows a pull-to-refresh list of VMware datastores, either those referenced by one host element
 * passed in the intent or every datastore the API returns. onCreate reads the API object and the
 * optional host, then wires the list and the swipe gesture to forceRefresh. refresh fetches the
 * datastores and hands the array to the adapter on the UI thread. The adapter shows one loading
 * row until an array arrives, then one usage row per datastore, and tapping a row opens
 * DatastoreActivity with that element.
 */
package net.garnelia.vmware

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import org.jdom2.Element

class DatastoresActivity : BaseVMwareActivity() {
    
    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var recyclerView: RecyclerView
    private val recyclerViewAdapter = Adapter()

    private var hostSystem: Element? = null
    /**
     * Set only when a "host" extra exists; refresh reads it only when hostSystem is non-null,
     * which is set in the same branch.
     */
    private lateinit var hostDatastores: List<Element>
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_refresh_recyclerview)
        vmware = intent.getSerializableExtra("vmware") as VMwareAPI
        
        if (intent.hasExtra("host")) {
            hostSystem  = intent.getSerializableExtra("host") as Element
            // Each child of the host's "datastore" property is a reference whose text value
            // refresh passes to retrieveDatastore.
            val datastoreElement = VMwareAPI.propSetValue("datastore", hostSystem)
            hostDatastores = datastoreElement.children
        }
        
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@DatastoresActivity)
            adapter = recyclerViewAdapter
            addItemDecoration(DividerItemDecoration(this@DatastoresActivity, DividerItemDecoration.VERTICAL))
        }
        swipeRefreshLayout = findViewById<SwipeRefreshLayout>(R.id.swipeLayout).apply {
            setOnRefreshListener { forceRefresh() }
        }

        refreshTimeInMS = 25000
    }

    override fun refresh() {
        // Skips loading entirely while another activity is the app's current one.
        if (GarneLiaApp.currentActivity != this) return
        
        try {
            var datastores: Array<Element>
            if (hostSystem != null) {
                // Makes one retrieveDatastore call per host reference, in the host's order, and
                // keeps the "returnval" element of each response.
                datastores = hostDatastores.mapIndexed { index, element ->
                    VMwareAPI.elementForName(vmware.retrieveDatastore(element.value, true), "returnval")
                }.toTypedArray()
            } else {
                datastores = vmware.retrieveDataStores()
            }
            
            // Swapped in on the UI thread, which reads the list while it lays out the rows.
            runOnUiThread {
                recyclerViewAdapter.list = datastores
                recyclerViewAdapter.notifyDataSetChanged()
                swipeRefreshLayout.setRefreshing(false)
            }
        } catch (e: Exception) {
            Log.e("Vmware", Log.getStackTraceString(e))
            // An exception from either fetch path ends the activity rather than leaving stale
            // rows.
            showMessageAndFinish("Failed to load datastores: "+e)
        }
    }

    // Adapter
    class ViewHolder(itemView: View): RecyclerView.ViewHolder(itemView) {}
    inner class Adapter: RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val LOADING = 1

        var list: Array<Element>? = null

        override fun getItemCount(): Int {
            // A null array counts as one row so the loading row can show; an empty array gives no
            // rows at all.
            return list?.size ?: 1
        }

        /**
         * The type depends on the array's state, not the position, so every row is either loading
         * or a datastore row.
         */
        override fun getItemViewType(position: Int): Int {
            return if (list == null) {
                LOADING
            } else {
                LOADING + 1
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            if (viewType == LOADING) {
                val layout = layoutInflater.inflate(R.layout.row_loading, parent, false)
                return ViewHolder(layout)
            } else  {
                val layout = layoutInflater.inflate(R.layout.row_vmware_datastore, parent, false)
                return ViewHolder(layout)
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val list = list ?: return
            val datastore = list[position] ?: return

            // Free space and capacity from the datastore summary
            val summary = VMwareAPI.propSetValue("summary", datastore)
            // A missing freeSpace counts as 0 and a missing capacity as 1, so a summary without
            // values reads as 1 byte used of 1.
            val free = VMwareAPI.valueForName(summary, "freeSpace")?.toLong() ?: 0
            val capacity = VMwareAPI.valueForName(summary, "capacity")?.toLong() ?: 1
            val used = capacity - free

            holder.itemView.findViewById<TextView>(R.id.textName).text = VMwareAPI.propSetValue("name", datastore).value
            holder.itemView.findViewById<TextView>(R.id.textStorage).text = "Used: "+ITmanUtils.formatMem(used, 3)+"/"+ITmanUtils.formatMem(capacity, 3)

            // Long integer division truncates the percentage, e.g. 999 used of 1000 gives 99; a
            // capacity below 1 divides by 1 instead.
            holder.itemView.findViewById<ProgressBar>(R.id.progressBar).progress = ((used * 100) / if (capacity >=1) capacity else 1).toInt()
            // Formats the same truncated whole-number percentage as the progress bar.
            holder.itemView.findViewById<TextView>(R.id.textStorageUsed).text =  ITmanUtils.formatDigits(((used * 100) / if (capacity >=1) capacity else 1).toDouble(), 2)+"%"

            holder.itemView.setOnClickListener {
                val intent = Intent(this@DatastoresActivity, DatastoreActivity::class.java)
                intent.putExtra("vmware", vmware)
                intent.putExtra("datastore", datastore)
                startActivity(intent)

            }

        }
    }

}
