/*
 * Shows the stored procedures of one MySQL database as a list and opens an editor to add or change
 * one. onCreate reads the database name from the launching Intent and starts the first refresh.
 * refresh queries the schema catalogue, swaps the result into the list's items and signals
 * completion. Tapping a row or choosing the Add menu entry starts the procedure editor with that
 * same database name.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI
import java.util.HashMap

class MySqlDatabaseProcedures : ItemListActivity<HashMap<String, String>>(R.layout.row_one_line) {
    private lateinit var databaseName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast makes the extra mandatory: if it is absent, the null cast throws and the
        // activity fails to start.
        databaseName = intent.getStringExtra("databaseName") as String
        // The first load runs in a new IO scope, so onCreate returns without waiting for the
        // query.
        CoroutineScope(Dispatchers.IO).launch { refresh() }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The title is matched by its text, so it must stay equal to the title given in
        // onCreateOptionsMenu.
        if (item.title == "Add") {
            addNewProcedure()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun addNewProcedure() {
        Intent(this, MySqlProcedureEditorActivity::class.java).apply {
            putExtra("databaseName", databaseName)
        }.also(::startActivity)
    }

    private fun openProcedure(procedureItem: HashMap<String, String>) {
        Intent(this, MySqlProcedureEditorActivity::class.java).apply {
            putExtra("databaseName", databaseName)
            // Unlike addNewProcedure, this also passes the tapped row's map under "file".
            putExtra("file", procedureItem)
        }.also(::startActivity)
    }

    override fun onBindView(view: View, item: HashMap<String, String>) {
        view.findViewById<TextView>(R.id.textView).text = item["ROUTINE_NAME"]
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysq_routine)
        view.setOnClickListener { openProcedure(item) }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The title "Add" is what onOptionsItemSelected checks.
        menu.add(0, 0, 0, "Add").setIcon(R.drawable.home_add)
        return super.onCreateOptionsMenu(menu)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                val instance = MySqlSession.instance
                // The database name is escaped before being joined into the SQL. The ROUTINE_TYPE
                // filter leaves out functions, and the rows come back sorted by name.
                val resultSet = instance.executeQuery(
                    "SELECT * FROM information_schema.ROUTINES WHERE ROUTINE_SCHEMA = " +
                        WindowsAPI.escapeSQLString(databaseName) + " AND ROUTINE_TYPE='PROCEDURE' ORDER BY ROUTINE_NAME;"
                )
                // Items are replaced only on success and before doneRefreshing is called.
                items = SqlSession.resultSetToHashMaps(resultSet)
                doneRefreshing()
            } catch (e: Exception) {
                // On any failure the list keeps its previous items and only a message is shown.
                showMessage("Error getting procedures: $e")
            }
        }
    }
}
