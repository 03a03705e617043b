/*
 * Base activity for creating or editing a monitor held as a Gson JsonObject, together with its
 * list of notification entries. onCreate reads the "parent" and "monitor" extras, fills the form
 * from the monitor and takes over its notify array, while loadUsers fetches the user list that
 * rows use to show names. Adding or tapping a row opens MonitorAddNotifyActivity with the users as
 * JSON and writes the returned notification back into the shared array. save copies the form into
 * the monitor, POSTs it to /monitor, and on a 2xx reply returns the JSON as the activity result
 * and finishes.
 */
package net.garnelia.monitoring.add

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.LocalSettings

abstract class MonitorAddActivity : BaseActivity() {
    /**
     * Created only in onCreate when the notification list view exists, and used later by
     * loadUsers, clickAddNotify and updateNotifications.
     */
    lateinit var adapter: NotifyListAdapter

    /**
     * Row whose edit is in progress; set when a row is tapped and read back in that edit's result
     * callback.
     */
    var listIndex: Int = 0
    /**
     * Assigned on an IO coroutine by loadUsers; callers check isInitialized or emptiness before
     * using it.
     */
    lateinit var users: JsonArray
    /**
     * Either the monitor's own notify array, so edits change the monitor in place, or a fresh
     * empty array; save puts it back under "notify".
     */
    lateinit var notifications: JsonArray

    /**
     * Parsed from the "parent" extra; its monitorId is written as parentid on save.
     */
    var parentGroup: JsonObject? = null
    /**
     * Null unless the "monitor" extra was given; save dereferences it with !!, so it must be set
     * before saving.
     */
    @JvmField
    protected var monitor: JsonObject? = null
    var login: JsonObject? = null
    var listViewNotifications: ListView? = null

    /**
     * Runs on Dispatchers.IO and switches to Main for every adapter refresh, since list views must
     * be updated on the UI thread.
     */
    fun loadUsers() {
        CoroutineScope(Dispatchers.IO).launch {
            // Start from the cached user list; only hit the server when the cache is empty
            this@MonitorAddActivity.users =
                JsonParser.parseString(LocalSettings.getString("userCache", "[]")).asJsonArray ?: JsonArray()
            withContext(Dispatchers.Main) {
                adapter.notifyDataSetChanged()
            }
            // The default "[]" parses to an empty array, so a missing cache falls through to this
            // network fetch.
            if (this@MonitorAddActivity.users.isEmpty()) {
                try {
                    val token = LocalSettings.getString(
                        "login_token",
                        null
                    )
                    val con = ITmanUtils.createHTTPConnection(
                        ITmanUtils.API_SERVER + "/customer/logins",
                        false
                    )
                    con.setRequestProperty("Authorization", "Bearer $token")
                    // Reading responseCode sends the GET request before the body is read.
                    Log.i(
                        "Monitor",
                        con.requestMethod + " " + con.url + " ResponseCode: " + con.responseCode
                    )
                    // The connection is closed in finally, even when reading the stream throws.
                    val usersJson = try {
                        con.inputStream.use { String(it.readBytes(), Charsets.UTF_8) }
                    } finally {
                        con.disconnect()
                    }
                    this@MonitorAddActivity.users =
                        JsonParser.parseString(usersJson).asJsonArray
                    // Caching the raw body means later calls skip the network while the cache
                    // holds a non-empty array.
                    LocalSettings.setString("userCache", usersJson)
                    withContext(Dispatchers.Main) {
                        adapter.notifyDataSetChanged()
                    }
                } catch (e: Exception) {
                    Log.e("Monitor", Log.getStackTraceString(e))
                }
            }
            // Refreshes again whether or not a fetch ran, so rows pick up names from cached or
            // fetched users.
            withContext(Dispatchers.Main) {
                adapter.notifyDataSetChanged()
            }
        }
    }

    fun clickAddNotify(view: View?) {
        // Adding needs users because the notify editor receives them as JSON.
        if (!::users.isInitialized || users.isEmpty()) {
            showMessage(getString(R.string.loading_users))
            return
        }
        launchActivity(
            Intent(this, MonitorAddNotifyActivity::class.java)
                .putExtra("users", users.toString())
        ) { resultCode, data ->
            if (resultCode == Activity.RESULT_OK) {
                // The returned "notification" extra is parsed into an object and appended to the
                // shared array.
                val notify = JsonParser.parseString(data?.getStringExtra("notification")).asJsonObject
                notifications.add(notify)
                adapter.notifyDataSetChanged()

                // The list is sized to fit all rows, for example 3 notifications give 3*48+20 =
                // 164 dp.
                val layout = listViewNotifications?.layoutParams
                if (layout != null) {
                    layout.height = ITmanUtils
                        .convertDpToPixel(
                            (notifications.size() * 48 + 20).toFloat(), baseContext
                        )
                        .toInt()
                }
            }
        }
    }

    /**
     * Form values are copied into monitor before the request, so the posted JSON reflects the
     * current screen.
     */
    open fun save() {
        showStatus(getString(R.string.saving))
        saveStringProperty(R.id.editName, "name")
        saveBoolProperty(R.id.switchShared, "shared")
        saveBoolProperty(R.id.switchPaused, "paused")

        val monitor = monitor!!
        monitor.addProperty("deleted", false)
        // Without a parent group any old parentid is removed, so the monitor is sent without one.
        if (parentGroup != null) {
            monitor.addProperty("parentid", parentGroup!!["monitorId"].asString)
        } else {
            monitor.remove("parentid")
        }
        // Network, speedtest and SNMP monitors do not run on an agent
        if (!(monitor["type"].asString == "network" || monitor["type"].asString == "speedtest" || monitor["type"].asString == "snmp")) {
            val spinner = findViewById<Spinner>(R.id.spinnerAgent)
            // Position 0 counts as no agent, so the agent key is removed rather than sent.
            if (spinner != null && spinner.selectedItemPosition != 0 && spinner.selectedItem != null) {
                val agent = spinner.selectedItem as String
                monitor.addProperty("agent", agent)
            } else {
                monitor.remove("agent")
            }
        }
        monitor.add("notify", notifications)
        // lastResponse is dropped from the JSON before it is posted.
        monitor.remove("lastResponse")

        // The request runs on an IO coroutine; the monitor is serialized to UTF-8 JSON as the POST
        // body.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val con =
                    ITmanUtils.createHTTPConnection(ITmanUtils.API_SERVER + "/monitor", false)
                con.requestMethod = "POST"
                con.doOutput = true
                con.setRequestProperty(
                    "Authorization",
                    "Bearer " + LocalSettings.getString("login_token", "")
                )
                con.setRequestProperty("Content-Type", "application/json")

                val responseCode = try {
                    val os = con.outputStream
                    os.use { it.write(this@MonitorAddActivity.monitor.toString().toByteArray(Charsets.UTF_8)) }
                    // Reading responseCode completes the request. An exception or a non-2xx code
                    // skips setResult and finish.
                    ITmanUtils.log("Response: ${con.responseCode}${con.responseMessage}")
                    con.responseCode
                } finally {
                    con.disconnect()
                }
                // Any code outside 200..299, such as 401 or 500, shows an error and leaves the
                // activity open.
                if (responseCode !in 200..299) {
                    showMessage("Error saving monitor: $responseCode")
                    return@launch
                }

                // On success the saved JSON is handed back under "monitor" and the screen closes.
                hideStatus()
                setResult(
                    Activity.RESULT_OK,
                    Intent().putExtra("monitor", this@MonitorAddActivity.monitor.toString())
                )
                finish()
            } catch (e: Exception) {
                Log.e("Monitor", Log.getStackTraceString(e))
                showMessage("Error saving monitor: " + e.message)
            }
        }
    }

    /**
     * Missing or JSON-null properties leave the field as it is.
     */
    fun loadStringProperty(editor: Int, property: String) {
        monitor?.let {
            if (it.has(property) && !it[property].isJsonNull) {
                setText(editor, it[property].asString)
            }
        }
    }

    /**
     * The int is turned into text for the editor, e.g. 5 becomes "5".
     */
    fun loadIntProperty(editor: Int, property: String) {
        monitor?.let {
            if (it.has(property) && !it[property].isJsonNull) {
                setText(editor, "" + it[property].asInt)
            }
        }
    }

    /**
     * Like the other loaders, a missing or null property leaves the switch unchanged.
     */
    fun loadBoolProperty(view: Int, property: String) {
        monitor?.let { monitor ->
            if (monitor.has(property) && !monitor[property].isJsonNull) {
                val switch = findViewById<Switch>(view)
                switch?.isChecked = monitor[property].asBoolean
            }
        }
    }

    /**
     * An empty field removes the property, so a cleared value is not sent as an empty string.
     */
    fun saveStringProperty(editor: Int, property: String) {
        monitor!!.also {
            if (getViewText(editor).isNotEmpty())
                it.addProperty(property, getViewText(editor))
            else
                it.remove(property)
        }
    }

    /**
     * Non-empty text goes through ITmanUtils.parseInt; empty text removes the property.
     */
    fun saveIntProperty(editor: Int, property: String) {
        monitor!!.also {
            if (getViewText(editor).isNotEmpty())
                it.addProperty(property, ITmanUtils.parseInt(getViewText(editor)))
            else
                it.remove(property)
        }
    }

    /**
     * If the layout has no such switch, the property keeps whatever value it already had.
     */
    fun saveBoolProperty(view: Int, property: String) {
        val switch = findViewById<Switch>(view)
        if (switch != null)
            monitor!!.addProperty(property, switch.isChecked)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_save, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The save menu action is the only item handled here; others go to the superclass.
            R.id.action_save -> {
                save()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // findViewById only finds views already in the layout by this point; without the list, no
        // adapter is made and loadUsers is not started.
        listViewNotifications = findViewById(R.id.listViewNotifications)
        if (listViewNotifications != null) {
            adapter = NotifyListAdapter()
            listViewNotifications!!.setAdapter(adapter)
            loadUsers()
        }
        if (intent.getStringExtra("parent") != null) {
            parentGroup =
                JsonParser.parseString(intent.getStringExtra("parent")).asJsonObject
        }

        if (intent.getStringExtra("monitor") != null) {
            monitor = JsonParser.parseString(intent.getStringExtra("monitor")).asJsonObject
        }
        // Form fields are filled only when editing an existing monitor.
        monitor?.also {
            loadStringProperty(R.id.editName, "name")
            loadIntProperty(R.id.editFailTime, "failureTime")
            loadBoolProperty(R.id.switchShared, "shared")
            loadBoolProperty(R.id.switchPaused, "paused")

            // notify is taken over only when it is a JSON array; otherwise the empty-array
            // fallback below applies.
            if (it.has("notify") && it["notify"].isJsonArray) {
                notifications = it["notify"].asJsonArray
                if (listViewNotifications != null) {
                    // Size the list to show every row (48dp each plus padding)
                    val layout = listViewNotifications!!.layoutParams
                    layout.height = ITmanUtils.convertDpToPixel(
                        (notifications.size() * 48 + 20).toFloat(), baseContext
                    ).toInt()
                    // layoutParams is assigned back so the new height takes effect.
                    listViewNotifications!!.layoutParams = layout
                }
            }
        }
        // Makes sure notifications is initialized for a new monitor or one without a notify array.
        if (!::notifications.isInitialized) {
            notifications = JsonArray()
        }
    }

    /**
     * Refreshes the rows and resizes the list after an edit or delete, using the same 48 dp per
     * row plus 20 dp.
     */
    fun updateNotifications() {
        adapter.notifyDataSetChanged()
        val layout = listViewNotifications?.layoutParams
        if (layout != null) {
            layout.height = ITmanUtils.convertDpToPixel(
                (notifications.size() * 48 + 20).toFloat(), baseContext
            ).toInt()
        }
    }

    /**
     * Rows mirror the notifications array by position; item ids are just the positions.
     */
    inner class NotifyListAdapter : BaseAdapter() {
        override fun getCount(): Int {
            // Reports no rows until onCreate has set notifications.
            return if (::notifications.isInitialized) notifications.size() else 0
        }

        override fun getItem(pos: Int): Any {
            return notifications[pos]
        }

        override fun getItemId(pos: Int): Long {
            return pos.toLong()
        }

        /**
         * Recycled views are reused and only inflated when none is given.
         */
        override fun getView(pos: Int, convertView: View?, parent: ViewGroup): View {
            var view = convertView
            if (view == null)
                view = layoutInflater.inflate(R.layout.row_notify, parent, false)
            val json = notifications[pos].asJsonObject
            val line1 = view!!.findViewById<TextView>(R.id.textLine1)
            val line2 = view.findViewById<TextView>(R.id.textLine2)
            val image = view.findViewById<ImageView>(R.id.imageView)
            // Methods not in this list set no icon.
            val method = json["method"].asString
            if (method != null) {
                when (method) {
                    "android" -> image.setImageResource(R.drawable.monitoring_androidpush)
                    "ios" -> image.setImageResource(R.drawable.monitoring_iospush)
                    "sms" -> image.setImageResource(R.drawable.monitoring_sms)
                    "email" -> image.setImageResource(R.drawable.monitoring_email)
                    "phone" -> image.setImageResource(R.drawable.monitoring_phone)
                    "pagerduty" -> image.setImageResource(R.drawable.monitoring_pd)
                }
            }
            // line1 first shows the numeric id and is replaced by the username when a user with
            // the same loginId is found; username is also used in the delete prompt.
            var username: String? = null
            if (json.has("loginId") && ::users.isInitialized) {
                val loginId = json["loginId"].asInt
                line1.text = "User ID: $loginId"
                for (user in users) {
                    if (user.asJsonObject["loginId"].asInt == loginId) {
                        username = user.asJsonObject["username"].asString
                        line1.text = username
                        break
                    }
                }
            }
            // Both sentences are joined without a space, e.g. start 3 and repeat 10 give "Notify
            // after 3 failures.Repeat every 10 minutes.".
            val buff = StringBuffer()
            if (json.has("start") && !json["start"].isJsonNull) {
                buff.append("Notify after ").append(json["start"].asInt).append(" failures.")
            }
            if (json.has("repeat") && !json["repeat"].isJsonNull) {
                buff.append("Repeat every ").append(
                    json["repeat"].asInt
                ).append(" minutes.")
            }
            line2.text = buff.toString()
            val layout = view.findViewById<View>(R.id.layoutRow)
            // Editing needs the user list, so taps before loading only show the loading message.
            layout.setOnClickListener {
                if (::users.isInitialized) {
                    listIndex = pos
                    val intent = Intent(baseContext, MonitorAddNotifyActivity::class.java)
                    intent.putExtra("notification", notifications[pos].asJsonObject.toString())
                    intent.putExtra("users", users.toString())
                    launchActivity(intent) { resultCode, data ->
                        if (resultCode == Activity.RESULT_OK) {
                            val editedJson =
                                JsonParser.parseString(data?.getStringExtra("notification")).asJsonObject
                            // The edited notification replaces the entry at listIndex rather than
                            // being appended.
                            notifications[listIndex] = editedJson
                            updateNotifications()
                        }
                    }
                } else {
                    showMessage(getString(R.string.loading_users))
                }
            }
            val button = view.findViewById<View>(R.id.buttonDelete)
            button.setOnClickListener {
                confirm("Are you sure you want to remove the notification for '$username'?") {
                    // Removes by the position captured when this row was bound, then refreshes and
                    // resizes the list.
                    notifications.remove(pos)
                    updateNotifications()
                }
            }
            return view
        }
    }
}
