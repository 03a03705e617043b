/*
 * Shows one MySQL database's table count and total size, offers a Delete menu item that drops it,
 * and opens sub-screens for its functions, grants, queries, procedures, tables and views. onCreate
 * reads the "database" extra into databaseName. It then runs refresh on an IO coroutine, which
 * queries information_schema and posts the results to the main thread. Every launcher forwards
 * databaseName under the "databaseName" key, so onCreate must have run first. Deletion passes
 * through confirm, runs DROP DATABASE, then returns REFRESH_CODE to the caller and finishes.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlDatabaseActivity : BaseActivity() {
	/**
	 * Set once in onCreate; reading it earlier throws UninitializedPropertyAccessException.
	 */
	private lateinit var databaseName: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_mysql_database)
		// The incoming key is "database", while the screens opened from here get "databaseName"; a
		// missing extra throws here through !!.
		val databaseName = intent.getStringExtra("database")!!
		title = databaseName
		this.databaseName = databaseName
		CoroutineScope(Dispatchers.IO).launch {
			refresh()
		}
	}

	private suspend fun refresh() {
		try {
			showStatus("Loading...")

			val session = MySqlSession.instance
			var resultSet = session.executeQuery(
				"SELECT count(*) AS TableCount FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_SCHEMA = " +
					WindowsAPI.escapeSQLString(databaseName)
			)
			// count(*) always yields exactly one row, so the result of next() is not checked.
			resultSet.next()
			val tableCount = resultSet.getString(1)
			// The size query is skipped for an empty schema because SUM over no rows gives NULL,
			// and dbSize.toLong() would then fail; for example, 0 tables shows "0" and
			// formatMem(0L).
			if (tableCount.toInt() != 0) {
				val session = MySqlSession.instance
				resultSet = session.executeQuery(
					"SELECT SUM(data_length + index_length) AS Size " +
						"FROM information_schema.TABLES " +
						"WHERE table_schema = " + WindowsAPI.escapeSQLString(databaseName)
				)
				resultSet.next()
				val dbSize = resultSet.getString(1)
				// Views are only touched on the main dispatcher; the queries above stay on IO.
				withContext(Dispatchers.Main) {
					hideStatus()
					findViewById<TextView>(R.id.textTableSize).setText(tableCount)
					findViewById<TextView>(R.id.textSize).setText(ITmanUtils.formatMem(dbSize.toLong()))
				}
			} else {
				withContext(Dispatchers.Main) {
					hideStatus()
					findViewById<TextView>(R.id.textTableSize).setText(tableCount)
					findViewById<TextView>(R.id.textSize).setText(ITmanUtils.formatMem(0L))
				}
			}
		} catch (e: Exception) {
			hideStatus()
			showMessage("Error loading database: $e")
		}
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 0, 0, "Delete")
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// The item is matched by its title, so this string must equal the one passed to menu.add.
		if (item.title == "Delete") {
			confirm("Are you sure you want to delete this database?") {
				confirmDelete()
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun confirmDelete() {
		showStatus("Deleting...")
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val session = MySqlSession.instance
				// Quote the name as a MySQL identifier
				session.execute("DROP DATABASE `${databaseName.replace("`", "``")}`")
				hideStatus()
				// The result is set before finishing so the calling list receives REFRESH_CODE and
				// can reload.
				setResult(ItemListActivity.REFRESH_CODE)
				showMessageAndFinish("Deleted database")
			} catch (e: Exception) {
				hideStatus()
				showMessage("Error deleting: $e")
			}
		}
	}

	/**
	 * The unused View parameter gives the signature Android needs for an android:onClick handler.
	 */
	fun openFunctions(view: View) {
		val intent = Intent(this, MySqlDatabaseFunctions::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}

	fun openGrants(view: View) {
		val intent = Intent(this, SqlDatabaseGrants::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}

	fun openNewQuery(view: View) {
		val intent = Intent(this, MySqlQueryActivity::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}

	fun openStoredProcedures(view: View) {
		val intent = Intent(this, MySqlDatabaseProcedures::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}

	fun openTables(view: View) {
		val intent = Intent(this, MySqlDatabaseTablesActivity::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}

	fun openViews(view: View) {
		val intent = Intent(this, MySqlDatabaseViews::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}
}
