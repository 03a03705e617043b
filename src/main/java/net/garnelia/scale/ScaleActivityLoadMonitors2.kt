/*
 * Routes each child monitor to its part of the screen. Disk, IOPS, latency and RAM monitors are
 * stored on their gauges and then loaded in the background. Node and VM monitors only set a status
 * icon beside their text. That icon is the check by default, the suspend image when the monitor is
 * paused, and the down image when it is not paused and MonitorUtils.isUp rejects it.
 */
package net.garnelia.scale

import android.widget.TextView
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.monitoring.MonitorUtils

/**
 * Each child must be a JSON object with a string "subtype". Other subtypes are skipped. Graph
 * loads run in separate IO coroutines, so this returns without waiting for them.
 */
suspend fun ScaleActivity.showMonitors(childMonitors: JsonArray) {
    for(child in childMonitors) {
        // Reset for each child, so one child's paused or down state never carries over to the
        // next.
        var res = R.drawable.signup_check

        when (child.asJsonObject.get("subtype").asString) {
            "disk" -> {
                diskGauge.monitor = child.asJsonObject
                // Each load gets a new scope with no parent job, so nothing in this function
                // cancels these loads.
                CoroutineScope(Dispatchers.IO).launch {
                    loadDiskMonitor(child)
                }
            }
            "iops" -> {
                iopsGauge.monitor = child.asJsonObject
                CoroutineScope(Dispatchers.IO).launch {
                    loadIopsMonitor(child)
                }
            }
            "lat" -> {
                latGauge.monitor = child.asJsonObject
                CoroutineScope(Dispatchers.IO).launch {
                    loadLatMonitor(child)
                }
            }
            "ram" -> {
                ramGauge.monitor = child.asJsonObject
                CoroutineScope(Dispatchers.IO).launch {
                    loadRamMonitor(child)
                }
            }
            "nodes" -> {
                nodeMonitor = child.asJsonObject
                if(nodeMonitor.get("paused").asBoolean) {
                    res = R.drawable.vmware_vmsuspend
                }
                else if(!MonitorUtils.isUp(nodeMonitor)) {
                    res = R.drawable.monitoring_down
                }
                // The zeros clear the left, top and bottom drawables, which leaves only the status
                // icon on the right.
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
