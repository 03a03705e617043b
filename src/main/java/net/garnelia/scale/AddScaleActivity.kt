/*
 * Lets the user create or edit a Scale cluster monitor, which is one parent JSON monitor of type
 * hc3cluster plus sub-monitors of type hc3 with subtypes ram, disk, iops, lat, nodes and vms,
 * along with a Service record that points to the parent through monitorId. onCreate fills the form
 * in one of two ways: from JSON strings passed in the intent, or by finding the parent in the
 * monitor cache and sorting its group members by subtype. save checks the form and then, on an IO
 * coroutine, builds or updates the parent. It copies the parent's shared settings into each
 * sub-monitor through editSubMonitor, saves all seven monitors and stores the Service with its
 * keychain link. It then returns the Service to the caller.
 */
package net.garnelia.scale

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import com.google.gson.JsonArray
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.monitoring.add.MonitorAddActivity
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore

/**
 * Uses the inherited monitor, parentGroup and notifications fields. monitor is the parent object
 * and must be set before editSubMonitor runs, because that method reads its fields.
 */
class AddScaleActivity : MonitorAddActivity() {
    /**
     * The Service being edited. It is null for a new entry until save creates one under folder.
     */
    private var editServerInfo: Service? = null

    /**
     * These sub-monitors are lateinit. They are assigned in onCreate when editing, or in save when
     * monitor is still null, and this must happen before editSubMonitor reads them.
     */
    private lateinit var ramMonitor: JsonObject
    private lateinit var diskMonitor: JsonObject
    private lateinit var iopsMonitor: JsonObject
    private var cpuMonitor: JsonObject? = null
    private lateinit var latMonitor: JsonObject
    private lateinit var nodesMonitor: JsonObject
    private lateinit var vmMonitor: JsonObject

    /**
     * Parent folder taken from the intent's folder extra. It is passed to Service only when save
     * creates a new Service.
     */
    private var folder: Service? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The Save action is handled in onOptionsItemSelected.
        menu.add(0, R.id.action_save, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return true
    }

    /**
     * Makes a sub-monitor inherit the cluster's settings. It copies the parent's monitorId (as
     * parentid) and its auth, authData, host, agent, paused and shared values, names the
     * sub-monitor from its subtype and sets its notify list and failure time. Each of those keys
     * must be present on monitor, or the asString or asBoolean call fails. For example, subtype
     * lat on a parent shown as "c1" gets the name "LAT on c1".
     */
    private fun editSubMonitor(subMonitor: JsonObject, failTime: String, notify: JsonArray) {
        subMonitor.addProperty("parentid", monitor!!.get("monitorId").asString)

        subMonitor.addProperty("authData", monitor!!.get("authData").asString)
        subMonitor.addProperty("auth", monitor!!.get("auth").asString)
        subMonitor.addProperty("host", monitor!!.get("host").asString)
        // A JSON null agent is copied as null instead of being read as a string.
        subMonitor.addProperty("agent", if (monitor!!.get("agent").isJsonNull) null else monitor!!.get("agent").asString)

        subMonitor.addProperty("paused", monitor!!.get("paused").asBoolean)
        subMonitor.addProperty("shared", monitor!!.get("shared").asBoolean)

        val subType = subMonitor.get("subtype").asString
        if (subType != null) {
            val dispName = subType.uppercase()
            val prefix = MonitorUtils.getDisplayName(monitor!!)
            subMonitor.addProperty("name", "$dispName on $prefix")
        }
        subMonitor.add("notify", notify)
        // lastEvent is reset on every save.
        subMonitor.add("lastEvent", null)
        // A blank field stores a JSON null failure time. For example, "2.5" is stored as 2.5 and
        // "3" as 3.
        if (failTime.isNotEmpty()) {
            // A value with a decimal point is stored as a double, otherwise as an integer
            subMonitor.addProperty("failureTime", if (failTime.indexOf('.') >= 0) failTime.toDouble() else failTime.toInt())
        } else {
            subMonitor.add("failureTime", null)
        }
        Log.d("Scale", "Monitor: $subMonitor")
    }

    /**
     * Checks the hostname and the auth choice first. All saving then runs on an IO coroutine, and
     * finish is called only after that work is done.
     */
    override fun save() {
        val hostname = findViewById<EditText>(R.id.editHostname)
        if (hostname.text.isEmpty()) {
            hostname.error = "You must enter a hostname"
            hostname.requestFocus()
            return
        }
        // Position 0 of the auth spinner is treated as no authentication chosen.
        if (findViewById<Spinner>(R.id.spinnerAuth).selectedItemPosition == 0) {
            showMessage("You must select an authentication method in order to monitor a Scale cluser!")
            return
        }
        showStatus(getString(R.string.saving))

        CoroutineScope(Dispatchers.IO).launch {
            // A new Service gets type hc3 and a random uid. That uid becomes the parent's
            // serviceId below.
            if (editServerInfo == null) {
                editServerInfo = Service(folder)
                editServerInfo?.setProperty("type", "hc3")
                val uuid = UUID.randomUUID().toString()
                editServerInfo?.setProperty("uid", uuid)
            }
            // A null monitor means a new cluster, so the parent and its sub-monitors are created
            // fresh. When editing, the objects loaded in onCreate are updated in place and keep
            // their ids.
            if (monitor == null) {
                monitor = JsonObject()
                monitor!!.addProperty("monitorId", UUID.randomUUID().toString())
                monitor!!.addProperty("type", "hc3cluster")

                cpuMonitor = createSubMonitor("cpu")
                ramMonitor = createSubMonitor("ram")
                diskMonitor = createSubMonitor("disk")
                iopsMonitor = createSubMonitor("iops")
                latMonitor = createSubMonitor("lat")
                nodesMonitor = createSubMonitor("nodes")
                vmMonitor = createSubMonitor("vms")
            }

            monitor!!.addProperty("host", hostname.text.toString().trim())
            monitor!!.addProperty("serviceId", editServerInfo?.getStringProperty("uid"))
            monitor!!.addProperty("paused", findViewById<Switch>(R.id.switchPaused).isChecked)
            monitor!!.addProperty("shared", findViewById<Switch>(R.id.switchShared).isChecked)
            monitor!!.add("notify", notifications)
            monitor!!.addProperty("deleted", false)
            monitor!!.remove("lastResponse")

            saveStringProperty(R.id.editName, "name")
            // Stores the group's monitorId, or JSON null when there is no parentGroup.
            if (parentGroup != null) {
                monitor!!.addProperty("parentid", parentGroup!!.get("monitorId").asString)
            } else {
                monitor!!.add("parentid", null)
            }

            val agent = findViewById<Spinner>(R.id.spinnerAgent)

            // The "Internet" entry means no agent and is stored as JSON null. editSubMonitor then
            // copies it to each sub-monitor as null.
            if (agent.selectedItem == "Internet") {
                monitor!!.add("agent", JsonNull.INSTANCE)
            } else {
                monitor!!.addProperty("agent", agent.selectedItem as String)
            }

            val item = findViewById<Spinner>(R.id.spinnerAuth).selectedItem as JsonObject
            // This must run before editSubMonitor, which reads auth and authData from the parent.
            Keychain.applyAuthToMonitor(monitor, item)
            Log.d("Scale", "Monitor: ${monitor}")


            // Each sub-monitor takes its failure time from its own field and shares the parent's
            // notification list.
            editSubMonitor(ramMonitor, findViewById<EditText>(R.id.editFailRam).text.toString(), notifications)
            editSubMonitor(diskMonitor, findViewById<EditText>(R.id.editFailDisk).text.toString(), notifications)
            editSubMonitor(iopsMonitor, findViewById<EditText>(R.id.editFailIops).text.toString(), notifications)
            editSubMonitor(latMonitor, findViewById<EditText>(R.id.editFailLat).text.toString(), notifications)
            editSubMonitor(nodesMonitor, findViewById<EditText>(R.id.editFailNodes).text.toString(), notifications)
            editSubMonitor(vmMonitor, findViewById<EditText>(R.id.editFailVms).text.toString(), notifications)

            // The parent and the six sub-monitors are saved together as one array.
            val monitors = JsonArray()
            monitors.add(monitor)
            monitors.add(ramMonitor)
            monitors.add(diskMonitor)
            monitors.add(iopsMonitor)
            monitors.add(latMonitor)
            monitors.add(nodesMonitor)
            monitors.add(vmMonitor)
            MonitorUtils.saveMonitors(monitors)

            val name = findViewById<EditText>(R.id.editName).text.toString()

            // An empty name is stored as null on the Service.
            if (name.isNotEmpty()) {
                editServerInfo?.setProperty("name", name)
            } else {
                editServerInfo?.setProperty("name", null)
            }

            val host = hostname.text.toString().trim()
            editServerInfo?.setProperty("hostname", host)
            editServerInfo?.setProperty("shared", findViewById<Switch>(R.id.switchShared).isChecked)
            editServerInfo?.setProperty("monitorId", monitor!!.get("monitorId").asString)

            Keychain.saveItemForService(item, editServerInfo)

            // A null selection falls back to "Internet". In either case, Internet is stored as a
            // null Agent property.
            var agentProxy = agent.selectedItem as String?
            if (agentProxy == null) {
                agentProxy = "Internet"
            }
            editServerInfo?.setProperty("Agent", if (agentProxy == "Internet") null else agentProxy)
            ServiceStore.save(editServerInfo)
            AuditLog.logAction("Saved", name, "HC3", editServerInfo)

            // Called only after saveMonitors has run.
            MonitorUtils.getMonitorsFromServer()

            hideStatus()
            val result = Intent().putExtra(getString(R.string.server_info), editServerInfo)
            // Returns RESULT_OK, with the saved Service under the server_info extra.
            setResult(RESULT_OK, result)
            finish()
        }
    }

    /**
     * Returns a bare sub-monitor holding only type hc3 and its subtype. editSubMonitor fills in
     * the rest during save.
     */
    private fun createSubMonitor(subtype: String): JsonObject{
        val subMonitor = JsonObject()
        subMonitor.addProperty("type", "hc3")
        subMonitor.addProperty("subtype", subtype)
        return subMonitor
    }

    /**
     * The layout is set and the form is filled before super.onCreate. The agent and auth spinners
     * are loaded after it.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_add_scale)

        if (intent.hasExtra("folder")) {
            folder = intent.getSerializableExtra("folder") as Service?
        }

        // The serverInfo extra marks an edit. If a "ram" extra is present, the parent and
        // sub-monitors arrive as JSON strings in the intent. Otherwise the parent is looked up by
        // the Service's monitorId and its group members are sorted by subtype.
        if (intent.hasExtra("serverInfo")) {
            editServerInfo = intent.getSerializableExtra("serverInfo") as Service?
            if (intent.hasExtra("ram")) {
                monitor = JsonParser.parseString(intent.getStringExtra("monitor")).asJsonObject

                ramMonitor = JsonParser.parseString(intent.getStringExtra("ram")).asJsonObject
                diskMonitor = JsonParser.parseString(intent.getStringExtra("disk")).asJsonObject
                iopsMonitor = JsonParser.parseString(intent.getStringExtra("iops")).asJsonObject
                latMonitor = JsonParser.parseString(intent.getStringExtra("lat")).asJsonObject
                nodesMonitor = JsonParser.parseString(intent.getStringExtra("nodes")).asJsonObject
                vmMonitor = JsonParser.parseString(intent.getStringExtra("vms")).asJsonObject

                setTextIfNotJsonNull(ramMonitor, "failureTime", R.id.editFailRam)
                setTextIfNotJsonNull(diskMonitor, "failureTime", R.id.editFailDisk)
                setTextIfNotJsonNull(iopsMonitor, "failureTime", R.id.editFailIops)
                setTextIfNotJsonNull(latMonitor, "failureTime", R.id.editFailLat)
                setTextIfNotJsonNull(nodesMonitor, "failureTime", R.id.editFailNodes)
                setTextIfNotJsonNull(vmMonitor, "failureTime", R.id.editFailVms)
            } else {
                // The Service must carry a monitorId here, or the !! throws.
                monitor = MonitorUtils.getMonitor(editServerInfo?.getStringProperty("monitorId")!!)
                if (monitor != null) {
                    // An empty array is used when the cache returns null, which leaves no
                    // sub-monitors to assign.
                    val allMonitors = MonitorUtils.loadMonitorsFromCache() ?: JsonArray()
                    val subs = MonitorUtils.getGroupMonitors(monitor!!, allMonitors)
                    for (sub in subs) {
                        val subMonitor = sub.asJsonObject
                        // Members without a subtype are skipped, and a subtype that matches no
                        // branch is ignored.
                        if (subMonitor.notJsonNull("subtype")) {
                            val subtype = subMonitor.get("subtype").asString
                            when (subtype) {
                                "ram" -> {
                                    ramMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailRam)
                                }

                                "disk" -> {
                                    diskMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailDisk)
                                }

                                "iops" -> {
                                    iopsMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailIops)
                                }

                                "lat" -> {
                                    latMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailLat)
                                }

                                "nodes" -> {
                                    nodesMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailNodes)
                                }

                                "vms" -> {
                                    vmMonitor = subMonitor
                                    setTextIfNotJsonNull(subMonitor, "failureTime", R.id.editFailVms)
                                }
                            }
                        }
                    }
                }
            }
            setText(R.id.editName, editServerInfo?.getStringProperty("name"))
            setText(R.id.editHostname, editServerInfo?.getStringProperty("hostname"))

            // The switches are only turned on here. If a property is false or missing, the switch
            // keeps its default state.
            if (editServerInfo?.getBooleanProperty("shared") == true) {
                findViewById<Switch>(R.id.switchShared).isChecked = true
            }
            if (monitor.notJsonNull("paused") && monitor!!.get("paused").asBoolean) {
                findViewById<Switch>(R.id.switchPaused).isChecked = true
            }
        }
        super.onCreate(savedInstanceState)

        TunnelManager.loadAgentsSpinner(this, monitor,true, true)

        // The keychain item linked to the Service takes priority. The intent's keychainItem extra
        // is used only when that lookup returns null.
        var keychainItem = Keychain.getItemId(editServerInfo)
        if (keychainItem == null) {
            keychainItem = intent.getStringExtra("keychainItem")
        }
        // Only password items are offered, and "Required" is passed as the label.
        Keychain.loadAuthSpinner(this, findViewById(R.id.spinnerAuth), keychainItem, arrayOf("password"), "Required")
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up navigation closes the screen without saving.
            android.R.id.home -> finish()
            R.id.action_save -> {
                save()
            }
        }
        return true
    }

}
