/*
 * Lists the scheduled tasks of a managed Windows computer, using the WindowsAPI passed in the
 * launching intent. Refresh runs a WMI query and sorts the rows. Each row shows the task name, its
 * state and its path. Tapping a row opens the task screen with the task as JSON text and the same
 * API.
 */
package net.garnelia.windows.taskscheduler

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.asObjectList
import net.garnelia.windows.WindowsAPI

class TaskSchedulerActivity : ItemListActivity<JsonObject>(R.layout.row_two_lines) {
	private lateinit var windowsAPI: WindowsAPI
	override fun onCreate(savedInstanceState: Bundle?) {
		windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
		sortMethods = arrayOf("TaskName", "TaskPath")
		super.onCreate(savedInstanceState)
	}
	override fun onBindView(view: View, item: JsonObject) {
		view.findViewById<TextView>(R.id.textView).text = item["TaskName"].asString
		view.findViewById<TextView>(R.id.textView2).text = getStateName(item) + " - " + item["TaskPath"].asString
	}
	override fun onItemClick(item: JsonObject) {
		val intent = Intent(this, TaskSchedulerTaskActivity::class.java)
		intent.putExtra("task", item.toString())
		intent.putExtra("windowsAPI", windowsAPI)
		launchActivityForRefresh(intent)
	}
	override suspend fun refresh() {
		try {
			items = windowsAPI.wmiQuery("select * from MSFT_ScheduledTask", "root\\Microsoft\\Windows\\TaskScheduler").asObjectList()
			sortItems()
			doneRefreshing()
		} catch (e: Exception) {
			val message: Any
			// Older Windows lacks the TaskScheduler WMI namespace, so that error gets a
			// plain-language message; any other error is logged and shown as-is before the screen
			// closes.
			if (e.toString().contains("Invalid namespace")) {
				message = "This feature is only supported when managing a computer with Windows 8 or 2012 and higher."
			} else {
				Log.e("Windows", Log.getStackTraceString(e))
				message = e
			}
			showMessageAndFinish(message)
		}
	}
	override fun sortItems() {
		// sortField indexes sortMethods: 0 sorts by name, 1 by path, and any other value keeps the
		// current order.
		when (sortField) {
			0 -> items = items?.sortedBy { it["TaskName"].asString }
			1 -> items = items?.sortedBy { it["TaskPath"].asString }
		}
	}
	/**
	 * The match is case-sensitive and succeeds on either name or path; a field failing notJsonNull
	 * is skipped.
	 */
	override fun searchFilter(t: JsonObject, searchText: String) =
		t.notJsonNull("TaskName") && t["TaskName"].asString.contains(searchText) || t.notJsonNull("TaskPath") && t["TaskPath"].asString.contains(searchText)

	companion object {
		@JvmStatic
		fun getStateName(task: JsonObject): String {
			// Maps numeric State codes to labels, so "4" gives "Running"; an unlisted code such as
			// "0" is shown as its raw value.
			return when (task["State"].asString) {
				"1" -> "Disabled"
				"2" -> "Queued"
				"3" -> "Ready"
				"4" -> "Running"
				else -> task["State"].asString
			}
		}
	}
}
