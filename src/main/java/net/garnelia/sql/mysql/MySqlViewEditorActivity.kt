/*
 * Edits one MySQL view. loadFile reads the view's definition with SHOW CREATE VIEW and puts it in
 * the editor. Save runs the edited text as CREATE OR REPLACE. Drop View removes the view. The view
 * is found by the TABLE_NAME entry of the inherited file map, within databaseName. Database calls
 * run in Dispatchers.IO coroutines and switch to Main to update the editor, or to set REFRESH_CODE
 * and finish.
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

class MySqlViewEditorActivity : MySqlScriptEditorActivity("CREATE VIEW `new_view` AS\n") {
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0,0,0,"Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        // The row and drop items need an existing view, so they appear only when file is set; a
        // new view gets only Save.
        if (file != null) menu.add(0,1,1,"Select Rows - Limit 1000").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        if (file != null) menu.add(0,2,2,"Drop View").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are matched by their title text, so these strings must match the ones added in
        // onCreateOptionsMenu exactly.
        when(item.title) {
            "Save" -> CoroutineScope(Dispatchers.IO).launch { save() }
            "Select Rows - Limit 1000" -> selectRows()
            "Drop View" -> CoroutineScope(Dispatchers.IO).launch { drop() }
        }
        return super.onOptionsItemSelected(item)
    }

    private suspend fun drop() {
        showStatus("Dropping...")
        try {
            // Backticks in the name are doubled so it stays one quoted identifier, e.g. a`b
            // becomes `a``b`.
            val sql = "DROP VIEW `${(file as HashMap<String, String>)["TABLE_NAME"]?.replace("`", "``")}`"
            MySqlSession.instance.execute(sql,databaseName)
            withContext(Dispatchers.Main) {
                hideStatus()
                setResult(ItemListActivity.REFRESH_CODE)
                finish()
            }

        } catch (e: Exception) {
            hideStatus()
            showMessage("Error: $e")
        }
    }

    private suspend fun save()
    {
        showStatus("Saving...")
        try {
            // The first "CREATE " becomes "CREATE OR REPLACE ", so saving overwrites a view of the
            // same name, e.g. "CREATE VIEW `v` AS" becomes "CREATE OR REPLACE VIEW `v` AS".
            val sql = getInputCode().replaceFirst("CREATE ","CREATE OR REPLACE ")

            MySqlSession.instance.execute(sql,databaseName)
            withContext(Dispatchers.Main) {
                hideStatus()
                setResult(ItemListActivity.REFRESH_CODE)
                finish()
            }

        } catch (e: Exception) {
            hideStatus()
            showMessage("Error: $e")
        }
    }

    override suspend fun loadFile() {
        try {
            showStatus("Loading...")
            val sql = "SHOW CREATE VIEW `${(file as HashMap<String, String>)["TABLE_NAME"]?.replace("`", "``")}`"
            Log.d("SQLDebug",sql)
            val rs = MySqlSession.instance.executeQuery(sql,databaseName)
            // Moves to the first row, which holds the view's name and its "Create View" text.
            rs.next()

            val rows = SqlSession.singleResultToHashMap(rs)
            // If the definition is null, the editor is left unchanged.
            val viewSQL = rows["Create View"] as String?
            if (viewSQL != null) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    Log.d("SQLDebug",viewSQL)
                    setCode(viewSQL)
                }
            }
        } catch (e: Exception) {
            hideStatus()
            showMessage("Error: $e")
            // After a failure the editor shows the text ERROR in place of the definition.
            withContext(Dispatchers.Main) {
                setCode("ERROR")
            }
        }
    }

    private fun selectRows() {
        val map = file as HashMap<String, String>
        val intent = Intent(this, MySqlQueryActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        // Both the database and view names are backtick-quoted; LIMIT 0, 1000 returns at most 1000
        // rows, starting at the first.
        intent.putExtra("initialQuery", "SELECT * FROM `${databaseName.replace("`", "``")}`.`${map["TABLE_NAME"]?.replace("`", "``")}` LIMIT 0, 1000")
        startActivity(intent)
    }
}
