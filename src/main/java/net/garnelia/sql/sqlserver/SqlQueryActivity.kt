/*
 * Runs an SQL query from a highlighting editor against a SQL Server instance and shows either a
 * table of returned rows or an affected-rows message. The query goes through an Invoke-Sqlcmd
 * PowerShell command sent by WindowsAPI. onCreate reads the instance name, an optional database
 * and an optional initial query from IntentDataModel. The Run menu item calls run, which calls
 * runQuery on an IO coroutine and updates views on the main thread.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evrencoskun.tableview.TableView
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SQLHighlighter
import net.garnelia.sql.SQLTableViewAdapter
import net.garnelia.windows.WindowsAPI

class SqlQueryActivity: BaseActivity() {
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    private lateinit var instanceName: String
    private lateinit var editText: EditText
    private lateinit var tableAdapter: SQLTableViewAdapter
    internal lateinit var tableView: TableView
    /**
     * When set, runQuery adds a -data argument with this escaped name.
     */
    var database: String? = null
    var initialQuery: String? = null
    /**
     * Set only after a query's command returns, and run compares the editor text to it to detect a
     * repeated run.
     */
    var lastQuery: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_query)
         intentData = getIntent().getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        if(intentData.get("databaseName") != null){
            database = intentData.get("databaseName") as String
        }
        if(intentData.get("initialQuery") != null){
            initialQuery = intentData.get("initialQuery") as String
        }
        instanceName = intentData.get("name") as String
        editText = findViewById(R.id.highlightEditText)
        tableView = findViewById(R.id.content_container)
        tableAdapter = SQLTableViewAdapter()
        tableView.setAdapter(tableAdapter)
        // An initial query runs as soon as the screen opens; otherwise the editor only takes
        // focus.
        if(initialQuery != null){
            editText.setText(initialQuery)
            run()
        }
        else{
            editText.requestFocus()
        }
        editText.addTextChangedListener(SQLHighlighter())
    }

    private fun run() {
        if (editText.text.toString().trim().isEmpty()) {
            showMessage("You must enter an SQL query!")
            return
        }
        // Running unchanged text again recreates the activity with that text as initialQuery, so
        // the new instance runs it from onCreate on fresh views.
        if(lastQuery != null && lastQuery == editText.text.toString()){
            intentData.set("initialQuery",editText.text.toString())
            intent.putExtra("intentData", intentData)
            recreate()
            return
        }
        showStatus("Running query...")
        // The PowerShell call runs on Dispatchers.IO, and every view change is wrapped in
        // withContext(Dispatchers.Main).
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result: JsonArray = runQuery(editText.text.toString())
                Log.d("SQLDebug","Query result: "+result)
                withContext(Dispatchers.Main) {
                    val resultText: TextView = findViewById(R.id.resultText)
                    // The last element is the $stats object, so a size of 1 means no data rows.
                    // For example, IduCount 3 with ExecutionTime 12 shows "(3 rows affected in 12
                    // ms)", and a missing IduCount shows "Query sent".
                    if (result.size() <= 1) {
                        tableView.setVisibility(View.GONE)
                        resultText.setVisibility(View.VISIBLE)
                        val row = result.get(result.size() - 1).asJsonObject
                        if (row.get("IduCount") == null) {
                            resultText.setText("Query sent")
                        } else if (row.get("IduCount").asInt == 1) {
                            resultText.setText("(1 row affected in " + row.get("ExecutionTime").asInt + " ms)")
                        } else {
                            resultText.setText("(" + row.get("IduCount").asInt + " rows affected in " + row.get("ExecutionTime").asInt + " ms)")
                        }
                    } else {
                        updateTable(result)
                        resultText.setVisibility(View.GONE)
                        tableView.setVisibility(View.VISIBLE)
                    }
                    hideStatus()

                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    val resultLabel: TextView = findViewById(R.id.resultLabel)
                    resultLabel.setVisibility(View.VISIBLE)
                    tableView.setVisibility(View.GONE)
                    val resultText: TextView = findViewById(R.id.resultText)
                    resultText.setVisibility(View.VISIBLE)
                    resultText.setText("Failed query: " + e)
                }
            }
        }
    }

    private suspend fun runQuery(query: String): JsonArray {
        // Statistics go into $stats, and the appended "; $stats" emits that object after the data
        // rows, which is why callers treat the last element as statistics.
        var query_command: String= "Invoke-Sqlcmd -serverinstance "+WindowsAPI.escapePSArg(instanceName)+" -StatisticsVariable stats -OutputAs DataRows -query "+WindowsAPI.escapePSArg(query)
        query_command += if(database != null){" -data "+WindowsAPI.escapePSArg(database)+"; \$stats"} else {"; \$stats"}
        Log.d("SQLDebug","Query Command: "+query_command)
        val result: JsonArray = windowsAPI.sendPowershellCommandRaw(query_command,null,null)
        lastQuery = query
        return result;
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val addItem = menu.add(Menu.NONE,R.id.action_run, 1, "Run")
        addItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_run){
            run()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Removes the trailing statistics element from a deep copy, so the caller's array is left
     * unchanged. For example, 3 rows plus stats reach the adapter as 3 rows.
     */
    internal fun updateTable(fullTable: JsonArray) {
        tableView.setVisibility(View.VISIBLE)
        val btable: JsonArray = fullTable.deepCopy()
        btable.remove(btable.size()-1)
        tableAdapter.updateTable(btable)
    }
}
