/*
 * Shows the server's audit log as a scrolling list, loaded page by page over HTTP and optionally
 * filtered by user name. onCreate sets up the RecyclerView and loads the first two pages in a
 * background coroutine. fetchLogs builds the request and parses the JSON array, then on the main
 * thread either appends it to AuditLogAdapter.logs or replaces that list. The volatile searching
 * flag is shared by fetchLogs and LogScrollListener: it is set while a request runs and cleared
 * when the request ends, and the listener only starts a new page while it is false. Rows bind the
 * Date, Action and username fields of each JSON object, and tapping a row opens a dialog with the
 * full Action text.
 */
package com.lorlara.garnelia

import android.app.AlertDialog
import android.os.Bundle
import android.support.constraint.ConstraintLayout
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonParser
import com.lorlara.garnelia.utils.AppUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone

class AuditLogActivity : BaseActivity() {
    private lateinit var recyclerView : RecyclerView
    /**
     * Parses the Date strings sent by the server; onCreate switches its time zone to GMT, so those
     * strings are read as GMT times.
     */
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.getDefault())
    /**
     * Holds the current user filter from the search box; it stays null until the first search and
     * is read by fetchLogs when it builds the query.
     */
    private var username : String? = null
    /**
     * Is true while a fetch is in flight. Background coroutines and the main thread both write it,
     * hence volatile. It starts true so the scroll listener waits for the initial load.
     */
    @Volatile
    private var searching = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_audit_logs)

        dateFormat.timeZone = TimeZone.getTimeZone("GMT")

        showProgress(getString(R.string.loading))

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        // use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true)
        // use a linear layout manager
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = AuditLogAdapter()
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Asks for more pages when the last row becomes visible.
        recyclerView.addOnScrollListener(LogScrollListener())

        // Loads both initial pages in order in one coroutine. The second fetch starts only after
        // the first has been handled, so its rows are appended after those of the first page.
        CoroutineScope(Dispatchers.Default).launch {
            println("First page loading...")

            fetchLogs()

            println("First page loading...Done")

            println("Next page loading...")
            // The default limit is offset + 100, so this requests first=100&limit=200.
            fetchLogs(100)
            println("Next page loading...Done")
        }
    }

    /**
     * Requests one page of entries starting at offset. The searching parameter, not the field of
     * the same name, decides whether results are appended (false, the default) or replace the list
     * (true). The field is set here and cleared on the main thread once the response has been
     * handled or has failed.
     */
    suspend fun fetchLogs(offset: Int = 0, limit: Int = offset + 100, searching: Boolean = false) {
        this.searching = true
        // The name is wrapped in % on both sides and URL-encoded, e.g. "bob" gives &User=%25bob%25.
        // Blank or null adds no filter.
        val searchUser = if (username?.isNotBlank() == true) "&User=" + URLEncoder.encode("%$username%", "UTF-8") else ""
        val url = "${AppUtils.baseUrl}/auditlog?first=$offset&limit=$limit$searchUser"
        println("URL $url")
        val connection = AppUtils.openConnection(url, false)
        connection.requestMethod = "GET"
        connection.setRequestProperty("Authorization", "Bearer ${Prefs.getString("login_token", "")}")
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
        try {
            // A network error, an HTTP error status or a body that is not a JSON array throws here
            // and lands in the catch below.
            val jsonResponse = JsonParser().parse(AppUtils.readStream(connection.inputStream))
            val logEntries = jsonResponse.asJsonArray
            // The adapter and views are only touched on the main thread.
            withContext(Dispatchers.Main) {
                val adapter = recyclerView.adapter as AuditLogAdapter
                if (!searching) {  //Update the existing log list
                    // For example, with 100 rows shown and 100 received, rows 100 to 199 are
                    // announced as inserted.
                    val start = adapter.logs.size()
                    adapter.logs.addAll(logEntries)
                    adapter.notifyItemRangeInserted(start, logEntries.size())
                } else { //Replace log list with search results
                    // A fresh array drops all earlier rows, so notifyDataSetChanged is used
                    // instead of a range insert.
                    adapter.logs = JsonArray()
                    adapter.logs.addAll(logEntries)
                    adapter.notifyDataSetChanged()
                }
                this@AuditLogActivity.searching = false

                hideProgress()
            }
        } catch (e : Exception) {
            e.printStackTrace()
            // On failure the flag is still cleared, so scrolling can retry the next page, and the
            // progress indicator is hidden.
            withContext(Dispatchers.Main) {
                this@AuditLogActivity.searching = false
                hideProgress()
            }
            try {
                // Reports the HTTP status for diagnosis. Reading it can throw again, which the
                // inner catch absorbs.
                println("Response: " + connection.responseCode + ", " + connection.responseMessage)
            } catch (e2 : Exception) {
                e2.printStackTrace()
            }
        } finally {
            connection.disconnect()
        }
    }

    /**
     * Takes the name from editUsername and reloads from offset 0, replacing the list. A search
     * runs when the name is not blank or differs from the last one. For example, going from bob to
     * an empty box reloads the unfiltered log, while pressing search again with the box still
     * empty does nothing.
     */
    fun onClickSearchUser(view: View?) {
        val lastUsername = username
        val editUsername = findViewById<EditText>(R.id.editUsername)
        username = editUsername.text.toString()

        println("User : $username")

        if ((username?.isNotBlank() == true) || lastUsername != username) {
            showProgress(getString(R.string.loading))
            CoroutineScope(Dispatchers.Default).launch { fetchLogs(0, 100, true) }
        }
    }

    /**
     * Holds the loaded entries as a Gson JsonArray; fetchLogs appends to it or swaps it for a new
     * one, always on the main thread.
     */
    inner class AuditLogAdapter(var logs : JsonArray = JsonArray()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class LogViewHolder(val row : ConstraintLayout) : RecyclerView.ViewHolder(row)

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = layoutInflater.inflate(R.layout.row_three_texts, parent, false) as ConstraintLayout
            return LogViewHolder(row)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(viewHolder : RecyclerView.ViewHolder, position: Int) {
            val holder = viewHolder as LogViewHolder

            // Each entry must carry Date, Action and username strings, and a missing field throws
            // here. The Date is parsed as GMT, and Date.toString prints it in the device's default
            // time zone.
            holder.row.findViewById<TextView>(R.id.textSecondary).text = dateFormat.parse(logs[position].asJsonObject.get("Date").asString).toString()
            holder.row.findViewById<TextView>(R.id.textMain).text = logs[position].asJsonObject.get("Action").asString
            holder.row.findViewById<TextView>(R.id.textDetails).text = logs[position].asJsonObject.get("username").asString

            // The listener keeps the position the row was bound with.
            holder.row.setOnClickListener { v ->
                val inflater = LayoutInflater.from(v.context)
                val dialogView = inflater.inflate(R.layout.dialog_log_message, null)
                // Puts a line break after each quote, comma and space, so a list such as "a", "b"
                // shows one value per line.
                dialogView.findViewById<EditText>(R.id.editAction).setText(logs[position].asJsonObject.get("Action").asString.replace("\", ", "\",\n"))

                AlertDialog.Builder(v.context).setTitle("Log").setView(dialogView)
                        .setPositiveButton("Close") { _, _ -> }
                        .show()
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() : Int {
            return logs.size()
        }
    }

    private inner class LogScrollListener : RecyclerView.OnScrollListener() {
        override fun onScrolled(recyclerView: RecyclerView,
                                dx: Int, dy: Int) {
            val layoutManager = (recyclerView.layoutManager as LinearLayoutManager)
            val totalItemCount = layoutManager.itemCount

            // Only request the next page once the previous request has finished
            if (!searching && layoutManager.findLastVisibleItemPosition() == totalItemCount - 1) {
                // Shows a spinner in the last row if that row has a progressBar view; the ?. calls
                // skip it otherwise.
                layoutManager.findViewByPosition(totalItemCount - 1)?.findViewById<ProgressBar>(R.id.progressBar)?.visibility = View.VISIBLE
                println("Loading more results...")
                // Set before the coroutine starts, so scroll events that arrive in the meantime do
                // not launch a second request.
                searching = true
                GlobalScope.launch {
                    // The current row count becomes the next offset. With 200 rows shown, this
                    // asks for first=200&limit=300 and appends the result.
                    fetchLogs(totalItemCount)
                    println("Loading more results done.")
                }
            }
        }
    }
}
