/*
 * Lists a SQL Server instance's server principals, labelled as roles, and lets the user open one
 * or create a new one. The server is reached through WindowsAPI, which runs Invoke-Sqlcmd in
 * PowerShell against the instance named in intentData. Each query runs on an IO coroutine, and
 * results or errors go back to the main thread. The base ItemListActivity shows the rows through
 * onBindView and filters them through searchFilter.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlSecurityRolesActivity: ItemListActivity<JsonObject>(R.layout.row_one_line) {
    lateinit var intentData: IntentDataModel
    lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        // Both fields are set before super.onCreate runs, so base-class code started from there
        // sees them initialised.
        super.onCreate(savedInstanceState)
    }

    override fun onBindView(view: View, item: JsonObject) {
        val name = item.get("name").asString
        (view.findViewById(R.id.textView) as TextView).text = name
        // A row with no is_fixed_role key gets the plain role icon.
        val isSystem = item.get("is_fixed_role") != null && item.get("is_fixed_role").asBoolean
        (view.findViewById(R.id.imageView) as ImageView).setImageResource(if (isSystem) R.drawable.sql_role_system else R.drawable.sql_role)
        view.setOnClickListener { openRole(item) }
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 1, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is matched by the title given in onOptionsMenuCreated, not by its id of 1.
        if (item.title == "Add") {
            inputDialog("Enter a role name", "Required") { result ->
                if (result != null && result != "") {
                    addNewRole(result)
                } else {
                    showMessage("Not valid role name.")
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun refresh() {
        // The self-join adds each principal's owner as owner_name. Because it is an inner join, a
        // principal whose owning_principal_id matches no principal_id is left out.
        val query = "SELECT sys.server_principals.*, owner.name as owner_name FROM sys.server_principals JOIN sys.server_principals AS owner ON sys.server_principals.owning_principal_id = owner.principal_id"
        Log.d("SQLDebug", query)
        // The work runs in its own scope, so this suspend function returns before the query
        // finishes. The list updates later on the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val result = this@SqlSecurityRolesActivity.windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))
                // Sort rows case-insensitively by role name
                val sorted =
                    result.sortedWith { a, b ->
                        val aName = a.asJsonObject.get("name").asString
                        val bName = b.asJsonObject.get("name").asString
                        // Lowercasing both names puts "admin" before "Backup". A plain compareTo
                        // would put "Backup" first, since uppercase letters sort before lowercase
                        // ones.
                        aName.lowercase().compareTo(bName.lowercase())
                    }.map { one -> one.asJsonObject }.toMutableList()
                Log.d("SQLDebug", sorted.toString())
                withContext(Dispatchers.Main) {
                    items = sorted
                    doneRefreshing()
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error saving: " + ex)
                }
            }
        }
    }

    private fun addNewRole(result: String) {
        showStatus("Creating member...")
        // The name is escaped as a SQL identifier here. The whole query is then escaped again as a
        // PowerShell argument when it is sent.
        val query = "CREATE SERVER ROLE " + WindowsAPI.escapeSQLName(result)
        Log.d("SQLDebug", query)
        CoroutineScope(Dispatchers.IO).launch {
            try {
                this@SqlSecurityRolesActivity.windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData.get("name") as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))
                // refresh starts its own coroutine, so hideStatus can run before the reloaded list
                // arrives.
                this@SqlSecurityRolesActivity.refresh()
                withContext(Dispatchers.Main) {
                    hideStatus()
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error creating new role: " + ex)
                }
            }
        }
    }

    private fun openRole(role: JsonObject) {
        // The row is stored as a JSON string in the shared intentData, which is passed on to
        // SqlSecurityRoleActivity.
        intentData.set("roleObject", role.toString())
        val intent = Intent(this, SqlSecurityRoleActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        // The match is a case-insensitive substring test, so empty search text matches every row.
        return t.get("name").asString.lowercase().contains(searchText.lowercase())
    }

}
