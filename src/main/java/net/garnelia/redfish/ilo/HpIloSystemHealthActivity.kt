/*
 * Shows a server's health summary by category, as an icon on each button and a status text beside
 * it, built from Redfish JSON. onCreate takes the session and the system JSON from the intent and
 * starts loadUI off the main thread; a swipe refresh runs loadUI again after fetching the system
 * resource anew. If the system's OEM data has AggregateHealthStatus, every category is read from
 * it; otherwise loadChassis and loadSystem run at once, fetch more resources and fill two shared
 * synchronized maps. The maps are then applied to the views on the main thread, and the click
 * handlers open detail screens.
 */
package net.garnelia.redfish.ilo

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString
import java.util.Collections

class HpIloSystemHealthActivity : BaseActivity() {
    lateinit var redfishSession: RedfishSession
    /**
     * Holds the intent's system JSON at first; replaced by a fresh fetch on each refresh.
     */
    lateinit var systemObject: JsonObject
    /**
     * Assigned only in loadChassisObject; the fan, temperature and power handlers read its Thermal
     * and Power links.
     */
    lateinit var chassisObject: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_health)
        // Stays visible until hideStatus at the end of loadUI's main-thread block.
        showStatus(getString(R.string.loading), true)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        // The system extra is a JSON string, so it is parsed here rather than fetched, which lets
        // the first load skip one request.
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject
        CoroutineScope(Dispatchers.Default).launch { loadUI(false) }

        val refreshLayout = findViewById<SwipeRefreshLayout>(R.id.refreshLayout)
        // The spinner is cleared only after loadUI returns, including its early return after a
        // failed fetch.
        refreshLayout.setOnRefreshListener {
            CoroutineScope(Dispatchers.Default).launch {
                loadUI(true)
                withContext(Dispatchers.Main) {
                    refreshLayout.isRefreshing = false
                }
            }
        }
    }

    /**
     * Fills the icon map (view id to drawable) and the status map (view id to text) from whichever
     * data source is present, then applies both in one main-thread pass.
     */
    private suspend fun loadUI(wasRefreshed: Boolean) {
        if (wasRefreshed) {
            try {
                // systemPath!! is inside the try, so a null path is caught like a failed request.
                // On failure the return skips the view updates.
                systemObject = redfishSession.sendGetRequest(redfishSession.systemPath!!)
            } catch (e: Exception) {
                showMessageAndFinish(e.message)
                return
            }
        }

        // Synchronized because in the fallback branch two coroutines on the Default pool write
        // into these maps at the same time.
        val iconList: MutableMap<Int, Int> = Collections.synchronizedMap(LinkedHashMap())
        val statusList: MutableMap<Int, String> = Collections.synchronizedMap(LinkedHashMap())
        val systemManoObject = getOemHp(systemObject)
        // The aggregate data covers all eight categories with one already-fetched object, so no
        // further requests are made for the icons and texts.
        if (systemManoObject.has("AggregateHealthStatus")) {
            val rootHealthObject = systemManoObject.getObject("AggregateHealthStatus")
            val biosObject = rootHealthObject.getObject("BiosOrHardwareHealth").getObject("Status")
            iconList[R.id.buttonBios] = getIloStatusImage(biosObject.getString("Health"))
            val memoryObject = rootHealthObject.getObject("Memory").getObject("Status")
            iconList[R.id.buttonMemory] = getIloStatusImage(memoryObject.getString("Health"))
            val processorObject = rootHealthObject.getObject("Processors").getObject("Status")
            iconList[R.id.buttonProcessors] = getIloStatusImage(processorObject.getString("Health"))
            val networkObject = rootHealthObject.getObject("Network").getObject("Status")
            iconList[R.id.buttonNetwork] = getIloStatusImage(networkObject.getString("Health"))
            val storageObject = rootHealthObject.getObject("Storage").getObject("Status")
            iconList[R.id.buttonStorage] = getIloStatusImage(storageObject.getString("Health"))
            val fansObject = rootHealthObject.getObject("Fans").getObject("Status")
            iconList[R.id.buttonFans] = getIloStatusImage(fansObject.getString("Health"))
            val tempsObject = rootHealthObject.getObject("Temperatures").getObject("Status")
            iconList[R.id.buttonTemps] = getIloStatusImage(tempsObject.getString("Health"))
            val psusObject = rootHealthObject.getObject("PowerSupplies").getObject("Status")
            iconList[R.id.buttonPowerSupplies] = getIloStatusImage(psusObject.getString("Health"))

            // The texts are the same Health strings as the icons above, read again from the same
            // object.
            statusList[R.id.textBios] = rootHealthObject.getObject("BiosOrHardwareHealth").getObject("Status").getString("Health")
            statusList[R.id.textMemory] = rootHealthObject.getObject("Memory").getObject("Status").getString("Health")
            statusList[R.id.textProcessors] = rootHealthObject.getObject("Processors").getObject("Status").getString("Health")
            statusList[R.id.textNetwork] = rootHealthObject.getObject("Network").getObject("Status").getString("Health")
            statusList[R.id.textStorage] = rootHealthObject.getObject("Storage").getObject("Status").getString("Health")
            statusList[R.id.textFans] = rootHealthObject.getObject("Fans").getObject("Status").getString("Health")
            statusList[R.id.textTemps] = rootHealthObject.getObject("Temperatures").getObject("Status").getString("Health")
            statusList[R.id.textPowerSupplies] = rootHealthObject.getObject("PowerSupplies").getObject("Status").getString("Health")

            // Fetched here only so chassisObject is set for the fan, temperature and power click
            // handlers; nothing in this branch reads it.
            loadChassisObject()
        }
        else {
            // No icon is set for BIOS in this branch, and loadSystem sets a processor text but no
            // processor icon, so those buttons keep their layout drawables.
            statusList[R.id.textBios] = "Unknown"
            // Each job is launched in its own new scope, so join is what makes loadUI wait for
            // both; their exceptions are caught inside the called methods.
            val chassis = CoroutineScope(Dispatchers.Default).launch {
                loadChassis(iconList, statusList)
            }
            val system = CoroutineScope(Dispatchers.Default).launch {
                loadSystem(iconList, statusList)
            }
            chassis.join()
            system.join()
        }

        withContext(Dispatchers.Main) {
            for (entry in iconList) {
                val button: Button = findViewById(entry.key)
                // Only the start drawable is set; passing 0 for the other three leaves no drawable
                // on those sides.
                button.setCompoundDrawablesRelativeWithIntrinsicBounds(entry.value, 0, 0, 0)
            }
            for (entry in statusList) {
                val textView: TextView = findViewById(entry.key)
                textView.text = entry.value
            }
            hideStatus()
        }
    }

    /**
     * Runs loadChassisObject first in the same coroutine, so chassisObject is assigned before its
     * Thermal and Power links are followed. The fan and temperature results come from the Thermal
     * resource, the power result from the Power resource.
     */
    private fun loadChassis(iconList: MutableMap<Int, Int>, statusList: MutableMap<Int, String>) {
        loadChassisObject()
        try {
            val tempsObject = redfishSession.sendGetRequest(chassisObject.getObject("Thermal").getString("@odata.id"))
            val powerObject = redfishSession.sendGetRequest(chassisObject.getObject("Power").getString("@odata.id"))

            // Each category's icon and text come from findWorseStatus over that category's member
            // list, computed once for the icon and again for the text.
            iconList[R.id.buttonFans] = getIloStatusImage(findWorseStatus(ITmanUtils.toObjectArray(tempsObject.getArray("Fans")).toList()))
            iconList[R.id.buttonTemps] = getIloStatusImage(findWorseStatus(ITmanUtils.toObjectArray(tempsObject.getArray("Temperatures")).toList()))
            iconList[R.id.buttonPowerSupplies] = getIloStatusImage(findWorseStatus(ITmanUtils.toObjectArray(powerObject.getArray("PowerSupplies")).toList()))
            statusList[R.id.textFans] = findWorseStatus(ITmanUtils.toObjectArray(tempsObject.getArray("Fans")).toList())
            statusList[R.id.textTemps] = findWorseStatus(ITmanUtils.toObjectArray(tempsObject.getArray("Temperatures")).toList())
            statusList[R.id.textPowerSupplies] = findWorseStatus(ITmanUtils.toObjectArray(powerObject.getArray("PowerSupplies")).toList())
        }
        catch (e: Exception) {
            showMessageAndFinish(e.message)
        }
    }

    /**
     * Uses the first member of the Chassis collection; an empty Members array makes getObject(0)
     * throw, which is caught. As a side effect it stores the chosen path in the session's
     * chassisPath.
     */
    private fun loadChassisObject() {
        try {
            val chassisArray = redfishSession.sendGetRequest("/redfish/v1/Chassis/").getArray("Members")
            redfishSession.chassisPath = chassisArray.getObject(0).getString("@odata.id")
            chassisObject = redfishSession.sendGetRequest(redfishSession.chassisPath!!)
        }
        catch (e: Exception) {
            showMessageAndFinish(e.message)
        }
    }

    /**
     * Builds its URLs by appending to systemPath with no separator, so systemPath must end in a
     * slash. Memory and processor values come from the system object already held; network and
     * storage need requests.
     */
    private fun loadSystem(iconList: MutableMap<Int, Int>, statusList: MutableMap<Int, String>) {
        try {
            val adaptersArray = redfishSession.sendGetRequest(redfishSession.systemPath + "NetworkAdapters/").getArray("Members")
            // Only the first adapter's status stands for the whole network category.
            val firstAdapterPath = adaptersArray.getObject(0).getString("@odata.id")
            val adaptersObject = redfishSession.sendGetRequest(firstAdapterPath)
            val smartStorageObject = redfishSession.sendGetRequest(redfishSession.systemPath + "SmartStorage/")

            // Memory and processors use HealthRollUp from the system resource, not a plain Health
            // field.
            iconList[R.id.buttonMemory] = getIloStatusImage(systemObject.getObject("Memory").getObject("Status").getString("HealthRollUp"))
            iconList[R.id.buttonNetwork] = getIloStatusImage(adaptersObject.getObject("Status").getString("Health"))
            iconList[R.id.buttonStorage] = getIloStatusImage(smartStorageObject.getObject("Status").getString("Health"))
            statusList[R.id.textMemory] = systemObject.getObject("Memory").getObject("Status").getString("HealthRollUp")
            statusList[R.id.textProcessors] = systemObject.getObject("Processors").getObject("Status").getString("HealthRollUp")
            statusList[R.id.textNetwork] = adaptersObject.getObject("Status").getString("Health")
            statusList[R.id.textStorage] = smartStorageObject.getObject("Status").getString("Health")
        }
        catch (e: Exception) {
            showMessageAndFinish(e.message)
        }
    }

    fun onClickBios(v: View) {
        val intent = Intent(this, HpIloLogActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        // Opens the IML log service found under the system resource.
        intent.putExtra("path", redfishSession.systemPath!! + "LogServices/IML/")
        intent.putExtra("title", "Management Logs")
        startActivity(intent)
    }

    fun onClickNotSupported(v: View) {
        showMessage("This is not supported yet. If you would like to have this item supported please request it at a feature.")
    }

    fun onClickShowFans(v: View) {
        val intent = Intent(this, HpIloFansActivity::class.java)
        // Fans and temperatures both pass the Thermal link, since that one resource carries both
        // arrays.
        intent.putExtra("tempPath", chassisObject.getObject("Thermal").getString("@odata.id"))
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowMemory(v: View) {
        val intent = Intent(this, HpIloMemoryActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowNetworks(v: View) {
        val intent = Intent(this, HpIloNetworkAdaptersActivity::class.java)
        // The adapters path here comes from the OEM links, while loadSystem builds it from
        // systemPath.
        val adaptersPath = getLink(getOemHp(systemObject), "NetworkAdapters")
        intent.putExtra("adaptersPath", adaptersPath)
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowPowerSupplies(v: View) {
        val intent = Intent(this, HpIloPowerSuppliesActivity::class.java)
        intent.putExtra("powerPath", chassisObject.getObject("Power").getString("@odata.id"))
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowProcessors(v: View) {
        // Only the session is passed; no resource path goes with it.
        val intent = Intent(this, HpIloProcessorsActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowStorageControllers(view: View?) {
        val intent = Intent(this, HpIloStorageControllersActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }

    fun onClickShowTemps(v: View) {
        val intent = Intent(this, HpIloTemperaturesActivity::class.java)
        intent.putExtra("tempPath", chassisObject.getObject("Thermal").getString("@odata.id"))
        intent.putExtra("redfish", redfishSession)
        startActivity(intent)
    }
}
