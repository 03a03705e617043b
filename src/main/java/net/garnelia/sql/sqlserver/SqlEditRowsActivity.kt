/*
 * Shows one SQL Server table's rows in an editable grid and runs its SELECT, INSERT, UPDATE and
 * DELETE statements as Invoke-Sqlcmd commands sent through windowsAPI.sendPowershellCommand.
 * onCreate reads the connection values from intentData, links the adapter's mode callback to
 * changeEditMode, then loads rows and column metadata on an IO coroutine and applies them on the
 * main thread. The column list in columns is shared state: loadColumns fills it, and the insert,
 * update and WHERE builders read it by index against the grid's row lists. The edit mode chooses
 * the menu items, each menu choice starts one statement, and each successful statement recreates
 * the activity to reload.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import com.evrencoskun.tableview.TableView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SQLTableViewAdapter
import net.garnelia.windows.WindowsAPI

class SqlEditRowsActivity : BaseActivity() {
    /**
     * Holds the keys read here: "windowsAPI", "tableName", "name" (sent as -serverinstance) and
     * "databaseName".
     */
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Always one of the three companion constants; onCreateOptionsMenu uses it to pick the menu
     * items.
     */
    private var editMode = NOT_EDITMODE
    private lateinit var tableView: TableView
    /**
     * Stays null until loadColumns finishes. Its order follows ORDINAL_POSITION, so index i lines
     * up with cell i of the rows that the adapter returns.
     */
    private var columns: MutableList<SqlCol>? = null
    internal lateinit var tableAdapter: SQLTableViewAdapter

    companion object {
        /**
         * Edit-mode values passed between the adapter callback, changeEditMode and the menu.
         */
        const val NOT_EDITMODE       = 1
        const val IS_EDITMODE        = 2
        const val IS_EDITMODE_ENTIRE_ROW = 3

        /**
         * Matched exactly against SqlCol.type. Types with a CHARACTER_MAXIMUM_LENGTH get a "(n)"
         * suffix and so never match this list.
         */
        val numeric_datatypes = listOf(
            "bigint", "bit", "decimal", "float", "hierarchyid",
            "int", "money", "numeric", "real", "smallint", "smallmoney",
            "tinyint", "uniqueidentifier")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_edit_rows)

        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI

        tableView = findViewById(R.id.content_container)
        // The lambda passes mode changes made inside the grid to changeEditMode, so the menu stays
        // in step with the adapter.
        tableAdapter = SQLTableViewAdapter(true) { editMode ->
            changeEditMode(editMode)
        }
        tableView.setAdapter(tableAdapter)

        showStatus("Loading...")
        // Any failure while loading, including a null result, is caught here. It shows the error
        // and closes the activity.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                loadData()
            } catch (e: Exception) {
                showMessageAndFinish("Error: $e")
            }
        }
    }

    /**
     * Runs sequentially on the caller's IO thread. loadColumns assigns columns on Main before the
     * rows are shown, so a row cannot be edited before columns exist.
     */
    private suspend fun loadData() {
        val query = "SELECT * FROM " + WindowsAPI.escapeSQLName(intentData["tableName"] as String)
        val json = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
            WindowsAPI.escapePSArg(intentData["name"] as String) +
            " -data " + WindowsAPI.escapePSArg(intentData["databaseName"] as String) +
            " -OutputAs DataRows" +
            " -query " + WindowsAPI.escapePSArg(query)
        )

        loadColumns()

        withContext(Dispatchers.Main) {
            // The !! throws when the command returns null, and the catch in onCreate handles that
            // exception.
            tableAdapter.updateTable(json!!)
            hideStatus()
        }
    }

    /**
     * The OBJECT_ID condition keeps only rows whose schema-qualified name resolves to the same
     * object as the escaped table name. Same-named tables in other schemas are therefore skipped.
     */
    private suspend fun loadColumns() {
        showStatus("Loading columns...")
        val query = "select * from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME=" +
            WindowsAPI.escapeSQLString(intentData["tableName"] as String) +
            " and OBJECT_ID(QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME)) = OBJECT_ID(" +
            WindowsAPI.escapeSQLString(WindowsAPI.escapeSQLName(intentData["tableName"] as String).toString()) +
            ") order by ORDINAL_POSITION"
        // The result is iterated as a JSON array with one object per column row.
        val columns = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
            WindowsAPI.escapePSArg(intentData["name"] as String) +
            " -data " + WindowsAPI.escapePSArg(intentData["databaseName"] as String) +
            " -OutputAs DataRows" +
            " -query " + WindowsAPI.escapePSArg(query)
        )

        withContext(Dispatchers.Main) {
            hideStatus()
            val columnsAdded = mutableListOf<SqlCol>()
            for(col in columns) {
                // A NULL (DBNull, read as its empty ToString) CHARACTER_MAXIMUM_LENGTH means the
                // type has no length. When it is present it is appended, so "varchar" with 50
                // becomes "varchar(50)".
                val maxElement = col.asJsonObject["CHARACTER_MAXIMUM_LENGTH"]
                val max = if (maxElement.isJsonObject) maxElement.asJsonObject["ToString"].asString else maxElement.asString
                val col = SqlCol(col.asJsonObject["COLUMN_NAME"].asString,
                    if(max != "")
                        col.asJsonObject["DATA_TYPE"].asString + "(" + max + ")"
                    else col.asJsonObject["DATA_TYPE"].asString)
                columnsAdded += col
            }
            // Assigned on the main thread, where the menu handlers that read it also run.
            this@SqlEditRowsActivity.columns = columnsAdded
        }
    }

    /**
     * The WHERE clause compares every column of the whole row. It removes every row with identical
     * values, and empty cells are matched as IS NULL.
     */
    private fun clickRemove(row: List<String>) {
        val query = "DELETE FROM " + WindowsAPI.escapeSQLName(intentData["tableName"] as String) + " WHERE " + buildWhereClause(row)
        Log.d("SQLDebug", "Query: $query")

        showStatus("Deleting row...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                    WindowsAPI.escapePSArg(intentData["name"] as String) +
                    " -data " + WindowsAPI.escapePSArg(intentData["databaseName"] as String) +
                    " -OutputAs DataRows" +
                    " -query " + WindowsAPI.escapePSArg(query)
                )

                withContext(Dispatchers.Main) {
                    hideStatus()
                    refresh()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: $e")
                }
            }
        }
    }

    private fun saveInsert(row: List<String>) {
        // Empty and null cells of the edited row both become "".
        val originalRow = tableAdapter.getCellRowItems(tableAdapter.getEditedRowNum())!!.map { it?.data?.toString() ?: "" }.toMutableList()

        val keys = mutableListOf<String>()
        val values = mutableListOf<String>()
        // Throws on the calling thread before any status is shown if the metadata has not loaded
        // yet.
        val columns = this.columns ?: throw Exception("Columns not loaded")
        for (ind in columns.indices) {
            val key = columns[ind].name
            keys += WindowsAPI.escapeSQLName(key)
            // Every value is written as a string literal whatever its type. An empty cell inserts
            // an empty string, not NULL. row must have at least as many cells as there are
            // columns.
            values += WindowsAPI.escapeSQLString(row[ind]).toString()
        }
        val query = "INSERT INTO " + WindowsAPI.escapeSQLName(intentData["tableName"] as String) +
            " (" + keys.joinToString(",") + ") VALUES (" +
            values.joinToString(",") + ")"
        Log.d("SQLDebug", "Query: $query")

        showStatus("Inserting row...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                    WindowsAPI.escapePSArg(intentData["name"] as String) +
                    " -data " + WindowsAPI.escapePSArg(intentData["databaseName"] as String) +
                    " -OutputAs DataRows" +
                    " -query " + WindowsAPI.escapePSArg(query)
                )

                withContext(Dispatchers.Main) {
                    hideStatus()
                    refresh()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: $e")
                }
            }
        }
    }

    private fun saveUpdate(row: List<String>) {
        // The cell values as they were before editing. They are used both to find changed cells
        // and to locate the row.
        val originalRow = tableAdapter.getCellRowItems(tableAdapter.getEditedRowNum())!!.map { it?.data?.toString() ?: "" }.toMutableList()

        var query = "UPDATE " + WindowsAPI.escapeSQLName(intentData["tableName"] as String) + " SET "

        val updateClause = mutableListOf<String>()
        val columns = this.columns ?: throw Exception("Columns not loaded")
        for (ind in columns.indices) {
            val key = columns[ind]
            // Only changed cells go into SET. For example, if just cell 2 differs, the clause has
            // a single assignment.
            if(row[ind] != originalRow[ind]) {
                val value = sqlLiteral(key, row[ind])
                updateClause += WindowsAPI.escapeSQLName(key.name) + " = " + value
            }
        }

        // Nothing is sent when no cell changed.
        if(updateClause.count() == 0) {
            showMessage("No changes were made to current row...")
            return
        }

        query += updateClause.joinToString(",")
        // Built from the values before editing, because the edited values would not match the
        // stored row.
        query += " WHERE " + buildWhereClause(originalRow)
        Log.d("SQLDebug", "Query: $query")

        showStatus("Updating row...")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " +
                    WindowsAPI.escapePSArg(intentData["name"] as String) +
                    " -data " + WindowsAPI.escapePSArg(intentData["databaseName"] as String) +
                    " -OutputAs DataRows" +
                    " -query " + WindowsAPI.escapePSArg(query)
                )

                withContext(Dispatchers.Main) {
                    hideStatus()
                    refresh()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: $e")
                }
            }
        }
    }

    /**
     * Each column becomes one condition joined with AND. An empty cell becomes IS NULL, so NULL
     * and an empty string look the same here. If columns is null, the result is "".
     */
    private fun buildWhereClause(row: List<String>): String {
        val whereClause = mutableListOf<String>()
        this.columns?.forEachIndexed { ind, key ->
            whereClause += if(row[ind] == "")
                WindowsAPI.escapeSQLName(key.name) + " IS NULL"
            else
                WindowsAPI.escapeSQLName(key.name) + " = " + sqlLiteral(key, row[ind])
        }
        return whereClause.joinToString(" AND ")
    }

    /**
     * Leaves a value unquoted only when the type is numeric and the text parses as a number. For
     * example, int with "42" gives 42, int with "abc" is quoted, and varchar(50) with "42" is
     * quoted.
     */
    private fun sqlLiteral(col: SqlCol, value: String): String =
        if (col.type in numeric_datatypes && value.toBigDecimalOrNull() != null) value
        else WindowsAPI.escapeSQLString(value).toString()

    internal fun refresh() {
        // Recreation runs onCreate on a new instance, which reloads rows and columns and starts
        // again at NOT_EDITMODE.
        recreate()
    }

    fun changeEditMode(editMode: Int) {
        this.editMode = editMode

        // Whole-row selection ends any cell edit, and clearing focus first drops the active
        // editor. Every other mode ends whole-row selection.
        if(editMode == IS_EDITMODE_ENTIRE_ROW) {
            currentFocus?.clearFocus()
            tableAdapter.stopEditing()
        } else {
            tableAdapter.stopEditingEntireRow()
        }

        // Makes the system call onCreateOptionsMenu again with the new mode.
        invalidateOptionsMenu()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids repeat across modes, so onOptionsItemSelected tells the items apart by title.
        when (editMode) {
            NOT_EDITMODE -> {
                menu.add(0, 1, 1, "Create").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            IS_EDITMODE -> {
                menu.add(0, 1, 1, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 2, 2, "Change").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
            IS_EDITMODE_ENTIRE_ROW -> {
                menu.add(0, 1, 1, "Cancel").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
                menu.add(0, 2, 2, "Delete Row").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // These titles must match the strings added in onCreateOptionsMenu exactly.
        when (item.title) {
            "Create" -> {
                tableAdapter.createNewRow()
                changeEditMode(IS_EDITMODE)
            }
            "Cancel" -> {
                currentFocus?.clearFocus()
                tableAdapter.stopEditing()
                changeEditMode(NOT_EDITMODE)
            }
            "Change" -> {
                val row = tableAdapter.getEditedRow()
                Log.d("SQLDebug", "Row: $row")
                // The adapter flag decides between INSERT for a row made by "Create" and UPDATE
                // for an existing row.
                if(tableAdapter.newRowEditMode)
                    saveInsert(row)
                else
                    saveUpdate(row)
            }
            "Delete Row" -> {
                // The row is captured before the dialog opens, and nothing is deleted unless the
                // user confirms.
                val row = tableAdapter.getEntireEditedRow()
                Log.d("SQLDebug", "Row: $row")
                confirm("Are you sure you want to delete this row?") {
                    clickRemove(row)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }
}
