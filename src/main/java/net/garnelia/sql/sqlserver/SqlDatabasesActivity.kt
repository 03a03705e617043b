/*
 * Lists the databases of one SQL Server instance on a remote Windows host reached through
 * WindowsAPI. It runs Invoke-Sqlcmd queries over PowerShell and shows each returned row as a list
 * item. onCreate reads the instance settings from the serialized "intentData" extra, then fills
 * the list asynchronously through refresh(). The top-level list shows rows whose owner_sid is not
 * 1, plus a synthetic "System Databases" entry that reopens this activity with isSystemObjects
 * set. Menu actions create a database or attach an .mdf chosen in the Windows file browser, and
 * each success ends with another refresh().
 */
package net.garnelia.sql.sqlserver

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import net.garnelia.windows.fileexplorer.WindowsFileListActivity
import java.util.Locale

class SqlDatabasesActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    companion object {
        /**
         * Only a file-picker callback whose requestCode equals this value goes on to attach the
         * selected file.
         */
        const val FILE_ATTACH_RESULT = 2020
    }
    /**
     * Forwarded to every child activity; the row click handler also writes "databaseName" into it
     * before forwarding.
     */
    private lateinit var intentData: IntentDataModel
    /**
     * When true, this selects the owner_sid=1 query, leaves the options menu empty and omits the
     * synthetic folder entry.
     */
    private var isSystemObjects = false

    lateinit var windowsAPI: WindowsAPI
    private lateinit var instanceData: SqlInstanceData
    private lateinit var instanceDirectory: String

    override fun onCreate(savedInstanceState: Bundle?) {
        // A launch without "intentData" makes this cast throw, because the extra comes back null.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        val service = JsonParser.parseString(intentData.get("service") as String).asJsonObject
        // An instance without an agent service has no "agent" entry.
        val agentService = (intentData.get("agent") as String?)?.let { JsonParser.parseString(it).asJsonObject }
        val instanceName = intentData.get("name") as String
        instanceData = SqlInstanceData(service,agentService,instanceName)
        isSystemObjects = intent.getBooleanExtra("isSystemObjects",false)
        instanceDirectory = intentData.get("directory") as String
        // Runs in the background, so the list and the menu fill in after onCreate returns.
        CoroutineScope(Dispatchers.IO).launch {
            refresh()
            invalidateOptionsMenu()
        }
        super.onCreate(savedInstanceState)
    }
    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        // Case-insensitive substring match using Locale.ROOT, so "al" matches "Sales"; the
        // synthetic entry is also matched, by its own name.
        val name = t.get("Name").asString
        return name.lowercase(Locale.ROOT).contains(searchText.lowercase(Locale.ROOT))
    }

    override fun onOptionsMenuCreated(menu:Menu) {
        if(isSystemObjects)
            return
        menu.add(Menu.NONE, 1, 1, "Create Database")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(Menu.NONE, 2, 2, "Attach")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Dispatch is by title text, so these strings must stay identical to the ones added in
        // onOptionsMenuCreated.
        if(item.title == "Create Database") {
            inputDialog("Create Database", "Name") { name ->
                Log.d("SQLDebug","Name: $name")
                // A null name from the dialog creates nothing.
                if(name != null) {
                    CoroutineScope(Dispatchers.IO).launch {
                        createDatabase(name)
                    }
                }
            }
        }
        else if(item.title == "Attach") {
            showStatus("Attaching...")
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val parentFolder = instanceDirectory + "\\DATA"
                    // Example: a directory of "C:\SQL\MSSQL" gives parentFolder
                    // "C:\SQL\MSSQL\DATA"; lowercasing and cutting before the first backslash
                    // gives "c:", uppercased to "C:", which is then compared with
                    // Win32_LogicalDisk Name values.
                    val parent = parentFolder.lowercase().substringBefore("\\")
                        .uppercase() //Find the drive letter of the parent folder
                    val results  = windowsAPI.wmiQuery("Select * From Win32_LogicalDisk", "root\\cimv2")
                    val parentDriveElements = results.filter { element -> element.asJsonObject.get("Name").asString == parent }
                    // Throws if no disk name matches; the catch below reports this, and no picker
                    // is opened.
                    val drive = parentDriveElements[0]
                    val parentFile =
                        windowsAPI.wmiQuery("Select * From Win32_Directory WHERE Name=" + WindowsAPI.escapeWMIarg(parentFolder.lowercase()), "root\\cimv2")[0]
                    // Starting the activity and changing the status must happen on the main
                    // thread.
                    withContext(Dispatchers.Main) {
                        hideStatus()
                        val intent = Intent(this@SqlDatabasesActivity, WindowsFileListActivity::class.java).apply {
                            putExtra("drive", drive.toString())
                            putExtra("parent", parentFile.toString())
                            putExtra("isFileSelect", true)
                            putExtra("windowsAPI", windowsAPI)
                        }
                        launchActivity(intent) { requestCode, data ->
                            if (requestCode == FILE_ATTACH_RESULT) {
                                CoroutineScope(Dispatchers.IO).launch {
                                    // Assumes the picker always returns data; the selected path is
                                    // logged only when present.
                                    val filterPath = data!!.getStringExtra("selectedFilePath")
                                    if(filterPath != null)
                                        Log.d("SQLDebug", filterPath)
                                    val selectedFilePath =
                                        data.getStringExtra("selectedFilePath") ?: return@launch
                                    doAttach(selectedFilePath)
                                }
                            }
                        }
                    }
                }
                catch(e:Exception) {
                    hideStatus()
                    showMessage("Attach failed: $e")
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
    @SuppressLint("SetTextI18n")
    override fun onBindView(view: View, item: JsonObject) {
        // The folder row is recognised only by its Name, and its click opens a second copy of this
        // activity in system mode.
        if(!isSystemObjects && "System Databases" == item["Name"].asString) {
            view.findViewById<TextView>(R.id.textView).text = "System Databases"
            view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_folder)
            view.setOnClickListener {
                val intent = Intent(this@SqlDatabasesActivity, SqlDatabasesActivity::class.java).apply {
                    putExtra("intentData",intentData)
                    putExtra("isSystemObjects",true)
                }
                launchActivityForRefresh(intent)
            }
            return
        }
        val name = item["Name"].asString
        val user_access = item.get("User_Access")
        var label = name
        // Example: "Sales" with User_Access 1 is labelled "Sales (Single User)".
        if(user_access != null && user_access.asInt == 1) {
            label = name + " (Single User)"
        }
        view.findViewById<TextView>(R.id.textView).text = label
        // The single-user icon takes priority over the State 6 offline icon; in system mode the
        // plain icon is always used.
        val icon = if (!isSystemObjects){
            val user_access = item.get("User_Access")
            if (user_access != null && user_access.asInt == 1) {
                R.drawable.sql_database_singleuser
            } else {
                val state = item.get("State")
                if (state != null && state.asInt == 6)
                    R.drawable.sql_database_offline
                else
                    R.drawable.sql_database
            }
        }
        else{
            R.drawable.sql_database
        }
        view.findViewById<ImageView>(R.id.imageView).setImageResource(icon)
        view.setOnClickListener {
            val intent = Intent(this@SqlDatabasesActivity, SqlDatabaseActivity::class.java)
            // This changes the shared intentData, so the last clicked name stays set in it.
            intentData.set("databaseName", item["Name"].asString)
            intent.putExtra("intentData",intentData)
            launchActivityForRefresh(intent)
        }
    }

    private suspend fun createDatabase(name: String) {
        try {
            val folder = intentData.get("directory") as String
            var dataFolder = "$folder\\Data\\"
            // A '?' in the name is replaced only for file names: "a?b" gives
            // "<directory>\Data\a_b.mdf" and "a_b_log.ldf", while the database itself keeps the
            // name "a?b".
            val dbNameForFilename = name.replace("?", "_")
            val mdf_path = "$dataFolder$dbNameForFilename.mdf"
            val ldf_path = "$dataFolder${dbNameForFilename}_log.ldf"

            // The name is escaped as an identifier and the paths as N-prefixed string literals;
            // the whole query is escaped again as a PowerShell argument.
            var query = "CREATE DATABASE ${WindowsAPI.escapeSQLName(name)}"
            query += " ON PRIMARY ( NAME = N${WindowsAPI.escapeSQLString(dbNameForFilename)}, FILENAME = N${WindowsAPI.escapeSQLString(mdf_path)})"
            query += " LOG ON ( NAME = N${WindowsAPI.escapeSQLString("${dbNameForFilename}_log")}, FILENAME = N${WindowsAPI.escapeSQLString(ldf_path)})"
            Log.d("SQLDebug", query)
            showStatus("Creating $name ...")
            val returned = windowsAPI.sendPowershellCommand(
                "Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(instanceData.name)} " +
                    "-OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}"
            )
            Log.d("SQLDebug",returned.toString())
            hideStatus()
            // Reached only after the command returns, so a failed create shows a message and does
            // not refresh.
            refresh()
        }
        catch(e:Exception) {
            hideStatus()
            showMessage("Error creating database: $e")
        }
    }
    private suspend fun doAttach(mdf_path:String) {
        try {
            showStatus("Attaching...")
            val lastSlash = mdf_path.lastIndexOf("\\")
            val lastDot = mdf_path.lastIndexOf(".")
            // The name lies between the last backslash and the last dot: "D:\x\Sales.mdf" gives
            // "Sales". A path with no dot makes substring throw, which the outer catch reports.
            val name = mdf_path.substring(lastSlash + 1, lastDot)
            // Every ".mdf" is replaced, with case respected, so "D:\x\Sales.mdf" gives
            // "D:\x\Sales_log.ldf" and a ".MDF" path is left unchanged.
            val ldf_path = mdf_path.replace(".mdf", "_log.ldf")
            val query =
                "CREATE DATABASE ${WindowsAPI.escapeSQLName(name)} ON ( FILENAME = N${WindowsAPI.escapeSQLString(mdf_path)})," +
                        " ( FILENAME = N${WindowsAPI.escapeSQLString(ldf_path)}) FOR ATTACH"
            Log.d("SQLDebug", query)

            // The inner catch reports a failed command but still clears the status and refreshes
            // the list.
            try {
                val returned = windowsAPI.sendPowershellCommand(
                    "Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(instanceData.name)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}"
                )
                Log.d("SQLDebug", returned.toString())
            } catch (e: Exception) {
                showMessage("Attach failed: $e")
            }
            hideStatus()
            refresh()
        }
        catch(e:Exception) {
            hideStatus()
            showMessage("Error attaching database: $e")
        }
    }
    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                // Rows come back sorted by Name; the owner_sid filter splits the user list from
                // the system list.
                var query = "SELECT Name,State,User_Access FROM sys.databases WHERE owner_sid!=1 ORDER BY Name"
                if(isSystemObjects) {
                    query = "SELECT Name,State,User_Access FROM sys.databases WHERE owner_sid=1 ORDER BY Name"
                }
                val response = windowsAPI.sendPowershellCommand(
                    "invoke-sqlcmd -serverinstance ${WindowsAPI.escapePSArg(instanceData.name)} -query ${WindowsAPI.escapePSArg(query)}"
                )

                Log.d("SQLDebug", response.toString())
                var databases = response.map { element -> element.asJsonObject }.toMutableList()

                // The synthetic entry is added after the sorted rows and has no State or
                // User_Access, so onBindView must handle it before reading those fields.
                if(!isSystemObjects) {
                    val systemDatabases = JsonObject()
                    systemDatabases.addProperty("Name", "System Databases")
                    databases.add(systemDatabases)
                }
                Log.d("SQLDebug",databases.toString())
                // The new rows are assigned before doneRefreshing is called.
                items = databases
                doneRefreshing()
            }
            catch(e:Exception) {
                // A failed load closes the activity rather than showing an empty list.
                showMessageAndFinish("Error getting sql instance's databases: $e")
            }
        }
    }
    /**
     * Joins FileName and Extension: {"FileName":"Sales","Extension":"mdf"} gives "Sales.mdf"; an
     * absent or empty Extension leaves the name without a dot.
     */
    private fun getFileName(file: JsonObject): String {
        var filename = file["FileName"].asString
        if (file["Extension"] != null && file["Extension"].asString != ""){
            filename += ".${file["Extension"].asString}"
        }
        return filename
    }
}
