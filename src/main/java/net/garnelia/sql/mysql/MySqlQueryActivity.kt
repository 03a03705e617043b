/*
 * Lets the user type SQL against one MySQL database and shows the rows in a table. onCreate reads
 * the required databaseName and an optional initialQuery from the intent, sets up the highlighter
 * and table adapter, and runs initialQuery at once if it is present. The Run menu item calls run,
 * which executes the query on the IO dispatcher through the shared MySqlSession and then switches
 * to Main to fill the table or show the failure text. lastQuery records the last query that
 * succeeded, and run compares the editor text against it.
 */
package net.garnelia.sql.mysql

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.evrencoskun.tableview.TableView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SQLHighlighter
import net.garnelia.sql.SQLTableViewAdapter
import java.sql.ResultSet

class MySqlQueryActivity : BaseActivity() {
    /**
     * Read from the intent in onCreate; when it is non-null, the editor is filled with it and the
     * query runs immediately.
     */
    var initialQuery: String? = null
    /**
     * Set only after executeQuery returns without throwing, so a failed query never counts as a
     * repeat.
     */
    var lastQuery: String? = null

    private lateinit var editText: EditText
    private lateinit var databaseName: String
    lateinit var tableView: TableView
    private lateinit var tableAdapter: SQLTableViewAdapter

    private fun run() {
        // Re-running the same query recreates the activity so the table is rebuilt from scratch
        if (lastQuery != null && lastQuery == editText.text.toString()) {
            // The intent now carries initialQuery, so the recreated activity refills the editor
            // and calls run. lastQuery starts as null in the new instance, so this does not
            // recreate again.
            intent.putExtra("initialQuery", editText.text.toString())
            recreate()
            return
        }
        showStatus("Running query...")
        // The query runs off the main thread, and all view changes are made inside
        // withContext(Main).
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = runQuery(editText.text.toString())
                Log.d("SQLDebug", "Query result: $result")
                withContext(Dispatchers.Main) {
                    findViewById<TextView>(R.id.resultLabel).visibility = View.VISIBLE
                    findViewById<TextView>(R.id.resultText).apply {
                        // A null result means runQuery has already shown the error. The table and
                        // result text are then left as they were.
                        if (result != null) {
                            updateTable(result)
                            visibility = View.GONE
                        }
                    }
                    hideStatus()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    findViewById<TextView>(R.id.resultLabel).visibility = View.VISIBLE
                    tableView.visibility = View.GONE
                    findViewById<TextView>(R.id.resultText).apply {
                        visibility = View.VISIBLE
                        text = "Failed query: $e"
                    }
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The R.id.action_run item id is what onOptionsItemSelected matches to call run.
        menu.add(0, R.id.action_run, 1, "Run").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_run) {
            run()
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Reports failure with a message and returns null instead of throwing.
     */
    private suspend fun runQuery(query: String): ResultSet? {
        try {
            val result = MySqlSession.instance.executeQuery(query, databaseName)
            lastQuery = query
            hideStatus()
            return result
        } catch (e: Exception) {
            hideStatus()
            showMessage("Error running query: $e")
            return null
        }
    }

    /**
     * Touches views, so it must run on the main thread; run calls it inside withContext(Main).
     */
    fun updateTable(resultSet: ResultSet) {
        tableView.visibility = View.VISIBLE
        tableAdapter.updateTable(resultSet)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_query)
        // If the databaseName extra is missing, this throws and the activity fails to start.
        databaseName = (intent.getStringExtra("databaseName") ?: throw NullPointerException("null cannot be cast to non-null type kotlin.String"))
        initialQuery = intent.getStringExtra("initialQuery")
        editText = findViewById(R.id.highlightEditText)
        editText.addTextChangedListener(SQLHighlighter())
        tableView = findViewById(R.id.content_container)
        // The adapter starts empty and is filled only through updateTable.
        tableAdapter = SQLTableViewAdapter()
        tableView.adapter = tableAdapter

        initialQuery?.let {
            editText.setText(it)
            run()
        }
    }
}
