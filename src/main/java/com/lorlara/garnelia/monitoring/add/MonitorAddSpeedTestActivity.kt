/*
 * Builds or edits a speed-test monitor held as a JSON object. onCreate fills the form in one of
 * three ways: from a "monitor" JSON extra, from "agent" and "dest" extras, or by forcing the agent
 * spinner to a "Required" placeholder. buildMonitor later reads the same widgets back into the
 * inherited monitor object and then hands off to the base class. The "Internet" destination and
 * JSON-null target and server values are two sides of one rule: buildMonitor writes nulls for
 * Internet, and onCreate turns a null target back into Internet.
 */
package com.lorlara.garnelia.monitoring.add

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.lorlara.garnelia.NetworkUtils
import com.lorlara.garnelia.R

class MonitorAddSpeedTestActivity : BaseMonitorActivity() {

    override fun buildMonitor() {
        // An existing monitor is reused, so keys this screen never sets survive; only a new one
        // gets the "speedtest" type here.
        if (monitor == null) {
            monitor = JsonObject()
            monitor!!.addProperty("type", "speedtest")
        }

        val agentSpinner = findViewById<Spinner>(R.id.spinnerAgent)
        val destSpinner = findViewById<Spinner>(R.id.spinnerDest)

        // Agent
        val agent = agentSpinner.selectedItem as String
        // The placeholder agent stops the build before super.buildMonitor runs. A new monitor then
        // holds only its type.
        if (agent == "Required") {
            Toast.makeText(this, "Need to select server from", Toast.LENGTH_LONG).show()
            return
        }
        putTextField(R.id.editTextDownloadCondition, "failureTime")
        putTextField(R.id.editTextUploadCondition, "failUpload")
        monitor!!.addProperty("agent", agentSpinner.selectedItem.toString())

        if (destSpinner.selectedItem.toString() == "Internet") {
            // Gson stores a null element as JSON null, so both keys are present with null values
            // rather than absent.
            monitor!!.add("target", null)
            monitor!!.add("server", null)
        } else {
            val agentInfo = NetworkUtils.findAgent(destSpinner.selectedItem.toString())
            Log.d("agent ", agentInfo.toString())
            // AgentInfo holds JSON inside a string, so it is parsed a second time. Its
            // directAddress becomes "server", while the destination's spinner text becomes
            // "target".
            val infoElement = JsonParser().parse(agentInfo.get("AgentInfo").asString)
            val info = infoElement as JsonObject

            monitor!!.addProperty("target", destSpinner.selectedItem.toString())
            monitor!!.addProperty("server", info.get("directAddress").asString)
        }

        super.buildMonitor()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_monitor_add_speed_test)
        super.onCreate(savedInstanceState)

        // Used for new monitors and for stored ones whose target is JSON null.
        var target: String = "Internet"
        if (intent.hasExtra("monitor")) {
            val monitorElement = JsonParser().parse(intent.getStringExtra("monitor"))
            val monitor = monitorElement as JsonObject

            // A missing or null value leaves the text box as laid out.
            if (monitor.has("failureTime") && !monitor.get("failureTime").isJsonNull) {
                val editText = findViewById<EditText>(R.id.editTextDownloadCondition)
                editText.setText(monitor.get("failureTime").asString)
            }

            if (monitor.has("failUpload") && !monitor.get("failUpload").isJsonNull) {
                val editText = findViewById<EditText>(R.id.editTextUploadCondition)
                editText.setText(monitor.get("failUpload").asString)
            }

            // The switches change only when the key is present; otherwise they keep their layout
            // state.
            if (monitor.has("shared")) {
                val switch = findViewById<Switch>(R.id.switchShared)
                switch.isChecked = monitor.get("shared").asBoolean
            }

            if (monitor.has("paused")) {
                val switch = findViewById<Switch>(R.id.switchPaused)
                switch.isChecked = monitor.get("paused").asBoolean
            }

            NetworkUtils.selectAgent(this, monitor.get("agent").asString)
            if (!monitor.get("target").isJsonNull) {
                target = monitor.get("target").asString
            }
        } else if (intent.hasExtra("agent")) {
            NetworkUtils.selectTarget(this, intent.getStringExtra("dest"))
            NetworkUtils.selectAgent(this, intent.getStringExtra("agent"))
            // Returning here skips the selectTarget call at the end, because the destination was
            // already chosen from "dest".
            return
        } else {
            // This placeholder is the entry that buildMonitor rejects until a real agent is
            // picked.
            NetworkUtils.selectAgent(this, "Required", false, false)
        }

        NetworkUtils.selectTarget(this, target)
    }
}
