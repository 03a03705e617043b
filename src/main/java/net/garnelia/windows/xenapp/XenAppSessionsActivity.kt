/*
 * Lists Citrix broker sessions fetched by PowerShell through WindowsAPI, either all of them or
 * only those on the machine passed in as a JSON extra, and lets the user disconnect, log off or
 * message one. A background load sorts the result into sessions, then derives filteredSessions
 * from the current searchQuery. The adapter reads only filteredSessions. The search listener and
 * every reload share searchQuery, so a reload keeps the active filter. Tapping a row opens an
 * action dialog. Each action runs its command off the calling thread, and disconnect and logoff
 * then reload the list.
 */
package net.garnelia.windows.xenapp

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.ListView
import androidx.appcompat.widget.SearchView
import android.widget.TextView

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.windows.WindowsAPI

class XenAppSessionsActivity : BaseActivity() {
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Set only when the intent carries a "machine" extra; its "Uid" then restricts the query to
     * that machine.
     */
    private var machine: JsonObject? = null
    var sessions: List<JsonElement>? = null
    /**
     * Subset of sessions whose lowercased UserName contains the search text; the adapter and
     * get_row_view index into this list, never into sessions.
     */
    var filteredSessions: List<JsonElement>? = null
    var adapter: XenAppSessionsAdapter? = null
    private var searchQuery: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_xen_app_sessions)

        actionBar?.setDisplayHomeAsUpEnabled(true)

        // The cast throws if the extra is absent, so callers must always supply a WindowsAPI.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        if (intent.hasExtra("machine")) {
            machine = JsonParser.parseString(intent.getStringExtra("machine")).asJsonObject
        }

        adapter = XenAppSessionsAdapter(this)
        findViewById<ListView>(R.id.listView).adapter = adapter

        // The loading status stays up until reloadSessions calls hideStatus or fails.
        showStatus(getString(R.string.loading), true)
        refresh()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_search, menu)

        val searchItem = menu.findItem(R.id.search)
        val searchView = searchItem.actionView as SearchView
        searchView.imeOptions = EditorInfo.IME_ACTION_DONE
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            override fun onQueryTextChange(newText: String): Boolean {
                // Before the first load finishes, sessions is null; the query is applied when a load completes.
                searchQuery = newText
                sessions?.let {
                    filteredSessions = it.filter {
                        // Both sides are lowercased, so the query "ad" matches "Admin".
                        var name = it.asJsonObject.get("UserName").asString.lowercase()
                        val query = newText.lowercase()
                        name.contains(query)
                    }

                    runOnUiThread { notifyDataSetChanged() }
                }

                return true
            }

            override fun onQueryTextSubmit(query: String): Boolean {
                return true
            }
        })

        return super.onCreateOptionsMenu(menu)
    }

    fun refresh() {
        // The PowerShell call runs via runInBackground, and list updates are posted back with
        // runOnUiThread.
        ITmanUtils.runInBackground { reloadSessions() }
    }

    private fun reloadSessions() {
        try {
            // A machine with Uid 12 gives "Get-BrokerSession -MachineUid 12".
            var command = if (machine != null) {
                "Get-BrokerSession -MachineUid ${machine!!.get("Uid").asInt}"
            }
            else {
                "Get-BrokerSession"
            }

            // The sort is case-insensitive, so "bob" comes before "Carol". A session without
            // UserName makes this throw, which ends in showMessageAndFinish below.
            sessions = windowsAPI.sendPowershellCommandRaw(command, "Citrix.Broker.Admin.V2", null)
                .sortedWith(Comparator { o1: JsonElement, o2: JsonElement ->
                    val name1 = o1.asJsonObject.get("UserName").asString.lowercase()
                    val name2 = o2.asJsonObject.get("UserName").asString.lowercase()
                    compareValues(name1, name2)
                })
            // The current search text is applied to the loaded sessions; an empty query keeps them all.
            val query = searchQuery.lowercase()
            filteredSessions = sessions?.filter { it.asJsonObject.get("UserName").asString.lowercase().contains(query) }

            hideStatus()
            runOnUiThread { notifyDataSetChanged() }
        }
        catch (e: Exception) {
            e.printStackTrace()
            // A failed load closes the activity, while a failed action only shows the error.
            showMessageAndFinish(e)
        }
    }

    private fun logoff(session: JsonObject) {
        // Nothing is sent unless ensureSubscribed returns true.
        if (!ITmanUtils.ensureSubscribed()) return

        showStatus("Logging off session...")
        ITmanUtils.runInBackground { logoffSession(session) }
    }

    private fun logoffSession(session: JsonObject) {
        try {
            // The session is addressed by its numeric Uid.
            windowsAPI.sendPowershellCommandRaw("Stop-BrokerSession -InputObject ${session.get("Uid").asInt}", "Citrix.Broker.Admin.V2", null)

            // Result code 99 is set only after the command returns. refresh then reloads the list,
            // and that reload clears the status.
            setResult(99)
            refresh()
        }
        catch (e: Exception) {
            println(e)
            showMessage(e)
        }
    }

    fun disconnect(session: JsonObject) {
        if (!ITmanUtils.ensureSubscribed()) return

        showStatus("Disconnecting session...")
        ITmanUtils.runInBackground { disconnectSession(session) }
    }

    private fun disconnectSession(session: JsonObject) {
        try {
            windowsAPI.sendPowershellCommandRaw("Disconnect-BrokerSession -InputObject ${session.get("Uid").asInt}", "Citrix.Broker.Admin.V2", null)

            setResult(99)
            refresh()
        }
        catch (e: Exception) {
            println(e)
            showMessage(e)
        }
    }

    fun sendMessage(session: JsonObject) {
        // The prompt runs off the calling thread. The subscription check happens only after the
        // user enters text, and a null result from inputDialog sends nothing.
        ITmanUtils.runInBackground { prompt_send_message(session) }
    }

    private fun prompt_send_message(session:JsonObject) {
        val message = inputDialog("Send Message to ${session.get("UserName").asString}", true, false, null, 0)
        if (message != null) {
            if (!ITmanUtils.ensureSubscribed()) return

            showStatus("Sending message...")
            ITmanUtils.runInBackground { send_session_message(session, message) }
        }
    }

    private fun send_session_message(session:JsonObject, message:String) {
        try {
            // Both title and text go through escapePSArg before being spliced into the command
            // line.
            val title = "Message from ${windowsAPI.serverInfo.getSessionProperty("login", null)}"
            windowsAPI.sendPowershellCommandRaw("Send-BrokerSessionMessage -InputObject ${session.get("Uid").asInt} -MessageStyle Information -Title ${WindowsAPI.escapePSArg(title)} -Text ${WindowsAPI.escapePSArg(message)}", "Citrix.Broker.Admin.V2", null)
            // There is no refresh here, since sending a message leaves the session list as it was.
            hideStatus()
        }
        catch (e: Exception) {
            println(e)
            showMessage(e)
        }
    }

    fun clickedSession(session: JsonObject) {
        val builder = AlertDialog.Builder(this)
        builder.setTitle(session.get("UserName").asString)
        val items = arrayOf<CharSequence>("Disconnect", "Logoff", "Send Message")
        // which indexes items, and on_session_action matches the chosen label by its text.
        builder.setItems(items) { dialog, which -> on_session_action(items, session, dialog, which) }
        builder.setNegativeButton("Cancel", null)
        builder.show()
    }

    private fun get_row_view(position: Int, view:View?, parent:ViewGroup, context: Context): View {
        // A recycled row is reused when given; otherwise row_two_lines is inflated.
        var view = view ?: (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.row_two_lines, parent, false)
        filteredSessions?.get(position)?.asJsonObject?.let { session ->
            view.findViewById<TextView>(R.id.textView)?.text = session.get("UserName").asString
            view.findViewById<TextView>(R.id.textView2)?.text = session.get("SessionState").asString
            // The listener is reattached on every bind, so a recycled row opens the dialog for the
            // session it now shows.
            view.setOnClickListener { clickedSession(session) }
        }

        return view
    }

    private fun on_session_action(items: Array<CharSequence>, session:JsonObject, dialog: DialogInterface, position: Int) {
        // These labels must match the strings in clickedSession exactly; any other label does
        // nothing.
        when(items[position]) {
            "Disconnect" -> disconnect(session)
            "Logoff" -> logoff(session)
            "Send Message" -> sendMessage(session)
        }
    }

    fun notifyDataSetChanged() {
        // The adapter is assigned in onCreate before refresh starts, and the double-bang relies on
        // that order.
        adapter!!.notifyDataSetChanged()
    }

    inner class XenAppSessionsAdapter(private val context: Context) : BaseAdapter() {
        /**
         * Reports zero rows until the first load sets filteredSessions.
         */
        override fun getCount(): Int = filteredSessions?.size ?: 0
        override fun getItem(position: Int) = filteredSessions?.get(position)
        override fun getItemId(position: Int) = position.toLong()
        override fun getView(position: Int, view:View?, parent:ViewGroup): View {
            return get_row_view(position, view, parent, context)
        }
    }
}
