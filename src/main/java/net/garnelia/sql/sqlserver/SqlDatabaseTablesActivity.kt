/*
 * Lists the tables of one database on a SQL Server instance and opens either a chosen table or the
 * table-creation screen. onCreate reads the connection and names from the serialized intentData,
 * then starts refresh on an IO coroutine. refresh runs a PowerShell query and stores each returned
 * row as a JsonObject item. Both child screens are launched for refresh.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import java.util.Locale

class SqlDatabaseTablesActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var windowsAPI: WindowsAPI
    private lateinit var databaseName: String
    private lateinit var instanceName: String
    /**
     * openTable stores databaseTable in this same object, so that value stays set for any later
     * launch from this screen.
     */
    private lateinit var intentData: IntentDataModel

    override fun onBindView(view: View, item: JsonObject) {
        view.findViewById<TextView>(R.id.textView).text = item.get("Name").asString
        val imageView = view.findViewById<View>(R.id.imageView) as ImageView
        imageView.setImageResource(R.drawable.sql_table)

        view.setOnClickListener { view -> openTable(item) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // These casts throw if an extra is missing or has another type, and they run before
        // super.onCreate.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        databaseName = intentData.get("databaseName") as String
        instanceName = intentData.get("name") as String

        CoroutineScope(Dispatchers.IO).launch {
            refresh()
            invalidateOptionsMenu()
        }
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 1, 1, "Create Table").setShowAsAction(
            MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is matched by its title text, so this string must equal the title added in
        // onOptionsMenuCreated.
        if (item.title == "Create Table") {
            Log.d("SQLDebug", "Creating table")
            val intent = Intent(this, SqlCreateTableActivity::class.java)
            intent.putExtra("intentData", intentData)
            launchActivityForRefresh(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        val column = t.get("Name").asString
        // Matches any substring of Name, ignoring case, using the root locale; for example,
        // searching "ord" matches "Orders".
        return column.lowercase(Locale.ROOT)
            .contains(searchText.lowercase(Locale.ROOT), false)
    }

    private fun openTable(item: JsonObject) {
        val jsonStr = item.toString()
        intentData.set("databaseTable", jsonStr)

        val intent = Intent(this, SqlDatabaseTableActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                // Builds two PowerShell statements joined by ';': the first fetches the database
                // object, and the second selects four properties from each of its tables.
                var powershell = "\$db = get-sqldatabase -serverinstance " + WindowsAPI.escapePSArg(instanceName) + " -name " + WindowsAPI.escapePSArg(databaseName) + ";"
                powershell += "\$db.Tables | Select Name,RowCount,CreateDate,DataSpaceUsed"

                Log.d("SQLDebug", powershell)
                // The response must be a JSON array; asJsonArray throws otherwise, and the catch
                // turns that into a message and finishes the screen.
                val jsonArray = windowsAPI.sendPowershellCommand(powershell).asJsonArray
                Log.d("SQLDebug", jsonArray.toString())

                var items = ArrayList<JsonObject>()

                for (i in jsonArray.asIterable()) {
                    items.add(i.asJsonObject)
                }

                // The list is replaced in a single assignment before doneRefreshing is called.
                this@SqlDatabaseTablesActivity.items = items
                doneRefreshing()
            } catch (e: Exception) {
                showMessageAndFinish("Error refreshing: " + e)
            }
        }
    }
}
