/*
 * Lists the processes of a remote Windows host through WMI queries and lets the user open one or
 * end it. refresh first calls loadProcesses, which replaces items with the process rows. It then
 * calls loadCpu, which attaches a CPU value to each row by PID, sorts the list and signals
 * completion. For sort fields below 3 the list is already signalled done before CPU values arrive.
 * cpuCores, set in loadCpu, scales the per-process CPU shown by onBindView.
 */
package net.garnelia.windows.taskmanager

import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class WindowsTasksActivity: ItemListActivity<JsonObject>(R.layout.row_two_lines) {

    lateinit var windowsAPI: WindowsAPI

    private var cpuCores : Int = 0
    private var cpuLoad : Int = 0

    private suspend fun loadCpu() {
        val cpuArray = windowsAPI.wmiQuery("select NumberOfLogicalProcessors, LoadPercentage from win32_processor", "root\\cimv2")

        cpuCores = 0
        cpuLoad = 0
        for(element in cpuArray) {
            cpuCores += element.asJsonObject["NumberOfLogicalProcessors"].asInt
            cpuLoad += element.asJsonObject["LoadPercentage"].asInt
        }
        // Averages the load across processor entries; for example, two sockets at 40 and 60 give
        // 50.
        cpuLoad /= cpuArray.size()
        // Clamped to at least 1 so that the division in onBindView never divides by zero.
        if(cpuCores < 1) {
            cpuCores = 1
        }
        Log.i("Windows", "Cores: " + cpuCores)

        val processArray = windowsAPI.wmiQuery("SELECT IDProcess,PercentProcessorTime FROM Win32_PerfFormattedData_PerfProc_Process", "root\\cimv2")!!
        for (processObj in processArray) {
            val obj = processObj.asJsonObject
            val pid = obj["IDProcess"].asInt
            // Matches by PID; a process that started after the list query finds no row and is
            // skipped.
            val task = items!!.find {
                obj -> obj["ProcessId"].asInt == pid
            }
            // PercentProcessorTime counts every core, so onBindView divides by cpuCores: 400 on 8
            // cores shows 50%.
            task?.add("CPU", obj["PercentProcessorTime"])
        }
        sortItems()
        doneRefreshing()
    }

    private suspend fun loadProcesses() {
        val array = windowsAPI.wmiQuery("SELECT Name,ProcessId,WorkingSetSize FROM Win32_Process WHERE ProcessId<>0", "root\\cimv2")

        val processes = array.map { it.asJsonObject }.toMutableList()
        items = processes
        // Sort field 3 is CPU, which has no values until loadCpu has run, so completion waits for
        // it.
        if (sortField < 3) {
            doneRefreshing()
        }
    }

    override fun onBindView(view: View, item: JsonObject) {
        val name = item["Name"].asString
        val pid = item["ProcessId"].asInt
        // A missing WorkingSetSize is shown as 0.
        val mem = if (notJsonNull(item, "WorkingSetSize")) item["WorkingSetSize"].asLong else 0L
        val cpu = if (notJsonNull(item, "CPU")) item["CPU"].asInt/cpuCores else 0
        view.findViewById<TextView>(R.id.textView).text = name + " (" + pid + ")"
        view.findViewById<TextView>(R.id.textView2).text = ITmanUtils.formatMem(mem) + " \tCPU: " + cpu +"%"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are assigned before super.onCreate runs.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        sortMethods = arrayOf("PID", "Name", "Memory", "CPU")
        super.onCreate(savedInstanceState)
    }

    override fun onItemClick(item: JsonObject) {
        val intent = Intent(this, WindowsTaskActivity::class.java)
        intent.putExtra("windowsApi", windowsAPI)
        // The row is passed to the detail screen as a JSON string.
        intent.putExtra("task", item.toString())
        launchActivityForRefresh(intent)
    }

    override fun onItemLongClick(item: JsonObject) {
        val name = item["Name"].asString
        val pid = item["ProcessId"].asInt

        val dialog = AlertDialog.Builder(this)
                .setMessage("Are you sure you want to end the process '$name' ?")
                .setPositiveButton("END TASK") { _, _ ->
                    CoroutineScope(Dispatchers.IO).launch {
                        // Runs on the IO dispatcher; after a successful stop, refresh reloads the
                        // list before the confirmation message.
                        showStatus("Ending process...")
                        try {
                            windowsAPI.stopProcess(pid, name)
                            refresh()
                            showMessage("Process $name ended.")
                        }
                        catch(e: Exception) {
                            showMessage("Error killing process: $e")
                        }
                    }
                }
                .setNegativeButton("CANCEL", null)
                .show()
        // getButton returns the button only after show() has built the dialog.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
    }

    override suspend fun refresh() {
        try {
            loadProcesses()
            loadCpu()
        } catch (e: Exception) {
            e.printStackTrace()
            // A failure in either query closes the screen with the error.
            showMessageAndFinish(e)
        }
    }

    override fun sortItems() {
        // For any sortField outside 0 to 3, the else branch returns and items stays unchanged.
        var itemList : List<JsonObject> = emptyList()
        when(sortField) {
            0 -> itemList = items!!.sortedBy { it["ProcessId"].asInt }
            1 -> itemList = items!!.sortedBy { it["Name"].asString.lowercase() }
            // Rows with no value sort as 0, which puts them last in descending order.
            2 -> itemList = items!!.sortedByDescending { if (notJsonNull(it, "WorkingSetSize")) it["WorkingSetSize"].asLong else 0L }
            3 -> itemList = items!!.sortedByDescending { if (notJsonNull(it, "CPU")) it["CPU"].asInt else 0 }
            else -> return
        }
        items = itemList
    }
}
