/*
 * Lists one database's functions by running Invoke-Sqlcmd through WindowsAPI's PowerShell call and
 * querying sys.objects for the type codes chosen on the previous screen. Rows are JsonObjects that
 * the base list binds, filters and refreshes. Tapping a row or "Add" sends the shared intent data
 * to SqlProcedureFunctionActivity with fileType 2, using launchActivityForRefresh.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.google.gson.JsonObject

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlFunctionsActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    private var types: List<String>? = null

    private fun openFunction(fileName: String, object_id: String) {
        intentData["fileName"] = fileName
        intentData["fileType"] = 2
        intentData["function_object_id"] = object_id
        val intent = Intent(this, SqlProcedureFunctionActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    private fun openNewFunction() {
        // A null file name is what distinguishes creating a function from opening an existing one.
        intentData["fileName"] = null
        intentData["fileType"] = 2
        val intent = Intent(this, SqlProcedureFunctionActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI
        types = intentData["functionTypes"] as List<String>

        // The intent fields are read before the base setup runs, so they exist when it does.
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            @Suppress("SqlNoDataSourceInspection")
            val command = "Select Name, object_id from sys.objects where type in (" + types?.joinToString(",") + ')'
            try {
                // Server instance comes from "name" and database from "databaseName"; every
                // argument goes through escapePSArg, and DataRows output gives one object per row
                // with Name and object_id.
                val json = windowsAPI.sendPowershellCommand(
                    "Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -data ${WindowsAPI.escapePSArg(intentData["databaseName"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(command)}"
                ) .map { it.asJsonObject }
                    .toMutableList()
                items = json
                doneRefreshing()
            }
            catch (e: Exception) {
                // Any failure, including a missing or mistyped key, shows the message and closes
                // the screen.
                showMessageAndFinish("Error loading functions: $e")
            }
        }
    }

    override fun onBindView(view: View, item: JsonObject) {
        val function = item["Name"].asString
        view.findViewById<TextView>(R.id.textView).text = function
        view.findViewById<ImageView>(R.id.imageView)
            .setImageResource(R.drawable.sql_procedure)

        view.setOnClickListener { openFunction(function, item["object_id"].asString) }
    }

    /**
     * Case-insensitive substring match, so "sum" matches "fn_Summary".
     */
    override fun searchFilter(t: JsonObject, searchText: String): Boolean =
        t["Name"].asString.lowercase(Locale.ROOT).contains(searchText.lowercase(Locale.ROOT))

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 1, 1, "Add")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu item is recognised by its title, not by its id of 1.
        if (item.title == "Add") {
            openNewFunction()
        }
        return super.onOptionsItemSelected(item)
    }
}
