/*
 * Lists the views of one MySQL schema as column maps and opens MySqlViewEditorActivity, either
 * empty for a new view or with the chosen view's map. onCreate reads the databaseName extra and
 * starts the first refresh on an IO coroutine. refresh turns every row of information_schema.VIEWS
 * into a HashMap keyed by column name, and onBindView shows each map's TABLE_NAME entry.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import kotlinx.coroutines.Dispatchers

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlDatabaseViews : ItemListActivity<HashMap<String, String>>(R.layout.row_one_line) {
    private lateinit var databaseName: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        databaseName = intent.getStringExtra("databaseName") as String
        // Starts the first load right away; refresh itself switches to Dispatchers.IO again.
        CoroutineScope(Dispatchers.IO).launch {
            refresh()
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.title) {
            "Add" -> addNewView()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun addNewView() {
        val intent = Intent(this, MySqlViewEditorActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        startActivity(intent)
    }

    private fun openView(view: HashMap<String, String>) {
        val intent = Intent(this, MySqlViewEditorActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        // The whole row map is passed under "file"; because HashMap is Serializable, the editor
        // receives every information_schema.VIEWS column of this view.
        intent.putExtra("file", view)
        startActivity(intent)
    }

    override fun onBindView(view: View, item: HashMap<String, String>) {
        view.findViewById<TextView>(R.id.textView).text = item.get("TABLE_NAME")
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_table)
        view.setOnClickListener {
            openView(item)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // No show-as-action flag is set here, so Add goes to the overflow menu, and
        // onOptionsItemSelected matches it by the title "Add".
        menu.add(0, 0, 0, "Add").setIcon(R.drawable.home_add)
        return super.onCreateOptionsMenu(menu)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                val sql = MySqlSession.instance
                val query = "SELECT * FROM information_schema.VIEWS WHERE TABLE_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} ORDER BY TABLE_NAME;"
                val resultSet = sql.executeQuery(query)
                // Each row becomes one map, so the view name that onBindView shows comes from its
                // TABLE_NAME key.
                items = SqlSession.resultSetToHashMaps(resultSet)
                doneRefreshing()
            } catch (e: Exception) {
                showMessage("Error getting views: $e")
            }
        }
    }
}
