/*
 * Edits a MySQL stored procedure. Loading fetches its definition with SHOW CREATE PROCEDURE. Save
 * runs the edited text as CREATE OR REPLACE. The menu can also call or drop the procedure. The
 * procedure comes from `file`, cast to a map whose "ROUTINE_NAME" entry names it; when `file` is
 * null, the menu offers only Save. Database work runs on IO coroutines. After a successful save or
 * drop, the code switches to the main thread, returns REFRESH_CODE and finishes.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity

class MySqlProcedureEditorActivity : MySqlScriptEditorActivity("CREATE PROCEDURE `new_procedure` ()\nBEGIN\n\nEND") {

	private suspend fun drop() {
		showStatus("Dropping...")
		try {
			val result = file as HashMap<String, String>
			// Each backtick in the name is doubled so it cannot end the quoted identifier early;
			// for example, a`b becomes `a``b`.
			val query = "DROP PROCEDURE `" + result["ROUTINE_NAME"]?.replace("`", "``") + "`"
			MySqlSession.instance.execute(query, databaseName)
			withContext(Dispatchers.Main) {
				hideStatus()
				setResult(ItemListActivity.REFRESH_CODE)
				finish()
			}
		} catch (ex: Exception) {
			hideStatus()
			showMessage("Error: $ex")
		}
	}

	private suspend fun save() {
		showStatus("Saving...")
		try {
			var query: String = getInputCode()
			// Only the first "CREATE ", the statement's leading keyword, is rewritten; any inside the
			// procedure body stays as written.
			query = query.replaceFirst("CREATE ", "CREATE OR REPLACE ")
			MySqlSession.instance.execute(query, databaseName)
			withContext(Dispatchers.Main) {
				hideStatus()
				setResult(ItemListActivity.REFRESH_CODE)
				finish()
			}
		} catch (ex: Exception) {
			hideStatus()
			showMessage("Error: $ex")
		}
	}

	override suspend fun loadFile() {
		try {
			showStatus("Loading...")
			val procedure = file as HashMap<String, String>
			title = procedure["ROUTINE_NAME"]
			val query = "SHOW CREATE PROCEDURE `" + procedure["ROUTINE_NAME"]?.replace("`", "``") + "`"
			Log.d("SQLDebug", query)
			val result = MySqlSession.instance.executeQuery(query, databaseName)
			// Only the first row is read; SHOW CREATE PROCEDURE yields a single row with the
			// definition in its "Create Procedure" column.
			result.next()
			val unescapedDef = SqlSession.singleResultToHashMap(result)["Create Procedure"]
			if (unescapedDef != null) {
				withContext(Dispatchers.Main) {
					hideStatus()
					Log.d("SQLDebug", unescapedDef)
					setCode(unescapedDef)
				}
			}
		} catch (ex: Exception) {
			hideStatus()
			showMessage("Error: $ex")
			withContext(Dispatchers.Main) { setCode("ERROR") }
		}
	}

	public override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 0, 0, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		if (file != null) {
			menu.add(0, 1, 1, "Call Procedure").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		if (file != null) {
			menu.add(0, 2, 2, "Drop Procedure").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		// Items are matched by title, not by id, so these strings must stay identical to the ones
		// added in onCreateOptionsMenu.
		if (item.title == "Save") {
			CoroutineScope(Dispatchers.IO).launch {
				save()
			}
		} else if (item.title == "Call Procedure") {
			callProcedure()
		} else if (item.title == "Drop Procedure") {
			CoroutineScope(Dispatchers.IO).launch {
				drop()
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun callProcedure() {
		val procedure = file as HashMap<String, String>
		val intent = Intent(this, MySqlQueryActivity::class.java)
		intent.putExtra("databaseName", databaseName)
		// The query is qualified with the database name and passes no arguments, e.g. call
		// `shop`.`p`(); so the user edits it before running.
		intent.putExtra("initialQuery", "call `" + databaseName.replace("`", "``") + "`.`" + procedure["ROUTINE_NAME"]?.replace("`", "``") + "`();")
		startActivity(intent)
	}

}
