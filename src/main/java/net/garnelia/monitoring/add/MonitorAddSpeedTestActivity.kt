/*
 * Form for a speed test monitor: onCreate fills the fields and the agent and destination spinners
 * from an existing monitor, from a preset agent, or with defaults. save writes the values back
 * into the monitor JSON and then calls the base save. The destination is either "Internet" or an
 * agent name; for an agent, save looks up that agent's directAddress and stores it as the server.
 */
package net.garnelia.monitoring.add

import android.os.Bundle
import android.util.Log
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.Toast

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.garnelia.R
import net.garnelia.agents.TunnelManager

class MonitorAddSpeedTestActivity:MonitorAddActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        // The layout is set before super.onCreate, so views looked up during the base class's
        // setup already exist.
        setContentView(R.layout.activity_monitor_add_speed_test)
        super.onCreate(savedInstanceState)
        // Default destination; only an existing monitor with a non-null target replaces it.
        var target = "Internet"
        if (intent.hasExtra("monitor")) {
            var monitor = JsonParser.parseString(intent.getStringExtra("monitor")).asJsonObject
            if (monitor.has("failureTime") && !monitor.get("failureTime").isJsonNull) {
                findViewById<EditText>(R.id.editTextDownloadCondition).setText(monitor.get("failureTime").asString)
            }
            if (monitor.has("failUpload") && !monitor.get("failUpload").isJsonNull) {
                findViewById<EditText>(R.id.editTextUploadCondition).setText(monitor.get("failUpload").asString)
            }
            if (monitor.has("shared")) {
                findViewById<Switch>(R.id.switchShared).isChecked = monitor.get("shared").asBoolean
            }
            if (monitor.has("paused")) {
                findViewById<Switch>(R.id.switchPaused).isChecked = monitor.get("paused").asBoolean
            }
            if (monitor.has("interval") && !monitor.get("interval").isJsonNull) {
                findViewById<EditText>(R.id.editInterval).setText(monitor.get("interval").asString)
            }
            TunnelManager.loadAgentsSpinner(this, monitor.get("agent").asString)
            if (notJsonNull(monitor, "target")) {
                target = monitor.get("target").asString
            }
        } else if (intent.hasExtra("agent")) {
            TunnelManager.loadDestinationSpinner(this, intent.getStringExtra("dest"))
            TunnelManager.loadAgentsSpinner(this, intent.getStringExtra("agent"))
            // Returning here skips the destination load at the end, so the "dest" extra picks the
            // destination instead.
            return
        } else {
            // A new monitor starts with the "Required" placeholder selected, which save refuses.
            TunnelManager.loadAgentsSpinner(this, "Required", false, false)
        }
        TunnelManager.loadDestinationSpinner(this, target)
    }

    override fun save() {
        if (monitor == null) {
            monitor = JsonObject().apply {
                addProperty("type", "speedtest")
            }
        }
        val agentSpinner: Spinner = findViewById(R.id.spinnerAgent);
        val destSpinner: Spinner = findViewById(R.id.spinnerDest);
        val agent = agentSpinner.selectedItem as String
        // With the placeholder still chosen, save shows a message and returns before anything is
        // written or the base save runs.
        if (agent == "Required") {
            Toast.makeText(this, "Need to select server from", Toast.LENGTH_LONG).show()
            return
        }
        saveIntProperty(R.id.editInterval, "interval");
        saveIntProperty(R.id.editTextDownloadCondition,"failureTime");
        saveIntProperty(R.id.editTextUploadCondition, "failUpload");

        monitor!!.apply {
            addProperty("agent", agentSpinner.selectedItem.toString())
        }
        if (destSpinner.selectedItem.toString() == "Internet") {
            monitor!!.apply {
                // Gson stores a JSON null for a null value, so both keys stay present and
                // overwrite any target and server left from an earlier agent destination.
                add("target", null)
                add("server", null)
            }
        } else {
            val agent = TunnelManager.getAgent(destSpinner.selectedItem.toString())
            Log.d("agent " , agent.toString())
            // AgentInfo holds JSON inside a string, so it is parsed a second time to reach
            // directAddress.
            var info  = JsonParser.parseString(agent.get("AgentInfo").asString).asJsonObject
            monitor!!.apply {
                addProperty("target", destSpinner.selectedItem.toString())
                addProperty("server", info.get("directAddress").asString)
            }
        }
        // Called last, once every field has been written into monitor.
        super.save()
    }
}
