/*
 * Edits many monitors at once. onCreate parses a JSON array of monitors from the intent, finds the
 * paused, shared, agent, auth and notification values they all share, and preselects the spinners
 * to match. save then writes only the chosen changes into each monitor object, updates the backing
 * service of hc3cluster entries, and sends the whole array to MonitorUtils.saveMonitors on an IO
 * coroutine. Notification editing uses the inherited notifications array, while
 * originalNotifications keeps the starting common set so save can work out a diff.
 */
package net.garnelia.monitoring.add

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.services.ServiceStore
import net.garnelia.utils.ITmanUtils

class MonitorBulkEditActivity : MonitorAddActivity() {
    private lateinit var monitors: JsonArray
    private lateinit var keychainItem: JsonObject

    /**
     * Common notifications at load time; save compares the edited list against this, so an entry
     * that only some monitors had is never removed.
     */
    private lateinit var originalNotifications: JsonArray
    /**
     * Only monitors whose type is in this list receive the selected keychain auth.
     */
    private val AUTH_MONITORS = arrayOf("windows", "windowsgroup", "hc3", "hc3cluster")

    private lateinit var switchPaused: Spinner
    private lateinit var switchShared: Spinner
    private lateinit var spinnerAuth: Spinner
    private lateinit var spinnerAgent: Spinner

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun save() {
        // An empty JSON object here means no auth change, which skips auth updates both below and
        // in saveScaleService.
        keychainItem = spinnerAuth.selectedItem as JsonObject

        for(monitor: JsonElement in monitors) {
            // hc3cluster monitors also push shared, auth and agent to their service before the
            // monitor itself is edited.
            if(monitor.asJsonObject.get("type").asString == "hc3cluster") saveScaleService(monitor.asJsonObject)

            if(spinnerAgent.selectedItem.toString() != "Keep Current Settings") {
                // Network monitors keep their agent under "network" and all others under "agent",
                // matching how getCommonStringProperty reads it.
                monitor.asJsonObject.addProperty(if(monitor.asJsonObject.get("type")?.asString == "network") "network" else "agent", spinnerAgent.selectedItem.toString())
            }

            if(keychainItem.toString() != "{}" && monitor.asJsonObject.get("type").asString in AUTH_MONITORS) {
                Keychain.applyAuthToMonitor(monitor.asJsonObject, keychainItem)
            }

            if(switchShared.selectedItem.toString() == "Yes") monitor.asJsonObject.addProperty("shared", true)
            if(switchShared.selectedItem.toString() == "No") monitor.asJsonObject.addProperty("shared", false)

            // Groups get the shared flag but skip paused and notification changes.
            if(monitor.asJsonObject.get("type").asString == "group") continue

            if(switchPaused.selectedItem.toString() == "Yes") monitor.asJsonObject.addProperty("paused", true)
            if(switchPaused.selectedItem.toString() == "No") monitor.asJsonObject.addProperty("paused", false)

            applyNotificationChangesToMonitor(monitor.asJsonObject)
        }

        showStatus("Updating...")
        // All edits are made in memory on the main thread first; the coroutine only sends them,
        // and any exception becomes a message before the screen closes.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                MonitorUtils.saveMonitors(monitors)

                withContext(Dispatchers.Main) {
                    hideStatus()
                    setResult(RESULT_OK)
                    finish()
                }
            } catch(e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish("Server error: $e")
                }
            }
        }
    }

    private fun applyNotificationChangesToMonitor(monitor: JsonObject) {
        // A monitor without a notify array is left as it is.
        val monitorNotifications = monitor.get("notify")?.asJsonArray ?: return

        // Example: original common [a,b] edited to [b,c] removes a and adds c, so a monitor with
        // [a,b,x] ends as [b,x,c].
        val notificationsToRemove = originalNotifications.filter { !notifications.contains(it) }
        val notificationsToAdd = notifications.filter { !originalNotifications.contains(it) }

        for(value in notificationsToRemove) {
            monitorNotifications.remove(value)
        }

        for(value in notificationsToAdd) {
            if(!monitorNotifications.contains(value)) monitorNotifications.add(value)
        }

        monitor.add("notify", monitorNotifications)
    }

    /**
     * Returns the value all monitors share, null as soon as two differ, or the default when every
     * monitor lacks the property or has JSON null. For example, [true,true] gives true,
     * [true,missing] gives null and [missing,missing] gives the default.
     */
    private fun getCommonBoolProperty(property: String, default: Boolean?): Boolean? {
        var common: Boolean? = null

        for((i: Int, monitor: JsonElement) in monitors.withIndex()) {
            ITmanUtils.log(property)
            ITmanUtils.log(monitor.asJsonObject.get(property))

            val value = if(monitor.asJsonObject.has(property) && !monitor.asJsonObject.get(property).isJsonNull) monitor.asJsonObject.get(property).asBoolean else null

            if(i == 0) {
                common = value
            } else if(common != value) {
                return null
            }
        }

        // Because callers pass false as the default, a null result here means only that the
        // monitors disagree.
        if(common == null) return default
        return common
    }

    /**
     * Builds the intersection of every monitor's notify list; for example, [a,b] and [b,c] give
     * [b]. A monitor with a missing or empty list makes the result empty.
     */
    private fun getCommonNotifications(): JsonArray {
        var common = JsonArray()

        for((i: Int, monitor: JsonElement) in monitors.withIndex()) {
            val value = monitor.asJsonObject.get("notify")?.asJsonArray ?: return JsonArray()
            if(value.size() == 0) return JsonArray()

            if(i == 0) {
                common.addAll(value)
            } else {
                // The filter collects into a separate list first, so common is not changed while
                // it is being iterated.
                val uncommon = common.filter { !value.contains(it) }
                for(uncommonValue in uncommon) common.remove(uncommonValue)
            }
        }

        return common
    }

    /**
     * Unlike the boolean version, null means either that the values differ or that all are
     * missing.
     */
    private fun getCommonStringProperty(property: String): String? {
        var common: String? = null
        for((i: Int, monitor: JsonElement) in monitors.withIndex()) {
            var value = if (monitor.asJsonObject.get(property) != null && !monitor.asJsonObject.get(property).isJsonNull) {
                monitor.asJsonObject.get(property).asString
            } else {
                null
            }

            // For network monitors the agent value is read from "network", so a mix of network and
            // other monitors can still share one agent.
            if(property == "agent" && monitor.asJsonObject.get("type").asString == "network") value = monitor.asJsonObject.get("network").asString
            if(i == 0) {
                common = value
            } else if(common != value) {
                return null
            }
        }

        return common
    }

    /**
     * Finds the service by the monitor's serviceId, applies the same shared, auth and agent
     * choices to it, and then stores it.
     */
    private fun saveScaleService(monitor: JsonObject) {
        val service = ServiceStore.getService(monitor.get("serviceId").asString)
        if (switchShared.selectedItem.toString() == "Yes" && service != null) service.setProperty("shared", true)
        if (switchShared.selectedItem.toString() == "No" && service != null) service.setProperty("shared", false)

        if(keychainItem.toString() != "{}") {
            Keychain.saveItemForService(spinnerAuth.selectedItem as JsonObject, service)
        }
        if(spinnerAgent.selectedItem.toString() != "Keep Current Settings" && service != null) {
            // as AddScaleActivity keeps it: no agent ("Internet") is null
            service.setProperty("Agent", spinnerAgent.selectedItem.toString().takeIf { it != "Internet" })
        }

        ServiceStore.save(service)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_monitor_bulk_edit)
        super.onCreate(savedInstanceState)

        monitors = JsonParser.parseString(intent.getStringExtra("monitors")).asJsonArray
        title = "Bulk Edit (" + monitors.size() + ')'

        switchPaused = findViewById(R.id.switchPaused)

        // When all monitors agree, only Yes and No are offered with the shared value preselected.
        // Otherwise "Keep Current Settings" is the first item, and save ignores it because it
        // compares only against Yes and No.
        val commonPaused = getCommonBoolProperty("paused", false)
        if(commonPaused != null) {
            switchPaused.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Yes", "No")))
            switchPaused.setSelection(if(commonPaused) 0 else 1)
        } else {
            switchPaused.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Keep Current Settings", "Yes", "No")))
        }

        switchShared = findViewById(R.id.switchShared)

        val commonShared = getCommonBoolProperty("shared", false)
        if(commonShared != null) {
            switchShared.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Yes", "No")))
            switchShared.setSelection(if(commonShared) 0 else 1)
        } else {
            switchShared.setAdapter(ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, listOf("Keep Current Settings", "Yes", "No")))
        }

        spinnerAuth = findViewById(R.id.spinnerAuth)
        spinnerAgent = findViewById(R.id.spinnerAgent)

        // When agents differ, the spinner is preset to "Keep Current Settings", the same text save
        // checks before it changes anything.
        val commonAgent = getCommonStringProperty("agent")
        if (commonAgent != null) {
            TunnelManager.loadAgentsSpinner(this, commonAgent, true, false)
        } else {
            TunnelManager.loadAgentsSpinner(this, "Keep Current Settings", true, false)
        }

        val commonAuth = getCommonStringProperty("auth")
        if(commonAuth != null) {
            // keychainItem is set here only when all monitors share one auth; otherwise save
            // assigns it from the spinner.
            keychainItem = Keychain.getItem(commonAuth)
            Keychain.loadAuthSpinner(this, spinnerAuth, commonAuth, arrayOf("password"), "Keep Current Settings")
        } else {
            Keychain.loadAuthSpinner(this, spinnerAuth, null, arrayOf("password"), "Keep Current Settings")
        }

        originalNotifications = getCommonNotifications()
        // The deep copy keeps edits to notifications from changing originalNotifications, which
        // the diff in save depends on.
        notifications = originalNotifications.deepCopy()
        updateNotifications()
    }
}
