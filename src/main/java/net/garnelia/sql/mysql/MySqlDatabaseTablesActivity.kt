/*
 * Lists the base tables of one MySQL schema, named by the databaseName extra, and opens a table or
 * the table-creation screen from it. onCreate reads the schema name first, and refresh, onBindView
 * and the Add action all depend on it. refresh queries information_schema on the IO dispatcher,
 * fills items with table names and calls doneRefreshing. onBindView turns each name into a row
 * whose click passes both the schema and the table name on.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlDatabaseTablesActivity : ItemListActivity<String>(R.layout.row_one_line) {
    private lateinit var databaseName: String
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws if the databaseName extra is absent, so every caller must supply it
        // before the lateinit field is read.
        databaseName = intent.getStringExtra("databaseName") as String
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 0, 0, "Add").setIcon(R.drawable.home_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are matched by title, so this string must equal the one given to menu.add in
        // onOptionsMenuCreated.
        when(item.title) {
            "Add" -> {
                val intent = Intent(this@MySqlDatabaseTablesActivity, MySqlCreateTableActivity::class.java)
                intent.putExtra("databaseName", databaseName)
                launchActivityForRefresh(intent)
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBindView(view: View, item: String) {
        view.findViewById<TextView>(R.id.textView).text = item
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_table)
        view.setOnClickListener {
                val intent = Intent(this, MySqlDatabaseTableActivity::class.java)
                intent.putExtra("databaseName", databaseName)
                intent.putExtra("tableName", item)
                launchActivityForRefresh(intent)
        }
    }

    private suspend fun createDatabase(name: String?) {
        if (name.isNullOrEmpty()) return
        showStatus(getString(R.string.loading))

        val sql = "CREATE DATABASE ${quoteIdentifier(name)}"
        try {
            MySqlSession.instance.execute(sql)
            hideStatus()
            refresh()
        } catch (e: Exception) {
            showMessage("Failed to create database: $e")
        }
    }

    /**
     * Wraps the name in backticks and doubles any backtick inside it, so a`b becomes `a``b` and
     * stays one identifier.
     */
    private fun quoteIdentifier(name: String): String =
        "`" + name.replace("`", "``") + "`"

    override fun searchFilter(t: String, searchText: String): Boolean {
        // This is a case-insensitive substring match using Locale.ROOT: a searchText of "ORD"
        // matches "orders", and an empty searchText matches every table.
        return t.lowercase(Locale.ROOT).contains(
            searchText.lowercase(Locale.ROOT), false)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                val sql = MySqlSession.instance
                // TABLE_TYPE='BASE TABLE' leaves out views, which MySqlDatabaseViews lists
                // instead, and ORDER BY keeps the rows alphabetical.
                val query = "SELECT * FROM information_schema.TABLES WHERE TABLE_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} AND TABLE_TYPE='BASE TABLE' ORDER BY TABLE_NAME;"
                val resultSet = sql.executeQuery(query)
                val meta = resultSet.metaData
                val columns = meta.columnCount
                // Index of the TABLE_NAME column; ends on the last column if none matches
                var colName = 1
                for (i in 1..columns) {
                    colName = i
                    if (meta.getColumnName(i) == "TABLE_NAME")
                        break
                }
                val items = mutableListOf<String>()
                while (resultSet.next()) {
                    // Reads the column found above; in information_schema.TABLES, TABLE_NAME is
                    // the third column, so colName is 3.
                    val name = resultSet.getString(colName)
                    items.add(name)
                }
                this@MySqlDatabaseTablesActivity.items = items
                doneRefreshing()
            } catch (e: Exception) {
                // On failure, items keep their previous value and doneRefreshing is not called.
                showMessage("Error getting databases: $e")
            }
        }
    }
}
