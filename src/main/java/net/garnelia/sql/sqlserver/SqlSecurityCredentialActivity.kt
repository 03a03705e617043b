/*
 * Creates, edits or drops a SQL Server credential by building a CREATE, ALTER or DROP CREDENTIAL
 * statement and running it with Invoke-Sqlcmd through the WindowsAPI connection passed in the
 * intent. onCreate reads the serialized intent data. When a credentialObject JSON string is
 * present, the screen switches to edit mode: it fills and locks the name, fills the identity and
 * offers a Delete menu item. Save and Delete run the command on Dispatchers.IO, then switch to the
 * main thread to hide the status, set REFRESH_CODE as the result and finish.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlSecurityCredentialActivity: BaseActivity() {
    private lateinit var intentData: IntentDataModel
    /**
     * Null means a new credential; non-null makes save use ALTER, makes the password optional and
     * adds the Delete item.
     */
    private var credential: JsonObject? = null
    private lateinit var windowsAPI: WindowsAPI

    // various views
    private lateinit var textName: TextView
    private lateinit var textIdentity: TextView
    private lateinit var password: TextView
    private lateinit var passwordConfirm: TextView
    /**
     * Any nonzero value makes menu actions show a loading message instead of running.
     */
    private var numLoading = 0

    private fun save() {
        if (textName.text.toString() == "") {
            showMessage("You must enter a name!"); return
        }
        if (textIdentity.text.toString() == "") {
            showMessage("You must enter an identity!"); return
        }
        // A new credential must have a password because the CREATE statement always sends SECRET.
        if (credential == null) {
            if (password.text.toString() == "") {
                showMessage("You must enter a password!"); return
            }
            if (password.text.toString() != passwordConfirm.text.toString()) {
                showMessage("Confirm password does not match"); return
            }
        }
        else {
            // an empty password keeps the existing secret when editing
            if (password.text.toString() == "") {}
            else if (password.text.toString() != passwordConfirm.text.toString()) {
                showMessage("Confirm password does not match"); return
            }
        }

        // Every user value is escaped before it is placed in the statement: the name as an SQL
        // identifier, the identity and password as SQL string literals.
        var query = "CREATE CREDENTIAL ${WindowsAPI.escapeSQLName(textName.text.toString())} " +
        "WITH IDENTITY = ${WindowsAPI.escapeSQLString(textIdentity.text.toString())} ," +
        " SECRET = ${WindowsAPI.escapeSQLString(password.text.toString())}"

        // In edit mode the CREATE text is replaced, and SECRET is appended only when a new
        // password was typed, so an empty field leaves the stored secret unchanged.
        if (credential != null) {
            query = "ALTER CREDENTIAL ${WindowsAPI.escapeSQLName(textName.text.toString())} " +
            "WITH IDENTITY = ${WindowsAPI.escapeSQLString(textIdentity.text.toString())}"
            if (password.text.toString() != "") {
                query += " , SECRET = ${WindowsAPI.escapeSQLString(password.text.toString())}"
            }
        }

        showStatus("Saving")
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The finished SQL text is escaped again as a single PowerShell argument, and the
                // intent's "name" entry is used as the server instance.
                windowsAPI.sendPowershellCommand(
                    "Invoke-Sqlcmd " +
                    "-serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} " +
                    "-OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}"
                )

                withContext(Dispatchers.Main) {
                    hideStatus()
                    // REFRESH_CODE signals the calling list to reload its items.
                    setResult(ItemListActivity.REFRESH_CODE)
                    showMessageAndFinish("Saved!")
                }
            }
            catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error saving: $e")
                }
            }
        }
    }

    private fun delete() {
        showStatus("Deleting...")

        // Uses the name from the loaded credential, so this only works in edit mode, which is the
        // only mode that shows Delete.
        val query = "DROP CREDENTIAL ${WindowsAPI.escapeSQLName(credential!!.get("name").asString)}"

        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand(
                    "Invoke-Sqlcmd " +
                    "-serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} " +
                    "-OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}"
                )

                withContext(Dispatchers.Main) {
                    hideStatus()
                    setResult(ItemListActivity.REFRESH_CODE)
                    showMessageAndFinish("Deleted!")
                }
            }
            catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error deleting: $e")
                }
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // The ids 1 and 3 are not used when an item is selected; onOptionsItemSelected matches on
        // the titles, so renaming "Save" or "Delete" here breaks those actions.
        menu.add(Menu.NONE, 1, 1, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        if (credential != null) {
            menu.add(Menu.NONE, 3, 3, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (numLoading != 0) { showMessage("Info is still loading...") }
        else {
            when (item.getTitle()) {
                "Save" -> save()
                "Delete" -> {
                    // The drop runs only after the user accepts the confirmation.
                    confirm("Are you sure you want to delete this credential?", { delete() })
                }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    private fun initViews() {
        textName = findViewById(R.id.textName)
        textIdentity = findViewById(R.id.textIdentity)
        password = findViewById(R.id.textPass)
        passwordConfirm = findViewById(R.id.textConfirmPass)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_edit_credential)

        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI

        initViews()

        var title = "New Credential"

        if (intentData.get("credentialObject") != null) {
            credential = JsonParser.parseString(intentData.get("credentialObject") as String).asJsonObject
            textName.setText(credential!!.get("name").asString)
            // The name is locked because ALTER finds the credential by this name, so changing it
            // would target a different credential.
            textName.isEnabled = false
            textIdentity.setText(credential!!.get("credential_identity").asString)
            title = credential!!.get("name").asString
        }

        setTitle(title)

        // Rebuilds the menu so that Delete appears now that credential may have been set.
        invalidateOptionsMenu()
    }
}
