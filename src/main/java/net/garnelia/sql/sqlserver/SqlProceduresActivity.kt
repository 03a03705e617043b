/*
 * Lists the stored procedures of one database on the SQL Server instance, querying through
 * PowerShell Invoke-Sqlcmd on the remote Windows host and sorting names case-insensitively. The
 * isSystem extra selects one of two modes. The user list reads sysobjects with category 0 and gets
 * an extra first entry, flagged ISMENU, that reopens this activity in system mode over
 * sys.all_objects. Tapping a procedure, or the Add menu action, writes fileName and fileType 1
 * into the shared intent data and opens SqlProcedureFunctionActivity through
 * launchActivityForRefresh.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlProceduresActivity: ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Chooses the query and whether the menu entry is added; it is set once in onCreate from the
     * isSystem extra.
     */
    private var system: Boolean = false

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            val command = if (system) "Select [Name] from sys.all_objects where type = 'P'" else "Select [Name] from sysobjects where type = 'P' and category = 0"
            try {
                // Both names are lowercased before comparing, so "sp_B" sorts before "sp_c",
                // although uppercase letters sort first in a plain comparison.
                val sorted = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(command)).sortedWith(Comparator { e1, e2 -> e1.asJsonObject.get("Name").asString.lowercase().compareTo(e2.asJsonObject.get("Name").asString.lowercase()) })
                val result = mutableListOf<JsonObject>()
                for (i in sorted) { result.add(i.asJsonObject) }
                if (!system) {
                    // Entry that opens the list of system stored procedures
                    val item = JsonObject()
                    item.addProperty("Name", "System Stored Procedures")
                    item.addProperty("ISMENU", true)
                    // Inserted at index 0 after sorting, so it stays on top whatever its name.
                    result.add(0, item)
                }
                Log.d("SQLDebug", result.toString())
                items = result
                doneRefreshing()
            } catch (e:Exception) {
                // Any failure in the query or parsing ends this screen with the error message.
                showMessageAndFinish("Error loading procedures: $e")
            }
        }
    }

    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        // Case-insensitive substring match, e.g. "Get" matches "usp_getOrders".
        return t.get("Name").asString.lowercase().contains(searchText.lowercase())
    }

    private fun openNewProcedure() {
        // intentData is reused across opens, so this clears any name left by an earlier
        // openProcedure.
        intentData.set("fileName", null)
        intentData.set("fileType", 1)
        val intent = Intent(this@SqlProceduresActivity, SqlProcedureFunctionActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    private fun openProcedure(procedureName: String) {
        intentData.set("fileName", procedureName)
        intentData.set("fileType", 1)
        val intent = Intent(this@SqlProceduresActivity, SqlProcedureFunctionActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    private fun openSystem() {
        val intent = Intent(this@SqlProceduresActivity, SqlProceduresActivity::class.java)
        intent.putExtra("intentData", intentData)
        // A true isSystem makes the new instance query sys.all_objects and skip the menu entry, so
        // the chain stops after one level.
        intent.putExtra("isSystem", true)
        startActivity(intent)
    }

    override fun onBindView(view: View, item: JsonObject) {
        val name = item.get("Name").asString
        view.findViewById<TextView>(R.id.textView).text = name
        val listener: View.OnClickListener
        // Only the synthetic entry carries ISMENU; query rows lack it, so get returns null and the
        // else branch applies.
        if (item.get("ISMENU") != null && item.get("ISMENU").asBoolean) {
            (view.findViewById<View>(R.id.imageView) as ImageView).setImageResource(R.drawable.win_folder)
            listener = View.OnClickListener { openSystem() }
        } else {
            (view.findViewById<View>(R.id.imageView) as ImageView).setImageResource(R.drawable.sql_procedure)
            listener = View.OnClickListener { openProcedure(name) }
        }
        view.setOnClickListener(listener)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The extras are read before super.onCreate.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        system = intent.getBooleanExtra("isSystem", false)
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action is matched by its title "Add", not by the item id 1 given in
        // onOptionsMenuCreated.
        if (item.title.equals("Add"))
            openNewProcedure()
        return super.onOptionsItemSelected(item)
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(Menu.NONE, 1, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }
}
