/*
 * Fetches, caches, labels, copies, uploads and deletes monitor records held as Gson JsonObjects.
 * getMonitorsFromServer stores the raw server response under the "monitorCache" local setting, and
 * loadMonitorsFromCache, getMonitor and the copy helpers then read that cache without going to the
 * network. Group structure exists only as a child's "parentid" matching a parent's "monitorId":
 * isChild and getGroupMonitors test that link, while moveMonitorToGroup and the copy helpers set
 * it. Writes go to the API server as POST or DELETE requests that send the stored login token as a
 * Bearer header, and none of them update the local cache, so it stays stale until the next server
 * fetch.
 */
package net.garnelia.monitoring

import android.content.Intent
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.util.UUID
import net.garnelia.auditlog.AuditLog
import net.garnelia.monitoring.add.MonitorAddCustomActivity
import net.garnelia.monitoring.add.MonitorAddGroupActivity
import net.garnelia.monitoring.add.MonitorAddHTTPActivity
import net.garnelia.monitoring.add.MonitorAddNetworkActivity
import net.garnelia.monitoring.add.MonitorAddPingActivity
import net.garnelia.monitoring.add.MonitorAddSNMPActivity
import net.garnelia.monitoring.add.MonitorAddSpeedTestActivity
import net.garnelia.monitoring.add.MonitorAddTCPActivity
import net.garnelia.monitoring.add.MonitorAddWindowsActivity
import net.garnelia.monitoring.add.MonitorAddWindowsGroupActivity
import net.garnelia.scale.AddScaleActivity
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

/**
 * Holds no state; every member sits in the companion object and is called as MonitorUtils.member.
 */
class MonitorUtils {
    companion object {

        /**
         * Log tag used by saveMonitor and deleteMonitor when they record results and stack traces.
         */
        const val MONITORING_LOG_TAG : String = "Monitor";

        /**
         * Builds a label from whichever fields the monitor's type carries. For example, an unnamed
         * tcp monitor with host "srv1" and port 22 becomes "srv1:22", and a windows monitor with
         * metric "CPU" becomes "CPU on srv1".
         */
        fun getDisplayName(monitor: JsonObject): String {
            // Override name if it's present
            if (monitor.has("name") && !monitor.get("name").isJsonNull && monitor.get("name").asString != "") {
                // A non-empty, non-null "name" overrides every type-based label below.
                return monitor.get("name").asString;
            }

            // A missing "type" makes the safe call yield null, which falls through to the else
            // branch.
            return when (monitor.get("type")?.asString) {
                "ping" -> {
                    // Fields are read without presence checks, so a monitor of this type without
                    // "host" throws rather than returning a fallback.
                    monitor.get("host").asString;
                }
                "tcp" -> {
                    "${monitor.get("host").asString}:${monitor.get("port").asInt}";
                }
                "http", "custom" -> {
                    // Only http and custom monitors fall back to "None" when they have no url.
                    if (monitor.has("url")) {
                        monitor.get("url").asString;
                    } else {
                        "None";
                    }
                }
                "network" -> {
                    monitor.get("network").asString;
                }
                "speedtest" -> {
                    "Speedtest on ${monitor.get("agent").asString}";
                }
                "windows" -> {
                    // Process and Service metrics show the watched process or service name. Any
                    // other metric shows the metric name itself.
                    if (monitor.get("metric")?.asString == "Process") {
                        "${monitor.get("process").asString} on ${monitor.get("host").asString}";
                    } else if (monitor.get("metric")?.asString == "Service") {
                        "${monitor.get("service").asString} on ${monitor.get("host").asString}";
                    } else {
                        "${monitor.get("metric").asString} on ${monitor.get("host").asString}";
                    }
                }
                "hc3" -> {
                    // An hc3 subtype outside the seven listed gives "None", not the host.
                    when (monitor.get("subtype").asString) {
                        "ram" -> { "RAM on ${monitor.get("host").asString}" }
                        "cpu" -> { "CPU on ${monitor.get("host").asString}" }
                        "lat" -> { "LAT on ${monitor.get("host").asString}" }
                        "vms" -> { "VMs on ${monitor.get("host").asString}" }
                        "disk"-> { "Disk on ${monitor.get("host").asString}" }
                        "iops" -> {"IOPS on ${monitor.get("host").asString}"}
                        "nodes" -> {"Nodes on ${monitor.get("host").asString}"}
                        else -> "None"
                    }
                }
                else -> {
                    // Unlisted types, including a missing type, use the host if present and
                    // otherwise "None".
                    if (monitor.has("host")) {
                        monitor.get("host").asString;
                    } else {
                        "None";
                    }
                }
            }
        }

        /**
         * Returns the range for a monitor's graph: 100 for hc3 subtypes ram, cpu and disk and for
         * windows metrics Memory, CPU and Disk Space, and 10 for everything else. For example, hc3
         * "lat" gives 10 and windows "Memory" gives 100.
         */
        fun getGraphRangeValue(monitor: JsonObject?): Int {
            // With a null monitor both safe-call comparisons are false, so the result is 10.
            return if (monitor?.get("type")?.asString == "hc3") {
                when (monitor.get("subtype").asString) {
                    "ram", "cpu", "disk" -> { 100 }
                    else -> { 10 }
                }
            } else if (monitor?.get("type")?.asString == "windows") {
                when (monitor.get("metric").asString) {
                    "Memory", "CPU", "Disk Space" -> { 100 }
                    else -> { 10 }
                }
            } else {
                10;
            }
        }

        /**
         * Filters the array down to the direct children of parent in their original order.
         * Grandchildren are not included because isChild compares only one level.
         */
        fun getGroupMonitors(parent: JsonObject, monitors: JsonArray): JsonArray {
            val groupMonitors = JsonArray();

            for (monitor in monitors) {
                val monitorObject = monitor.asJsonObject;
                // A null parent cannot be passed here, so root-level monitors are never collected
                // by this method.
                if (isChild(monitorObject, parent)) {
                    groupMonitors.add(monitor.asJsonObject);
                }
            }

            return groupMonitors;
        }

        /**
         * Searches the local cache, not the server, so a monitor created since the last
         * getMonitorsFromServer call is not found. The first entry with a matching "monitorId"
         * wins, and null means no match.
         */
        fun getMonitor(id: String): JsonObject? {
            val monitors = MonitorUtils.loadMonitorsFromCache();

            if (monitors != null) {
                for (monitor in monitors) {
                    if (id == monitor.asJsonObject.get("monitorId").asString) {
                        return monitor.asJsonObject;
                    }
                }
            }

            return null;
        }

        /**
         * Fetches response history for one monitor. Period and end date are appended only when
         * non-zero: for id "m1", startDate 1000, endDate 0 and resample 60 the query is
         * "monitorid=m1&period=60&startDate=1000".
         */
        fun getMonitorData(id: String, startDate: Long, endDate: Long, resample: Int = 0): JsonArray {
            val token = LocalSettings.getString("login_token", null);
            val url = ITmanUtils.API_SERVER + "/monitor/response?monitorid=$id${if (resample == 0) "" else "&period=$resample"}&startDate=$startDate${if (endDate != 0L) ("&endDate=" + endDate) else ""}";

            val connection = ITmanUtils.createHTTPConnection(url, false);
            connection.setRequestProperty("Authorization", "Bearer $token");

            // Reading the input stream sends the GET and blocks for the body. The body must be a
            // JSON array, or parsing throws.
            val monitorData = ITmanUtils.readStreamFully(connection.inputStream);
            return JsonParser.parseString(monitorData).asJsonArray;
        }

        /**
         * Fetches the full monitor list and refreshes the cache that the rest of this object
         * reads.
         */
        fun getMonitorsFromServer() : JsonArray {
            // Retrieve monitor data from server
            try {
                val token = LocalSettings.getString("login_token", null);
                val connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor2", false);
                connection.setRequestProperty("Authorization", "Bearer $token");
                // ITmanUtils.log receives the connection before the response is read here.
                ITmanUtils.log(connection);

                // Blocks until the whole body has been read, so this must not run on the main
                // thread.
                val monitorsString = ITmanUtils.readStreamFully(connection.inputStream);

                // Cache monitor data locally
                LocalSettings.setString("monitorCache", monitorsString);

                // The cache has already been overwritten before this parse. A body that is not a
                // JSON array is therefore stored and then throws here, and from then on
                // loadMonitorsFromCache fails the same way.
                return JsonParser.parseString(monitorsString).asJsonArray;
            } catch (e: Exception) {
                // Every failure, checked or not, reaches callers wrapped as a RuntimeException.
                throw RuntimeException(e);
            }
        }

        /**
         * True when monitor is a direct child of parent. With a null parent it means a root
         * monitor, which has no "parentid" or a JSON null one. With a parent it means the
         * "parentid" string equals the parent's "monitorId". For example, {parentid:"A"} is a
         * child of {monitorId:"A"} but not of null.
         */
        fun isChild(monitor: JsonObject, parent: JsonObject?): Boolean {
            return (!monitor.has("parentid") && parent == null) ||
                    (parent == null && monitor.get("parentid").isJsonNull) ||
                    (monitor.has("parentid") && !monitor.get("parentid").isJsonNull && parent != null && parent.get("monitorId").asString == monitor.get("parentid").asString)
        }

        /**
         * Up means the most recent event exists and reports success. A monitor with no last event
         * counts as down.
         */
        fun isUp(monitor: JsonObject): Boolean {
            return if (ITmanUtils.notJsonNull(monitor, "lastEvent")) {
                monitor.get("lastEvent").asJsonObject.get("success").asBoolean
            } else {
                false
            }
        }

        /**
         * Defaults to "[]", so before the first server fetch this returns an empty array rather
         * than null.
         */
        fun loadMonitorsFromCache() : JsonArray? {
            val monitorsString = LocalSettings.getString("monitorCache", "[]");
            val monitorsJson = JsonParser.parseString(monitorsString).asJsonArray;

            return monitorsJson;
        }

        /**
         * Changes the caller's object in place before uploading it. The JsonObject passed in
         * therefore reflects the new parent even if the save throws.
         */
        fun moveMonitorToGroup(monitor: JsonObject?, parent: JsonObject?) {
            // Set the parentID
            if (parent != null) {
                // Placing a monitor under a group stores the group's id. A null parent removes the
                // field, which isChild treats as root.
                monitor!!.addProperty("parentid", parent.get("monitorId").asString);
            } else {
                monitor!!.remove("parentid");
            }

            // Upload
            MonitorUtils.saveMonitor(monitor);
        }

        /**
         * Serialises to UTF-8 JSON and hands the bytes to the byte-array overload.
         */
        fun saveMonitor(monitorInfo: JsonObject) {
            saveMonitor(monitorInfo.toString().toByteArray(Charsets.UTF_8));
        }

        /**
         * Uploads one monitor by POSTing its JSON body to /monitor. Missing tokens are sent as an
         * empty Bearer value rather than being rejected.
         */
        fun saveMonitor(monitorInfo: ByteArray) {
            try {
                val url = ITmanUtils.API_SERVER + "/monitor";

                val connection = ITmanUtils.createHTTPConnection(url, false);

                connection.requestMethod = "POST";
                connection.doOutput = true;
                connection.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
                connection.setRequestProperty("Content-Type", "application/json");

                // The body must be written before the response fields are read, because reading
                // them completes the request.
                connection.outputStream.write(monitorInfo);

                // Reading responseMessage and responseCode makes the connection finish the POST
                // and wait for the reply. A status outside 2xx throws.
                Log.i(MONITORING_LOG_TAG, "Saved Monitor: " + connection.responseMessage + ", " + connection.responseCode);
                if (connection.responseCode !in 200..299) {
                    throw Exception("${connection.responseCode}: ${connection.responseMessage}")
                }
            } catch (e: Exception) {
                // Failures are logged and rethrown, so callers learn that the save failed.
                Log.e(MONITORING_LOG_TAG, Log.getStackTraceString(e))
                throw e
            }
        }

        /**
         * Serialises the whole array to UTF-8 JSON and sends it in one request.
         */
        fun saveMonitors(monitors: JsonArray) {
            saveMonitors(monitors.toString().toByteArray(Charsets.UTF_8));
        }

        /**
         * Uses the same endpoint as saveMonitor, but it has no catch block, so errors propagate
         * without the stack-trace log.
         */
        fun saveMonitors(monitorsInfo: ByteArray) {
            val url = ("${ITmanUtils.API_SERVER}/monitor");

            val connection = ITmanUtils.createHTTPConnection(url, false);

            connection.requestMethod = "POST";
            connection.doOutput = true;
            connection.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""));
            connection.setRequestProperty("Content-Type", "application/json");

            connection.outputStream.write(monitorsInfo);

            // As in saveMonitor, reading the response fields here is what finishes the POST.
            Log.i("SQLDebug", "Saved Monitors: " + connection.responseMessage + ", " + connection.responseCode);

            // Only exactly 200 counts as success here, while saveMonitor accepts any 2xx status.
            if (connection.responseCode != 200) {
                throw Exception("${connection.responseCode}: ${connection.responseMessage}")
            }
        }

        /**
         * Returns an independent duplicate of the monitor, and the original is left unchanged. An
         * unnamed ping monitor with host "srv1" becomes "srv1 - Copy" with a fresh random
         * monitorId.
         */
        fun copyMonitor(monitor: JsonObject): JsonObject {
            val monitorNew = monitor.deepCopy();
            monitorNew.addProperty("name", (getDisplayName(monitor) + " - Copy"));
            monitorNew.addProperty("monitorId", UUID.randomUUID().toString());
            // Drops server-owned and per-instance fields so the copy is treated as a new record.
            // "parentid" is kept, so the copy lands in the original's group unless the caller
            // changes it.
            monitorNew.remove("loginId");
            monitorNew.remove("createdDate");
            monitorNew.remove("modifiedDate");
            monitorNew.remove("lastEvent");
            monitorNew.remove("windowsmonitorid");

            return monitorNew;
        }

        /**
         * Duplicate a HC3 monitor
         */
        fun copyScaleMonitor(monitor: JsonObject, intent: Intent): String {
            // Children are looked up in the cache, so the group's child monitors must already have
            // been fetched.
            val monitors = MonitorUtils.loadMonitorsFromCache() ?: JsonArray();
            val groupMonitors = MonitorUtils.getGroupMonitors(monitor, monitors);

            // Each of the six subtypes must exist under this group, or the !! throws a
            // NullPointerException. If a subtype appears twice, the first occurrence is used.
            val ram = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "ram" }!!;
            val disk = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "disk" }!!;
            val iops = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "iops" }!!;
            val lat = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "lat" }!!;
            val nodes = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "nodes" }!!;
            val vms = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "subtype") && it.asJsonObject.get("subtype").asString == "vms" }!!;

            // The parent and the six children are copied independently, and each copy gets its own
            // new monitorId.
            val monitorCopy = copyMonitor(monitor);
            val ramCopy = copyMonitor(ram.asJsonObject);
            val diskCopy = copyMonitor(disk.asJsonObject);
            val iopsCopy = copyMonitor(iops.asJsonObject);
            val latCopy = copyMonitor(lat.asJsonObject);
            val nodesCopy = copyMonitor(nodes.asJsonObject);
            val vmsCopy = copyMonitor(vms.asJsonObject);

            // Children of the copy are re-pointed at the new parent's id, so the copied group does
            // not share children with the original.
            val parentId = monitorCopy.get("monitorId").asString;

            ramCopy.addProperty("parentid", parentId);
            diskCopy.addProperty("parentid", parentId);
            iopsCopy.addProperty("parentid", parentId);
            latCopy.addProperty("parentid", parentId);
            nodesCopy.addProperty("parentid", parentId);
            vmsCopy.addProperty("parentid", parentId);

            // Each copy is passed to the launched activity as a separate JSON string extra.
            // Nothing is saved to the server here.
            intent.putExtra("monitor", monitorCopy.toString());
            intent.putExtra("ram", ramCopy.toString());
            intent.putExtra("disk", diskCopy.toString());
            intent.putExtra("iops", iopsCopy.toString());
            intent.putExtra("lat", latCopy.toString());
            intent.putExtra("nodes", nodesCopy.toString());
            intent.putExtra("vms", vmsCopy.toString());

            // Returns the new group id so the caller can relate the copies.
            return parentId;
        }

        /**
         * Copies a Windows parent and its four children in the same way as copyScaleMonitor. The
         * tcp child is found by type and the others by metric, and each one must exist or the !!
         * throws.
         */
        fun copyWindowsMonitor(monitor: JsonObject, intent: Intent) {
            val monitors = MonitorUtils.loadMonitorsFromCache() ?: JsonArray();
            val groupMonitors = MonitorUtils.getGroupMonitors(monitor, monitors);

            val tcp = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "type") && it.asJsonObject.get("type").asString == "tcp" }!!;
            val cpu = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "metric") && it.asJsonObject.get("metric").asString == "CPU" }!!;
            val memory = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "metric") && it.asJsonObject.get("metric").asString == "Memory" }!!;
            val disk = groupMonitors.firstOrNull { ITmanUtils.notJsonNull(it.asJsonObject, "metric") && it.asJsonObject.get("metric").asString == "Disk Space" }!!;

            val monitorCopy = copyMonitor(monitor);
            val tcpCopy = copyMonitor(tcp.asJsonObject);
            val cpuCopy = copyMonitor(cpu.asJsonObject);
            val memoryCopy = copyMonitor(memory.asJsonObject);
            val diskCopy = copyMonitor(disk.asJsonObject);

            val parentId = monitorCopy.get("monitorId").asString;

            tcpCopy.addProperty("parentid", parentId);
            cpuCopy.addProperty("parentid", parentId);
            memoryCopy.addProperty("parentid", parentId);
            diskCopy.addProperty("parentid", parentId);

            // Children travel as one JSON array extra in the order tcp, cpu, memory, disk, unlike
            // the separate extras used for hc3 copies.
            val children = JsonArray();
            children.add(tcpCopy);
            children.add(cpuCopy);
            children.add(memoryCopy);
            children.add(diskCopy);

            intent.putExtra("childMonitors", children.toString());
            intent.putExtra("monitor", monitorCopy.toString());
        }

        /**
         * Deletes the monitor on the server and then writes an audit entry. The audit is reached
         * only after a 2xx response.
         */
        fun deleteMonitor(monitor: JsonObject) {
            try {
                // Also requires an integer loginId and a string type further down. Any missing
                // field throws, is logged and rethrown.
                if (!monitor.has("monitorId") || monitor.get("monitorId").isJsonNull) {
                    throw Exception("Error: Monitor has no monitorId to delete");
                }

                // Build request
                val token = LocalSettings.getString("login_token", null);
                // The login id is sent as an integer query value, so a missing or non-numeric
                // "loginId" throws here before any request is made.
                val connection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor?monitorid=" + monitor.get("monitorId").asString + "&login=" + monitor.get("loginId").asInt, false);
                connection.requestMethod = "DELETE";
                connection.setRequestProperty("Authorization", "Bearer $token");

                // Send request
                ITmanUtils.log(connection);
                // Reading the response code is what sends the DELETE request.
                if (connection.responseCode !in 200..299) {
                    throw Exception("${connection.responseCode}: ${connection.responseMessage}")
                }

                // Logging
                val actionType = "Delete " + monitor.get("type").asString + " monitor";
                // The audit target prefers name, then host, then url, and uses "Unknown" when none
                // of them exists.
                val target = if (monitor.has("name")) {
                    monitor.get("name").asString;
                } else if (monitor.has("host")) {
                    monitor.get("host").asString;
                } else if (monitor.has("url")) {
                    monitor.get("url").asString;
                } else {
                    "Unknown"
                }
                // The local cache still contains the deleted monitor until the next
                // getMonitorsFromServer call.
                AuditLog.logAction(actionType, target);
            } catch (e: Exception) {
                Log.e(MONITORING_LOG_TAG, Log.getStackTraceString(e));
                throw e
            }
        }

        /**
         * Maps a monitor type to the activity class that edits it. Unknown types return null, so
         * callers must handle the case where no editor exists.
         */
        fun getEditorForMonitorType(type: String): Class<*>? {
            // "hc3cluster" and "hc3" share one editor.
            return when (type) {
                "ping" -> { MonitorAddPingActivity::class.java }
                "tcp" -> { MonitorAddTCPActivity::class.java }
                "http" -> { MonitorAddHTTPActivity::class.java }
                "snmp" -> { MonitorAddSNMPActivity::class.java }
                "windows" -> { MonitorAddWindowsActivity::class.java }
                "windowsgroup" -> { MonitorAddWindowsGroupActivity::class.java }
                "network" -> { MonitorAddNetworkActivity::class.java }
                "speedtest" -> { MonitorAddSpeedTestActivity::class.java }
                "group" -> { MonitorAddGroupActivity::class.java }
                // HC3, HC3 Cluster
                "hc3cluster", "hc3" -> { AddScaleActivity::class.java }
                "custom" -> { MonitorAddCustomActivity::class.java }
                else -> { null }
            }
        }
    }
}
