/*
 * Lists the schemas of the current MySQL session and lets the user create one or open one in
 * MySqlDatabaseActivity. The list is fed by the session's databases LiveData, observed in
 * onCreate, which assigns items and calls doneRefreshing on each emission. refresh only asks the
 * session to load databases. The Add action collects a name through inputDialog and runs
 * createDatabase on an IO coroutine.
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

import java.util.Locale

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.R
import net.garnelia.utils.ItemListActivity

class MySqlDatabasesActivity : ItemListActivity<String>(R.layout.row_one_line) {
    /**
     * Stays false only until the first successful refresh, so the first getDatabases call gets
     * false and every later one gets true.
     */
    private var refreshDatabases = false
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // observe(this) ties the observer to the activity lifecycle, so updates arrive on the main
        // thread, and only while the activity is started.
        MySqlSession.instance.databases.observe(this) {
            items = it
            doneRefreshing()
        }
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 0, 0, "Add").setIcon(R.drawable.home_add)
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.title) {
            "Add" -> inputDialog(
                "Create Schema",
                "Name"
            ) { name -> CoroutineScope(Dispatchers.IO).launch { createDatabase(name) } }
        }
        return super.onOptionsItemSelected(item)
    }

    override fun onBindView(view: View, item: String) {
        view.findViewById<TextView>(R.id.textView).text = item
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_database)
        view.setOnClickListener {
            startActivity(
                Intent(this, MySqlDatabaseActivity::class.java).putExtra(
                    "database",
                    item
                )
            )
        }
    }

    suspend fun createDatabase(name: String) {
        // An empty name returns before any status is shown or any SQL is sent.
        if (name.isNullOrEmpty()) return
        showStatus(getString(R.string.loading))

        // quoteIdentifier wraps the name in backticks and doubles any inner ones, so my`db becomes
        // `my``db`.
        val sql = "CREATE DATABASE ${quoteIdentifier(name)}"
        try {
            MySqlSession.instance.execute(sql)
            hideStatus()
            refresh()
        } catch (e: Exception) {
            // The exception's text is shown to the user, and refresh is not run.
            showMessage("Failed to create database: $e")
        }
    }

    private fun quoteIdentifier(name: String): String =
        "`" + name.replace("`", "``") + "`"

    override fun searchFilter(t: String, searchText: String): Boolean {
        return t.lowercase(Locale.ROOT).contains(
            searchText.lowercase(Locale.ROOT),
            false)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                MySqlSession.instance.getDatabases(refreshDatabases)
                refreshDatabases = true
                doneRefreshing()
            } catch (e: Exception) {
                showMessage("Error getting databases: $e")
            }
        }
    }
}
