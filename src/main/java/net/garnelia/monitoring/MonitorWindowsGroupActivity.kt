/*
 * Shows a group monitor for a Windows server and its child monitors, both passed in as JSON
 * strings through the launching intent. onCreate sorts the children into port, CPU, RAM and disk
 * slots. For each of the CPU, RAM and disk slots it then fetches the latest response in the
 * background and writes it into a state label, or writes "Not initialized" when the slot is empty.
 * Click handlers and the menu read those slots: a filled slot opens its monitor's detail screen,
 * delete removes the group and every filled slot, edit passes the group and children onward, and
 * manage opens a server screen built from the group's host and auth.
 */
package net.garnelia.monitoring

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.monitoring.add.MonitorAddWindowsGroupActivity
import net.garnelia.services.Service
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.windows.WindowsActivity

class MonitorWindowsGroupActivity : BaseActivity() {
    /**
     * Both are parsed from the "windowsgroup" and "childMonitors" extras in onCreate, so they must
     * not be read before it runs.
     */
    lateinit var windowsGroupMonitor: JsonObject
    lateinit var childMonitors: JsonArray

    /**
     * Each slot stays null unless onCreate finds a matching child; the click handlers, the state
     * labels and deletion all treat null as no such monitor.
     */
    private var portMonitor: JsonObject? = null
    private var cpuMonitor: JsonObject? = null
    private var ramMonitor: JsonObject? = null
    private var diskMonitor: JsonObject? = null

    /**
     * Like the RAM, disk and port handlers, this passes the monitor as a JSON string plus the
     * fromWindowsGroup flag to the detail screen; a null slot shows a message instead.
     */
    fun onClickCpuMonitor(view: View) {
        cpuMonitor?.let {
            val intent = Intent(this, MonitorViewActivity::class.java)
            intent.putExtra("monitor", it.toString())
            intent.putExtra("fromWindowsGroup", true)
            startActivity(intent)
        } ?: showMessage("CPU Monitor not setup yet")
    }

    fun onClickDiskMonitor(view: View) {
        diskMonitor?.let {
            val intent = Intent(this, MonitorViewActivity::class.java)
            intent.putExtra("monitor", it.toString())
            intent.putExtra("fromWindowsGroup", true)
            startActivity(intent)
        } ?: showMessage("DISK Monitor not setup yet")
    }

    fun onClickManageServer(view: View) {
        manageServer()
    }

    /**
     * Unlike the other three handlers, a missing port monitor does nothing on click.
     */
    fun onClickPortMonitor(view: View) {
        portMonitor?.let {
            val intent = Intent(this, MonitorViewActivity::class.java)
            intent.putExtra("monitor", it.toString())
            intent.putExtra("fromWindowsGroup", true)
            startActivity(intent)
        }
    }

    fun onClickRamMonitor(view: View) {
        ramMonitor?.let {
            val intent = Intent(this, MonitorViewActivity::class.java)
            intent.putExtra("monitor", it.toString())
            intent.putExtra("fromWindowsGroup", true)
            startActivity(intent)
        } ?: showMessage("RAM Monitor not setup yet")
    }

    // Shows the latest response of a monitor in the given view.
    private fun loadLastResponse(monitorId: String, viewId: Int) {
        CoroutineScope(Dispatchers.IO).launch {
            val url = ITmanUtils.API_SERVER + "/monitor/response?limit=1&forward=false&monitorid=" + monitorId
            val conn = ITmanUtils.createHTTPConnection(url, false)
            conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", null))
            try {
                // An empty array makes get(0) throw; the catch below only prints the error, so the
                // label keeps whatever it showed before.
                val jsonResponse = conn.inputStream.use { ITmanUtils.readStreamFully(it) }
                val responseArray = JsonParser.parseString(jsonResponse).asJsonArray
                val responseObject = responseArray.get(0).asJsonObject

                withContext(Dispatchers.Main) {
                    // The label shows responseTime as a whole number followed by "%", so a value
                    // of 42 gives "42%"; a missing or JSON-null value sets the label to an empty
                    // string.
                    findViewById<TextView>(viewId).setText(if (responseObject.has("responseTime") && responseObject.get("responseTime") != JsonNull.INSTANCE) responseObject.get("responseTime").asInt.toString() + "%" else "")
                    // A response whose success is false turns the label orange; a successful one
                    // leaves the color unchanged.
                    if (!responseObject.get("success").asBoolean) {
                        findViewById<TextView>(viewId).setTextColor(ContextCompat.getColor(baseContext, R.color.garnelia_orange))
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                // Runs on every path, including a failed read or parse.
                conn.disconnect()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_monitor_windows_group)

        windowsGroupMonitor = JsonParser.parseString(intent.getStringExtra("windowsgroup")).asJsonObject
        childMonitors = JsonParser.parseString(intent.getStringExtra("childMonitors")).asJsonArray
        // Children are matched by type, and Windows ones also by metric; any other type or metric
        // is ignored, and when two children fit the same slot the later one wins.
        for(el in childMonitors) {
            val childMonitor = el.asJsonObject

            val type = childMonitor.get("type").asString
            if(type == "tcp") {
                portMonitor = childMonitor;
            } else if(type == "windows") {
                when(childMonitor.get("metric").asString) {
                    "CPU" -> cpuMonitor = childMonitor
                    "Memory" -> ramMonitor = childMonitor
                    "Disk Space" -> diskMonitor = childMonitor
                }
            }
        }

        // let returns Unit for a filled slot, so the elvis branch runs only when the slot is null;
        // the braces build a lambda that the trailing () calls at once.
        cpuMonitor?.let {
            loadLastResponse(it["monitorId"].asString, R.id.textCpuState)
        } ?: {
            setText(R.id.textCpuState, "Not initialized")
        }()

        ramMonitor?.let {
            loadLastResponse(it["monitorId"].asString, R.id.textRamState)
        } ?: {
            setText(R.id.textRamState, "Not initialized")
        }()

        diskMonitor?.let {
            loadLastResponse(it["monitorId"].asString, R.id.textDiskState)
        } ?: {
            setText(R.id.textDiskState, "Not initialized")
        }()
    }

    private fun manageServer() {
        // Without auth the server screen is not opened and only a message appears.
        if(windowsGroupMonitor.notJsonNull("auth")) {
            val serverInfo = Service()
            serverInfo.setProperty("type", "windows")
            serverInfo.setProperty("hostname", windowsGroupMonitor.get("host").asString)
            serverInfo.setProperty("authID", windowsGroupMonitor.get("auth").asString)
            // The agent is passed only when it is present, not JSON null, and differs from this
            // device's name; an agent equal to getDeviceName() is left out.
            if(windowsGroupMonitor.has("agent") && !windowsGroupMonitor.get("agent").isJsonNull && windowsGroupMonitor.get("agent").asString != MainActivity.getDeviceName()) {
                serverInfo.setProperty("Agent", windowsGroupMonitor.get("agent").asString)
            }

            val intent = Intent(this, WindowsActivity::class.java)
            intent.putExtra("serverInfo", serverInfo)
            this.startActivity(intent)
        } else {
            showMessage("Set up your authentication in order to manager server.")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_monitor_view, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_delete -> {
                confirm("Are you sure you want to delete this monitor?") {
                    showStatus(getString(R.string.deleting))
                    // Deletion runs off the main thread: the group first, then each child that was
                    // found, one after another, before the result is set and the screen closes. A
                    // failed delete is shown and the screen stays open.
                    ITmanUtils.runInBackground {
                        try {
                            // If the group delete throws, no child is deleted; if a child delete
                            // throws, the ones before it are already gone and the screen stays
                            // open.
                            MonitorUtils.deleteMonitor(windowsGroupMonitor)

                            portMonitor?.let {
                                MonitorUtils.deleteMonitor(it)
                            }
                            cpuMonitor?.let {
                                MonitorUtils.deleteMonitor(it)
                            }
                            ramMonitor?.let {
                                MonitorUtils.deleteMonitor(it)
                            }
                            diskMonitor?.let {
                                MonitorUtils.deleteMonitor(it)
                            }

                            setResult(99)
                            hideStatus()
                            finish()
                        } catch (e: Exception) {
                            showMessage(e)
                        }
                    }
                }
            }
            R.id.action_edit -> {
                val intent = Intent(this, MonitorAddWindowsGroupActivity::class.java)
                intent.putExtra("monitor", windowsGroupMonitor.toString())
                intent.putExtra("childMonitors", childMonitors.toString())
                launchActivity(intent, RESULT_OK)
                // Only edit reports the item as handled here; delete and manage fall through to
                // the superclass call below.
                return true
            }
            R.id.action_manage -> {
                manageServer()
            }
        }

        return super.onOptionsItemSelected(item)
    }
}
