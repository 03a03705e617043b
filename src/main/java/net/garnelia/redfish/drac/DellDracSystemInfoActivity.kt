/*
 * Shows a health summary for one Redfish system and opens a detail screen for each hardware area.
 * onCreate reads the session and the system and manager JSON from the intent and sets the summary
 * icon from Status.HealthRollup. It then fills the per-area icons from the Dell OEM DellSystem
 * rollup fields, or, when that block is absent, from the standard processor and memory summaries
 * while clearing the rest. Each onClickShow method starts one detail activity with the session and
 * the system JSON; only the front panel also receives the manager JSON.
 */
package net.garnelia.redfish.drac

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracSystemInfoActivity : BaseActivity() {

    private lateinit var redfishSession: RedfishSession
    private lateinit var systemObject: JsonObject
    private lateinit var managerObject: JsonObject

    /**
     * "OK" maps to the check icon, "Warning" to the warning icon, and every other value, including
     * "Critical" and "Unknown", to the error icon. Unlike the storage list, there is no separate
     * unknown icon here.
     */
    private fun getStatusId(state: String): Int {
        return if      (state == "OK") R.drawable.drac_check
        else if (state == "Warning") R.drawable.drac_warning
        else R.drawable.drac_error
    }

    fun onClickNotSupported(v: View) {
    }

    fun onClickShowCooling(v: View) {
        val intent = Intent(this, DellDracCoolingActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    /**
     * This is the only detail screen that also needs the manager, which is passed as JSON text
     * like the system.
     */
    fun onClickShowFrontPanel(view: View) {
        val intent = Intent(this, DellDracFrontPanelActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        intent.putExtra("manager", managerObject.toString())
        startActivity(intent)
    }

    fun onClickShowIntrusion(view: View) {
        val intent = Intent(this, DellDracIntrusionActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    fun onClickShowMemory(view: View) {
        val intent = Intent(this, DellDracMemoryActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    fun onClickShowNetwork(view: View) {
        val intent = Intent(this, DellDracNetworkActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    fun onClickShowProcessors(view: View) {
        val intent = Intent(this, DellDracProcessorsActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    fun onClickShowVoltages(v: View) {
        val intent = Intent(this, DellDracVoltagesActivity::class.java)
        intent.putExtra("redfish", redfishSession)
        intent.putExtra("system", systemObject.toString())
        startActivity(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_drac_system_info)
        // All three extras are cast or parsed without checks, so the caller must supply "redfish",
        // "system" and "manager".
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject
        managerObject = JsonParser.parseString(intent.getStringExtra("manager")).asJsonObject

        // HealthRollup is the Redfish status that also covers subordinate resources, so the top
        // icon reflects the whole system rather than only its own Health.
        findViewById<ImageView>(R.id.imageSummary).setImageResource(getStatusId(systemObject.getObject("Status").getString("HealthRollup")))

        // Only the presence of DellSystem is tested; Oem and Dell are read unconditionally.
        if (systemObject.getObject("Oem").getObject("Dell").has("DellSystem")) {
            val dellSystem = systemObject.getObject("Oem").getObject("Dell").getObject("DellSystem")
            // Each rollup string goes through getStatusId. For example, a TempRollupStatus of
            // "Warning" puts the warning icon on the cooling row, and memory uses
            // SysMemPrimaryStatus instead of a rollup field.
            findViewById<ImageView>(R.id.imageBatteries).setImageResource(getStatusId(dellSystem.getString("BatteryRollupStatus")))
            findViewById<ImageView>(R.id.imageCooling).setImageResource(getStatusId(dellSystem.getString("TempRollupStatus")))
            findViewById<ImageView>(R.id.imageCPU).setImageResource(getStatusId(dellSystem.getString("CPURollupStatus")))
            findViewById<ImageView>(R.id.imageIntrusion).setImageResource(getStatusId(dellSystem.getString("IntrusionRollupStatus")))
            findViewById<ImageView>(R.id.imageMemory).setImageResource(getStatusId(dellSystem.getString("SysMemPrimaryStatus")))
            findViewById<ImageView>(R.id.imageVoltage).setImageResource(getStatusId(dellSystem.getString("VoltRollupStatus")))
        }
        else {
            // Resource id 0 clears the image, so batteries, cooling, intrusion and voltage show no
            // icon without the Dell block. Only CPU and memory have standard Redfish summaries to
            // fall back on.
            findViewById<ImageView>(R.id.imageBatteries).setImageResource(0)
            findViewById<ImageView>(R.id.imageCooling).setImageResource(0)
            findViewById<ImageView>(R.id.imageCPU).setImageResource(getStatusId(systemObject.getObject("ProcessorSummary").getObject("Status").getString("Health")))
            findViewById<ImageView>(R.id.imageIntrusion).setImageResource(0)
            findViewById<ImageView>(R.id.imageMemory).setImageResource(getStatusId(systemObject.getObject("MemorySummary").getObject("Status").getString("Health")))
            findViewById<ImageView>(R.id.imageVoltage).setImageResource(0)
        }
    }
}
