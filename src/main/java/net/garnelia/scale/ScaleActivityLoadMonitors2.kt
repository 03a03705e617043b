package net.garnelia.scale

import android.widget.TextView
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.monitoring.MonitorUtils

/**
 * Each child must be a JSON object with a string "subtype". Other subtypes are skipped. Gauge
 * refreshes run in separate main-thread coroutines, so this returns without waiting for them.
 */
suspend fun ScaleActivity.loadMonitors2(childMonitors: JsonArray) {
    for(child in childMonitors) {
        // Reset for every child. The check icon stays unless the monitor is paused or down.
        var res = R.drawable.signup_check

        when (child.asJsonObject.get("subtype").asString) {
            "disk" -> {
                diskGauge.setMonitor(child.asJsonObject)
                CoroutineScope(Dispatchers.Main).launch {
                    diskMonitorUpdate(child, this@loadMonitors2)
                }
            }
            "iops" -> {
                iopsGauge.setMonitor(child.asJsonObject)
                CoroutineScope(Dispatchers.Main).launch {
                    iopsMonitorUpdate(child, this@loadMonitors2)
                }
            }
            "lat" -> {
                latGauge.setMonitor(child.asJsonObject)
                CoroutineScope(Dispatchers.Main).launch {
                    latMonitorUpdate(child, this@loadMonitors2)
                }
            }
            "ram" -> {
                ramGauge.setMonitor(child.asJsonObject)
                CoroutineScope(Dispatchers.Main).launch {
                    ramMonitorUpdate(child, this@loadMonitors2)
                }
            }
            "nodes" -> {
                nodeMonitor = child.asJsonObject
                // Paused wins over down. A missing "paused" field makes this throw.
                if(nodeMonitor.get("paused").asBoolean) {
                    res = R.drawable.vmware_vmsuspend
                }
                else if(!MonitorUtils.isUp(nodeMonitor)) {
                    res = R.drawable.monitoring_down
                }
                findViewById<TextView>(R.id.textNodes).setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0)
            }
            "vms" -> {
                vmsMonitor = child.asJsonObject
                if(vmsMonitor.get("paused").asBoolean) {
                    res = R.drawable.vmware_vmsuspend
                }
                else if(!MonitorUtils.isUp(vmsMonitor)) {
                    res = R.drawable.monitoring_down
                }
                findViewById<TextView>(R.id.textVMState).setCompoundDrawablesWithIntrinsicBounds(0, 0, res, 0)
            }
        }
    }
}
