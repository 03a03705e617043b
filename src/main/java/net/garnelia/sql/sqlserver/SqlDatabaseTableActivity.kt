/*
 * Shows the details of one SQL Server table and lets the user drop it, rename it, or open other
 * screens for its columns, its rows or a query. onCreate must run first: it unpacks the shared
 * IntentDataModel and the WindowsAPI, and parses the "databaseTable" JSON string into tableData,
 * which the action and navigation methods read for the table name. Drop and rename build a T-SQL
 * statement, wrap it in an Invoke-Sqlcmd PowerShell command and send it on an IO coroutine. They
 * then switch to Main to close with a refresh result, or to show the error.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.text.SimpleDateFormat
import java.util.Date
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlDatabaseTableActivity : BaseActivity() {

    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Parsed table record; the fields read are Name, CreateDate, RowCount and DataSpaceUsed.
     */
    private lateinit var tableData: JsonObject

    private fun deleteTable() {
        showStatus("Deleting...")
        // The table name is escaped as an identifier here, while rename escapes it with
        // escapeSQLString because sp_rename takes names as string arguments.
        val deleteQuery = "DROP TABLE " + WindowsAPI.escapeSQLName(tableData.get("Name").asString)
        Log.d("SQLDebug", deleteQuery)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The SQL is escaped once more as a PowerShell argument, so it is quoted for both
                // layers. If "name" or "databaseName" is missing, the cast throws inside the try,
                // and the catch below reports the error.
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(deleteQuery))
                delay(300)
                withContext(Dispatchers.Main) {
                    hideStatus()
                    // The caller receives REFRESH_CODE only after the command returned without an
                    // exception.
                    setResult(ItemListActivity.REFRESH_CODE)
                    finish()
                }
            }
            catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error deleting: " + e.toString())
                }
            }
        }

    }

    private fun rename(name: String) {
        // Only the exact empty string is rejected, before any status or coroutine starts; a name
        // of only spaces passes through.
        if (name == "") { showMessage("Must provide valid name..."); return }
        val newName = WindowsAPI.escapeSQLString(name)
        // The old name comes first, then the new one: renaming Orders to Sales sends sp_rename
        // with the escaped Orders, then the escaped Sales.
        val renameQuery = "sp_rename " + WindowsAPI.escapeSQLString(tableData.get("Name").asString) + ", " + newName
        Log.d("SQLDebug", renameQuery)
        showStatus("Renaming...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(renameQuery))
                delay(300)
                withContext(Dispatchers.Main) {
                    hideStatus()
                    setResult(ItemListActivity.REFRESH_CODE)
                    finish()
                }
            }
            catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error renaming: " + e.toString())
                }
            }
        }

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Ids 1 and 2 are set, but onOptionsItemSelected matches on the titles, so these strings
        // must match the comparisons there.
        menu.add(0, 1, 1, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 2, 2, "Rename").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu);
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        val databaseTable = intentData.get("databaseTable") as String
        tableData = JsonParser.parseString(databaseTable).asJsonObject
        setContentView(R.layout.activity_sql_table)
        findViewById<TextView>(R.id.textName).setText(tableData.get("Name").asString)
        val createDate = tableData.get("CreateDate").asString
        findViewById<TextView>(R.id.textCreated).setText(getFormattedDate(createDate))
        findViewById<TextView>(R.id.textRows).setText("Rows: " + tableData.get("RowCount").asString)
        // DataSpaceUsed is multiplied by 1024 before formatMem, so a value of 512 is passed as
        // 524288.
        findViewById<TextView>(R.id.textSpace).setText("Data Space: " + ITmanUtils.formatMem(tableData.get("DataSpaceUsed").asLong*1024))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        val title = item.title
        // Deleting needs confirmation first; the rename dialog is prefilled with the current table
        // name.
        if (title == "Delete") { confirm("Are you sure you want to delete this table?") { deleteTable() } }
        else if (title == "Rename") { inputDialog("Rename Table", tableData.get("Name").asString.toString()) { rename(it) } }
        return super.onOptionsItemSelected(item)
    }
    fun openColumns(view: View) {
        // This writes tableName into the shared intentData, which is then passed along whole to
        // the next activity.
        intentData.set("tableName", tableData.get("Name").asString)
        val intent = Intent(this, SqlEditColumnsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openEdit200(view: View) {
        intentData.set("tableName", tableData.get("Name").asString)
        val intent = Intent(this, SqlEditRowsActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    fun openTop1000(view: View) {
        // The query is not run here; it goes to SqlQueryActivity as initialQuery, with the table
        // name escaped as an identifier.
        val query = "SELECT TOP (1000) * FROM " + WindowsAPI.escapeSQLName(tableData.get("Name").asString)
        intentData.set("initialQuery", query)
        val intent = Intent(this, SqlQueryActivity::class.java)
        intent.putExtra("intentData", intentData)
        startActivity(intent)
    }

    companion object {
        /**
         * Reads s as Unix seconds, multiplies it by 1000 for Date and formats it in the default
         * time zone on a 12-hour clock. For example, "0" in UTC gives 01/01/1970 12:00:00 AM. If s
         * is not a number, the method returns the exception text instead of throwing.
         */
        fun getFormattedDate(s: String): String {
            return try {
                val formatter = SimpleDateFormat("MM/dd/yyyy hh:mm:ss a")
                formatter.format(Date(s.toLong()*1000))
            }
            catch (e: Exception) { e.toString() }
        }

        /**
         * Takes the same seconds input but writes it on a 24-hour clock with milliseconds and no
         * zone suffix. The milliseconds always show .000, because the input has whole seconds.
         */
        fun getParsedDate(s: String): String {
            return try {
                val formatter = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS")
                formatter.format(Date(s.toLong()*1000))
            }
            catch (e: Exception) { e.toString() }
        }
    }
}
