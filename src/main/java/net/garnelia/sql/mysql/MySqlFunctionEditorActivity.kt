/*
 * Edits a MySQL stored function in the script editor, starting new functions from a CREATE
 * FUNCTION template. loadFile takes the routine name from the record in file, fetches its
 * definition with SHOW CREATE FUNCTION and shows it in the editor. The menu always offers Save,
 * and offers Call and Drop only when file is set. Save and drop run on an IO coroutine against
 * databaseName through the shared MySqlSession, and on success they return REFRESH_CODE and close
 * the screen.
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

class MySqlFunctionEditorActivity : MySqlScriptEditorActivity("CREATE FUNCTION `new_function` ()\nRETURNS INTEGER\nBEGIN\n\nRETURN 1;\nEND") {
    override suspend fun loadFile() {
        try {
            showStatus("Loading...")
            // file holds a row of routine columns keyed by column name, and ROUTINE_NAME is its
            // name; a failed cast falls into the catch below.
            var functionResult: HashMap<String, String> = file as HashMap<String, String>
            title = functionResult["ROUTINE_NAME"]
            // Backticks inside the name are doubled so it stays one quoted identifier, e.g. a`b
            // becomes `a``b`.
            val sql = "SHOW CREATE FUNCTION `" + functionResult["ROUTINE_NAME"]?.replace("`", "``") + "`"
            // SHOW CREATE FUNCTION
            Log.d("SQLDebug", sql)
            val resultSet = MySqlSession.instance.executeQuery(sql, databaseName)
            // The cursor must move onto the first row before that single row is read into a map;
            // its "Create Function" column holds the full definition.
            resultSet.next()
            val fileContents:String? = SqlSession.singleResultToHashMap(resultSet)["Create Function"]
            if(fileContents != null) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    Log.d("SQLDebug", fileContents)
                    setCode(fileContents)
                }
            }
        }
        catch(e:Exception) {
            hideStatus()
            showMessage("Error: $e")
            withContext(Dispatchers.Main) {
                // Putting "ERROR" in the editor keeps a failed load from looking like real
                // function code.
                setCode("ERROR")
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The ids 0, 1 and 2 are set here, but onOptionsItemSelected matches on the titles, so a
        // renamed title must change in both places.
        val item0 = menu.add(Menu.NONE, 0, 0, "Save")
        item0.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        if(file != null) {
            val item1 = menu.add(Menu.NONE, 1, 1, "Call Function")
            item1.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        if(file != null) {
            val item2 = menu.add(Menu.NONE, 2, 2, "Drop Function")
            item2.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if(item.title == "Save") {
            // Save and drop reach the database, so they leave the main thread; calling only opens
            // another screen.
            CoroutineScope(Dispatchers.IO).launch {
                save()
            }
        }
        else if(item.title == "Call Function") {
            callFunction()
        }
        else if(item.title == "Drop Function") {
            CoroutineScope(Dispatchers.IO).launch {
                drop()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun callFunction() {
        val functionResult: HashMap<String, String> = file as HashMap<String, String>

        val intent = Intent(this, MySqlQueryActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        // A function is called from a SELECT, prefilled with no arguments and qualified by
        // databaseName.
        intent.putExtra("initialQuery", "SELECT `${databaseName.replace("`", "``")}`.`${functionResult["ROUTINE_NAME"]?.replace("`", "``")}`();")
        this.startActivity(intent)
    }

    private suspend fun drop() {
        showStatus("Dropping...")
        try {
            val functionResult: HashMap<String, String> = file as HashMap<String, String>
            val sql = "DROP FUNCTION `" + functionResult["ROUTINE_NAME"]?.replace("`", "``") + "`"
            MySqlSession.instance.execute(sql, databaseName)
            // success
            withContext(Dispatchers.Main) {
                hideStatus()
                // REFRESH_CODE tells the calling list screen to reload, because the function is
                // now gone.
                setResult(ItemListActivity.REFRESH_CODE)
                finish()
            }
        }
        catch(e:Exception) {
            hideStatus()
            showMessage("Error: $e")
        }
    }

    private suspend fun save() {
        showStatus("Saving...")
        try {
            var sql = getInputCode()
            // The first case-sensitive "CREATE " in the script is rewritten, not any inside the
            // function body, so saving an existing function replaces it instead of failing.
            sql = sql.replaceFirst("CREATE ", "CREATE OR REPLACE ")
            MySqlSession.instance.execute(sql, databaseName)
            // success
            withContext(Dispatchers.Main) {
                hideStatus()
                setResult(ItemListActivity.REFRESH_CODE)
                finish()
            }
        }
        catch(e:Exception) {
            hideStatus()
            // On failure the screen stays open, so the edited code is kept for another try.
            showMessage("Error: $e")
        }
    }
}
