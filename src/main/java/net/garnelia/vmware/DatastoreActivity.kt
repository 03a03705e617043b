/*
 * Shows one VMware datastore and lets the user act on it: the datastore element and API client
 * arrive serialized in the intent, and updateUi fills the name, usage bar, sizes, type, location
 * and host and VM counts from it. refresh() fetches the element again, replaces the shared
 * datastore field, redraws on the main thread and reloads recent tasks in parallel on IO threads.
 * Menu actions open the file browser at the root, ask the server to refresh the datastore, or
 * rename it through a dialog. Server calls run in IO coroutines and report through showStatus,
 * hideStatus and showMessage.
 */
package net.garnelia.vmware

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.joinAll
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import kotlin.math.max

import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.vmware.VMwareAPI.elementForName
import net.garnelia.vmware.VMwareAPI.propSetValue
import net.garnelia.vmware.VMwareAPI.valueForName

import org.jdom2.Element

class DatastoreActivity : BaseVMwareActivity() {
    /**
     * Property-set element read by updateUi, open and showVirtualMachines; onCreate sets it from
     * the intent and each refresh() replaces it.
     */
    private lateinit var datastore: Element
    /**
     * Managed object id taken from "obj"; it is the target of the RefreshDatastore and
     * RenameDatastore calls.
     */
    lateinit var datastoreId: String
    private lateinit var browserId: String
    private lateinit var recyclerViewVmwareTaskAdapter: VmwareTaskAdapter
    private lateinit var recyclerView: RecyclerView

    /**
     * Each child of "recentTask" holds a Task id, and each id gets its own coroutine that fetches
     * that task's info. The shared list is locked because these coroutines add to it from several
     * IO threads. A failed fetch is logged and skipped, so the list can be shorter than
     * recentTask, and its order follows completion, not recentTask order.
     */
    private fun getTasks() {
        CoroutineScope(Dispatchers.IO).launch {
            // Load the info of each recent task in parallel, then show the list
            val coroutines = mutableListOf<Job>()
            val tasks = mutableListOf<Element>()
            for (taskId in propSetValue("recentTask", datastore).children) {
                coroutines.add(CoroutineScope(Dispatchers.IO).launch {
                    try {
                        val taskInfo = propSetValue("info", elementForName(vmware.retrieveObject(taskId.value, "Task"), "returnval"))
                        synchronized(tasks) {
                            tasks.add(taskInfo)
                        }
                    }
                    catch (e: Exception) {
                        Log.e("Vmware", Log.getStackTraceString(e))
                    }
                })
            }
            // The fetch jobs are launched in new scopes rather than as children, so this join is
            // the only wait; without it the adapter could receive an empty or half-filled list.
            coroutines.joinAll()
            withContext((Dispatchers.Main)) {
                recyclerViewVmwareTaskAdapter.list = tasks
                recyclerViewVmwareTaskAdapter.notifyDataSetChanged()
                // With zero tasks both the heading and the list are hidden.
                val hasTasks = recyclerViewVmwareTaskAdapter.list?.isNotEmpty() == true
                findViewById<View>(R.id.textTasks).visibility = if (hasTasks) View.VISIBLE else View.GONE
                findViewById<View>(R.id.recyclerView).visibility = if (hasTasks) View.VISIBLE else View.GONE
            }
        }
    }

    /**
     * hideStatus sits after the try/catch, so it runs on success and on failure.
     */
    private fun refreshDatastore() {
        showStatus("Refreshing...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                vmware.method("RefreshDatastore", datastoreId, "Datastore", emptyMap())
                forceRefresh()
            }
            catch (e: Exception) {
                Log.e("Vmware", Log.getStackTraceString(e))
                showMessage("Failed to refresh datastore: $e")
            }
            hideStatus()
        }
    }

    /**
     * Acts only while this activity is the current one. retrieveDatastore runs on the caller's
     * thread; onRenameClick calls this from an IO coroutine. The redraw is posted to Main and the
     * task load to IO, both after datastore is replaced.
     */
    override fun refresh() {
        if (GarneLiaApp.currentActivity == this) {
            datastore = elementForName(vmware.retrieveDatastore(datastoreId, true), "returnval")
            CoroutineScope(Dispatchers.Main).launch {
                updateUi()
            }
            getTasks()
        }
    }

    private fun open() {
        val intent = Intent(this, DatastoreBrowserActivity::class.java)
        intent.putExtra("vmware", vmware)
        intent.putExtra("browser", browserId)
        intent.putExtra("datastore", propSetValue("name", datastore).value)
        // The browser always starts at the datastore root.
        intent.putExtra("path", "/")
        intent.putExtra("datastoreId", datastoreId)
        startActivity(intent)
    }

    private fun rename() {
        val input = EditText(this)
        input.hint = "New name"
        input.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val alert = AlertDialog.Builder(this)
        alert.setTitle("Enter New Name:")
        alert.setView(input)
        // The EditText is passed along so its text is read when the button is pressed, not when
        // the dialog is built.
        alert.setPositiveButton("Rename") { dialog, which -> onRenameClick(this, input, dialog, which) }
        alert.setNeutralButton("Cancel", null).create().show()
    }

    /**
     * Example: capacity 200 GB and freeSpace 50 GB give used 150 GB and progress 100*150/200 = 75.
     * The multiplication is done in Long before converting to Int.
     */
    private fun updateUi() {
        try {
            val name = propSetValue("name", datastore).value
            title = name
            findViewById<TextView>(R.id.textName).text = name

            // A missing value counts as 0. With capacity 0, max(capacity, 1) avoids dividing by
            // zero.
            val freeSpace = valueForName(propSetValue("summary", datastore), "freeSpace")?.toLong() ?: 0L
            val capacity = valueForName(propSetValue("summary", datastore), "capacity")?.toLong() ?: 0L
            val usedSpace = capacity - freeSpace

            findViewById<ProgressBar>(R.id.progress_bar).progress = (100 * usedSpace / max(capacity, 1L)).toInt()

            setText(R.id.textFreeSpace, "Free: ${ITmanUtils.formatMem(freeSpace, 4)}")
            setText(R.id.textUsedSpace, "Used: ${ITmanUtils.formatMem(usedSpace, 4)}")
            setText(R.id.textCapacity, "Capacity: ${ITmanUtils.formatMem(capacity, 4)}")

            setText(R.id.textType, valueForName(propSetValue("summary", datastore), "type"))
            setText(R.id.textLocation, valueForName(propSetValue("summary", datastore), "url"))
            setText(R.id.textUUID, valueForName(datastore, "obj"))
            // The counts are the number of children under "host" and "vm".
            setText(R.id.textHost, propSetValue("host", datastore)?.children?.size?.toString())
            setText(R.id.textVM, propSetValue("vm", datastore)?.children?.size?.toString())
        }
        catch (e: Exception) {
            Log.e("Vmware", Log.getStackTraceString(e))
            showMessage("Failed to update ui: $e")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vmware_datastore)
        // Both extras are required; a missing one makes the cast throw.
        vmware = intent.getSerializableExtra("vmware") as VMwareAPI
        datastore = intent.getSerializableExtra("datastore") as Element
        // These ids are read once here. refresh() does not update them.
        datastoreId = valueForName(datastore, "obj")
        browserId = propSetValue("browser", datastore).value

        recyclerViewVmwareTaskAdapter = VmwareTaskAdapter(layoutInflater)
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = recyclerViewVmwareTaskAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // The first draw uses only the intent's data; tasks appear only after a refresh.
        updateUi()
        // Sets the inherited refresh interval to 8000 ms.
        refreshTimeInMS = 8000
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_open, 0, "Open Files").setIcon(R.drawable.vmware_folder).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.action_refresh, 1, "Refresh").setIcon(R.drawable.scan_refresh).setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        menu.add(0, R.id.action_rename, 2, "Rename")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_open -> open()
            R.id.action_refresh -> refreshDatastore()
            R.id.action_rename -> rename()
        }
        // The selected action is handled and the result from super is still returned.
        return super.onOptionsItemSelected(item)
    }

    fun showVirtualMachines(view: View) {
        // Returns without a message when "vm" is absent, and shows "There are none" when it is
        // empty.
        val vmList = propSetValue("vm", datastore)?.children ?: return
        if (vmList.isEmpty()) {
            showMessage("There are none")
            return
        }
        // Each child's value is a VM id, and the !! throws if a child has no value.
        val vmIds = vmList.map { it.value!! }.toTypedArray()

        val intent = Intent(this, VirtualMachinesActivity::class.java)
        intent.putExtra("vmware", vmware)
        intent.putExtra("vmlist", vmIds)
        startActivity(intent)
    }

    companion object {
        @JvmStatic
        fun onRenameClick(activity: DatastoreActivity, input: EditText, dialog: DialogInterface, which: Int) {
            activity.showStatus("Renaming...")
            CoroutineScope(Dispatchers.IO).launch {
                val newName = input.text.toString()
                try {
                    activity.vmware.method("RenameDatastore", activity.datastoreId, "Datastore", mapOf("newName" to newName))
                    activity.refresh()
                    activity.showMessage("Renamed datastore.")
                }
                catch (e: Exception) {
                    Log.e("Vmware", Log.getStackTraceString(e))
                    activity.showMessage("Failed to rename datastore: $e")
                }

            }
        }
    }
}
