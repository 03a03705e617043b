/*
 * Creates or edits a MySQL user account and turns the on-screen edits into GRANT, REVOKE, CREATE,
 * RENAME, ALTER and DROP statements. onCreate reads the user row and the schema-privilege rows
 * from intent extras, then load fetches the database list off the main thread and fills the form
 * in new-user or existing-user mode. Global and per-schema privileges are edited in working lists
 * kept beside untouched snapshots, and the privilege editor screen sends back grant and revoke
 * lists that are applied to the working lists. Save runs a fixed chain: create or rename the user,
 * then saveGlobalPrivs, then saveDBPrivileges, each step starting the next one on the main thread.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.SelectStringListDialog

class MySqlUserActivity : BaseActivity() {
    /**
     * Row of the user being edited, keyed by column name ("User", "Host", "plugin" and the global
     * privilege columns); null means the screen creates a new user.
     */
    var user: HashMap<String, String>? = null
    /**
     * One row per user and schema pair, with "User", "Host", "Db" and the schema privilege
     * columns; only rows that match the edited user are used.
     */
    private var dbPrivs: List<HashMap<String, String>> = emptyList()
    /**
     * Every database name returned by SHOW DATABASES; addSchemaPrivilege offers the ones not yet
     * in userDbPrivs.
     */
    private val dbs: MutableList<String> = ArrayList()
    private lateinit var userDbAdapter: UserSchemasAdapter
    private var globalPrivs: MutableList<String> = ArrayList()
    /**
     * Snapshot taken when the user is loaded; saveGlobalPrivs diffs globalPrivs against it, so it
     * must not share a list with globalPrivs.
     */
    private var globalPrivsOriginal: MutableList<String> = ArrayList()
    /**
     * Working privileges per schema; its keys are exactly the rows shown by the adapter, and
     * removing a key means REVOKE ALL on save.
     */
    private val userDbPrivs = HashMap<String, MutableList<String>>()
    /**
     * Schema privileges as loaded, used by saveDBPrivileges to tell new, changed and removed
     * schemas apart.
     */
    private val userDbPrivsOriginal = HashMap<String, List<String>>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mysql_user)
        // Both extras are cast without checks, so callers must pass an array of string maps for
        // "dbPrivs" and a string map for "user".
        val dbPrivsExtra = intent.getSerializableExtra("dbPrivs")
        if (dbPrivsExtra != null) {
            dbPrivs = (dbPrivsExtra as Array<HashMap<String, String>>).toList()
        }
        val userExtra = intent.getSerializableExtra("user")
        if (userExtra != null) {
            user = userExtra as HashMap<String, String>
        }

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        userDbAdapter = UserSchemasAdapter()
        recyclerView.setAdapter(userDbAdapter)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Called after the adapter exists, because the load path ends in updateDBAdapter.
        load()
    }

    private fun load() {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Loading...")
            try {
                // Reads column 1 of each row; names are appended, so dbs grows by the full list on
                // every call.
                val resultSet = MySqlSession.instance.executeQuery("SHOW DATABASES")
                while (resultSet.next()) {
                    val db = resultSet.getString(1)
                    dbs.add(db)
                }
                // Widgets may only be touched on the main thread, so the form is filled after
                // switching dispatcher.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    if (user == null) {
                        updateUIToNewUser()
                    } else {
                        updateDataAndUIToUser(user!!)
                    }
                }
            } catch (e: Exception) {
                // Any failure, including a lost connection, closes the screen after showing the
                // exception text.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessageAndFinish("Error: $e")
                }
            }
        }
    }

    private fun updateSchemaPrivsUI() {
        updateDBAdapter()
    }

    /**
     * Passwords are not edited here (Reset Password does that), so the password fields are hidden
     * and the spinner holds only the user's current plugin, shown by its label and disabled.
     */
    fun updateDataAndUIToUser(rowData: HashMap<String, String>) {
        findViewById<RelativeLayout>(R.id.passwordLayout).setVisibility(View.GONE)
        findViewById<RelativeLayout>(R.id.confirmLayout).setVisibility(View.GONE)
        addSpinnerItems(R.id.spinnerAuth, listOf(plugins.get(rowData.get("plugin"))).toTypedArray(), 0)
        val spinnerAuth = findViewById<Spinner>(R.id.spinnerAuth)
        spinnerAuth.isEnabled = false
        title = rowData.get("User")
        findViewById<TextView>(R.id.textName).setText(rowData.get("User"))
        findViewById<TextView>(R.id.textHost).setText(rowData.get("Host"))


        // A row counts only when both User and Host match, so the same name on another host is
        // ignored; rows with a null Db are skipped.
        for (privs in dbPrivs) {
            if (privs.get("User") == rowData.get("User") && privs.get("Host") == rowData.get("Host")) {
                val db = privs.get("Db")
                if (db != null) {
                    // getPrivsFromItem is called twice so the working and original maps hold
                    // separate lists; editing one leaves the other intact.
                    userDbPrivs[db] = getPrivsFromItem(privs)
                    userDbPrivsOriginal[db] = getPrivsFromItem(privs)
                }
            }
        }
        updateSchemaPrivsUI()
        // Same reason for two calls: globalPrivs is mutated by updateGlobalPrivs while
        // globalPrivsOriginal stays as loaded.
        globalPrivs = getPrivsFromGlobalItem(rowData)
        globalPrivsOriginal = getPrivsFromGlobalItem(rowData)
        updateGlobalPrivsUI()
    }

    /**
     * DB_PRIV_COLUMN and DB_PRIV_NAMES are matched by index, so the names array must be at least
     * as long. A column whose value is exactly "Y" adds the name at the same index; "N", missing
     * or null values add nothing.
     */
    private fun getPrivsFromItem(item: HashMap<String, String>): MutableList<String> {
        val privList: MutableList<String> = ArrayList()
        for (i in SqlSession.DB_PRIV_COLUMN.indices) {
            if (item.get(SqlSession.DB_PRIV_COLUMN[i]) == "Y") {
                privList.add(SqlSession.DB_PRIV_NAMES[i])
            }
        }
        return privList
    }

    /**
     * Same index pairing as getPrivsFromItem, over the global privilege columns and names of the
     * user row.
     */
    private fun getPrivsFromGlobalItem(item: HashMap<String, String>): MutableList<String> {
        val privList: MutableList<String> = ArrayList()
        for (i in SqlSession.GLOBAL_PRIV_COLUMN.indices) {
            if (item.get(SqlSession.GLOBAL_PRIV_COLUMN[i]) == "Y") {
                privList.add(SqlSession.GLOBAL_PRIV_NAMES[i])
            }
        }
        return privList
    }

    /**
     * Host defaults to "%", and the password and confirm fields are shown so save can build CREATE
     * USER.
     */
    fun updateUIToNewUser() {
        findViewById<LinearLayout>(R.id.layoutSQLServerAuthentication).visibility = View.VISIBLE
        title = "New User"
        findViewById<TextView>(R.id.textHost).text = "%"
        // HashMap gives no fixed order for values, so the "Standard" entry is found by indexOf on
        // the same list that fills the spinner.
        addSpinnerItems(R.id.spinnerAuth, plugins.values.toList().toTypedArray(), plugins.values.toList().indexOf("Standard"))
        val passwordLayout = findViewById<RelativeLayout>(R.id.passwordLayout)
        passwordLayout.visibility = View.VISIBLE
        val confirmLayout = findViewById<RelativeLayout>(R.id.confirmLayout)
        confirmLayout.visibility = View.VISIBLE
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))
        userDbAdapter = UserSchemasAdapter()
        recyclerView.setAdapter(userDbAdapter)
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        updateDBAdapter()
    }

    /**
     * dbNames is a copy of the keys taken now, so every change to userDbPrivs must call this again
     * to keep rows and map in sync.
     */
    private fun updateDBAdapter() {
        userDbAdapter.dbNames = userDbPrivs.keys.toList()
        userDbAdapter.notifyDataSetChanged()
    }

    inner class UserSchemasAdapter : RecyclerView.Adapter<UserSchemasAdapter.ViewHolder>() {
        var dbNames: List<String> = ArrayList()
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.row_two_lines, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val listItem = dbNames[position]
            holder.mainText.setText(listItem)
            // Relies on every shown name being a key in userDbPrivs, which updateDBAdapter ensures
            // by rebuilding dbNames from the keys.
            val privs: List<String> = userDbPrivs[listItem]!!
            // Example: a list holding SELECT and INSERT shows "SELECT, INSERT"; an empty list
            // shows "None".
            holder.secondaryText.setText(if (privs.size > 0) privs.joinToString(", ") else "None")
            holder.image.setImageResource(R.drawable.fileexplorer_deleteaction)
            holder.image.setOnClickListener {
                // Only the in-memory entry is removed here; the server sees REVOKE ALL on save,
                // and only if the schema was in userDbPrivsOriginal.
                confirm("Are you sure you want to revoke all $listItem privileges from user?") {
                    removeSchemaPrivileges(listItem)
                }
            }
            // Both text lines open the editor, while the image only handles removal.
            holder.mainText.setOnClickListener { editSchemaPrivileges(listItem) }
            holder.secondaryText.setOnClickListener { editSchemaPrivileges(listItem) }
        }

        override fun getItemCount(): Int {
            return dbNames.size
        }

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            val mainText: TextView
            val secondaryText: TextView
            val image: ImageView

            init {
                mainText = v.findViewById<TextView>(R.id.textView)
                secondaryText = v.findViewById<TextView>(R.id.textView2)
                image = v.findViewById<ImageView>(R.id.imageView)
            }
        }

        private fun removeSchemaPrivileges(dbName: String) {
            userDbPrivs.remove(dbName)
            updateDBAdapter()
        }

    }

    /**
     * Works only for a name already in userDbPrivs; the editor gets the current list and returns
     * changes, not a full list.
     */
    private fun editSchemaPrivileges(dbName: String) {
        val intent = Intent(this, MySqlUserPrivsEditor::class.java)
        intent.putExtra("privs", userDbPrivs[dbName]!!.toTypedArray())
        intent.putExtra("dbName", dbName)
        // A result code of 200 means changes were accepted; any other code leaves the working list
        // as it was.
        launchActivity(intent) { resultCode, data ->
            if (resultCode == 200) {
                // The schema editor answers with the same "GlobalGrants" and "GlobalRevokes" keys
                // used for global privileges.
                val grants = (data!!.getStringArrayExtra("GlobalGrants") as Array<String>).toList()
                val revokes = (data.getStringArrayExtra("GlobalRevokes") as Array<String>).toList()
                // The schema name comes back from the editor's result, and it must still be a key
                // in userDbPrivs, or the updateSchemaPrivs lookup fails.
                updateSchemaPrivs(data.getStringExtra("dbName")!!, grants, revokes)
            }
        }
    }

    companion object {
        /**
         * Maps the plugin name stored in the user row to the label shown in the spinner; save maps
         * a label back to its key.
         */
        private val plugins = hashMapOf(
            "sha256_password" to "SHA256 Password",
            "mysql_native_password" to "Standard",
            "caching_sha2_password" to "caching_sha2_password",
        )
    }

    /**
     * Changes only the in-memory list; nothing reaches the server until save diffs it against the
     * original.
     */
    private fun updateSchemaPrivs(dbName: String, grants: List<String>, revokes: List<String>) {

        // Revokes go first, then grants; remove drops one matching entry, and add appends even if
        // the name is already present.
        for (toRevoke in revokes) {
            userDbPrivs[dbName]!!.remove(toRevoke)
        }
        for (toGrant in grants) {
            userDbPrivs[dbName]!!.add(toGrant)
        }

        updateSchemaPrivsUI()
    }

    /**
     * Same revoke-then-grant order as updateSchemaPrivs, applied to globalPrivs.
     */
    private fun updateGlobalPrivs(grants: List<String>, revokes: List<String>) {
        for (toRevoke in revokes) {
            globalPrivs.remove(toRevoke)
        }
        for (toGrant in grants) {
            globalPrivs.add(toGrant)
        }
        updateGlobalPrivsUI()
    }

    private fun updateGlobalPrivsUI() {
        // The button caption is the summary, e.g. SELECT and PROCESS give "SELECT,PROCESS", and an
        // empty list gives "None".
        findViewById<Button>(R.id.buttonGlobalPrivileges).setText(if (globalPrivs.size == 0) "None" else globalPrivs.joinToString(","))
    }

    /**
     * Offers only listed databases that are not yet keys of userDbPrivs, so each schema appears at
     * most once.
     */
    fun addSchemaPrivilege(view: View) {
        val availableDBs: MutableList<String> = ArrayList()
        for (db in dbs) {
            if (!(db in userDbPrivs.keys)) {
                availableDBs.add(db)
            }
        }

        SelectStringListDialog("Select Schema", availableDBs) { item ->
            userDbPrivs[item] = ArrayList()
            updateDBAdapter()
        }.show(supportFragmentManager, "choose")
    }

    private fun save() {
        showStatus("Loading...")
        // Name and host come from the edited fields, e.g. bob and % give 'bob'@'%'; this string is
        // reused by every later step of the chain.
        val globalUser = quoteLiteral(findViewById<EditText>(R.id.textName).text.toString()) + "@" + quoteLiteral(findViewById<EditText>(R.id.textHost).text.toString())

        // create or rename the user, then update its global privs and db privs

        // we are creating a user
        if (user == null) {
            val pass = findViewById<EditText>(R.id.textPass).text.toString()
            val confirm = findViewById<EditText>(R.id.textConfirmPass).text.toString()
            // On a mismatch nothing is sent and the rest of the save chain does not run.
            if (pass == confirm) {
                val plugin = findViewById<Spinner>(R.id.spinnerAuth).selectedItem.toString()
                // Used when the selected label matches no value in plugins; otherwise the loop
                // maps the label back, e.g. "Standard" to mysql_native_password.
                var pl = "mysql_native_password"
                for (pKey in plugins.keys) {
                    if (plugins[pKey] == plugin) {
                        pl = pKey
                    }
                }
                val query = ("CREATE USER " + globalUser
                        + " IDENTIFIED WITH " + pl
                        + " BY " + quoteLiteral(pass))

                // The chain continues only when CREATE USER succeeded; on failure execute has
                // already shown the error and closed the screen.
                CoroutineScope(Dispatchers.IO).launch {
                    if (execute(query)) {
                        withContext(Dispatchers.Main) {
                            saveGlobalPrivs(globalUser)
                        }
                    }
                }

            } else {
                showMessage("Error: Password and Confirm password do not match")
            }
        } else {
            // we are editing a user; rename it if the name or host changed
            val oldPlusHost = quoteLiteral(user!!["User"]) + "@" + quoteLiteral(user!!["Host"])
            // Compares the quoted forms, so any change to the name or host field leads to RENAME
            // USER before privileges are saved.
            if (oldPlusHost != globalUser) {
                val query = """RENAME USER $oldPlusHost TO $globalUser"""
                Log.d("SQLDebug", query)
                CoroutineScope(Dispatchers.IO).launch {
                    if (execute(query)) {
                        withContext(Dispatchers.Main) {
                            saveGlobalPrivs(globalUser)
                        }
                    }
                }
            } else {
                // No rename is needed, so privileges are saved straight away under the current
                // name and host.
                saveGlobalPrivs(globalUser)
            }
        }
    }

    /**
     * Grants are new minus old and revokes are old minus new, and a null old list grants
     * everything new. The result is empty when nothing differs. Example: old [SELECT, INSERT] and
     * new [SELECT, UPDATE] on db give ["GRANT UPDATE ON db.* TO u", "REVOKE INSERT ON db.* FROM u"].
     */
    private fun getPrivAlterQueryGlobal(globalUsername: String, dbName: String, oldPrivs: List<String>?, newPrivs: List<String>): List<String> {
        val grants: MutableList<String> = ArrayList()
        val revokes: MutableList<String> = ArrayList()
        if (oldPrivs == null) {
            grants.addAll(newPrivs)
        } else {
            for (newPriv in newPrivs) {
                if (!oldPrivs.contains(newPriv)) {
                    grants.add(newPriv)
                }
            }
            for (oldPriv in oldPrivs) {
                if (!newPrivs.contains(oldPriv)) {
                    revokes.add(oldPriv)
                }
            }
        }
        // GRANT and REVOKE are separate statements, since one execute runs only one statement.
        val result = mutableListOf<String>()
        if (grants.size > 0) {
            result += "GRANT " + grants.joinToString(",") + " ON " + dbName + ".* TO " + globalUsername
        }
        if (revokes.size > 0) {
            result += "REVOKE " + revokes.joinToString(",") + " ON " + dbName + ".* FROM " + globalUsername
        }
        return result
    }

    /**
     * Same diff as getPrivAlterQueryGlobal, but the schema name is wrapped by quoteIdentifier,
     * e.g. my db becomes `my db`.* in the statement; the global variant leaves "*" bare to produce
     * *.*.
     */
    private fun getPrivAlterQuery(globalUsername: String, dbName: String, oldPrivs: List<String>?, newPrivs: List<String>): List<String> {
        val grants: MutableList<String> = ArrayList()
        val revokes: MutableList<String> = ArrayList()
        if (oldPrivs == null) {
            grants.addAll(newPrivs)
        } else {
            for (newPriv in newPrivs) {
                if (!oldPrivs.contains(newPriv)) {
                    grants.add(newPriv)
                }
            }
            for (oldPriv in oldPrivs) {
                if (!newPrivs.contains(oldPriv)) {
                    revokes.add(oldPriv)
                }
            }
        }
        // GRANT and REVOKE are separate statements, since one execute runs only one statement.
        val result = mutableListOf<String>()
        if (grants.size > 0) {
            result += "GRANT " + grants.joinToString(",") + " ON " + quoteIdentifier(dbName) + ".* TO " + globalUsername
        }
        if (revokes.size > 0) {
            result += "REVOKE " + revokes.joinToString(",") + " ON " + quoteIdentifier(dbName) + ".* FROM " + globalUsername
        }
        return result
    }

    /**
     * Uses the user's stored name, host and plugin rather than the edited fields, so the account
     * keeps its authentication plugin.
     */
    private fun resetPassword(newPassword: String) {
        showStatus("Reseting Password...")
        // ALTER USER 'username'@'localhost' IDENTIFIED WITH mysql_native_password BY 'New_Password'
        val localUserUserHost = quoteLiteral(user!!["User"]) + "@" + quoteLiteral(user!!["Host"])
        // The plugin value is inserted as is, while the password is quoted with quoteLiteral.
        val query = ("ALTER USER " + localUserUserHost
                + " IDENTIFIED WITH " + user!!["plugin"]
                + " BY " + quoteLiteral(newPassword) + ";"

                )
        CoroutineScope(Dispatchers.IO).launch {
            if (execute(query)) {
                hideStatus()
                showMessage("Password has been reset")
            }

        }
    }

    /**
     * Delete and Reset Password make sense only for an existing account, so they are added only
     * when user is set.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val item = menu.add(0, 0, 0, "Save")
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        if (user != null) {
            val delete = menu.add(0, 1, 1, "Delete")
            delete.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            val reset = menu.add(0, 2, 2, "Reset Password")
            reset.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Items are matched by title text, so a title changed in onCreateOptionsMenu must be changed
     * here too.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.title == "Save") {
            save()
        } else if (item.title == "Delete") {
            confirm("Are you sure you want to delete this user?") {
                delete()
            }
        } else if (item.title == "Reset Password") {
            // An empty entry is refused before any statement is built.
            inputDialog("New Password", "Password") { password ->
                if (password != "") {
                    resetPassword(password)
                } else {
                    showMessage("Password must not be empty")
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Second step of the save chain; statements run one by one and their results are not checked,
     * so later ones still run after a failure.
     */
    fun saveGlobalPrivs(globalUserName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // "*" as the schema gives statements on *.*, the global scope.
            val queries = getPrivAlterQueryGlobal(globalUserName, "*", globalPrivsOriginal, globalPrivs)
            Log.d("SQLDebug", queries.toString())
            for (query in queries) {
                execute(query)
            }
            withContext(Dispatchers.Main) {
                saveDBPrivileges(globalUserName)
            }
        }
    }

    /**
     * Last step of the save chain: schemas still present are diffed, and schemas dropped from the
     * working map get REVOKE ALL.
     */
    fun saveDBPrivileges(globalUserName: String) {
        CoroutineScope(Dispatchers.IO).launch {
            // go though original and compare. if not in new then revoke all else its alter
            for (key in userDbPrivs.keys.toList()) {
                // Null for a schema added in this session, which makes getPrivAlterQuery grant the
                // whole new list.
                val originPriv = userDbPrivsOriginal[key]
                for (alterQuery in getPrivAlterQuery(globalUserName, key, originPriv, userDbPrivs[key]!!)) {
                    execute(alterQuery)
                }
            }
            // everything that was new has it's own alter now
            val revokeAll: MutableList<String> = ArrayList()
            // Example: original keys shop and logs with working keys shop and test gives REVOKE
            // ALL on `logs` only; test was handled above.
            for (oldPrivs in userDbPrivsOriginal.keys) {
                if (!(oldPrivs in userDbPrivs.keys)) {
                    revokeAll.add(oldPrivs)
                }
            }
            for (db in revokeAll) {
                val query = "REVOKE ALL ON ${quoteIdentifier(db)}.* FROM $globalUserName;"
                execute(query)
            }

            // Marks the result for the list screen to refresh, then closes this screen.
            withContext(Dispatchers.Main) {
                setResult(ItemListActivity.REFRESH_CODE)
                hideStatus()
                showMessageAndFinish("Saved")
            }
        }
    }

    /**
     * Wraps a value in single quotes, doubling backslashes and quotes, e.g. O'Brien becomes
     * 'O''Brien'; a null value becomes 'null' through toString.
     */
    private fun quoteLiteral(value: String?): String {
        return "'" + value.toString().replace("\\", "\\\\").replace("'", "''") + "'"
    }

    /**
     * Wraps a name in backticks and doubles any backtick inside, e.g. a`b becomes `a``b`.
     */
    private fun quoteIdentifier(name: String): String {
        return "`" + name.replace("`", "``") + "`"
    }

    /**
     * Returns false on any exception after logging it, showing it and closing the screen; callers
     * that chain on the result stop there.
     */
    private suspend fun execute(query: String): Boolean {
        try {
            MySqlSession.instance.execute(query)
        } catch (e: Exception) {
            Log.d("SQLDebug", "Error: $e")
            showMessageAndFinish("Save incomplete, Error: $e")
            return false
        }
        return true
    }

    /**
     * Drops the account by its stored name and host, not by the edited fields.
     */
    private fun delete() {
        showStatus("Deleting...")
        val globalUser = quoteLiteral(user!!["User"]) + "@" + quoteLiteral(user!!["Host"])
        val query = """DROP USER $globalUser;"""
        CoroutineScope(Dispatchers.IO).launch {
            if (execute(query)) {
                hideStatus()
                showMessageAndFinish("Deleted user")
            }
        }
    }

    /**
     * Sends the current global list to the editor without a "dbName" extra; the returned changes
     * stay in memory until Save.
     */
    fun openGlobalPrivileges(view: View) {
        val intent = Intent(this, MySqlUserPrivsEditor::class.java)
        intent.putExtra("privs", globalPrivs.toTypedArray())
        launchActivity(intent) { resultCode, data ->
            if (resultCode == 200) {
                val grants = (data!!.getStringArrayExtra("GlobalGrants") as Array<String>).toList()
                val revokes = (data.getStringArrayExtra("GlobalRevokes") as Array<String>).toList()
                updateGlobalPrivs(grants, revokes)
            }
        }
    }
}
