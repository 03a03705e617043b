/*
 * Shows the monitors inside one group (parentGroup, or the top level when it is null) as a
 * swipeable, multi-selectable list, and sends each row to the viewer, editor, copy, move or delete
 * flow for its type. Data arrives in allmonitors, either from the cached server response or from
 * getMonitorsFromServer, run by loadMonitors on an IO coroutine. doSort then filters the children
 * of parentGroup into monitors, sorts them and notifies the adapter. allmonitors is the flat list
 * that every tree walk reads: child counts, last events, the folder picker and recursive deletes.
 * monitors is the visible slice that adapter positions and swipe buttons index into. Most actions
 * finish by calling loadMonitors again, and a Timer repeats it while the fragment is resumed.
 */
package net.garnelia.monitoring

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.ActionMode
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.net.HttpURLConnection
import java.util.Arrays
import java.util.Stack
import java.util.Timer
import java.util.TimerTask
import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.keychain.Keychain
import net.garnelia.monitoring.add.AddMonitorActivity
import net.garnelia.monitoring.add.MonitorAddWindowsGroupActivity
import net.garnelia.monitoring.add.MonitorBulkEditActivity
import net.garnelia.scale.AddScaleActivity
import net.garnelia.scale.ScaleActivity
import net.garnelia.services.Service
import net.garnelia.services.ServiceStore
import net.garnelia.utils.BulkEditListAdapter
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.SwipeHelper

/**
 * Navigation and messages go through the host only when it is a BaseActivity; with any other host
 * those calls do nothing.
 */
class MonitorListFragment : Fragment() {
    /**
     * Flat list of every monitor and group from the last load, in server order. Which items belong
     * to a group is decided by MonitorUtils.isChild. It stays unset until loadFromCache finds a
     * cache or a load succeeds.
     */
    lateinit var allmonitors: Array<JsonObject>
    /**
     * The contextual action bar started by changeToMultiEditMode; null whenever bulk mode is not
     * active.
     */
    var bulkActionMode: ActionMode? = null
    /**
     * Children of parentGroup in the current sort order. Adapter positions and swipe-button
     * positions are indexes into this array, so it is replaced only in doSort, which also calls
     * notifyDataSetChanged.
     */
    lateinit var monitors: Array<JsonObject>
    /**
     * The move dialog and its adapter are kept in fields because the picker's row clicks retitle
     * the dialog and reload folders through these fields, not through the adapter's own reference.
     */
    private var moveDialog: AlertDialog? = null
    private var moveListAdapter: MonitorMoveListAdapter? = null
    /**
     * Group whose children are listed; null means the top level. Its JSON text is passed to
     * editors and viewers as the "parent" extra.
     */
    @JvmField
    var parentGroup: JsonObject? = null
    lateinit var progressBar: ProgressBar
    private var recyclerView: RecyclerView? = null
    lateinit var recyclerViewAdapter: MonitorListAdapter
    /**
     * A cancelled Timer cannot be scheduled again, so onResume makes a new one each time and
     * onPause cancels it.
     */
    private lateinit var refreshMonitorsTimer: Timer
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Cached user list, parsed on first need by onBindViewHolder so shared rows can show the
     * owner's name.
     */
    private var users: JsonArray? = null
    /**
     * Sort mode 0, 1 or 2 (see doSort), restored from LocalSettings when the fragment is
     * constructed and saved again on every doSort.
     */
    var sort = ITmanUtils.parseInt(LocalSettings.getString("MonitorSort", "0"))
    /**
     * Computed once per fragment instance on first read, so a change of login is only picked up by
     * a new fragment.
     */
    private val isSuperAdmin: Boolean by lazy {
        GarneLiaApp.currentLogin?.get("loginType")?.asString == "Super Admin"
    }
    /**
     * The `!!` throws if no login is current when this is first read; the swipe check reads it
     * only for users who are not super admins.
     */
    private val loginId: Int by lazy {
        GarneLiaApp.currentLogin!!.get("loginId").asInt
    }

    /**
     * Lazy because requireContext needs an attached fragment. One button instance serves every
     * row; the monitor it acts on comes from the position passed when it is tapped.
     */
    private val deleteButton: SwipeHelper.UnderlayButton by lazy {
        SwipeHelper.UnderlayButton(ContextCompat.getDrawable(requireContext(), R.drawable.action_delete)!!,
                ContextCompat.getColor(requireContext(), android.R.color.holo_red_dark)) { position ->
            showDeleteMonitor(monitors[position])
        }
    }
    private val moveButton: SwipeHelper.UnderlayButton by lazy {
        SwipeHelper.UnderlayButton(ContextCompat.getDrawable(requireContext(), R.drawable.action_move)!!, Color.GRAY) { position ->
            showMoveMonitor(monitors[position])
        }
    }
    /**
     * Passes the position rather than the monitor, because copyMonitor reads monitors itself.
     */
    private val copyButton: SwipeHelper.UnderlayButton by lazy {
        SwipeHelper.UnderlayButton(ContextCompat.getDrawable(requireContext(), R.drawable.action_copy)!!,
                ContextCompat.getColor(requireContext(), R.color.garnelia_green)) { position ->
            copyMonitor(position)
        }
    }
    private val editButton: SwipeHelper.UnderlayButton by lazy {
        SwipeHelper.UnderlayButton(ContextCompat.getDrawable(requireContext(), R.drawable.action_edit)!!,
                ContextCompat.getColor(requireContext(), R.color.monitor_orange)) { position ->
            editMonitor(monitors[position])
        }
    }

    /**
     * Bulk mode offers only Move; the delete and edit paths for selections are reached through the
     * public methods further down.
     */
    private val bulkActionModeCallback: ActionMode.Callback = object : ActionMode.Callback {
        override fun onCreateActionMode(mode: ActionMode, menu: Menu): Boolean {
            menu.add(Menu.NONE, R.id.move, Menu.NONE, "Move")
            return true
        }

        // False tells the framework that the menu needs no update when the action mode is
        // refreshed.
        override fun onPrepareActionMode(mode: ActionMode, menu: Menu): Boolean {
            return false
        }

        override fun onActionItemClicked(mode: ActionMode, item: MenuItem): Boolean {
            // Returning false for other items lets the framework handle them.
            if (item.itemId != R.id.move) {
                return false
            }
            showBulkMoveDialog()
            return true
        }

        // Runs both when the user closes the bar and when finishedSendingData calls finish(), so
        // selection mode is cleared on either path.
        override fun onDestroyActionMode(mode: ActionMode) {
            clickBulkEditCancel()
            bulkActionMode = null
        }
    }

    /**
     * Handed to the list adapter's base class as its completion callback. It leaves selection
     * mode, ends the action bar and reloads. finish() in turn runs onDestroyActionMode, which
     * clears selection again and nulls the field.
     */
    val finishedSendingData: () -> Unit = {
        clickBulkEditCancel()
        bulkActionMode?.finish()
        bulkActionMode = null
        loadMonitors()
    }

    /**
     * True only when the host is the app's current activity and this fragment is listed by that
     * host's fragment manager and is visible. Any exception while checking gives false.
     */
    val isFragmentVisible: Boolean
        get() {
            if (GarneLiaApp.currentActivity != getActivity()) {
                return false
            }
            try {
                val fragments: List<Fragment?>? = getActivity()?.supportFragmentManager?.fragments
                if (fragments != null) {
                    for (fragment in fragments) {
                        if (fragment == this && fragment.isVisible()) {
                            return true
                        }
                    }
                }
            } catch (ignored: Exception) {
            }
            return false
        }

    /**
     * Can be called from any thread (timer, background saves, swipe-to-refresh), because views are
     * only touched through runOnUiThread or the Main dispatcher. With no host the spinner is not
     * shown, but the fetch still runs.
     */
    private fun loadMonitors() {
        val activity: Activity? = getActivity()
        activity?.runOnUiThread {
            progressBar.visibility = View.VISIBLE
        }
        // Each call makes its own scope, so overlapping calls can run at the same time; whichever
        // result reaches the main thread last is the one displayed.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = getMonitorsFromServer()
                withContext(Dispatchers.Main) {
                    // allmonitors is assigned before doSort because doSort reads it through
                    // getGroupMonitors. On failure both arrays keep their previous contents.
                    allmonitors = ITmanUtils.toObjectArray(result)
                    doSort(sort)
                }
            } catch (e: Exception) {
                Log.e("Monitor", Log.getStackTraceString(e))
            }
            // Runs whether or not the fetch succeeded, so the spinners never stay on after an
            // error.
            withContext(Dispatchers.Main) {
                progressBar.visibility = View.GONE
                swipeRefreshLayout.isRefreshing = false
            }
        }
    }

    private fun clickAddMonitorResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) loadMonitors()
    }

    /**
     * finishedSendingData already starts a reload, so a successful bulk edit starts two loads.
     */
    private fun clickBulkEditResult(resultCode: Int, intent: Intent?) {
        if (resultCode == Activity.RESULT_OK) {
            finishedSendingData()
            loadMonitors()
        }
    }

    /**
     * position is a position in monitors. hc3cluster copies its service record as well, windowsgroup uses
     * its own editor, and other types open the normal editor with a copy.
     */
    fun copyMonitor(position: Int) {
        val monitor: JsonObject = monitors[position]
        var activity: BaseActivity? = null
        // The scale branch also makes a new service record: a deep copy of the stored one, renamed
        // to "<display name> - Copy", given a fresh random uid, with its id, login, date and dirty
        // fields removed so it is stored as a new record. A monitor without "type" throws here.
        if (monitor["type"].getAsString() == "hc3cluster") {
            val intent = Intent(getActivity(), AddScaleActivity::class.java)
            MonitorUtils.copyScaleMonitor(monitor, intent)
            val service: Service = ServiceStore.getService(monitor["serviceId"].getAsString())
            val serverInfo: JsonObject = ServiceStore.get(monitor["serviceId"].getAsString()).deepCopy()
            serverInfo.addProperty("name", Service.getDisplayName(Service(service)) + " - Copy")
            serverInfo.addProperty("uid", UUID.randomUUID().toString())
            serverInfo.remove("LoginID")
            serverInfo.remove("id")
            serverInfo.remove("CreatedDate")
            serverInfo.remove("ModifiedDate")
            serverInfo.remove("isDirty")
            intent.putExtra("serverInfo", Service(serverInfo))
            // The copy is given the keychain item id of the original service.
            intent.putExtra("keychainItem", Keychain.getItemId(service))
            if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
            val hostActivity = getActivity()
            if (hostActivity is BaseActivity) {
                activity = hostActivity
            }
            // Without a BaseActivity host nothing is launched and the copy is dropped.
            if (activity == null) return
            activity.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) loadMonitors()
            })
        } else if (monitor["type"].getAsString() == "windowsgroup") {
            val intent = Intent(getActivity(), MonitorAddWindowsGroupActivity::class.java)
            MonitorUtils.copyWindowsMonitor(monitor, intent)
            if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
            val hostActivity = getActivity()
            if (hostActivity is BaseActivity) {
                activity = hostActivity
            }
            if (activity == null) return
            activity.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) loadMonitors()
            })
        } else {
            // Other types are copied by MonitorUtils and then opened through editMonitor, so they
            // take the same type-based editor route as an edit.
            editMonitor(MonitorUtils.copyMonitor(monitor))
        }
    }

    /**
     * Deletes depth-first, children before their group. For G containing H containing m, the order
     * is m, H, G. Children are found in allmonitors, so only those known at the last load are
     * deleted. For a scale cluster the linked service is also flagged deleted and saved; a failure
     * there is logged and does not stop the delete.
     */
    private fun deleteAll(monitorObj: JsonObject) {
        val children = getGroupMonitors(monitorObj)
        for (child in children) {
            deleteAll(child.getAsJsonObject())
        }
        MonitorUtils.deleteMonitor(monitorObj)
        if (monitorObj["type"]?.getAsString() == "hc3cluster") {
            try {
                val service: Service = ServiceStore.getService(monitorObj["serviceId"].getAsString())
                service.setProperty("deleted", true)
                ServiceStore.save(service)
            } catch (e: Exception) {
                Log.e("Monitor", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Moves only the direct children up one level, logging and saving each, then deletes the
     * group. Grandchildren keep pointing at their own group, which moves with them.
     */
    private fun deleteFolderMove(monitorObj: JsonObject) {
        val iterator: Iterator<JsonElement?> = getGroupMonitors(monitorObj).iterator()
        while (iterator.hasNext()) {
            val child = iterator.next()!!.getAsJsonObject()
            // A group with parentid "7" hands "7" to each child; a top-level group removes the
            // children's parentid, so they become top level. The children are the same objects
            // held in allmonitors, so the in-memory list changes before the reload.
            if (monitorObj.has("parentid")) child.addProperty("parentid", monitorObj["parentid"].getAsString()) else child.remove("parentid")
            val agentId: String? = if (child.has("agent") && !child["agent"].isJsonNull) child["agent"].getAsString() else null
            AuditLog.logAction("Moved " + (if (child.has("type")) child["type"].getAsString() else "monitor"), if (child.has("host")) child["host"].getAsString() else null, "Monitoring", if (child.has("host")) child["host"].getAsString() else null, agentId)
            MonitorUtils.saveMonitor(child)
        }
        MonitorUtils.deleteMonitor(monitorObj)
    }

    /**
     * Used for any single monitor save, including moves. doSaveMonitor handles its own errors, so
     * the audit entry and the reload follow even when the POST failed. Must run off the main
     * thread, which runInBackground provides.
     */
    private fun doSaveGroup(parentObj: JsonObject) {
        val activity: Activity? = getActivity()
        val baseActivity = if (activity is BaseActivity) activity else null
        baseActivity?.showStatus(getString(R.string.saving))
        ITmanUtils.runInBackground {
            try {
                doSaveMonitor(parentObj)
                AuditLog.logAction("Saved Monitor Group", MonitorUtils.getDisplayName(parentObj), "Monitoring", null)
                loadMonitors()
            } catch (e: Exception) {
                Log.e("Monitor", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * Rebuilds monitors from allmonitors for parentGroup, stores the mode, then sorts. A mode
     * other than 0 to 2 keeps allmonitors order but is still saved. Must run on the main thread
     * because it notifies the adapter.
     */
    fun doSort(sort: Int) {
        monitors = ITmanUtils.toObjectArray(getGroupMonitors(parentGroup))
        this.sort = sort
        LocalSettings.setString("MonitorSort", "" + this.sort)
        if (this.sort == 0) {
            // Failing monitors first, then the most recent last event first
            Arrays.sort(monitors) { lhs, rhs ->
                var lhsDate = 0L
                // A monitor with no last event counts as up with date 0. For A up at 200, B down
                // at 100 and C with no event, the order is B, A, C.
                var lhsSuccess = true
                if (getLastEvent(lhs) != null) {
                    val lastEvent = getLastEvent(lhs)!!
                    lhsDate = lastEvent["startDate"].asLong
                    lhsSuccess = lastEvent["success"].asBoolean
                }
                var rhsDate = 0L
                var rhsSuccess = true
                if (getLastEvent(rhs) != null) {
                    val lastEvent = getLastEvent(rhs)!!
                    rhsDate = lastEvent["startDate"].asLong
                    rhsSuccess = lastEvent["success"].asBoolean
                }
                if (lhsSuccess != rhsSuccess) {
                    if (!lhsSuccess) -1 else 1
                } else {
                    rhsDate.compareTo(lhsDate)
                }
            }
        } else if (this.sort == 1) {
            // Case-insensitive comparison of display names.
            Arrays.sort(monitors) { lhs, rhs ->
                MonitorUtils.getDisplayName(lhs!!).compareTo(MonitorUtils.getDisplayName(rhs!!), ignoreCase = true)
            }
        } else if (this.sort == 2) {
            // By type, then by metric for Windows monitors, else by display name
            Arrays.sort(monitors) { lhs, rhs ->
                val typeOrder = if (rhs["type"]?.asString == null) {
                    -1
                } else {
                    // Typed items sort before untyped ones: a missing rhs type gives -1, and a
                    // missing lhs type gives 1. The comparison reaches 0 only when both types are
                    // present and equal ignoring case.
                    val lhsType: String? = lhs["type"]?.asString
                    if (lhsType != null) lhsType.compareTo(rhs["type"].asString, ignoreCase = true) else 1
                }
                if (typeOrder == 0) {
                    val lhsName: String
                    val rhsName: String
                    // Two Windows monitors with different metrics sort by metric, so "CPU" comes
                    // before "Disk Space". Same-metric Windows monitors and other equal types fall
                    // back to display name.
                    if (lhs["type"].asString.equals("windows", ignoreCase = true)
                            && lhs["metric"].asString != rhs["metric"].asString) {
                        lhsName = lhs["metric"].asString
                        rhsName = rhs["metric"].asString
                    } else {
                        lhsName = MonitorUtils.getDisplayName(lhs)
                        rhsName = MonitorUtils.getDisplayName(rhs)
                    }
                    lhsName.compareTo(rhsName, ignoreCase = true)
                } else {
                    typeOrder
                }
            }
        }
        recyclerViewAdapter.notifyDataSetChanged()
    }

    /**
     * Linear scan of allmonitors that keeps its order and returns the same objects, not copies. A
     * null group yields whatever MonitorUtils.isChild accepts for null, which doSort uses for the
     * top level.
     */
    private fun getGroupMonitors(groupObj: JsonObject?): JsonArray {
        val arr = JsonArray()
        for (i in allmonitors.indices) {
            val item: JsonObject = allmonitors[i]
            if (MonitorUtils.isChild(item, groupObj)) arr.add(item)
        }
        return arr
    }

    /**
     * For group, windowsgroup and scale cluster items, recurses through the children and returns
     * the child event with the latest startDate. For other items it returns their lastEvent, but
     * when nullLastEvent is true a successful event counts as none, so only failures compete. For
     * children {down at 100, up at 300}, true gives the down event at 100 and false gives the up
     * event at 300.
     */
    private fun getLastEvent(groupObj: JsonObject?, nullLastEvent: Boolean): JsonObject? {
        if (groupObj == null) return null
        val type: String = groupObj["type"]?.getAsString() ?: return null
        if ("group" == type || "windowsgroup" == type || "hc3cluster" == type) {
            var lowChild: JsonObject? = null
            for (i in allmonitors.indices) {
                if (MonitorUtils.isChild(allmonitors[i], groupObj)) {
                    val childEvent = getLastEvent(allmonitors[i], nullLastEvent)
                    if (childEvent == null) continue
                    // On equal startDate the first child found in allmonitors order is kept.
                    if (lowChild == null) lowChild = childEvent else if (childEvent["startDate"].getAsLong() > lowChild["startDate"].getAsLong()) lowChild = childEvent
                }
            }
            return lowChild
        } else {
            if (groupObj.has("lastEvent") && groupObj["lastEvent"].isJsonObject()) {
                val lastEvent: JsonObject = groupObj.get("lastEvent").getAsJsonObject()
                val up: Boolean = lastEvent.get("success").getAsBoolean()
                return if (nullLastEvent && up) null else lastEvent
            }
            return null
        }
    }

    /**
     * Containers prefer their newest failing descendant event and fall back to the newest event of
     * any outcome. A group with one failing child therefore sorts as down in mode 0 and shows the
     * time since that failure. Other items return their lastEvent as stored, or null when it is
     * absent or JSON null.
     */
    fun getLastEvent(monitor: JsonObject): JsonObject? {
        val type: String? = monitor["type"]?.getAsString()
        if (type == null) return null
        if ("group" == type || "windowsgroup" == type || "hc3cluster" == type) {
            var lastevt = getLastEvent(monitor, true)
            if (lastevt != null) return lastevt
            lastevt = getLastEvent(monitor, false)
            return lastevt
        } else {
            return if (monitor.has("lastEvent") && !monitor["lastEvent"].isJsonNull()) monitor["lastEvent"].getAsJsonObject() else null
        }
    }

    /**
     * An item with no type cannot be edited, so the delete prompt is shown instead. Scale clusters
     * open the scale editor with their stored service. Other types open the editor class
     * MonitorUtils picks for the type; windowsgroup editors also receive their child monitors.
     * Every editor reloads the list when it returns RESULT_OK.
     */
    fun editMonitor(monitorObj: JsonObject) {
        if (!monitorObj.has("type") || monitorObj["type"].isJsonNull()) {
            showDeleteMonitor(monitorObj)
            return
        }
        if (monitorObj["type"].getAsString() == "hc3cluster") {
            val intent = Intent(getActivity(), AddScaleActivity::class.java)
            val serverInfo: JsonObject? = ServiceStore.get(monitorObj["serviceId"].getAsString())
            intent.putExtra("serverInfo", Service(serverInfo))
            if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
            val hostActivity = getActivity()
            if (hostActivity is BaseActivity) hostActivity.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, _ ->
                if (resultCode == Activity.RESULT_OK) loadMonitors()
            })
        } else {
            val type: String = monitorObj["type"].getAsString()
            val clz = MonitorUtils.getEditorForMonitorType(type)
            val intent = Intent(getActivity(), clz)
            intent.putExtra("monitor", monitorObj.toString())
            if (monitorObj["type"].getAsString() == "windowsgroup") {
                intent.putExtra("childMonitors", getGroupMonitors(monitorObj).toString())
            }
            if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
            val hostActivity = getActivity()
            if (hostActivity is BaseActivity) {
                hostActivity.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, _ ->
                    if (resultCode == Activity.RESULT_OK) loadMonitors()
                })
            }
        }
    }

    /**
     * Fills the list at once from the last response saved by getMonitorsFromServer, before the
     * network load started next in onCreateView completes. A null parse result becomes an empty
     * list.
     */
    private fun loadFromCache() {
        val json: String? = LocalSettings.getString("monitorCache", null)
        if (json != null && json !== "") {
            val result: JsonArray? = MonitorUtils.loadMonitorsFromCache()

            // store all monitors for referencing when moving to a new folder.
            allmonitors = ITmanUtils.toObjectArray(result ?: JsonArray())
            doSort(sort)
        }
    }

    /**
     * With nothing cached, "[]" parses to an empty array, so no shared row finds its owner.
     */
    private fun loadUsers() {
        users = JsonParser.parseString(LocalSettings.getString("userCache", "[]")).getAsJsonArray()
    }

    /**
     * Sets parentid to the target folder's monitorId, or removes it to move to the top level. Each
     * call starts its own background save and reload.
     */
    private fun moveMonitorToGroup(monitor: JsonObject, newParentObj: JsonObject?) {
        if (newParentObj != null) monitor.addProperty("parentid", newParentObj["monitorId"].getAsString()) else monitor.remove("parentid")
        doSaveGroup(monitor)
    }

    /**
     * Gates run in order: subscription, tier 40 for custom monitors, then plan limits. After that
     * the item routes by type to its view activity, and each activity reloads the list when it
     * returns, whatever the result code.
     */
    private fun openMonitor(item: JsonObject) {
        if (!ITmanUtils.ensureSubscribed()) return
        if (item.get("type")?.getAsString() == "custom" && !ITmanUtils.requireTier(40)) return
        // monitors.size is the number of rows in this group only. At tier 10 with 3 rows, opening
        // is blocked; at tier 20 with 11 rows, the second check blocks it; at tier 10 with 2 rows,
        // both checks pass.
        if (ITmanUtils.getTier() <= 10 && monitors.size > 2) {
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.showMessage("The Sitewatch.example Lite plan only allows 2 monitors, please delete some monitors or upgrade your plan.")
            return
        }
        if (ITmanUtils.getTier() <= 20 && monitors.size > 10) {
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.showMessage("The Sitewatch.example Standard plan only allows 10 monitors, please delete some monitors or upgrade your plan.")
            return
        }
        if (item.get("type")?.getAsString() == "group") {
            val intent = Intent(getActivity(), MonitorGroupActivity::class.java)
            intent.putExtra("group", item.toString())
            val actv = getActivity()
            val baseActivity = if (actv is BaseActivity) actv else null
            if (baseActivity == null) return
            baseActivity.launchActivity(intent, BaseActivity.OnActivityResult { _, _ ->
                loadMonitors()
            })
        } else if (item.get("type")?.getAsString() == "windowsgroup") {
            val intent = Intent(getActivity(), MonitorWindowsGroupActivity::class.java)
            intent.putExtra("windowsgroup", item.toString())
            intent.putExtra("childMonitors", getGroupMonitors(item).toString())
            val actv = getActivity()
            val baseActivity = if (actv is BaseActivity) actv else null
            if (baseActivity == null) return
            baseActivity.launchActivity(intent, BaseActivity.OnActivityResult { _, _ ->
                loadMonitors()
            })
        } else if (item["type"].getAsString() == "hc3cluster") {
            val intent = Intent(getActivity(), ScaleActivity::class.java)
            val serverInfo: JsonObject? = ServiceStore.get(item["serviceId"].getAsString())
            // A cluster whose service is no longer in ServiceStore shows a message instead of
            // opening.
            if (serverInfo == null || serverInfo.isJsonNull()) {
                val actv = getActivity()
                val baseActivity: BaseActivity? = if (actv is BaseActivity) actv else null
                baseActivity?.showMessage("Cannot find service. Maybe it was deleted.")
                return
            }
            intent.putExtra("serverInfo", Service(serverInfo))
            val actv = getActivity()
            val baseActivity = if (actv is BaseActivity) actv else null
            if (baseActivity == null) return
            baseActivity.launchActivity(intent, BaseActivity.OnActivityResult { _, _ ->
                loadMonitors()
            })
        } else {
            val intent = Intent(getActivity(), MonitorViewActivity::class.java)
            intent.putExtra("monitor", item.toString())
            if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
            val actv = getActivity()
            val baseActivity = if (actv is BaseActivity) actv else null
            if (baseActivity == null) return
            baseActivity.launchActivity(intent, BaseActivity.OnActivityResult { _, _ ->
                loadMonitors()
            })
        }
    }

    /**
     * A plain group with children gets three choices: delete everything recursively, move the
     * children up and then delete the group, or cancel. Anything else, including empty groups,
     * windowsgroup and scale clusters, gets a yes/no confirm that ends in deleteAll, which still
     * recurses.
     */
    fun showDeleteMonitor(item: JsonObject) {
        if (item.get("type")?.getAsString() == "group" && getGroupMonitors(item).size() > 0) {
            val builder = AlertDialog.Builder(getActivity()).setMessage("The group '" + item["name"].getAsString() + "' contains monitors, what would you like to do with them?").setPositiveButton("DELETE All") { _, _ ->
                val actv = getActivity()
                val activity: BaseActivity? = if (actv is BaseActivity) actv else null
                activity?.showStatus(getString(R.string.deleting))
                deleteInBackground { deleteAll(item) }
            }.setNeutralButton("MOVE TO PARENT") { _, _ ->
                val actv = getActivity()
                val activity: BaseActivity? = if (actv is BaseActivity) actv else null
                activity?.showStatus(getString(R.string.deleting))
                deleteInBackground { deleteFolderMove(item) }
            }.setNegativeButton("CANCEL", null)
            val alert = builder.show()
            // AlertDialog buttons exist only once the dialog is shown, so the colours are set
            // after show().
            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.RED)
            alert.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(Color.GREEN)
        } else {
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.confirm("Are you sure you want to delete this monitor?") {
                // The confirm callback may arrive after the fragment is detached, and getString
                // would throw then; this check avoids that.
                if (getActivity() != null) {
                    val current = getActivity()
                    val baseActivity: BaseActivity? = if (current is BaseActivity) current else null
                    baseActivity?.showStatus(getString(R.string.deleting))
                    deleteInBackground { deleteAll(item) }
                }
            }
        }
    }

    fun showMoveMonitor(moveMonitor: JsonObject) {
        // The monitor is hidden from the picker so it can never be chosen as its own destination.
        showMoveMonitorDialog(listOf(moveMonitor)) { folder -> moveMonitorToGroup(moveMonitor, folder) }
    }

    fun showBulkMoveDialog() {
        // With nothing selected, only a message is shown and no dialog opens.
        if (recyclerViewAdapter.multiSelectedItems.size == 0) {
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.showMessage("Need to select items to move...")
            return
        }
        showBulkMoveDialog(recyclerViewAdapter.multiSelectedItems)
    }

    fun showBulkMoveDialog(moveMonitors: List<JsonObject>) {
        // The selected monitors are hidden from the picker. Each one is saved separately, then
        // bulk mode ends and one more reload starts.
        showMoveMonitorDialog(moveMonitors) { folder ->
            for (monitor in moveMonitors) {
                moveMonitorToGroup(monitor, folder)
            }
            finishedSendingData()
        }
    }

    /**
     * Starts at the top level. "MOVE HERE" reads parentFolder when tapped, which is the folder the
     * user has navigated into, not a highlighted row; at the top level that is null, meaning top
     * level. A hidden group is never listed, so the user cannot enter it, and a group cannot be
     * moved into itself or its own subfolders.
     */
    fun showMoveMonitorDialog(hideMonitors: List<JsonObject>, onMove: (JsonObject?) -> Unit) {
        val lv = ListView(getActivity())
        val adapter = MonitorMoveListAdapter()
        adapter.hideMonitors = hideMonitors
        adapter.loadFolders(null)
        lv.setAdapter(adapter)
        moveListAdapter = adapter
        val dialog = AlertDialog.Builder(getActivity()).setTitle("Move").setView(lv).setNegativeButton("CANCEL", null).setPositiveButton("MOVE HERE") { _, _ ->
            onMove(moveListAdapter!!.parentFolder)
        }.create()
        moveDialog = dialog
        dialog?.show()
    }

    fun changeToMultiEditMode() {
        recyclerViewAdapter.changeToMultiEditMode()
        val activity: Activity? = getActivity()
        // startActionMode can return null, and with no host it is not called, so bulkActionMode
        // stays null.
        bulkActionMode = activity?.startActionMode(bulkActionModeCallback)
    }

    fun changeToNormalMode() {
        recyclerViewAdapter.changeToNormalMode()
    }

    fun clickAddMonitor() {
        val intent = Intent(getActivity(), AddMonitorActivity::class.java)
        if (parentGroup != null) intent.putExtra("parent", parentGroup.toString())
        val actv = getActivity()
        val activity: BaseActivity? = if (actv is BaseActivity) actv else null
        activity?.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, resultIntent ->
            clickAddMonitorResult(resultCode, resultIntent)
        })
    }

    /**
     * Sends the selected items plus all their descendants, flattened by getAllChildren, to the
     * bulk editor. Selecting group G containing m sends [G, m], and selecting both G and m sends m
     * twice. Exceptions are ignored.
     */
    fun clickBulkEdit() {
        try {
            if (recyclerViewAdapter.multiSelectedItems.size == 0) {
                val actv = getActivity()
                val activity: BaseActivity? = if (actv is BaseActivity) actv else null
                activity?.showMessage("Need to select items to edit...")
                return
            }
            val intent = Intent(getActivity(), MonitorBulkEditActivity::class.java)
            val listCopies: List<JsonObject> = recyclerViewAdapter.multiSelectedItems
            val list = JsonArray()
            for (monitor in listCopies) list.add(monitor)
            intent.putExtra("monitors", getAllChildren(list).toString())
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.launchActivity(intent, BaseActivity.OnActivityResult { resultCode, resultIntent ->
                clickBulkEditResult(resultCode, resultIntent)
            })
        } catch (e: Exception) {
        }
    }

    fun clickBulkEditCancel() {
        recyclerViewAdapter.changeToNormalMode()
    }

    /**
     * Counts leaf descendants. Plain groups are walked and do not count themselves, while
     * windowsgroup and scale cluster children count as one each. A group holding m1 and a subgroup
     * {m2, m3} gives 3, and an empty subgroup adds 0.
     */
    fun countChildren(groupObj: JsonObject?): Int {
        var count = 0
        val iterator: Iterator<JsonElement?> = getGroupMonitors(groupObj).iterator()
        while (iterator.hasNext()) {
            val child = iterator.next()!!.getAsJsonObject()
            val type: String? = child?.get("type")?.getAsString()
            count = if ("group" == type) count + countChildren(child) else count + 1
        }
        return count
    }

    /**
     * Every selected item is deleted recursively in one background job, followed by a single
     * reload.
     */
    fun deleteAllMonitors(selectedMonitors: List<JsonObject>) {
        if (selectedMonitors.size == 0) {
            val actv = getActivity()
            val activity: BaseActivity? = if (actv is BaseActivity) actv else null
            activity?.showMessage("No monitors are selected to delete...")
            return
        }
        val activity: Activity? = getActivity()
        val baseActivity = if (activity is BaseActivity) activity else null
        baseActivity?.showStatus(getString(R.string.deleting))
        deleteInBackground {
            for (monitor in selectedMonitors) {
                deleteAll(monitor)
            }
        }
    }

    /**
     * Runs the deletes off the main thread, then reloads the list. A delete or move that fails is
     * shown to the user, and the list then shows what the server still holds.
     */
    private fun deleteInBackground(delete: () -> Unit) {
        ITmanUtils.runInBackground {
            try {
                delete()
            } catch (e: Exception) {
                (getActivity() as? BaseActivity)?.showMessage(e)
            }
            loadMonitors()
        }
    }

    /**
     * A blocking network call, so it must run off the main thread (Android rejects network I/O
     * there). It POSTs the monitor JSON as UTF-8 with the stored bearer token. Only the response
     * message is logged, and callers carry on the same way whatever the server answered.
     */
    fun doSaveMonitor(monitor: JsonObject?) {
        var conn: HttpURLConnection? = null
        try {
            conn = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor", false)
            conn.setRequestMethod("POST")
            conn.setDoOutput(true)
            conn.setRequestProperty("Authorization", "Bearer " + LocalSettings.getString("login_token", ""))
            conn.setRequestProperty("Content-Type", "application/json")
            // use closes the request body stream; reading the response message afterwards is what
            // completes the exchange.
            conn.getOutputStream().use { it.write(monitor.toString().toByteArray(Charsets.UTF_8)) }
            Log.i("Monitor", "Save monitor response: " + conn.getResponseMessage())
        } catch (e: Exception) {
            Log.e("Monitor", Log.getStackTraceString(e))
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Counts leaf descendants whose lastEvent is a failure, recursing only into plain groups. A
     * windowsgroup or scale cluster child counts only by its own lastEvent. A group with m1 down,
     * m2 up and a subgroup {m3 down} gives 2.
     */
    fun downChildren(groupObj: JsonObject?): Int {
        var down = 0
        val iterator: Iterator<JsonElement?> = getGroupMonitors(groupObj).iterator()
        while (iterator.hasNext()) {
            val child = iterator.next()!!.getAsJsonObject()
            val type: String? = child?.get("type")?.getAsString()
            if ("group" == type) {
                down += downChildren(child)
            } else if (child.has("lastEvent") && !child["lastEvent"].isJsonNull() && !child.get("lastEvent").getAsJsonObject().get("success").getAsBoolean()) down++
        }
        return down
    }

    /**
     * Called after a log-in (MainActivity). The pager makes this page only when its tab is shown,
     * and onCreateView loads the list then, so a page without its view has nothing to refresh.
     */
    fun forceRefresh() {
        if (view != null) loadMonitors()
    }

    /**
     * Pre-order flattening: each element is followed by all its descendants. [G], where G holds
     * H{m} and n, gives G, H, m, n, with siblings in allmonitors order.
     */
    fun getAllChildren(monitors: JsonArray): JsonArray {
        val newArray = JsonArray()
        val iterator: Iterator<JsonElement> = monitors.iterator()
        while (iterator.hasNext()) {
            val monitor = iterator.next()
            newArray.add(monitor)
            newArray.addAll(getAllChildren(getGroupMonitors(monitor.getAsJsonObject())))
        }
        return newArray
    }

    /**
     * Reads the adapter, so it is valid only after onCreateView has run.
     */
    val isInMultiSelectMode: Boolean
        get() {
            return recyclerViewAdapter.multiEditMode
        }

    /**
     * The adapter, the refresh layout and the progress bar are assigned before loadFromCache and
     * loadMonitors, because doSort notifies the adapter and loadMonitors touches both views. The
     * cache fills the list first, and the network result replaces it.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view: View = inflater.inflate(R.layout.fragment_monitor_list, container, false) ?: throw Exception("Something is wrong")
        ITmanUtils.log("Monitors onCreateView")
        recyclerViewAdapter = MonitorListAdapter(view)
        swipeRefreshLayout = view.findViewById(R.id.swipeLayout)
        swipeRefreshLayout.setOnRefreshListener { loadMonitors() }
        progressBar = view.findViewById(R.id.progressBar)
        loadFromCache()
        loadMonitors()
        setHasOptionsMenu(true)
        val recycler: RecyclerView = view.findViewById(R.id.recyclerView)
        recycler.setLayoutManager(LinearLayoutManager(recycler.getContext()))
        recycler.setAdapter(recyclerViewAdapter)
        recycler.addItemDecoration(DividerItemDecoration(recycler.getContext(), DividerItemDecoration.VERTICAL))
        recyclerView = recycler
        val swipeHelper = object : SwipeHelper(GarneLiaApp.currentActivity, recycler) {
            override fun instantiateUnderlayButton(viewHolder: RecyclerView.ViewHolder, underlayButtons: MutableList<UnderlayButton>, i: Int) {
                // Only super admins may act on monitors created by other logins
                if (!isSuperAdmin
                        && (!monitors[i].has("loginId") || monitors[i].get("loginId").getAsInt() != loginId)) return
                // The same four button instances are added for every permitted row; i is the
                // position in monitors.
                underlayButtons.add(deleteButton)
                underlayButtons.add(editButton)
                underlayButtons.add(copyButton)
                underlayButtons.add(moveButton)
            }
        }
        ItemTouchHelper(swipeHelper)
        return view
    }

    override fun onPause() {
        super.onPause()
        // Stops the periodic reload while the fragment is not in the foreground.
        refreshMonitorsTimer.cancel()
    }

    override fun onResume() {
        super.onResume()
        refreshMonitorsTimer = Timer()
        // The first reload comes 40 s after resuming, then every 60 s, on the Timer's own thread;
        // loadMonitors moves its view work to the main thread.
        refreshMonitorsTimer.scheduleAtFixedRate(object : TimerTask() {
            override fun run() {
                loadMonitors()
            }
        }, 40000, 60000)
    }

    /**
     * Folder picker for the move dialog. It lists the plain groups directly under parentFolder,
     * minus hidden ones; inside a folder, row 0 is "..". Inside F with folders a and b, the count
     * is 3: "..", a, b. stack holds the folders to return to.
     */
    inner class MonitorMoveListAdapter : BaseAdapter() {
        var hideMonitors: List<JsonObject>? = null
        var parentFolder: JsonObject? = null
        private var folders = JsonArray()
        val stack: Stack<JsonObject> = Stack()

        override fun getCount(): Int {
            return folders.size() + if (parentFolder == null) 0 else 1
        }

        override fun getItem(i: Int): Any {
            // When a ".." row exists, folder rows are shifted down by one, so row 1 maps to
            // folders[0].
            return if (i == 0 && parentFolder != null) ".." else folders[i - if (parentFolder == null) 0 else 1].getAsJsonObject()
        }

        override fun getItemId(i: Int): Long {
            return i.toLong()
        }

        override fun getView(i: Int, row: View?, group: ViewGroup?): View {
            val view: View = row ?: layoutInflater.inflate(R.layout.row_one_line, group, false)
            val imageView: ImageView = view.findViewById(R.id.imageView)
            val textView: TextView = view.findViewById(R.id.textView)
            val name: String = if (i == 0 && parentFolder != null) ".." else {
                val folder: JsonObject = folders[i - if (parentFolder != null) 1 else 0].getAsJsonObject()
                MonitorUtils.getDisplayName(folder)
            }
            textView.setText(name)
            imageView.setImageResource(R.drawable.services_folder)
            view.setOnClickListener {
                try {
                    // Going from the top into P pushes nothing, and going from P into F pushes P.
                    // ".." inside F pops P and shows it, and ".." inside P finds the stack empty
                    // and returns to the top level titled "Move".
                    if (moveListAdapter?.parentFolder != null && i == 0) {
                        // ".." row: go back up one folder
                        if (stack.size == 0) {
                            moveDialog!!.setTitle("Move")
                            moveListAdapter!!.loadFolders(null)
                        } else {
                            val folder: JsonObject = stack.pop()
                            moveDialog!!.setTitle(folder["name"].getAsString())
                            moveListAdapter!!.loadFolders(folder)
                        }
                    } else {
                        // Entering a folder pushes the current folder, if any, before loading the
                        // new one, so ".." can return to it.
                        val folder = moveListAdapter!!.folders[i - if (moveListAdapter!!.parentFolder == null) 0 else 1] as JsonObject
                        moveDialog!!.setTitle(folder["name"].getAsString())
                        if (moveListAdapter!!.parentFolder != null) {
                            stack.push(moveListAdapter!!.parentFolder)
                        }
                        moveListAdapter!!.loadFolders(folder)
                    }
                    // Clicks change the data through moveListAdapter, so the list is refreshed
                    // here rather than in loadFolders.
                    moveListAdapter!!.notifyDataSetChanged()
                } catch (e: Exception) {
                    Log.d("SQLDebug", "Notify error: $e")
                }
            }
            return view
        }

        /**
         * Only "group" items can be targets; windowsgroup and scale clusters never appear.
         * hideMonitors must be set first. Gson compares JsonObjects by content, so any object
         * equal to a hidden one is also left out.
         */
        fun loadFolders(parentFolder: JsonObject?) {
            this.parentFolder = parentFolder
            folders = JsonArray()
            for (i in allmonitors.indices) {
                if ("group" != allmonitors[i].get("type")?.getAsString()) continue
                if (MonitorUtils.isChild(allmonitors[i], parentFolder)) {
                    if (!hideMonitors!!.contains(allmonitors[i])) folders.add(allmonitors[i])
                }
            }
        }
    }

    /**
     * Binds rows of monitors. Selection state, multiSelectClick and applyBulkVisuals come from
     * BulkEditListAdapter.
     */
    inner class MonitorListAdapter(view: View) : BulkEditListAdapter<JsonObject>(view, finishedSendingData) {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view: View = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_bulk_monitor, parent, false)
            return RecyclerViewHolder(view)
        }

        /**
         * In selection mode a tap toggles the item; otherwise it opens the item, and any exception
         * from opening is only logged.
         */
        private fun itemClicked(monitor: JsonObject, holder: RecyclerViewHolder) {
            if (!multiEditMode) {
                try {
                    openMonitor(monitor)
                } catch (e: Exception) {
                    Log.d("SQLDebug", "E: " + e)
                }
            } else {
                multiSelectClick(monitor, holder)
            }
        }

        override fun onBindViewHolder(viewholder: RecyclerViewHolder, position: Int) {
            val item = monitors[position]
            val circle = viewholder.itemView.findViewById<View>(R.id.statusColor)
            val img: ImageView = viewholder.itemView.findViewById(R.id.imageView)
            val imgGroup: ImageView = viewholder.itemView.findViewById(R.id.imageView3)
            val tv: TextView = viewholder.itemView.findViewById(R.id.textName)
            val tvDetails: TextView = viewholder.itemView.findViewById(R.id.textDetails)
            val tvStatus: TextView = viewholder.itemView.findViewById(R.id.textStatus)
            // A monitor with no type shows a placeholder, clears click listeners and returns.
            if (!item.has("type") || item["type"].isJsonNull()) {
                img.setImageResource(R.drawable.ilo_icon_status_07_unknown)
                imgGroup.setVisibility(View.GONE)
                circle.setBackgroundColor(Color.LTGRAY)
                tv.setText(MonitorUtils.getDisplayName(item))
                tvStatus.setText("")
                tvDetails.setText("")
                viewholder.itemView.setOnClickListener(null)
                viewholder.itemView.findViewById<CheckBox>(R.id.selectedRadioButton).setOnClickListener(null)
                return
            }
            // The row and its checkbox both route to itemClicked, so either one selects in bulk
            // mode.
            viewholder.itemView.setOnClickListener { itemClicked(item, viewholder) }
            val select: CheckBox = viewholder.itemView.findViewById(R.id.selectedRadioButton)
            select.setOnClickListener { itemClicked(item, viewholder) }
            val name: String = MonitorUtils.getDisplayName(item)
            var shareText = ""
            // Shared monitors show their owner from the cached users: firstName, or username when
            // firstName is empty. Owner login 5 with an empty firstName and username "u1" gives "
            // (u1)"; an owner not in the cache gives " ()".
            if (ITmanUtils.notJsonNull(item, "shared") && item["shared"].getAsBoolean()) {
                if (users == null) loadUsers()
                val loginId: Int = item.get("loginId").getAsInt()
                val userList: Array<JsonObject>? = ITmanUtils.toObjectArray(users)
                if (userList != null) for (user in userList) {
                    if (loginId == user.get("loginId").getAsInt()) {
                        shareText = user["firstName"].getAsString()
                        if (shareText.isEmpty()) shareText = user["username"].getAsString()
                        break
                    }
                }
                shareText = " ($shareText)"
            }
            tv.setText(name + shareText)
            val typeName: String? = item["type"].getAsString()
            var iconId: Int? = null
            // Windows rows choose their icon by metric, and an unknown metric gets the group icon.
            // For types not listed here iconId stays null, and the image view keeps what it had.
            if ("http" == typeName) iconId = R.drawable.monitoring_http else if ("ping" == typeName) iconId = R.drawable.monitoring_ping else if ("windows" == typeName) {
                val metric: String? = item.get("metric").getAsString()
                if ("Service" == metric) iconId = R.drawable.monitoring_win_service else if ("CPU" == metric) iconId = R.drawable.monitoring_win_cpu else if ("Memory" == metric) iconId = R.drawable.monitoring_win_mem else if ("Disk Space" == metric) iconId = R.drawable.monitoring_win_disk else iconId = R.drawable.monitoring_win_group
            } else if ("tcp" == typeName) iconId = R.drawable.monitoring_tcp else if ("snmp" == typeName) iconId = R.drawable.monitoring_snmp else if ("network" == typeName) iconId = R.drawable.network_connected else if ("custom" == typeName) iconId = R.drawable.scan_host else if ("speedtest" == typeName) iconId = R.drawable.tools_speedtest
            if (iconId != null) img.setImageResource(iconId)
            // A speedtest without a name is labelled by its agent instead.
            if ("speedtest" == typeName && (!item.has("name") || item["name"].isJsonNull())) {
                tv.setText("Speedtest on " + item["agent"].getAsString())
            }
            // Containers show a child summary instead of their own state: "Empty", "<count> Up" or
            // "<down> Down". When getLastEvent finds an event, " For: <time since it started>" is
            // appended. Four leaves with one failing since 2 h ago show "1 Down For: " plus
            // formatUptime(7200000).
            if ("group" == typeName || "windowsgroup" == typeName || "hc3cluster" == typeName) {
                img.setImageResource(if ("group" == typeName) R.drawable.services_folder else if ("windowsgroup" == typeName) R.drawable.monitoring_win_group else R.drawable.scale_icon)
                val count: Int = countChildren(item)
                val down: Int = downChildren(item)
                tvDetails.setText("")
                if (count == 0) {
                    tvStatus.setText("Empty")
                    imgGroup.setImageBitmap(null)
                    circle?.setBackgroundResource(R.color.monitor_green)
                    tvStatus.setTextColor(ContextCompat.getColor(viewholder.itemView.getContext(), R.color.monitor_green))
                } else if (down == 0) {
                    tvStatus.setText("" + count + " Up")
                    circle?.setBackgroundResource(R.color.monitor_green)
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.monitor_green))
                    imgGroup.setImageBitmap(null)
                } else {
                    tvStatus.setText("" + down + " Down")
                    circle?.setBackgroundResource(R.color.monitor_red)
                    tvStatus.setTextColor(ContextCompat.getColor(tvStatus.getContext(), R.color.monitor_red))
                    imgGroup.setImageResource(R.drawable.monitoring_down)
                }
                val lastEvent: JsonObject? = getLastEvent(item)
                if (lastEvent != null) {
                    val millis = System.currentTimeMillis() - lastEvent["startDate"].getAsLong()
                    tvStatus.setText(tvStatus.getText().toString() + " For: " + ITmanUtils.formatUptime(millis))
                }
                applyBulkVisuals(item, viewholder)
                return
            }
            var details: String? = null
            // Details appear only for items that have a "name": the URL for http and custom, and
            // the host for the host-based types.
            if (item.has("name") && typeName != null) {
                if ("http" == typeName || "custom" == typeName) details = item["url"].getAsString() else if ("ping" == typeName || "tcp" == typeName || "snmp" == typeName || "windows" == typeName || "windowsgroup" == typeName || "hc3cluster" == typeName) details = item["host"].getAsString()
            }
            if (details != null) tvDetails.setText(details) else tvDetails.setText("")
            if (item.has("lastEvent") && !item["lastEvent"].isJsonNull()) {
                circle?.setBackgroundResource(R.color.monitor_green)
                val lastEvent: JsonObject = item["lastEvent"].getAsJsonObject()
                val millis = System.currentTimeMillis() - lastEvent["startDate"].getAsLong()
                // Age is taken from createdDate, or from modifiedDate when createdDate is absent.
                val dateCreated = item[if (item.has("createdDate")) "createdDate" else "modifiedDate"].getAsLong()
                if (!lastEvent["success"].getAsBoolean()) {
                    circle?.setBackgroundResource(R.color.monitor_red)
                    tvStatus.setTextColor(ContextCompat.getColor(viewholder.itemView.getContext(), R.color.monitor_red))
                    tvStatus.setText("Down For: " + ITmanUtils.formatUptime(millis))
                    imgGroup.setImageResource(R.drawable.monitoring_down)
                } else {
                    // Up for less than an hour on a monitor older than an hour: it recently recovered
                    if (millis < 3600000 && dateCreated < System.currentTimeMillis() - 3600000) {
                        tvStatus.setTextColor(ContextCompat.getColor(viewholder.itemView.getContext(), R.color.monitor_orange))
                        imgGroup.setImageResource(R.drawable.monitoring_alert)
                    } else {
                        tvStatus.setTextColor(ContextCompat.getColor(viewholder.itemView.getContext(), R.color.monitor_green))
                        imgGroup.setImageDrawable(null)
                    }
                    tvStatus.setText("Up For: " + ITmanUtils.formatUptime(millis))
                }
            } else {
                circle?.setBackgroundResource(R.color.monitor_gray)
                imgGroup.setImageBitmap(null)
                tvStatus.setTextColor(ContextCompat.getColor(viewholder.itemView.getContext(), R.color.monitor_orange))
                tvStatus.setText("No data yet")
            }
            // Paused replaces the overlay icon whatever the state, while the text and colours set
            // above stay.
            if (item["paused"] != null && item["paused"].getAsBoolean()) imgGroup.setImageResource(R.drawable.monitoring_paused)
            applyBulkVisuals(item, viewholder)
        }

        override fun getItemCount(): Int {
            // Before the first doSort, monitors is unset and the list reports no rows.
            return if (::monitors.isInitialized) monitors.size else 0
        }
    }

    companion object {
        /**
         * A blocking call made from loadMonitors on the IO dispatcher. The raw body is saved as
         * "monitorCache" before parsing, which is what loadFromCache reads next time. Any failure,
         * including a body that is not a JSON array, is rethrown as a RuntimeException for the
         * caller to handle.
         */
        fun getMonitorsFromServer(): JsonArray {
            try {
                val token = LocalSettings.getString("login_token", null)
                val conn: HttpURLConnection = ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor2", false)
                conn.setRequestProperty("Authorization", "Bearer $token")
                ITmanUtils.log(conn)
                val response: String = ITmanUtils.readStreamFully(conn.getInputStream())
                LocalSettings.setString("monitorCache", response)
                return JsonParser.parseString(response).getAsJsonArray()
            } catch (e: Exception) {
                throw RuntimeException(e)
            }
        }
    }
}
