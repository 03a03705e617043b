/*
 * Lists the credentials of a SQL Server instance by running a select on sys.credentials through a
 * PowerShell Invoke-Sqlcmd call, and shows one row per credential, labelled with its name. A new
 * credential, or one that is tapped, opens SqlSecurityCredentialActivity through
 * launchActivityForRefresh. The same intentData object is shared across these launches. Its
 * "credentialObject" entry is set to null for a new credential, or to the row's JSON text for an
 * existing one.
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

class SqlSecurityCredentialsActivity: ItemListActivity<JsonObject>(R.layout.row_one_line) {
    lateinit var intentData: IntentDataModel
    lateinit var windowsAPI: WindowsAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        // The cast throws if the "intentData" extra is missing or of another type. Both lateinit
        // fields are set before super.onCreate, so they are ready before the base class code runs.
        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 1, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The menu item is matched by its title, so the "Add" text here must stay the same as in
        // onOptionsMenuCreated.
        when(item.title) {
            "Add" -> addNewCredential()
        }
        return super.onOptionsItemSelected(item)
    }

    override suspend fun refresh() {
        val query = "select * from sys.credentials"
        Log.d("SQLDebug", query)
        // refresh returns as soon as the IO coroutine is launched, and the results arrive later.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Both the instance name and the query go through escapePSArg before they are
                // placed into the command line.
                val arr = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData["name"] as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                // Sort rows by name, case-insensitively
                val list = arr.sortedWith { e1, e2 -> e1.asJsonObject["name"].asString.lowercase().compareTo(e2.asJsonObject["name"].asString.lowercase()) }.map { it.asJsonObject }.toMutableList()
                Log.d("SQLDebug", list.toString())
                // items is replaced before doneRefreshing is called.
                items = list
                doneRefreshing()
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error saving: $e")
                }
            }
        }
    }

    private fun addNewCredential() {
        // The entry is cleared because intentData is reused, and it may still hold a row from an
        // earlier openCredential call.
        intentData["credentialObject"] = null
        val intent = Intent(this, SqlSecurityCredentialActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    private fun openCredential(credential: JsonObject) {
        intentData["credentialObject"] = credential.toString()
        val intent = Intent(this, SqlSecurityCredentialActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivityForRefresh(intent)
    }

    override fun onBindView(view: View, item: JsonObject) {
        val name = item["name"].asString
        view.findViewById<TextView>(R.id.textView).text = name
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.sql_role_system)
        view.setOnClickListener { openCredential(item) }
    }
    /**
     * The match ignores case and looks for a substring, so "ACK" matches "Backup". An empty search
     * matches every row.
     */
    override fun searchFilter(t: JsonObject, searchText: String) = t["name"].asString.lowercase().contains(searchText.lowercase())
}
