/*
 * Lists the SQL Server logins of one server instance, fetched by running a PowerShell command
 * through WindowsAPI and sorted by name without regard to case. The intent's IntentDataModel
 * supplies the instance name and the WindowsAPI. Tapping a row or the Add action opens
 * SqlSecurityLoginActivity with the same intentData, whose "userObject" holds the row's JSON or
 * null, through launchActivityForRefresh.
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
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlSecurityLoginsActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var windowsAPI: WindowsAPI
    private lateinit var intentData: IntentDataModel
    /**
     * Case-insensitive substring match on Name, so an empty search text matches every login.
     */
    override fun searchFilter(t: JsonObject, searchText: String): Boolean {
        return t["Name"].asString.lowercase().contains(searchText.lowercase())
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 1, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action is matched by its title, not by the item id 1 it was added with.
        if (item.title == "Add")
            openNewUser()
        return super.onOptionsItemSelected(item)
    }

    private fun openNewUser() {
        // The same intentData object is reused for every launch, so clearing userObject keeps a
        // previously opened login's JSON out of the new-login screen.
        intentData["userObject"] = null
        val newIntent = Intent(this, SqlSecurityLoginActivity::class.java)
        newIntent.putExtra("intentData", intentData)
        launchActivityForRefresh(newIntent)
    }

    private fun openUser(user: JsonObject) {
        intentData["userObject"] = user.toString()
        val newIntent = Intent(this, SqlSecurityLoginActivity::class.java)
        newIntent.putExtra("intentData", intentData)
        launchActivityForRefresh(newIntent)
    }

    override fun onBindView(view: View, item: JsonObject) {
        val name = item["Name"].asString
        view.findViewById<TextView>(R.id.textView).text = name
        // A WindowsGroup login gets the group icon whatever IsDisabled says. Otherwise IsDisabled
        // chooses, so a SqlLogin with IsDisabled true shows sql_user_disabled.
        val imageResource = if (item["LoginType"].asJsonObject["ToString"].asString == "WindowsGroup") R.drawable.sql_group else if (item["IsDisabled"].asBoolean) R.drawable.sql_user_disabled else R.drawable.sql_user
        view.findViewById<ImageView>(R.id.imageView).setImageResource(imageResource)
        view.setOnClickListener { openUser(item) }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are set before super.onCreate, so any base setup that runs during it can use
        // them.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            val name = intentData["name"] as String
            // The instance name is escaped before it is put into the command text.
            val command = "get-sqllogin -serverinstance ${WindowsAPI.escapePSArg(name)}"
            try {
                val arr = windowsAPI.sendPowershellCommand(command)
                // Sort logins by name, ignoring case
                val loginsJsonArray = arr.sortedWith { e1, e2 ->
                    e1.asJsonObject["Name"].asString.lowercase().compareTo(e2.asJsonObject["Name"].asString.lowercase())
                }
                val logins = loginsJsonArray.map { it.asJsonObject }.toList()
                Log.d("SQLDebug", logins.toString())
                items = logins
                doneRefreshing()
            } catch (e: Exception) {
                // Any failure, including a reply whose items lack Name, shows the error and closes
                // the screen.
                showMessageAndFinish("Error loading users: $e")
            }
        }
    }
}
