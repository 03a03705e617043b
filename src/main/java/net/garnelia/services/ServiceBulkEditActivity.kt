/*
 * Lets the user change the sharing, agent and auth settings of several services at once, then
 * saves them. onCreate reads the services passed in the intent and fills three spinners. Where the
 * services disagree, a "Keep Current Settings" entry is offered, based on the common-value
 * helpers. The Save menu item calls save, which for hc3 services first writes their linked
 * monitors and group monitors through MonitorUtils, then applies the spinner choices to each
 * service. sendData then stores the list on an IO coroutine and returns to the main thread to
 * finish with result 1001 or show the error.
 */
package net.garnelia.services

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.ArrayAdapter
import android.widget.Spinner
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils

class ServiceBulkEditActivity : BaseActivity() {
    /**
     * Service types for which save never writes the chosen keychain item, even when one is
     * selected.
     */
    private val NOAUTH_SERVICES = arrayOf("web", "folder")

    //Declare services list
    private lateinit var selectedServices: List<Service>
    private lateinit var spinnerAuth: Spinner
    /**
     * Set from the auth spinner's selection in save and read by both save and saveScaleMonitor, so
     * it must be assigned before any monitor or service is changed.
     */
    private lateinit var keychainItem : JsonObject
    private lateinit var switchShared: Spinner
    private lateinit var spinnerAgent : Spinner

    private fun save() {
        if (spinnerAuth.selectedItem != null) {
            keychainItem = spinnerAuth.selectedItem as JsonObject
        }
        for (service in selectedServices) {
            // For hc3 services, the linked monitors are written at once through MonitorUtils,
            // before the batch save of the services below. A failed write is shown and the services
            // are not saved.
            if (service.getStringProperty("type") == "hc3") {
                try {
                    saveScaleMonitors(service)
                } catch (e: Exception) {
                    showMessage(e)
                    return
                }
            }
            // The "Yes" and "No" checks leave shared untouched when "Keep Current Settings" is
            // selected, since neither branch matches that entry.
            if (switchShared.selectedItem.toString() == "Yes") {
                service.setProperty("shared", true)
            }
            if (switchShared.selectedItem.toString() == "No") {
                service.setProperty("shared", false)
            }
            if (spinnerAgent.selectedItem.toString() != "Keep Current Settings") {
                service.setProperty("Agent",spinnerAgent.selectedItem.toString())
            }
            // Auth is written only when the selected item has at least one member and the service
            // type is not in NOAUTH_SERVICES.
            if (keychainItem.toString() != "{}" && !(service.getStringProperty("type") in NOAUTH_SERVICES)) {
                Keychain.saveItemForService(keychainItem, service)
            }
        }
        // Runs only after every service has been changed in memory; an hc3 monitor failure returns
        // earlier, so no service is sent.
        sendData(selectedServices)
    }

    private fun sendData(services: List<Service>) {
        showStatus("Updating...")
        // The network save runs off the main thread, and every view call and finish are moved back
        // to Main.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                ServiceStore.save(services)
                withContext(Dispatchers.Main) {
                    hideStatus()
                    setResult(1001)
                    finish()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish("Server error: $e")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // The item is matched by its title, which must stay equal to the "Save" text given in
            // onCreateOptionsMenu.
            item.title == "Save" -> save()
        }
        return super.onOptionsItemSelected(item)
    }



    /**
     * Returns the value shared by all selected services, or null as soon as two differ; for
     * example, true, true gives true, while true, false gives null.
     */
    private fun getCommonBoolProperty(property: String): Boolean? {
        var value : Boolean? = null
        for (service in selectedServices) {
            if (value == null) {
                value = service.getBooleanProperty(property)
            } else if (value != service.getBooleanProperty(property)) {
                return null
            }
        }
        return value
    }

    /**
     * The first service seeds the value by index, so a null there also counts as a value. For
     * example, "a", "a" gives "a", while "a", null gives null.
     */
    private fun getCommonStringProperty(property: String): String? {
        var value: String? = null
        for ((index, service) in selectedServices.withIndex()) {
            var servValue = if (service.getStringProperty(property) != null) {
                service.getStringProperty(property)
            } else {
                null
            }
            if (index == 0) {
                value = servValue
            } else if (value != servValue) {
                return null
            }
        }
        return value
    }

    /**
     * Applies the same choices as save to the monitor JSON and writes it as UTF-8 bytes; the agent
     * key here is lowercase "agent".
     */
    private fun saveScaleMonitor(monitor: JsonObject) {
        if (switchShared.selectedItem.toString() == "Yes") {
            monitor.addProperty("shared",true)
        }
        if (switchShared.selectedItem.toString() == "No") {
            monitor.addProperty("shared",false)
        }
        if (spinnerAgent.selectedItem.toString() != "Keep Current Settings") {
            monitor.addProperty("agent",spinnerAgent.selectedItem.toString())
        }
        if (keychainItem.toString() != "{}") {
            Keychain.applyAuthToMonitor(monitor.asJsonObject, keychainItem)
        }
        MonitorUtils.saveMonitor(monitor.toString().toByteArray(Charsets.UTF_8))


    }

    private fun saveScaleMonitors(service: Service) {
        // The !! calls throw when the id, monitor or cache is missing, and the catch in save shows
        // that error and stops the whole save.
        val id = service.getStringProperty("monitorId")!!
        val monitor = MonitorUtils.getMonitor(id)!!

        saveScaleMonitor(monitor)

        val monitors = MonitorUtils.loadMonitorsFromCache()!!
        // The other monitors of the same group are taken from the cache and receive the same
        // changes as the linked monitor.
        val others = MonitorUtils.getGroupMonitors(monitor, monitors)
        for (m in others) {
            saveScaleMonitor(m.asJsonObject)
        }
    }

    //Initialize activity
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_service_bulk_edit)
        super.onCreate(savedInstanceState)
        // The intent extra is cast straight to Array<Service>; the title then shows the count, for
        // example "Bulk Edit (3)".
        selectedServices = (intent.getSerializableExtra("selectedServices") as Array<Service>).toList()

        //Update title
        setTitle("Bulk Edit (${selectedServices.size})")

        //Find views for spinners
        switchShared = findViewById(R.id.switchShared)
        var shared = getCommonBoolProperty("shared")
        // With a common value, only "Yes" and "No" are offered, and the current one is
        // preselected. Otherwise "Keep Current Settings" is added as entry 0 and is the default
        // selection.
        if (shared != null) {
            val sharedAdapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, listOf(
                    "Yes", "No"
                )
            )
            switchShared.adapter = sharedAdapter
            switchShared.setSelection(if(shared) 0 else 1)
        } else {
            val sharedAdapter = ArrayAdapter(
                this, android.R.layout.simple_spinner_dropdown_item, listOf(
                    "Keep Current Settings", "Yes", "No"
                )
            )
            switchShared.adapter = sharedAdapter
        }
        spinnerAuth = findViewById(R.id.spinnerAuth)
        spinnerAgent = findViewById(R.id.spinnerAgent)

        val currentAgent = getCommonStringProperty("Agent")

        //Get agent spinner
        if (currentAgent != null) {
            // The agent spinner receives either the common agent or the sentinel text when the
            // services disagree.
            TunnelManager.loadAgentsSpinner(this, currentAgent,true, false)
        } else {
            TunnelManager.loadAgentsSpinner(this, "Keep Current Settings",true, false)
        }

        //Get auth spinner
        val currentAuth = Keychain.getItem(selectedServices[0])
        //Check if spinner should show "Keep Current Settings"
        var authItemDiffer : Boolean = false
        // Each service's keychain item is compared with the first one, and any difference switches
        // the spinner to the sentinel entry with no preselected item.
        for (service in selectedServices) {
            if (Keychain.getItem(service) != currentAuth) {
                authItemDiffer = true
            }
        }
        if (authItemDiffer) {
            Keychain.loadAuthSpinner(this, spinnerAuth, null, arrayOf("password"),"Keep Current Settings")
        }
        //All services share the same auth item
        else {

            if (currentAuth == null) {
                // When no service has an item, the spinner's fallback entry is "Ask Every Time";
                // otherwise the shared item's authID is preselected.
                Keychain.loadAuthSpinner(this, spinnerAuth, null, arrayOf("password"), "Ask Every Time")
            } else {
                Keychain.loadAuthSpinner(this, spinnerAuth, currentAuth.get("authID").asString,arrayOf("password"),"Keep Current Settings" )
            }

        }
    }
}
