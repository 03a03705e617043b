/*
 * Shows details of one Windows process taken from the intent and lets the user end it. onCreate
 * reads a serialized WindowsAPI and the task JSON, fills the fixed fields, then starts one IO
 * coroutine that runs getProcess, getOwner and refresh in that order. Each of these makes a WMI
 * call off the main thread and switches to Dispatchers.Main only to set TextViews. The killing
 * flag, set by the kill coroutine and read by refresh, ends the polling once a stop is requested.
 */
package net.garnelia.windows.taskmanager

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class WindowsTaskActivity: BaseActivity() {
    var pid = 0
    lateinit var name: String
    lateinit var windowsApi: WindowsAPI
    private lateinit var task: JsonObject
    var killing = false

    private suspend fun getOwner() {
        try {
            // Calls the WMI GetOwner method on the process row selected by ProcessId, with an
            // empty argument object.
            val ownerInfo = windowsApi.wmiCall("SELECT * FROM Win32_Process WHERE ProcessID="+task["ProcessId"].asInt, "GetOwner", JsonObject(), "root\\cimv2")
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.textUser).text =
                    if (notJsonNull(ownerInfo, "Domain"))
                        ownerInfo["Domain"].asString + "\\" + ownerInfo["User"].asString
                    else if (notJsonNull(ownerInfo, "User"))
                        ownerInfo["User"].asString
                    else
                        "Unknown"
            }
        } catch(ex: Exception) {
            showMessage("Error getting task owner: $ex")
        }
    }

    private suspend fun getProcess() {
        try {
            // Uses the first row of the result, so an empty result throws and the catch leaves the
            // description unchanged.
            val processInfo = windowsApi.wmiQuery("SELECT * FROM Win32_Process WHERE ProcessID=$pid", "root\\cimv2")[0].asJsonObject
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.textDescription).text =
                    if (notJsonNull(processInfo, "Description")) processInfo["Description"].asString else ""
            }
        } catch(ex: Exception) {
            showMessage("Error getting task owner: $ex")
        }
    }

    // Polls the process counters every 3 seconds while this activity is in front and the process is not being killed
    private suspend fun refresh() {
        // This is checked before each query, so leaving the activity or starting a kill ends the
        // loop at its next round.
        if(GarneLiaApp.currentActivity != this || killing)
            return
        try {
            val taskInfo = windowsApi.wmiQuery("SELECT * FROM Win32_PerfFormattedData_PerfProc_Process WHERE IDProcess=$pid", "root\\cimv2")[0].asJsonObject
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.textMemory).text = ITmanUtils.formatMem(taskInfo["WorkingSet"].asLong, 4)
                findViewById<TextView>(R.id.textCPU).text = ITmanUtils.formatDigits(taskInfo["PercentProcessorTime"].asDouble, 3) + "%"
            }

            delay(3000)
            // Each round calls itself after the delay, so an error in any round stops polling for
            // good after one message.
            refresh()
        } catch(ex: Exception) {
            Log.w("Windows", Log.getStackTraceString(ex))
            showMessage("Error refreshing task: $ex")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_windows_task)

        // The intent must carry a serialized WindowsAPI and task JSON with ProcessId and Name, or
        // creation throws here.
        windowsApi = intent.getSerializableExtra("windowsApi") as WindowsAPI
        task = JsonParser.parseString(intent.getStringExtra("task")).asJsonObject
        pid = task["ProcessId"].asInt
        val taskName = task["Name"].asString
        title = taskName
        name = taskName

        findViewById<TextView>(R.id.textName).text = name
        findViewById<TextView>(R.id.textPID).text = pid.toString()

        // Shows the memory figure from the passed task at once, blank unless notJsonNull accepts
        // WorkingSetSize, until refresh replaces it.
        findViewById<TextView>(R.id.textMemory).text =
            if (notJsonNull(task, "WorkingSetSize")) ITmanUtils.formatMem(task["WorkingSetSize"].asLong, 4) else ""
        // A single sequential coroutine, so the description and owner load before polling begins.
        CoroutineScope(Dispatchers.IO).launch {
            getProcess()
            getOwner()
            refresh()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_end, 0, "Kill Process").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_end -> {
                confirm("Are you sure you want to stop this process?") {
                    CoroutineScope(Dispatchers.IO).launch {
                        // Set before the stop call so refresh returns instead of querying a
                        // process that is being ended.
                        killing = true
                        showStatus("Ending process...")
                        try {
                            windowsApi.stopProcess(pid, name)

                            // Result code 99 is set only after stopProcess returns without
                            // throwing.
                            setResult(99)
                            showMessageAndFinish("Process $name ended.")
                        } catch (ex: Exception) {
                            showMessage("Error killing process: $ex")
                        }
                    }
                }
            }
        }
        // The base result is returned for every item, including the handled kill action.
        return super.onOptionsItemSelected(item)
    }
}
