/*
 * Lists the services of a Windows host with display name, state text and a stop, run or pause
 * icon. The list can be seeded from a JSON array in the "services" extra, and refresh reloads it
 * through WindowsAPI.loadServices. Rows can be sorted by three fields, and tapping one opens
 * WindowsServiceActivity with that service's JSON and the same API.
 */
package net.garnelia.windows.services

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.asObjectList
import net.garnelia.windows.WindowsAPI

class WindowsServicesActivity : ItemListActivity<JsonObject>(R.layout.row_windows_service) {
    private lateinit var windowsAPI: WindowsAPI

    override fun onBindView(v: View, item: JsonObject) {
        v.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_services)
        v.findViewById<TextView>(R.id.textView).text = item["DisplayName"].asString

        val status = item["State"].asString
        v.findViewById<TextView>(R.id.textView2).text = status

        val imageStatus = v.findViewById<ImageView>(R.id.imageStatus)
        when (status) {
            "Stopped" -> imageStatus.setImageResource(R.drawable.sql_stop)
            "Running" -> imageStatus.setImageResource(R.drawable.sql_start)
            "Paused" -> imageStatus.setImageResource(R.drawable.sql_pause)
            else -> imageStatus.setImageBitmap(null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        // When the extra is present, items are filled before super.onCreate runs.
        if (intent.getStringExtra("services") != null) {
            items = JsonParser.parseString(intent.getStringExtra("services")).asJsonArray.asObjectList()
        }
        // The order here matches the sortField indices 0, 1 and 2 in sortItems.
        sortMethods = arrayOf("Name", "Status", "Start Mode")
        super.onCreate(savedInstanceState)
    }

    override fun onItemClick(item: JsonObject) {
        val intent = Intent(this, WindowsServiceActivity::class.java)
        intent.putExtra("windowsAPI", windowsAPI)
        intent.putExtra("service", item.toString())
        launchActivityForRefresh(intent)
    }

    override suspend fun refresh() {
        items = windowsAPI.loadServices().asObjectList()
        doneRefreshing()
    }

    override fun sortItems() {
        items = (when (sortField) {
            // Lowercasing makes the name and state sorts case-insensitive, so "alpha" and "Beta"
            // sort together.
            0 -> items!!.sortedBy { it["DisplayName"].asString.lowercase() }
            1 -> items!!.sortedBy { it["State"].asString.lowercase() }
            // Start mode is compared as is, so this sort is case-sensitive.
            2 -> items!!.sortedBy { it["StartMode"].asString }
            else -> return
        })
    }
}
