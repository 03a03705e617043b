package net.garnelia.scale

import android.util.Log

import com.google.gson.JsonElement
import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.MainActivity
import net.garnelia.R
import net.garnelia.agents.TunnelManager
import net.garnelia.monitoring.MonitorUtils
import net.garnelia.scale.thrift.EInvalidCredentials
import net.garnelia.scale.thrift.VirDomain

class ScaleActivity : BaseActivity() {
    private lateinit var keychain: JsonObject

    override fun finish() {
        // Teardown runs in GlobalScope on the IO dispatcher, so it is not tied to this activity's
        // lifetime and stays off the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            ScaleSession.destroy()
        }
        super.finish()
    }

    private suspend fun connectToServer(keychainItem: JsonObject) {
        keychain = keychainItem
        try {
            ScaleSession.instance.login = keychain["login"].asString
            ScaleSession.instance.password = keychain["password"].asString
            ScaleSession.instance.hostname = serverInfo.getStringProperty("hostname")
            ScaleSession.instance.scaleActivity = this
            val agent = serverInfo.getStringProperty("Agent")
            // Reach the server through a tunnel when it sits behind another agent
            if (agent != null && agent != MainActivity.getDeviceName()) {
                // createTunnel must run before hostname is overwritten, because it needs the real
                // host and port; the local port it returns replaces the remote one.
                ScaleSession.instance.port = TunnelManager.createTunnel(agent, ScaleSession.instance.hostname, ScaleSession.instance.port, "tcp")
                ScaleSession.instance.hostname = "localhost"
            }
            ScaleSession.instance.connectThrifty()
            hideStatus()
            updateVersion()
        } catch (e: EInvalidCredentials) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessageAndFinish("Error connecting to server (${ScaleSession.instance.hostname}, ${ScaleSession.instance.port}): ${e.formattedMsg}")
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }

    private class VirDomainNameComparator : Comparator<VirDomain> {
        override fun compare(object1: VirDomain, object2: VirDomain): Int {
            // compareValues puts VMs whose name is null first.
            return compareValues(object1.name, object2.name)
        }
    }

    class Adapter

    private object VmsFilter : (TagListVms) -> Boolean {
        /**
         * Accepts every entry.
         */
        override fun invoke(tagListVms: TagListVms): Boolean {
            return true
        }
    }

    /**
     * Set once when the activity is created, so every graph covers the same window.
     */
    private var startTime = System.currentTimeMillis()

    private suspend fun loadRamMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            // Fetches the hour before startTime (3,600,000 ms = 60 min). A failure is only logged,
            // and the graph is left as it was.
            findViewById<ScaleGraphView>(R.id.graphRam).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime, 100)
        } catch (e: Exception) {
            Log.d("Scale", "Ram monitor failed to load, " + e.message)
        }
    }

    private suspend fun loadDiskMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphDisk).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime, 100)
        } catch (e: Exception) {
            Log.d("Scale", "Disk monitor failed to load, " + e.message)
        }
    }

    private suspend fun loadIopsMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphIops).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime)
        } catch (e: Exception) {
            Log.d("Scale", "Iops monitor failed to load, " + e.message)
        }
    }

    private suspend fun loadLatMonitor(monitor: JsonElement) {
        try {
            val monitorId = monitor.asJsonObject["monitorId"].asString
            findViewById<ScaleGraphView>(R.id.graphLat).updateUi(MonitorUtils.getMonitorData(monitorId, startTime - 3600000, 0), startTime)
        } catch (e: Exception) {
            Log.d("Scale", "Lat monitor failed to load, " + e.message)
        }
    }
}
