/*
 * Lists the stored functions of one MySQL database by name and opens an editor for an existing or
 * a new function. onCreate reads the "databaseName" extra and starts refresh. refresh queries
 * information_schema.ROUTINES, turns the rows into maps, stores them in the inherited items and
 * calls doneRefreshing. onBindView shows each map's ROUTINE_NAME, and a click hands the whole map
 * to MySqlFunctionEditorActivity; the Add item opens the same editor without a map.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import java.util.HashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlDatabaseFunctions : ItemListActivity<HashMap<String, String>>(R.layout.row_one_line) {
	private lateinit var databaseName: String

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// Throws if the launching intent has no "databaseName" extra.
		databaseName = intent.getStringExtra("databaseName") as String
		CoroutineScope(Dispatchers.IO).launch {
			refresh()
		}
	}

	override suspend fun refresh() {
		// Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
		withContext(Dispatchers.IO) {
			try {
				val session = MySqlSession.instance
				val resultSet = session.executeQuery(
					"SELECT * FROM information_schema.ROUTINES " +
						"WHERE ROUTINE_SCHEMA = " + WindowsAPI.escapeSQLString(databaseName) + " " +
						"AND ROUTINE_TYPE='FUNCTION' " +
						"ORDER BY ROUTINE_NAME;"
				)
				// onBindView reads the ROUTINE_NAME column key from these maps.
				val items = SqlSession.resultSetToHashMaps(resultSet)
				// The label is needed because plain this inside withContext refers to the
				// CoroutineScope.
				this@MySqlDatabaseFunctions.items = items
				doneRefreshing()
			} catch (e: Exception) {
				// On failure the previous items stay and doneRefreshing is not called.
				showMessage("Error getting functions: $e")
			}
		}
	}

	override fun onBindView(view: View, item: HashMap<String, String>) {
		view.findViewById<TextView>(R.id.textView).text = item["ROUTINE_NAME"]
		view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysq_routine)
		view.setOnClickListener { openFunction(item) }
	}

	private fun openFunction(file: HashMap<String, String>) {
		val intent = Intent(this, MySqlFunctionEditorActivity::class.java)
		intent.putExtra("databaseName", databaseName)
		// HashMap is Serializable, so this uses the Serializable putExtra overload and the editor
		// gets the full row.
		intent.putExtra("file", file)
		startActivity(intent)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Matched by title, which must equal the string given to menu.add.
		if (item.title == "Add") {
			addNewFunction()
		}
		return super.onOptionsItemSelected(item)
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 0, 0, "Add")
			.setIcon(R.drawable.home_add)
		return super.onCreateOptionsMenu(menu)
	}

	private fun addNewFunction() {
		// Unlike openFunction, no "file" extra is added here.
		val intent = Intent(this, MySqlFunctionEditorActivity::class.java)
		intent.putExtra("databaseName", databaseName)
		startActivity(intent)
	}
}
