/*
 * Shows a Redfish log service's entries in a scrolling list, fetched page by page, and lets the
 * user clear the log. onCreate reads the session and log path from the Intent and starts
 * loadFirstPage, which uses one unpaged request to work out the number of the last page. loadLogs
 * then fetches pages from that last page back to page 1, one per call. Each call starts when the
 * scroll listener sees the end of the list approaching. The fields loadingLogs, page and
 * hasNextPage are shared between the scroll listener and loadLogs, and they stop two page loads
 * from running at once. Any request failure is passed to showMessageAndFinish.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import kotlin.math.ceil

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getDouble
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloLogActivity : BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    lateinit var redfishSession: RedfishSession
    private lateinit var viewAdapter: Adapter
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        // The session arrives as a serializable Intent extra, and the cast throws if the "redfish"
        // extra is absent.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        viewManager = LinearLayoutManager(this)
        // The adapter starts empty, and loadLogs appends every fetched entry to its list.
        viewAdapter = Adapter(ArrayList())
        actionBar?.title = intent.getStringExtra("title") ?: "Logs"

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(false)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        recyclerView.addItemDecoration(DividerItemDecoration(this,  LinearLayoutManager.VERTICAL))
        showStatus(getString(R.string.loading), true)

        // The fetch runs off the main thread; because loadingLogs starts true, the scroll listener
        // stays idle until the first page is shown.
        CoroutineScope(Dispatchers.IO).launch { loadFirstPage() }

        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (hasNextPage && !loadingLogs) {
                    val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                    // Despite its name, visibleItemCount holds the adapter's total item count. For
                    // example, with 40 items the next load starts once position 35 becomes
                    // visible.
                    val visibleItemCount = layoutManager.itemCount
                    val lastVisibleItem = layoutManager.findLastVisibleItemPosition()
                    // Load the next page when the end of the list is close
                    if (visibleItemCount > 0 && lastVisibleItem + 5 >= visibleItemCount) {
                        // This flag is set on the main thread before the coroutine launches, so
                        // further scroll events cannot start a second load.
                        loadingLogs = true
                        Toast.makeText(this@HpIloLogActivity, "Loading more logs", Toast.LENGTH_SHORT).show()
                        CoroutineScope(Dispatchers.IO).launch { loadLogs() }
                    }
                }
            }
        })
    }

    private suspend fun loadFirstPage() {
        try {
            val json = redfishSession.sendGetRequest(intent.getStringExtra("path") + "Entries/")
            // Entries are read from Items when present and otherwise from Members.
            val entries = if (!json.has("Items")) json.get("Members").asJsonArray else json.get("Items").asJsonArray
            println("Logs: $json")
            val size = entries!!.size()
            println("Per Page $size")
            val total = json.getDouble("Members@odata.count")
            println("Total: $total")
            // For example, a total of 95 entries at 40 per page gives ceil(2.375) = 3, so loading
            // starts at page 3 and walks back to page 1.
            page = ceil(total / size).toInt()
            println("First page is: $page")
            loadLogs()
        } catch (ex: Exception) {
            showMessageAndFinish(ex.message)
        }
    }

    /**
     * The trailing Z is matched as a literal, and the timestamp is read as UTC.
     */
    private val dateParser = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.getDefault()).apply {
        timeZone = TimeZone.getTimeZone("UTC")
    }
    private val dateFormatter = SimpleDateFormat("yyyy/MM/dd hh:mm a", Locale.getDefault())

    inner class Adapter(val events: ArrayList<JsonObject>) :
            RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.row_logs, parent, false) as ConstraintLayout
            return RecyclerViewHolder(v)
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            val obj = events[position]
            viewHolder.itemView.findViewById<TextView?>(R.id.textMessage).text = obj.getString("Message")
            // This placeholder stays when Created is empty or fails to parse, because the
            // ParseException is swallowed.
            viewHolder.itemView.findViewById<TextView?>(R.id.textDate).text = "Not Set"

            if (obj.getString("Created") != "") {
                try {
                    val date = dateParser.parse(obj.getString("Created"))
                    // The UTC instant is printed in the formatter's default time zone with a
                    // 12-hour clock and AM/PM.
                    viewHolder.itemView.findViewById<TextView?>(R.id.textDate).text = dateFormatter.format(date!!)
                } catch (ex: ParseException) {
                }
            }

            val imageView = (viewHolder.itemView.findViewById(R.id.imageSeverity) as ImageView)
            // Matching is exact and case-sensitive, so any other or missing severity gets the
            // unknown icon.
            when (obj.getString("Severity")) {
                "Critical" -> imageView.setImageResource(R.drawable.ilo_icon_status_01_critical)
                "OK" -> imageView.setImageResource(R.drawable.ilo_icon_status_08_normal)
                "Warning" -> imageView.setImageResource(R.drawable.ilo_icon_status_04_warning)
                else -> imageView.setImageResource(R.drawable.ilo_icon_status_07_unknown)
            }

            viewHolder.itemView.setOnClickListener { showMessage(obj.getString("Message")) }
        }

        override fun getItemCount() = events.size
    }

    /**
     * The three fields below are written by loadFirstPage and loadLogs and read by the scroll
     * listener; page starts at 1 but loadFirstPage overwrites it.
     */
    private var loadingLogs = true
    private var page = 1
    private var hasNextPage = true

    suspend fun loadLogs() {
        try {
            val json = redfishSession.sendGetRequest(intent.getStringExtra("path") + "Entries/" +
                    "?page=" + page)
            val entries = if (!json.has("Items")) json.get("Members").asJsonArray else json.get("Items").asJsonArray
            // Page 1 is the last page to fetch, so no further scroll-triggered loads follow it.
            if (page == 1) hasNextPage = false

            // The adapter list, the views and the paging fields are changed on the main thread,
            // the same thread the scroll listener reads them on.
            withContext(Dispatchers.Main) {
                // Each page's entries are added in reverse; since pages also run from last to
                // first, the list shows the whole listing in reverse order.
                for (i in entries.size() - 1 downTo  0) viewAdapter.events.add(entries.getObject(i))
                viewAdapter.notifyDataSetChanged()
                hideStatus()
                // The page number drops only after a successful load, and a failure finishes the
                // activity.
                --page
                loadingLogs = false
            }
        } catch (ex: Exception) {
            showMessageAndFinish(ex.message)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The Clear item is added in code under action_clear_logs, rather than inflated from a
        // menu resource.
        val menuItemClearLogs = menu?.add(0, R.id.action_clear_logs, 0, "Clear")
        menuItemClearLogs?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_clear_logs -> {
                // The POST is sent only after the user confirms, and it runs on the IO dispatcher.
                confirm("Are you sure you want to clear the logs?") {
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            showStatus("Clearing logs...")
                            // ClearLog is invoked with an empty JSON body on the Actions path
                            // under the same log service path.
                            redfishSession.sendPostRequest(intent.getStringExtra("path") + "Actions/LogService.ClearLog/", JsonObject())
                            // After clearing, the activity finishes instead of reloading the list.
                            showMessageAndFinish("Logs cleared.")
                        } catch (ex: Exception) {
                            showMessageAndFinish(ex.message)
                        }
                    }
                }
            }
        }

        // The superclass method is called for every item, including the one handled above.
        return super.onOptionsItemSelected(item)
    }
}
