/*
 * Shows and manages one SQL Server database on a remote Windows instance, sending all of its
 * server work as PowerShell commands through the WindowsAPI object passed in the launching intent.
 * onCreate binds the LiveData fields of dbModel to the layout's views and starts refresh on an IO
 * coroutine. refresh reads the database properties and the sessions using it, then writes them
 * into dbModel on the main thread, which updates the views and rebuilds the options menu. Menu
 * actions build T-SQL, run it on Dispatchers.IO and return to Dispatchers.Main through the
 * companion helpers, which take the activity as a parameter. Detach, offline and drop first kill
 * each session that refresh stored in users.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.MenuItem.SHOW_AS_ACTION_NEVER
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlDatabaseActivity : BaseActivity() {
    companion object {
        /**
         * The name goes into sp_detach_db as an escaped string literal, not a bracketed
         * identifier. The second argument is the skipchecks flag. The query runs off the main
         * thread, and runDetachQuery closes the screen once it succeeds.
         */
        private fun detachDatabaseOnUi(activity: SqlDatabaseActivity, name: String?) {
            activity.showStatus("Detaching database...")
            val q = "EXEC sp_detach_db " + WindowsAPI.escapeSQLString(name) + ", 'true'"
            CoroutineScope(Dispatchers.IO).launch {
                runDetachQuery(activity, q)
            }
        }
        private fun setNameTextOnUi(activity: SqlDatabaseActivity, name: String) {
            activity.findViewById<TextView>(R.id.textName).text = name
        }
        /**
         * The warning icon shows for every status except the exact string "Normal", so a status
         * such as "Offline, AutoClosed" makes it visible.
         */
        private fun setStatusTextOnUi(activity: SqlDatabaseActivity, status: String) {
            activity.findViewById<TextView>(R.id.textStatus).text = "Status: $status"
            val goodStatus = status == "Normal"
            activity.findViewById<ImageView>(R.id.imageStatus).visibility = if (goodStatus) View.INVISIBLE else View.VISIBLE
        }
        private fun setSizeTextOnUi(activity: SqlDatabaseActivity, size: String) {
            activity.findViewById<TextView>(R.id.textSize).text = size
        }
        private fun setOwnerTextOnUi(activity: SqlDatabaseActivity, owner: String) {
            activity.findViewById<TextView>(R.id.textOwner).text = owner
        }
        private fun setFreeSpaceTextOnUi(activity: SqlDatabaseActivity, freeSpace: String) {
            activity.findViewById<TextView>(R.id.textFreeSpace).text = freeSpace
        }
        /**
         * A null count is shown as the text "null", because toString is called on the nullable
         * Int.
         */
        private fun setUserCountTextOnUi(activity: SqlDatabaseActivity, users: Int?) {
            activity.findViewById<TextView>(R.id.textNumUsers).text = users.toString()
        }
        private fun setBackupTextOnUi(activity: SqlDatabaseActivity, backup: String) {
            activity.findViewById<TextView>(R.id.textDatabaseBackup).text = backup
        }
        private fun setLogBackupTextOnUi(activity: SqlDatabaseActivity, backup: String) {
            activity.findViewById<TextView>(R.id.textLogBackup).text = backup
        }
        /**
         * The caller passes a name already escaped as an identifier, so it is put into the
         * statement directly.
         */
        private fun setDatabaseOfflineOnUi(name: String, activity: SqlDatabaseActivity) {
            val q = "ALTER DATABASE $name SET OFFLINE"
            CoroutineScope(Dispatchers.IO).launch {
                runOfflineQuery(activity, q)
            }
        }
        private fun dropDatabaseOnUi(name: String, activity: SqlDatabaseActivity)  {
            val q = "DROP DATABASE " + name
            CoroutineScope(Dispatchers.IO).launch {
                runDropQuery(activity, q)
            }
        }
        /**
         * Only the empty string is rejected here; any other input, including blanks, goes on to
         * doRename.
         */
        private fun renameDatabaseOnUi(activity: SqlDatabaseActivity, newName: String) {
            Log.d("SQLDebug", "Renamed to: $newName")
            when(newName) {
                "" -> {
                    activity.showMessage("Must provide a name")
                }
                else -> {
                    activity.doRename(newName)
                }
            }
        }
        /**
         * Sessions are killed before the detach so they do not hold the database. If dbModel.users
         * is still null, disconnectUsers throws, and the catch turns that into an error message.
         * On success the activity finishes, because the database no longer belongs to the
         * instance.
         */
        private suspend fun runDetachQuery(activity: SqlDatabaseActivity, query: String) {
            try {
                activity.disconnectUsers()
                activity.windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                        WindowsAPI.escapePSArg(activity.instanceName) + " -OutputAs DataRows -query " +
                        WindowsAPI.escapePSArg(query))
                withContext(Dispatchers.Main) {
                    activity.finish()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    activity.showMessage("Error detaching database: $e")
                }
            }
        }
        /**
         * Unlike detach and drop, success keeps the screen open and calls refresh, which reads the
         * new status and so switches the menu item to "Bring Online".
         */
        private suspend fun runOfflineQuery(activity: SqlDatabaseActivity, query: String) {
            try {
                activity.disconnectUsers()
                activity.windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                        WindowsAPI.escapePSArg(activity.instanceName) + " -OutputAs DataRows -query " +
                        WindowsAPI.escapePSArg(query))
                activity.refresh()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    activity.showMessage("Error taking database offline: $e")
                }
            }
        }
        private suspend fun runDropQuery(activity: SqlDatabaseActivity, query: String) {
            try {
                activity.disconnectUsers()
                activity.windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                        WindowsAPI.escapePSArg(activity.instanceName) + " -OutputAs DataRows -query " +
                        WindowsAPI.escapePSArg(query))
                withContext(Dispatchers.Main) {
                    activity.finish()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    activity.showMessage("Error deleting database: $e")
                }
            }
        }
        /**
         * This is called once per session, with a zero-based index. For index 0 and count 3 it
         * shows "Disconnecting user 1/3".
         */
        private fun disconnectUser(activity: SqlDatabaseActivity, index: Int, count: Int) {
            activity.showStatus("Disconnecting user ${index + 1}/$count")
        }
        /**
         * Setting the LiveData value must happen on the main thread, which is why disconnectUsers
         * calls this inside withContext(Dispatchers.Main).
         */
        private fun finishDisconnect(activity: SqlDatabaseActivity) {
            activity.dbModel.users.value = 0
        }
        /**
         * Storing the new name matters beyond the display: refresh, the menu actions and the
         * fragments all read dbModel.name to find the database.
         */
        private fun afterRename(activity: SqlDatabaseActivity, newName: String) {
            activity.dbModel.name.value = newName
            activity.hideProgressBar()
        }
        private fun afterShrink(activity: SqlDatabaseActivity) {
            activity.hideProgressBar()
        }
        private fun shrinkFailed(activity: SqlDatabaseActivity, e: Exception) {
            activity.hideProgressBar()
            activity.showMessage("Error shrinking database: $e")
        }
        private fun afterOnline(activity: SqlDatabaseActivity) {
            activity.hideProgressBar()
        }
        private fun onlineFailed(activity: SqlDatabaseActivity, e: Exception) {
            activity.hideProgressBar()
            activity.showMessage("Error bringing database online: $e")
        }
        private fun afterUsersLoaded(activity: SqlDatabaseActivity) {
            activity.dbModel.users.value = activity.users.size
        }
        /**
         * The pattern gives year, month and day, a literal underscore, then a 12-hour hour,
         * unpadded minutes and seconds, separated by hyphens. If formatting throws, the exception
         * text is returned instead.
         */
        fun getDateTime(): String {
            return try {
                val dateFormat = SimpleDateFormat("yyyy-MM-dd'_'hh-m-ss")
                val date = Date()
                dateFormat.format(date)
            } catch (e: Exception) {
                e.toString()
            }
        }
        /**
         * The input is seconds since the epoch, multiplied by 1000 to get the milliseconds that
         * Date expects. Any negative value, such as "-1", returns "Never". Non-numeric text makes
         * toLong throw, and the exception's text is returned in place of a date.
         */
        fun getDateTime(epochString: String): String {
            return try {
                val sdf = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
                val epoch = epochString.toLong()
                if(epoch < 0)
                    return "Never"
                sdf.format(Date(epoch * 1000))
            } catch (e: Exception) {
                e.toString()
            }
        }
    }
    /**
     * This model is the state shared by the observers, refresh, the menu actions and the backup
     * and restore fragments, which receive it directly.
     */
    val dbModel = SqlDatabaseViewModel()
    /**
     * The loop count comes from dbModel.users, while the session ids come from the users list.
     * Both are set together by refresh, so they are expected to match. Each kill is a separate
     * Invoke-Sqlcmd call, with the progress text posted to the main thread before each one.
     * Afterwards the count is set to 0.
     */
    suspend fun disconnectUsers() {
        val size = dbModel.users.value!!
        for(i in 0 until size) {
            var query = "kill " + users[i].asJsonObject.get("spid").asString
            withContext(Dispatchers.Main) {
                disconnectUser(this@SqlDatabaseActivity, i, size)
            }
            windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance "+
                WindowsAPI.escapePSArg(instanceName)+" -OutputAs DataRows -query "+WindowsAPI.escapePSArg(query))
            Log.d("SQLDebug", "Disconnected user ${i + 1}/$size")
        }
        withContext(Dispatchers.Main) {
            finishDisconnect(this@SqlDatabaseActivity)
        }
    }
    /**
     * GO separates batches, so each GO must sit on its own line, which the newline join gives.
     * SINGLE_USER WITH ROLLBACK IMMEDIATE ends other sessions so the rename can take effect, and
     * MULTI_USER is then set under the new name. Both names are escaped as identifiers.
     */
    private fun doRename(newName: String) {
        val lines = mutableListOf<String>()
        val name = WindowsAPI.escapeSQLName(dbModel.name.value)
        val quotedNewName = WindowsAPI.escapeSQLName(newName)
        lines += "USE master;"
        lines += "GO"
        lines += "ALTER DATABASE " + name + " SET SINGLE_USER WITH ROLLBACK IMMEDIATE"
        lines += "GO"
        lines += "ALTER DATABASE $name MODIFY NAME = $quotedNewName;"
        lines += "GO"
        lines += "ALTER DATABASE " + quotedNewName + " SET MULTI_USER"
        lines += "GO"
        val q = lines.joinToString("\n")
        Log.d("SQLDebug", q)
        showStatus("Renaming...")
        CoroutineScope(Dispatchers.IO).launch {
            windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance "+WindowsAPI.escapePSArg(instanceName)+
                    " -OutputAs DataRows -query "+WindowsAPI.escapePSArg(q))
            withContext(Dispatchers.Main) {
                afterRename(this@SqlDatabaseActivity, newName)
            }
        }
    }
    /**
     * intentData comes from the launching intent in onCreate, and is passed unchanged to the
     * activities opened below.
     */
    private lateinit var intentData: IntentDataModel
    internal lateinit var instanceName: String
    internal lateinit var windowsAPI: WindowsAPI
    /**
     * Each element is a sp_who row kept by refresh's filter. disconnectUsers reads each row's
     * "spid" field.
     */
    internal lateinit var users : List<JsonElement>
    // MARK: - Activity Overrides
    override fun onCreate(savedInstanceState: Bundle?) {
        // Observers are attached before the model receives its first values, so the name set from
        // the intent is shown at once. A missing or wrongly typed extra makes these casts throw.
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_database)
        setupObservers()
        intentData =  intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        instanceName = intentData.get("name") as String
        dbModel.name.value = intentData.get("databaseName") as String
        dbModel.instanceDirectory.value = intentData.get("directory") as String
        dbModel.sqlInstanceName.value = instanceName
        CoroutineScope(Dispatchers.IO).launch {
            refresh()
        }
    }
    /**
     * The online/offline item is added only once a status is known, and its title depends on
     * whether the status starts with "Offline". refresh calls invalidateOptionsMenu so the menu is
     * rebuilt after each status change.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 1, "Shrink").setShowAsAction(SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 2, "Detach").setShowAsAction(SHOW_AS_ACTION_NEVER)
        dbModel.status.value?.let {
            menu.add(0, 3, 3, if (it.startsWith("Offline")) "Bring Online" else "Bring Offline").setShowAsAction(SHOW_AS_ACTION_NEVER)
        }
        menu.add(0, 4, 4, "Backup").setShowAsAction(SHOW_AS_ACTION_NEVER)
        menu.add(0, 5, 5, "Restore").setShowAsAction(SHOW_AS_ACTION_NEVER)
        menu.add(0, 6, 6, "Delete").setShowAsAction(SHOW_AS_ACTION_NEVER)
        menu.add(0, 7, 7, "Rename").setShowAsAction(SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Items are matched by title, so these strings must stay identical to those in
     * onCreateOptionsMenu. name is bracket-escaped for places where T-SQL expects an identifier.
     * databaseName is the raw value, escaped as a string literal where one is expected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val name = WindowsAPI.escapeSQLName(dbModel.name.value)
        val databaseName = dbModel.name.value
        if(item.title == "Shrink") {
            showStatus("Shrinking database...")
            val q = "DBCC SHRINKDATABASE(N" + WindowsAPI.escapeSQLString(databaseName) + ")"
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                        WindowsAPI.escapePSArg(instanceName) + " -OutputAs DataRows -query " +
                        WindowsAPI.escapePSArg(q)
                    )
                    // The refresh runs five seconds after the shrink command returns, and the
                    // progress bar stays up until then.
                    delay(5000)
                    refresh()
                    withContext(Dispatchers.Main) {
                        afterShrink(this@SqlDatabaseActivity)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        shrinkFailed(this@SqlDatabaseActivity, e)
                    }
                }
            }
        }
        else if(item.title == "Detach") {
            var prompt = "Are you sure you want take to detatch this database?"
            // getAffectedUserSize is 0 until refresh has loaded sessions, so the prompt then
            // leaves out the count.
            if(getAffectedUserSize() > 0)
                prompt = "Are you sure you want take to detatch this database, "+getAffectedUserSize()+" users will be disconnected?"
            confirm(prompt) { detachDatabaseOnUi(this, databaseName) }
        }
        else if(item.title == "Bring Offline") {
            var prompt = "Are you sure you want take this database offline?"
            if(getAffectedUserSize() > 0)
                prompt = "Are you sure you want take this database offline, "+getAffectedUserSize()+" users will be disconnected?"
            confirm(prompt) { setDatabaseOfflineOnUi(name, this) }
        }
        else if(item.title == "Bring Online") {
            showStatus("Bringing online...")
            val q = "ALTER DATABASE $name SET ONLINE"
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance "+
                            WindowsAPI.escapePSArg(instanceName)+" -OutputAs DataRows -query "+
                            WindowsAPI.escapePSArg(q)
                    )
                    refresh()
                    withContext(Dispatchers.Main) {
                        afterOnline(this@SqlDatabaseActivity)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        onlineFailed(this@SqlDatabaseActivity, e)
                    }
                }
            }
        }
        else if(item.title == "Backup") {
            // The "name" extra is the instance name, not the database name. The fragment reads the
            // database from the shared dbModel.
            val target = intentData.get("name") as String
            val directory = intentData.get("directory") as String
            val modal = SqlDatabaseBackupFragment(this.windowsAPI, target, directory, this.dbModel)
            modal.show(this.supportFragmentManager, "attachDialog")
        }
        else if(item.title == "Restore") {
           val modal = SqlDatabaseRestoreFragment(this.dbModel, this.windowsAPI)
            modal.show(this.supportFragmentManager, "attachDialog")
        }
        else if(item.title == "Delete") {
            confirm("Are you sure you want to delete this database?") { dropDatabaseOnUi(name, this) }
        }
        else if(item.title == "Rename") {
            inputDialog("Rename Database", databaseName) { newName -> renameDatabaseOnUi(this, newName) }
        }
        return super.onOptionsItemSelected(item)
    }
    // MARK: - UI Helpers
    suspend fun refresh() {
        val db : JsonObject
        try
        {
            val q = "get-sqldatabase -serverinstance "+WindowsAPI.escapePSArg(instanceName)+
                    " -name "+WindowsAPI.escapePSArg(dbModel.name.value)+
                    " | select Name,IsSystemObject,Status,Owner,Size,SpaceAvailable,LastBackupDate,LastLogBackupDate,UserAccess"
            Log.d("SQLDebug", q)
            db = windowsAPI.sendPowershellCommand(q)[0].asJsonObject
            Log.d("SQLDebug", "Got db:")
            Log.d("SQLDebug", db.toString())
            withContext(Dispatchers.Main) {
                // Status arrives as a nested object, and its "ToString" field holds the readable
                // text used by the menu and the status icon.
                dbModel.status.value = db.get("Status").asJsonObject.get("ToString").asString
                dbModel.name.value = db.get("Name").asString
                dbModel.owner.value = db.get("Owner").asString
                if(db.get("Size").isJsonNull) {
                    dbModel.size.value = "Size: Unknown"
                    dbModel.space.value = "Unknown"
                }
                else {
                    // Size is reported in MB, SpaceAvailable in KB
                    val size = db.get("Size").asDouble * 1024.0 * 1024.0
                    // When the reported size is zero or less, the size and free-space values are
                    // left as they were. For Size 5 and SpaceAvailable 1024, size is 5242880
                    // bytes, shown as "5.00 MB", and free space is 1048576 bytes, shown as
                    // "1024.00 KB (20%)".
                    if (size > 0) {
                        dbModel.size.value = "Size: " + formatSize(size)
                        val freeSpace = db.get("SpaceAvailable").asDouble * 1024
                        dbModel.space.value = formatSize(freeSpace) + " (" + (100 * freeSpace / size).toInt() + "%)"
                    }
                }
                if(db.get("LastBackupDate").isJsonNull)
                    dbModel.backupDate.value = "None"
                else
                    dbModel.backupDate.value = getDateTime(db.get("LastBackupDate").asString)

                if(db.get("LastLogBackupDate").isJsonNull)
                    dbModel.logBackupDate.value = "None"
                else
                    dbModel.logBackupDate.value = getDateTime(db.get("LastLogBackupDate").asString)

                invalidateOptionsMenu()
            }
        } catch (e: Exception) {
            showMessageAndFinish("Error getting database: $e")
            return
        }
        try {
            Log.d("SQLDebug", "Getting number of users")
            // sp_who lists sessions on the whole instance. Only rows whose dbname equals this
            // database's name are kept; a NULL dbname (a DBNull object) never does.
            users = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance "+WindowsAPI.escapePSArg(instanceName)+
                    " -OutputAs DataRows -query "+WindowsAPI.escapePSArg("sp_who")).filter{e -> e.asJsonObject.get("dbname") == db.get("Name") }
            withContext(Dispatchers.Main) {
                afterUsersLoaded(this@SqlDatabaseActivity)
            }
        } catch (_: Exception) {

        }
        try {
            hideProgressBar()
        } catch (e: Exception) {
            showMessageAndFinish("Error getting database: $e")
        }
    }
    /**
     * The thresholds are decimal while the divisors are binary, so a value switches unit only
     * after passing 1000 bytes, 2e6 or 2e9. For example, 1500 bytes shows as "1.46 KB", and 3e9
     * bytes shows as "2.79 GB".
     */
    private fun formatSize(size: Double) : String {
        if(size < 1000)
            return "%.2f".format(size)+" bytes"
        else if(size < 2e6)
            return "%.2f".format(size / 1024.0)+" KB"
        else if(size < 2e9)
            return "%.2f".format(size / (1024.0 * 1024.0))+" MB"
        return "%.2f".format(size / (1024.0 * 1024.0 * 1024.0))+" GB"
    }
    /**
     * A null count, before the first session load, is treated as zero users.
     */
    private fun getAffectedUserSize() : Int {
        return dbModel.users.value ?: 0
    }
    /**
     * Each observer forwards the new value to a companion helper that writes one view. The
     * observers are tied to this activity's lifecycle, so updates arrive only while it is active.
     */
    private fun setupObservers() {
        dbModel.name.observe(this) { setNameTextOnUi(this, it) }
        dbModel.status.observe(this) { setStatusTextOnUi(this, it) }
        dbModel.size.observe(this) { setSizeTextOnUi(this, it) }
        dbModel.owner.observe(this) { setOwnerTextOnUi(this, it) }
        dbModel.space.observe(this) { setFreeSpaceTextOnUi(this, it) }
        dbModel.users.observe(this) { setUserCountTextOnUi(this, it) }
        dbModel.backupDate.observe(this) { setBackupTextOnUi(this, it) }
        dbModel.logBackupDate.observe(this) { setLogBackupTextOnUi(this, it) }
    }
    // MARK: - Intent Routing
    fun openProgrammability(view: View) {
        // The same intentData passes the WindowsAPI connection, instance name, database and
        // directory on to the next screen.
        val intent = Intent(this, SqlProgrammabilityActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
    fun openQuery(view: View) {
        val intent = Intent(this, SqlQueryActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
    fun openTables(view: View) {
        val intent = Intent(this, SqlDatabaseTablesActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }
}
