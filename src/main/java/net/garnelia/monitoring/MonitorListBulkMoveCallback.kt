/*
 * Applies a chosen destination folder to monitor JSON objects and saves them. The parentid field
 * is changed in place on the calling thread, and then the list is sent on an IO coroutine.
 * Completion or the error message is handled back on the main thread.
 */
package net.garnelia.monitoring

import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.utils.ITmanUtils

class MonitorListBulkMoveCallback(private val moveMonitors: List<JsonObject>, private val fragment: MonitorListFragment): (JsonObject?) -> Unit {
    override fun invoke(folder: JsonObject?) {
        for (moveMonitor in moveMonitors) {
            if (folder != null) {
                // A folder is never made its own parent, so if it is among the moved items it
                // keeps its old parentid.
                if (folder["monitorId"].asString != moveMonitor["monitorId"].asString)
                    moveMonitor.addProperty("parentid", folder["monitorId"].asString)
            } else {
                // A null folder means no parent, so the key is dropped.
                moveMonitor.remove("parentid")
            }
        }
        (fragment.activity as? BaseActivity)?.showStatus("Updating...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonArray = ITmanUtils.listToJsonArray(moveMonitors)
                MonitorUtils.saveMonitors(jsonArray)
                withContext(Dispatchers.Main) {
                    (fragment.activity as? BaseActivity)?.hideStatus()
                    fragment.finishedSendingData.invoke()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    (fragment.activity as? BaseActivity)?.hideStatus()
                    (fragment.activity as? BaseActivity)?.showMessage("Error: $e")
                }
            }
        }
    }
}
