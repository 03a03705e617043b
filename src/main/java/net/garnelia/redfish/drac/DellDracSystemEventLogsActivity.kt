/*
 * Shows a Redfish manager's system event log as a paged, scrolling list and lets the user clear
 * it. onCreate reads the session and manager JSON from the intent, sets up the list, and starts
 * loadLogs on an IO coroutine. loadLogs resolves the Sel log service on the first page, fetches
 * one page of entries, and hands the combined rows to the Adapter on the main thread. The scroll
 * listener asks for further pages through the next link, guarded by loadingLogs and hasMoreLogs.
 * Clearing posts to the action target found during the first load, then reloads from the first
 * page.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject
import com.google.gson.JsonParser

import java.text.SimpleDateFormat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString
import net.garnelia.utils.RecyclerViewHolder

class DellDracSystemEventLogsActivity : BaseActivity() {
    private lateinit var managerObject: JsonObject
    private lateinit var redfishSession: RedfishSession
    /**
     * Set only in the first-page branch of loadLogs, so clearLogs checks isInitialized before
     * reading it.
     */
    private lateinit var clearLogPath: String
    lateinit var recyclerView: RecyclerView
    /**
     * XXX takes the ISO 8601 offset that Redfish sends, such as -06:00 or Z.
     */
    private val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX")
    private val dateFormatter = SimpleDateFormat("yyyy/MM/dd hh:mm a")
    /**
     * Starts true so scrolling before the first page arrives cannot start a second load; loadLogs
     * sets it false on the main thread once rows are shown, and the scroll listener sets it true
     * again.
     */
    var loadingLogs = true
    var hasMoreLogs = true
    /**
     * Null means the next load starts from the first page and replaces the rows; otherwise it
     * holds the next link and new rows are appended.
     */
    var nextLogsPath: String? = null

    private fun forceRefresh() {
        // With the path null, loadLogs resolves the log service again and discards the current
        // rows.
        nextLogsPath = null
        CoroutineScope(Dispatchers.IO).launch { loadLogs() }
    }

    private suspend fun loadLogs() {
        try {
            // On the first page, resolve the SEL log service to find its clear action and entries collection
            val nextLogsPath = this.nextLogsPath ?: run {
                val logService = redfishSession.sendGetRequest(managerObject.getObject("LogServices").getString("@odata.id") + "/Sel")
                clearLogPath = logService.getObject("Actions").getObject("#LogService.ClearLog").getString("target")
                logService.getObject("Entries").getString("@odata.id")
            }
            val logs = redfishSession.sendGetRequest(nextLogsPath)
            val adapter = recyclerView.adapter as Adapter

            // For example, a first page of 50 members replaces whatever the adapter held, and a
            // following page of 50 is appended to give 100 rows.
            val items = (if (this.nextLogsPath == null) emptyList<JsonObject>() else adapter.items.orEmpty()) + ITmanUtils.toObjectArray(logs.getArray("Members")).asList()

            // The field changes only when a next link exists; without one, hasMoreLogs turns false
            // and the scroll listener stops requesting pages.
            if (logs.has("Members@odata.nextLink")) {
                this.nextLogsPath = logs.getString("Members@odata.nextLink")
            } else {
                hasMoreLogs = false
            }

            // An empty result with no earlier rows ends the screen instead of showing an empty list.
            if (items.isNotEmpty()) {
                // The adapter is updated and notified on the main thread, and loadingLogs is
                // cleared only after the rows are in place.
                withContext(Dispatchers.Main) {
                    adapter.items = items
                    recyclerView.adapter?.notifyDataSetChanged()
                    hideStatus()
                    loadingLogs = false
                }
            } else {
                showMessageAndFinish("There are no logs here.")
            }
        } catch (e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish("Error loading logs.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        managerObject = JsonParser.parseString(intent.getStringExtra("manager")).asJsonObject

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@DellDracSystemEventLogsActivity)
            adapter = Adapter()
            addItemDecoration(DividerItemDecoration(this@DellDracSystemEventLogsActivity, LinearLayoutManager.VERTICAL))
            addOnScrollListener(
                object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        if (hasMoreLogs && !loadingLogs) {
                            val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                            val totalItemCount = layoutManager.itemCount
                            // Fetch the next page once the last visible row is within 5 of the end
                            val endHasBeenReached = (totalItemCount <= (layoutManager.findLastVisibleItemPosition() + 5))
                            if (totalItemCount > 0 && endHasBeenReached) {
                                // Set before launching, so further scroll events during the fetch
                                // do not start duplicate loads.
                                loadingLogs = true
                                Toast.makeText(this@DellDracSystemEventLogsActivity, "Loading more logs", Toast.LENGTH_SHORT).show()
                                CoroutineScope(Dispatchers.IO).launch { loadLogs() }
                            }
                        }
                    }
                }
            )
        }

        CoroutineScope(Dispatchers.IO).launch { loadLogs() }
    }

    private fun clearLogs() {
        confirm("You are about to clear System Event Logs. Are you sure you want to continue?") {
            // The target exists only after the first page has resolved the log service.
            if (::clearLogPath.isInitialized) {
                CoroutineScope(Dispatchers.IO).launch { doClearLogs() }
            } else {
                Toast.makeText(this@DellDracSystemEventLogsActivity, "Logs are still loading.", Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Runs on an IO coroutine. On success the list reloads from the first page through
     * forceRefresh; on failure the status is hidden, a toast is shown, and the rows stay as they
     * were.
     */
    private fun doClearLogs() {
        showStatus("Clearing logs...")
        try {
            redfishSession.sendPostRequest(clearLogPath, JsonObject())
        } catch (e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            runOnUiThread {
                hideStatus()
                Toast.makeText(this, "Error clearing logs.", Toast.LENGTH_SHORT).show()
            }
            return
        }
        forceRefresh()
    }

    /**
     * While items is null, the adapter reports one row of type 1, which shows the loading layout;
     * once a list is set, each entry gets a log row.
     */
    inner class Adapter(var items: List<JsonObject>? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemViewType(position: Int): Int = if (items == null) 1 else 0
        override fun getItemCount(): Int = items?.size ?: 1

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder =
            if (viewType == 1) {
                RecyclerViewHolder(layoutInflater.inflate(R.layout.row_loading, parent, false))
            } else {
                RecyclerViewHolder(layoutInflater.inflate(R.layout.row_logs, parent, false))
            }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            items?.let { items ->
                items[position].run {
                    holder.itemView.findViewById<TextView>(R.id.textMessage).text = getString("Message")
                    // Created must match dateParser's pattern, including seconds and an offset,
                    // for parse to succeed.
                    val date = dateParser.parse(getString("Created"))
                    holder.itemView.findViewById<TextView>(R.id.textDate).text = dateFormatter.format(date)
                    // Any severity other than the three listed shows the unknown-status icon.
                    holder.itemView.findViewById<ImageView>(R.id.imageSeverity).setImageResource(when (getString("Severity")) {
                        "OK" -> R.drawable.drac_check
                        "Warning" -> R.drawable.drac_warning
                        "Critical" -> R.drawable.drac_error
                        else -> R.drawable.ilo_icon_status_07_unknown
                    })
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Menu order 7 places Clear among the other items, and it shows in the action bar when
        // there is room.
        val actionClear: MenuItem? = menu?.add(0, R.id.action_clear, 7, "Clear")
        actionClear?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear -> {
                clearLogs()
            }
        }
        // Super is still called after Clear is handled, so the base class sees every selection.
        return super.onOptionsItemSelected(item)
    }
}
