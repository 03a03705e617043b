/*
 * Shows a paged, scrollable list of audit log entries fetched as JSON from the API server, and
 * opens a detail screen for a tapped entry. onCreate sets up the RecyclerView with an Adapter,
 * then starts the first loadLogs call on an IO coroutine. loadLogs makes the blocking GET request,
 * then on the main thread either replaces or appends to the adapter's JsonArray. The loadingLogs
 * flag is shared by loadLogs and the scroll listener so that a new page is requested only when no
 * load is pending. onClickSearchUser runs the query again with the typed username filter and
 * replaces the list.
 */
package net.garnelia.auditlog

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings
import net.garnelia.utils.RecyclerViewHolder

class AuditLogActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    /**
     * Parses each entry's Date string. onCreate sets its time zone to GMT, so stored times are
     * read as GMT and Date.toString then shows them in the device's zone.
     */
    private val dateFormatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
    private var username: String? = null
    /**
     * Starts as true so the scroll listener cannot ask for more before the first page arrives.
     * loadLogs sets it back to false only after a successful load.
     */
    var loadingLogs = true

    /**
     * With the defaults, first is 0 and limit is 100. A follow-up call with first = 100 asks for
     * first=100&limit=200. When replaceLogs is true, the whole array is swapped instead of
     * appended to.
     */
    private suspend fun loadLogs(first: Int = 0, limit: Int = first + 100, replaceLogs: Boolean = false) {
        loadingLogs = true
        var urlString = "${ITmanUtils.API_SERVER}/auditlog?first=$first&limit=$limit"
        if (!username.isNullOrBlank()) {
            // The typed name is wrapped in percent signs before encoding, so bob is sent as
            // User=%25bob%25.
            urlString += "&User=" + URLEncoder.encode("%${username}%", "UTF-8")
        }
        println("URL ${urlString}")

        val connection = ITmanUtils.createHTTPConnection(urlString, false)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer ${LocalSettings.getString("login_token", "")}")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")

        try {
            val jsonString = ITmanUtils.readStreamFully(connection.inputStream)
            val jsonElement = JsonParser.parseString(jsonString)
            val logs = jsonElement.asJsonArray
            // The adapter changes and hideStatus must run on the main thread, because this
            // function is only called from IO coroutines.
            withContext(Dispatchers.Main) {
                if (replaceLogs) {
                    (recyclerView.adapter as Adapter).logs = logs
                }
                else {
                    (recyclerView.adapter as Adapter).logs.addAll(logs)
                }
                (recyclerView.adapter as Adapter).notifyDataSetChanged()

                loadingLogs = false
                hideStatus()
            }
        }
        catch (e: Exception) {
            e.printStackTrace()
            // Any failure in reading or parsing, including a reply that is not a JSON array, shows
            // the error and closes the screen.
            showMessageAndFinish("Error connecting to garnelia.net: $e")
        }

    }

    /**
     * Declared inner so that rows can use the activity's dateFormatter, layoutInflater and
     * startActivity. Each element of logs must be a JSON object with Date, Action and username
     * strings, or binding throws.
     */
    inner class Adapter(var logs: JsonArray = JsonArray()) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return logs.size()
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val date = dateFormatter.parse(logs[position].asJsonObject.get("Date").asString)!!
            holder.itemView.findViewById<TextView>(R.id.textSecondary).text = date.toString()
            holder.itemView.findViewById<TextView>(R.id.textMain).text = logs[position].asJsonObject.get("Action").asString
            holder.itemView.findViewById<TextView>(R.id.textDetails).text = logs[position].asJsonObject.get("username").asString

            // The tapped entry is passed whole as a JSON string extra named log, which
            // AuditLogDetailsActivity parses back.
            holder.itemView.setOnClickListener {
                val intent = Intent(this@AuditLogActivity, AuditLogDetailsActivity::class.java)
                intent.putExtra("log", logs[position].toString())
                startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val itemView = layoutInflater.inflate(R.layout.row_three_texts, parent, false) as ConstraintLayout
            return (RecyclerViewHolder(itemView))
        }

    }

    fun onClickSearchUser(view: View) {
        val prevUsername = username
        username = (findViewById<EditText>(R.id.editUsername)).text.toString()
        println("User : ${username}")
        // Returns early only when the new text is blank and equal to the previous value. Any other
        // input reloads from the first item and replaces the list.
        if (username.isNullOrBlank() && prevUsername == username) { return }
        showStatus(getString(R.string.loading))
        CoroutineScope(Dispatchers.IO).launch {
            loadLogs(replaceLogs = true)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_logs)
        // Set before the first load so that every row's date is parsed as GMT.
        dateFormatter.timeZone = TimeZone.getTimeZone("GMT")
        showStatus(getString(R.string.loading))

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)

        // Use a linear layout manager
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )
        // Stored in the field before any loadLogs coroutine starts, because loadLogs reaches the
        // adapter through this field.
        this.recyclerView = recyclerView

        recyclerView.addOnScrollListener(object: RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (loadingLogs) { return }
                val layoutManager = recyclerView.layoutManager as LinearLayoutManager
                val totalItemCount = layoutManager.itemCount
                val lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                // Triggers within five rows of the end. For example, with 100 items and row 95 the
                // last one visible, 95 + 5 >= 100, so the next page is requested.
                val endHasBeenReached = lastVisibleItemPosition + 5 >= totalItemCount

                if (totalItemCount > 0 && endHasBeenReached) {
                    // Near the end of the list: load the next page
                    Toast.makeText(this@AuditLogActivity, "Loading more logs", Toast.LENGTH_SHORT).show()
                    // Set here, not only inside loadLogs, so that further scroll events arriving
                    // before the coroutine runs do not launch duplicate requests.
                    loadingLogs = true
                    CoroutineScope(Dispatchers.IO).launch {
                        println("Loading more")
                        // The current item count becomes the offset of the next page.
                        loadLogs(recyclerView.adapter?.itemCount ?: 0)
                    }
                }
            }
        })

        CoroutineScope(Dispatchers.IO).launch {
            loadLogs()
        }

    }
}
