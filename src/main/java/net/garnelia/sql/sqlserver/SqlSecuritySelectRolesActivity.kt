/*
 * Lets the user choose which server roles a SQL Server login belongs to, and applies the choices
 * by running ALTER SERVER ROLE statements through PowerShell's Invoke-Sqlcmd on the WindowsAPI
 * connection passed in the launch intent. onCreate reads the intent data before the base list
 * screen starts. refresh loads every server principal, marks the ones named in the comma-separated
 * role string as selected, and keeps an untouched copy next to the list the checkboxes edit.
 * Saving compares the two lists by position and sends one statement per changed role, then closes
 * the screen with a message on success or failure.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlSecuritySelectRolesActivity : ItemListActivity<SqlRole>(R.layout.sql_row_one_line) {
    /**
     * Edited by the checkboxes in onBindView; holds copies of originalRoles in the same order, so
     * index i in both lists is the same role.
     */
    lateinit var currentRoles: MutableList<SqlRole>
    lateinit var windowsAPI: WindowsAPI
    lateinit var intentData: IntentDataModel
    lateinit var originalRoles: MutableList<SqlRole>

    private fun saveRoles() {
        Log.d("SQLDebug", "Current Roles: $currentRoles")
        Log.d("SQLDebug", "Changed Roles: $originalRoles")
        // Only roles whose selection differs from the loaded state are sent to the server
        val changedRoles = mutableListOf<SqlRole>()
        // Pairing by index relies on refresh having built currentRoles from originalRoles; a role
        // checked and then unchecked again matches its original and is skipped.
        currentRoles.forEachIndexed { index, role ->
            val originalRole = originalRoles[index]
            if (role.selected != originalRole.selected) {
                changedRoles.add(role)
            }
        }
        Log.d("SQLDebug", "Changed Roles: $changedRoles")
        // The login name arrives already escaped in the intent, so only role names are escaped
        // here.
        val loginName = intentData["escapedLoginName"] as String
        CoroutineScope(Dispatchers.IO).launch {
            try {
                for (role in changedRoles) {
                    val roleName = WindowsAPI.escapeSQLName(role.name)
                    // Example: a role loaded unchecked and now checked produces ADD MEMBER; one
                    // loaded checked and now unchecked produces DROP MEMBER.
                    val sqlCommand = if (role.selected) {
                        withContext(Dispatchers.Main) { showStatus("Adding role $roleName...") }
                        "ALTER SERVER ROLE ${roleName} ADD MEMBER ${loginName}"
                    } else {
                        withContext(Dispatchers.Main) { showStatus("Removing role $roleName...") }
                        "ALTER SERVER ROLE ${roleName} DROP MEMBER ${loginName}"
                    }
                    // The whole SQL text is escaped as one PowerShell argument; an exception on
                    // any role ends the loop with earlier roles already changed, and the error is
                    // shown.
                    windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData["name"] as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(sqlCommand), )
                }
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish( "Saved!")
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish("Error saving roles: $e")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val saveItem: MenuItem = menu.add(0, 1 , 1, "Save")
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Matches by title, so the item added in onCreateOptionsMenu with title "Save" triggers
        // saving.
        when (item.title) {
            "Save" -> saveRoles()
        }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun refresh() {
        // refresh returns as soon as this job is launched; the list is filled later on the main
        // thread.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val jsonArray = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg(intentData["name"] as String) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg("SELECT sys.server_principals.*, owner.name as owner_name FROM sys.server_principals JOIN sys.server_principals AS owner ON sys.server_principals.owning_principal_id = owner.principal_id"), )
                withContext(Dispatchers.Main) {
                    val userRoles = (intentData["rolesString"] as String).split(",")
                    originalRoles = mutableListOf()
                    for (item in jsonArray) {
                        val name = item.asJsonObject["name"].asString
                        // Membership is decided by exact name match against the split entries,
                        // including case and spacing.
                        if (!userRoles.contains(name)) {
                            originalRoles.add(SqlRole(name, false))
                        } else {
                            originalRoles.add(SqlRole(name, true))
                        }
                    }
                    // Each role is copied so checkbox edits change currentRoles without touching
                    // originalRoles, which saveRoles needs for its comparison.
                    currentRoles = originalRoles.map { it.copy() }.toMutableList()
                    items = currentRoles
                    doneRefreshing()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish( "Error loading roless: $e")
                }
            }
        }
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        // These are set before super.onCreate so they are ready when the base screen starts up.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI
        showSearch = false
        super.onCreate(savedInstanceState)
    }

    override fun onBindView(view: View, item: SqlRole) {
        view.findViewById<TextView>(R.id.textView).text = item.name
        val checkBox = view.findViewById<CheckBox>(R.id.checkBox)
        // Clearing the listener before setting isChecked stops a recycled row's old listener from
        // writing this item's state into a previous item.
        checkBox.setOnCheckedChangeListener(null)
        checkBox.isChecked = item.selected
        checkBox.setOnCheckedChangeListener { _, isChecked ->
            item.selected = isChecked
        }
    }
}
