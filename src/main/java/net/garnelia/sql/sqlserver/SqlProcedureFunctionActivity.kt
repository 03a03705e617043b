/*
 * Edits a SQL Server stored procedure or function on a remote Windows host. Each T-SQL statement
 * is wrapped in an Invoke-Sqlcmd PowerShell command and sent through WindowsAPI. onCreate reads
 * the server, database, object name, type and function object id from the serialized
 * IntentDataModel, then load fills the highlighted editor. The menu routes to save, execute,
 * rename and delete; each runs its command on Dispatchers.IO and returns to Main for UI updates. A
 * null name means a new object, which gets only a Save item.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SQLHighlighter
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlProcedureFunctionActivity : BaseActivity() {

	lateinit var editText: EditText
	private lateinit var intentData: IntentDataModel
	private lateinit var windowsAPI: WindowsAPI

	var name: String? = null
	/**
	 * Holds PROCEDURE or FUNCTION and picks the title and the queries used in load and delete.
	 */
	private var type = PROCEDURE
	/**
	 * Used only for functions, whose source is read from sys.sql_modules by object id rather than
	 * through sp_helptext.
	 */
	private var functionObjectID: String? = null

	private fun delete() {
		showStatus("Deleting...")
		// The name is escaped as an identifier here, while load and rename pass it as a string
		// literal.
		var query = "DROP PROCEDURE " + WindowsAPI.escapeSQLName(name)
		if (type == FUNCTION) query = "DROP FUNCTION " + WindowsAPI.escapeSQLName(name)
		Log.d("SQLDebug", query)
		CoroutineScope(Dispatchers.IO).launch {
			try {
				// The server instance comes from the intentData key "name", not from this
				// activity's name field, which is the object name.
				val psCommand =
					"Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) +
						" -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(
						query
					)
				windowsAPI.sendPowershellCommand(psCommand)
				withContext(Dispatchers.Main) {
					hideStatus()
					setResult(ItemListActivity.REFRESH_CODE)
					showMessageAndFinish("Deleted")
				}
			} catch (e: Exception) {
				hideStatus()
				showMessage("Failed deleting: $e")
			}
		}
	}

	private fun load() {
		showStatus("Loading...")
		// sp_helptext returns the source as rows with a Text column, one per source line.
		var query = "sp_helptext " + WindowsAPI.escapeSQLString(name)
		if (type == FUNCTION) query =
			"select * from sys.sql_modules where object_id = " + WindowsAPI.escapeSQLString(functionObjectID)
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val psCommand =
					"Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) +
						" -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(
						query
					)
				val array = windowsAPI.sendPowershellCommand(psCommand)
				var newCode: String
				var oldString: String
				var newString: String
				if (type == PROCEDURE) {
					// Each row is read as a JSON object, and the Text values are joined back with
					// newlines.
					val lines = array.map { it.asJsonObject["Text"].asString }
					newCode = WindowsAPI.unescapePowershellString(lines.joinToString("\n"))
					oldString = "CREATE PROCEDURE"
					newString = "ALTER PROCEDURE"
				} else {
					// Only the first row is read, since the lookup by object_id targets one
					// module.
					val jsonObject = array[0].asJsonObject
					newCode = WindowsAPI.unescapePowershellString(jsonObject["definition"].asString)
					oldString = "CREATE FUNCTION"
					newString = "ALTER FUNCTION"
				}
				// Loaded code is turned into an ALTER statement so saving updates the existing object
				newCode = newCode.replace(oldString, newString)
				withContext(Dispatchers.Main) {
					hideStatus()
					// Rebuilds the menu, which onCreateOptionsMenu shapes from name.
					invalidateOptionsMenu()
					editText.setText(newCode)
				}
			} catch (e: Exception) {
				hideStatus()
				showMessageAndFinish("Failed loading procedure: $e")
			}
		}
	}

	private fun rename(newName: String, onComplete: (() -> Unit)? = null) {
		showStatus("Renaming...")
		// sp_rename takes the old and new names as quoted string arguments.
		val query = "sp_rename " + WindowsAPI.escapeSQLString(name) + ", " + WindowsAPI.escapeSQLString(newName)
		Log.d("SQLDebug", query)
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val psCommand =
					"Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) +
						" -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(
						query
					)
				windowsAPI.sendPowershellCommand(psCommand)
				withContext(Dispatchers.Main) {
					hideStatus()
					// The name is updated only after the server call succeeds, so the following
					// save and menu actions see the new name.
					name = newName
					// From the menu, the callback is save, so the screen stays open; without a
					// callback the activity finishes with a refresh result.
					if (onComplete != null) { onComplete() }
					else {
						setResult(ItemListActivity.REFRESH_CODE)
						showMessageAndFinish("Renamed")
					}
				}
			} catch (e: Exception) {
				hideStatus()
				showMessage("Failed renaming: $e")
			}
		}
	}

	/**
	 * Sends the editor text verbatim: the ALTER text prepared by load for an existing object, or
	 * the user's CREATE text for a new one.
	 */
	fun save() {
		showStatus("Saving...")
		val query = editText.text.toString()
		Log.d("SQLDebug", query)
		CoroutineScope(Dispatchers.IO).launch {
			try {
				val psCommand =
					"Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) +
						" -data " + WindowsAPI.escapePSArg(intentData.get("databaseName") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(
						query
					)
				windowsAPI.sendPowershellCommand(psCommand)
				withContext(Dispatchers.Main) {
					hideStatus()
					setResult(ItemListActivity.REFRESH_CODE)
					// Only a newly created object closes the screen; editing an existing one stays
					// open.
					if (name == null) { showMessageAndFinish("Created successfully") }
				}
			} catch (e: Exception) {
				hideStatus()
				showMessage("Failed saving: $e")
			}
		}
	}

	private fun executeProcedure() {
		// The object name itself becomes the initial query, so SqlQueryActivity runs it as a bare
		// call with no arguments.
		val query = name.toString()
		intentData.set("initialQuery", query)

		val intent = Intent(this, SqlQueryActivity::class.java)
		intent.putExtra("intentData", intentData)
		startActivity(intent)
	}

	private fun updateProcedureNameInCode(newName: String) {
		val code = editText.text.toString()
		// Reached only through the Rename item, which exists only when name is non-null.
		val oldName = name!!
		// For example, renaming GetOrders to ListOrders turns "ALTER PROCEDURE GetOrders" into
		// "ALTER PROCEDURE ListOrders", matching the object after sp_rename.
		editText.setText(code.replace(oldName, newName))
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_sql_editor)

		intentData = intent.getSerializableExtra("intentData") as IntentDataModel
		windowsAPI = intentData.get("windowsAPI") as WindowsAPI
		if (intentData.get("fileName") != null) name = intentData.get("fileName") as String
		// fileType must be present, because the cast to Int fails on null.
		type = intentData.get("fileType") as Int
		val title = if (type == FUNCTION) {
			if (intentData.get("function_object_id") != null) functionObjectID = intentData.get("function_object_id") as String
			"Function"
		} else {
			"Procedure"
		}
		setTitle(title)

		editText = findViewById(R.id.highlightEditText)
		editText.addTextChangedListener(SQLHighlighter())

		// Without a fileName the editor starts empty for a new object.
		if (name != null) { load() }
	}

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		if (name != null) {
			menu.add(0, 1, 1, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
			menu.add(0, 2, 2, "Execute").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
			menu.add(0, 3, 3, "Rename").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
			menu.add(0, 4, 4, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
		} else {
			menu.add(0, 1, 1, "Save")
				.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		}
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		val title = item.title
		// Dispatch compares item titles, so these strings must match those added in
		// onCreateOptionsMenu.
		when (title) {
			"Save" -> save()
			"Execute" -> executeProcedure()
			"Rename" -> inputDialog("Enter new name:", name) { newName ->
				if (newName != null && newName != "") {
					updateProcedureNameInCode(newName)
					// The steps run in order: rewrite the code, run sp_rename, then save the ALTER
					// statement under the new name.
					rename(newName) { save() }
				} else {
					showMessage("Error: Must enter a valid name")
				}
			}
			"Delete" -> confirm("Are you sure you want to delete this procedure?") { delete() }
		}
		return super.onOptionsItemSelected(item)
	}

	companion object {
		/**
		 * Values expected in the "fileType" intent entry.
		 */
		const val PROCEDURE = 1
		const val FUNCTION = 2

		/**
		 * Starter text, with placeholders in angle brackets for the user to replace.
		 */
		const val PROCEDURE_TEMPLATE_CODE = "CREATE PROCEDURE <Name>\nAS\nBEGIN\n    SELECT * FROM <TableName>\nEND\nGO"
		const val FUNCTION_TEMPLATE_CODE = "-- =============================================\n" +
			"-- Author:        <Author,,Name>\n" +
			"-- Create date: <Create Date,,>\n" +
			"-- Description:    <Description,,>\n" +
			"-- =============================================\n" +
			"CREATE FUNCTION <FunctionName>\n" +
			"(\n" +
			"    -- Add the parameters for the function here\n" +
			")\n" +
			"RETURNS TABLE\n" +
			"AS\n" +
			"RETURN\n" +
			"(\n" +
			"    -- Add the SELECT statement with parameter references here\n" +
			"    SELECT * from <TableName>\n" +
			")\n        "
	}
}
