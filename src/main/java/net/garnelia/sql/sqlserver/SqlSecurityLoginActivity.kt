/*
 * Edits an existing SQL Server login, or creates a new one, by building T-SQL and sending it as
 * PowerShell commands through WindowsAPI to the server instance named in the intent data. onCreate
 * parses the optional user JSON, fills the form with loadUser or loadNewUser, and then attaches
 * the change listeners in setUpEffects. Databases, languages and roles are fetched on
 * Dispatchers.IO, and the results are handed back on the main thread. numLoading is raised as each
 * fetch starts, and while it is nonzero the menu actions and the roles editor refuse to run. Save
 * builds either an ALTER LOGIN or a CREATE LOGIN statement from the form, and Rename and Delete
 * act on the login loaded from user.
 */
package net.garnelia.sql.sqlserver

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlSecurityLoginActivity : BaseActivity() {
    /**
     * Serializable map from the launching screen: "windowsAPI" holds the connection, "name" holds
     * the server instance and "userObject" holds the optional login JSON; openRolesEditorActivity
     * also writes into it before passing it on.
     */
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    private var sqlLogin: Boolean = false //use this to determine whether or not to act like a sqllogin
    /**
     * Count of background loads started by loadLanguages, loadRoles and loadDatabases;
     * onOptionsItemSelected and openRolesEditorActivity do nothing but show a message while it is
     * not zero.
     */
    var numLoading: Int = 0

    private lateinit var loginName: EditText
    private lateinit var loginType: Spinner
    private lateinit var permissionToConnectDB: CheckBox
    private lateinit var loginEnabled: CheckBox

    private lateinit var sqlAuthLayout: LinearLayout
    private lateinit var password: EditText
    private lateinit var enforcePassPolicy: CheckBox
    private lateinit var enforcePassExpiration: CheckBox
    private lateinit var mustChangePass: CheckBox
    private lateinit var unlockSwitch: CheckBox

    internal lateinit var defaultDB: Spinner
    internal lateinit var defaultLanguage: Spinner
    internal lateinit var serverRoles: TextView

    /**
     * Parsed JSON of the login being edited, or null when a new login is being created; most
     * branches in this class test it to choose between edit and create behaviour.
     */
    internal var user: JsonObject? = null

    /**
     * Read by position in getSelectedLanguageName, so it must hold one entry per row of
     * defaultLanguage, in the same order.
     */
    var languageNames: MutableList<String> = ArrayList<String>()

    private fun initViewVariables() {
        loginName = findViewById(R.id.textName)
        loginType = findViewById(R.id.spinnerType)
        permissionToConnectDB = findViewById(R.id.checkPermission)
        loginEnabled = findViewById(R.id.checkLoginEnabled)

        sqlAuthLayout = findViewById(R.id.layoutSQLServerAuthentication)
        enforcePassPolicy = findViewById(R.id.checkEnforcePolicy)
        enforcePassExpiration = findViewById(R.id.checkEnforceExpiration)
        mustChangePass = findViewById(R.id.checkMustChangePassword)
        unlockSwitch = findViewById(R.id.checkUnlockAccount)

        defaultDB = findViewById(R.id.spinnerDB)
        defaultLanguage = findViewById(R.id.spinnerLanguage)
        serverRoles = findViewById(R.id.textRoles)
        password = findViewById(R.id.textPass)
    }

    /**
     * The login type spinner starts on Windows Authentication with the SQL password section
     * hidden, which matches sqlLogin's initial false.
     */
    private fun loadNewUser() {
        setSpinnerItemsAndSelected(loginType, "Windows Authentication", listOf("Windows Authentication", "SQL Server Authentication"))
        sqlAuthLayout.setVisibility(View.GONE)

        loadDatabases()
        loadLanguages()
        loadRoles()

        // The sqlLogin guards make each switch act only on a real change, so the selection event
        // Android fires when the spinner first shows Windows Authentication leaves the form alone.
        loginType.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val selectedItem = loginType.selectedItem.toString()
                if (selectedItem == "SQL Server Authentication" && !sqlLogin) {
                    sqlLogin = true
                    sqlAuthLayout.visibility = View.VISIBLE
                } else if (selectedItem == "Windows Authentication" && sqlLogin) {
                    sqlLogin = false
                    sqlAuthLayout.visibility = View.GONE
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
            }
        })

        // addLogin never sends connect or enable clauses, so for a new login these boxes are shown
        // checked and locked rather than left editable.
        permissionToConnectDB.setChecked(true)
        permissionToConnectDB.setEnabled(false)
        loginEnabled.setChecked(true)
        loginEnabled.setEnabled(false)
    }

    /**
     * Called only after user has been parsed in onCreate; each field is read from the login JSON,
     * and missing optional flags count as false.
     */
    private fun loadUser() {
        val user = this.user!!
        Log.d("SQLDebug", user.toString())
        loginName.setText(user["Name"]?.asString)
        loginName.setEnabled(false)
        // LoginType is an enum, so its name is in ToString.
        val loginTypeStr = user["LoginType"]?.asJsonObject?.get("ToString")?.asString
        if (loginTypeStr == "SqlLogin") {
            setSpinnerToDisabledItem(loginType, "SQL Server Authentication")
            sqlLogin = true
        } else if (loginTypeStr == "WindowsUser") {
            setSpinnerToDisabledItem(loginType, "Windows Authentication")
        } else {
            setSpinnerToDisabledItem(loginType, loginTypeStr ?: "")
        }

        if (sqlLogin) {
            sqlAuthLayout.visibility = View.VISIBLE
            enforcePassPolicy.setChecked(user["PasswordPolicyEnforced"]?.asBoolean ?: false)
            enforcePassExpiration.setChecked(user["PasswordExpirationEnabled"]?.asBoolean ?: false)
            mustChangePass.setChecked(user["MustChangePassword"]?.asBoolean ?: false)
            mustChangePass.setEnabled(false)

            // A locked login shows Unlock checked but disabled; the password watcher enables it
            // once a password is typed, since addSqlLoginParams sends UNLOCK only together with a
            // new password.
            val isLockedElement = user["IsLocked"]
            if (isLockedElement != null && isLockedElement.asBoolean) {
                unlockSwitch.setEnabled(false)
                unlockSwitch.setChecked(true)
            }
        } else {
            sqlAuthLayout.visibility = View.GONE
        }

        loadDatabases()
        loadLanguages()
        loadRoles()

        // Both boxes show the inverted server flags: Permission is checked when DenyWindowsLogin
        // is false, and Enabled is checked when IsDisabled is missing or false.
        permissionToConnectDB.setChecked(!user["DenyWindowsLogin"].asBoolean)
        loginEnabled.setChecked(user["IsDisabled"] == null || !user["IsDisabled"].asBoolean)
    }

    /**
     * Listeners are attached after loadUser or loadNewUser has run, so the setChecked calls made
     * while filling the form do not cascade through these handlers.
     */
    private fun setUpEffects() {
        enforcePassPolicy.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, _ ->
            //if enforce policy is enabled, enforce expiration and must change must be enabled as well
            switchPasswordPolicyValueChanged()
        })

        // switchPasswordPolicyValueChanged calls setChecked on this box, and CompoundButton fires
        // this listener whenever the state really changes, so a policy toggle can end up here as
        // well.
        enforcePassExpiration.setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener { _, _ ->
            switchPasswordExpirationValueChanged()
        })

        // For an existing login, MUST_CHANGE and UNLOCK are sent only with a new password, so
        // these controls are enabled only while the password field is not empty.
        password.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(editable: Editable?) {
                if (user != null) {
                    val passwordEmpty = editable.toString() == ""
                    if (passwordEmpty) {
                        mustChangePass.setEnabled(false)
                        if (user!![("IsLocked")] != null && user!!["IsLocked"].asBoolean) {
                            unlockSwitch.setEnabled(false)
                        }
                    } else {
                        mustChangePass.setEnabled(true)
                        if (user!![("IsLocked")] != null && user!!["IsLocked"].asBoolean) {
                            unlockSwitch.setEnabled(true)
                        }
                    }
                }
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }
        })

        serverRoles.setOnClickListener { openRolesEditorActivity() }

        val rolesLabel = findViewById<TextView>(R.id.labelRoles)
        rolesLabel.setOnClickListener { openRolesEditorActivity() }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sql_edit_login)

        // The cast and both lookups assume the launching screen always supplies intentData holding
        // a WindowsAPI.
        intentData = getIntent().getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData["windowsAPI"] as WindowsAPI

        initViewVariables()

        if (intentData["userObject"] != null) {
            val userStr = intentData["userObject"] as String
            user = JsonParser.parseString(userStr).asJsonObject
            loadUser()
        } else {
            loadNewUser()
        }

        setUpEffects()
        // The menu is rebuilt after user is known, so onCreateOptionsMenu can add Rename and
        // Delete only for existing logins.
        invalidateOptionsMenu()
    }

    /**
     * Copies the policy state into expiration and must-change; checking expiration may then run
     * switchPasswordExpirationValueChanged, which can clear must-change again for an existing
     * login with an empty password.
     */
    private fun switchPasswordPolicyValueChanged() {
        enforcePassExpiration.setChecked(enforcePassPolicy.isChecked)
        enforcePassExpiration.setEnabled(enforcePassPolicy.isChecked)
        mustChangePass.setChecked(enforcePassPolicy.isChecked)
        mustChangePass.setEnabled(enforcePassPolicy.isChecked)
    }

    /**
     * For an existing login with no new password, must-change is forced off; otherwise it follows
     * the expiration box.
     */
    private fun switchPasswordExpirationValueChanged() {
        if (user != null) {
            if (password.text.toString() == "") {
                mustChangePass.setChecked(false)
                mustChangePass.setEnabled(false)
                return
            }
        }
        mustChangePass.setChecked(enforcePassExpiration.isChecked)
        mustChangePass.setEnabled(enforcePassExpiration.isChecked)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, 1, 1, "Save").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)

        if (user != null) {
            menu.add(Menu.NONE, 2, 2, "Rename").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
            menu.add(Menu.NONE, 3, 3, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }

        return super.onCreateOptionsMenu(menu)
    }

    /**
     * Items are matched by title, so these strings must stay the same as the ones in
     * onCreateOptionsMenu.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (numLoading != 0) {
            showMessage("Info is still loading...")
        } else {
            val itemTitle = item.title

            if (itemTitle == "Save") {
                if (user != null) {
                    saveLogin()
                } else {
                    addLogin()
                }
            } else if (itemTitle == "Rename") {
                inputDialog("Rename:", user!!["Name"].asString) { newName ->
                    if (newName != null && newName != "") {
                        rename(newName)
                    }
                }
            } else if (itemTitle == "Delete") {
                confirm("Are you sure you want to delete this login?") { delete() }
            }
        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses the name field as the current name; for an existing login loadUser disables that field,
     * so it still holds the name from user.
     */
    private fun rename(newName: String) {
        showStatus("Renaming...")
        // Produces ALTER LOGIN <old> WITH NAME = <new>, with both names passed through
        // escapeSQLName, and the whole query is then escaped again as a PowerShell argument.
        val query = StringBuilder().append("ALTER LOGIN ").append(WindowsAPI.escapeSQLName(loginName.getText().toString())).append(" WITH NAME = ").append(WindowsAPI.escapeSQLName(newName)).toString()
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI!!.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))
                withContext(Dispatchers.Main) {
                    renameSucceeded()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    renameFailed(e)
                }
            }
        }
    }

    private fun delete() {
        showStatus("Deleting...")

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Uses the remove-sqllogin cmdlet with -Force instead of T-SQL, and takes the name
                // from the user JSON rather than from the form.
                windowsAPI!!.sendPowershellCommand("remove-sqllogin -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " -LoginName " + WindowsAPI.escapePSArg(user!!["Name"].asString) + " -Force")
                withContext(Dispatchers.Main) {
                    deleteSucceeded()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    deleteFailed(e)
                }
            }
        }
    }

    /**
     * Brackets the name only for Windows Authentication; for example, with that type selected, the
     * name DOMAIN\bob becomes [DOMAIN\bob], and with SQL Server Authentication it is returned
     * unchanged.
     */
    fun getEscapedLoginName(name: String): String {
        return if (loginType.getSelectedItem().toString() == "Windows Authentication") {
            "[$name]"
        } else {
            name
        }
    }

    fun getEscapedLoginName(): String {
        return getEscapedLoginName(loginName.getText().toString())
    }

    /**
     * Each optional statement is prepended, so the batch runs in this order: GRANT or DENY
     * CONNECT, then ENABLE or DISABLE, then the main ALTER LOGIN ... WITH clause.
     */
    private fun saveLogin() {
        val user = this.user!!

        if (sqlLogin) {
            // An empty password means the password is left unchanged, so it is checked against the
            // confirm field only when one was typed.
            if (password.getText().toString() != "" && !isNewPasswordValid()) {
                showMessage("Password and Confirm password do not match!")
                return
            }
        }

        val escapedUsername = WindowsAPI.escapeSQLName(loginName.getText().toString())
        var query = "ALTER LOGIN $escapedUsername"

        val loginEnabledObject = user["IsDisabled"]
        val loginEnabledBoolean = loginEnabledObject?.asBoolean ?: false
        // Sent only when the checkbox differs from the server state; for example, checked with
        // IsDisabled true gives "ALTER LOGIN n ENABLE; ALTER LOGIN n", and when the two agree
        // nothing is added.
        if (loginEnabled.isChecked() && loginEnabledBoolean) {
            query = StringBuilder().append("ALTER LOGIN ").append(escapedUsername).append(" ENABLE; ").append(query).toString()
        } else if (!loginEnabled.isChecked() && !loginEnabledBoolean) {
            query = StringBuilder().append("ALTER LOGIN ").append(escapedUsername).append(" DISABLE; ").append(query).toString()
        }

        val denyWindowsLogin = user["DenyWindowsLogin"]?.asBoolean ?: false
        // DenyWindowsLogin true with Permission checked gives "GRANT CONNECT SQL TO n; " at the
        // front of the query; unchecked with the flag false gives DENY; otherwise nothing is
        // added.
        if (permissionToConnectDB.isChecked() && denyWindowsLogin) {
            query = StringBuilder().append("GRANT CONNECT SQL TO ").append(escapedUsername).append("; ").append(query).toString()
        } else if (!permissionToConnectDB.isChecked() && !denyWindowsLogin) {
            query = StringBuilder().append("DENY CONNECT SQL TO ").append(escapedUsername).append("; ").append(query).toString()
        }

        query += " WITH"

        if (sqlLogin) {
            // addSqlLoginParams ends with a comma, and DEFAULT_DATABASE starts with a space, so
            // for a Windows login the text runs straight from "WITH" to " DEFAULT_DATABASE".
            query = addSqlLoginParams(query)
        }

        query = StringBuilder().append(query).append(" DEFAULT_DATABASE = ").append(WindowsAPI.escapeSQLName(defaultDB.getSelectedItem().toString())).toString()
        // Unlike addLogin, this clause is always added, and the language name is appended without
        // escaping.
        query = StringBuilder().append(query).append(", DEFAULT_LANGUAGE = ").append(getSelectedLanguageName()).toString()

        save(query)
    }

    /**
     * Looks up the language by the spinner's row index, not by the text shown in that row.
     */
    private fun getSelectedLanguageName(): String {
        val position = defaultLanguage.getSelectedItemPosition()
        val name = languageNames!![position]
        return name
    }

    /**
     * Checks the inputs before building the query: a name is required, and a SQL login also needs
     * a non-empty password that matches the confirm field.
     */
    private fun addLogin() {
        if (loginName.getText().toString() == "") {
            showMessage("You must enter a login name!")
            return
        }

        if (sqlLogin) {
            if (password.getText().toString() == "") {
                showMessage("You must enter a password!")
                return
            } else if (!isNewPasswordValid()) {
                showMessage("Password and confirm password do not match!")
                return
            }
        }

        Log.d("SQLDebug", "Adding Login...")

        var query = StringBuilder()
        // A Windows login becomes "CREATE LOGIN n FROM WINDOWS WITH DEFAULT_DATABASE = db"; a SQL
        // login gets its password and policy options after WITH.
        query.append("CREATE LOGIN ").append(WindowsAPI.escapeSQLName(loginName.getText().toString()))
        if (!sqlLogin) {
            query.append(" FROM WINDOWS")
        }
        query.append(" WITH")

        var queryStr = query.toString()
        if (sqlLogin) {
            queryStr = addSqlLoginParams(queryStr)
        }

        queryStr += " DEFAULT_DATABASE = " + WindowsAPI.escapeSQLName(defaultDB.getSelectedItem().toString())
        // The language clause is skipped when the selected name is an empty string, so the server
        // default applies.
        if (getSelectedLanguageName() != "") {
            queryStr += ", DEFAULT_LANGUAGE = " + getSelectedLanguageName()
        }

        save(queryStr)
    }

    /**
     * True only when the password is non-empty and equal to the confirm field; an empty pair
     * counts as invalid.
     */
    fun isNewPasswordValid(): Boolean {
        val confirmPassword = findViewById<EditText>(R.id.textConfirmPass)

        if (password.getText().toString() != "" && password.getText().toString().equals(confirmPassword.getText().toString())) {
            return true
        }

        return false
    }

    /**
     * Appends the password options and ends with a comma for the clause that follows; for example,
     * a typed password with must-change checked and both policy boxes on gives " PASSWORD =
     * <escaped> MUST_CHANGE, CHECK_EXPIRATION = ON, CHECK_POLICY = ON,".
     */
    private fun addSqlLoginParams(query: String): String {
        var queryStr = query
        if (password.getText().toString() != "") {
            queryStr += " PASSWORD = " + WindowsAPI.escapeSQLString(password.getText().toString())
            if (mustChangePass.isChecked()) {
                queryStr += " MUST_CHANGE"
            }
            if (unlockSwitch.isChecked()) {
                queryStr += " UNLOCK"
            }
            queryStr += ","
        }
        queryStr += " CHECK_EXPIRATION = " + (if (enforcePassExpiration.isChecked) "ON" else "OFF")
        queryStr += ", CHECK_POLICY = " + (if (enforcePassPolicy.isChecked) "ON" else "OFF")
        queryStr += ","
        return queryStr
    }

    private fun save(query: String) {
        // The query may contain the new password, so it is not logged
        Log.d("SQLDebug", "Saving login...")
        showStatus("Saving...")

        // The command runs on an IO thread, and the success or failure handler is always switched
        // to the main thread before it touches the UI.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI!!.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))
                withContext(Dispatchers.Main) {
                    saveSucceeded()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    saveFailed(e)
                }
            }
        }
    }

    /**
     * Hands the current role text and the escaped login name to the roles editor through the
     * shared intentData, then reloads roles when that screen returns.
     */
    private fun openRolesEditorActivity() {
        if (numLoading != 0) {
            showMessage("Stuff is still loading!")
            return
        }

        intentData["rolesString"] = serverRoles.getText()
        intentData["escapedLoginName"] = WindowsAPI.escapeSQLName(loginName.getText().toString())
        val intent = Intent(this@SqlSecurityLoginActivity, SqlSecuritySelectRolesActivity::class.java)
        intent.putExtra("intentData", intentData)
        launchActivity(intent) { _, _ -> loadRoles() }
    }

    internal fun setSpinnerItemsAndSelected(spinner: Spinner, selectedItem: String, items: List<String>) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, items)
        spinner.setAdapter(adapter)
        // Selects the position of selectedItem in items and enables the spinner, the opposite of
        // setSpinnerToDisabledItem.
        spinner.setSelection(items.indexOf(selectedItem))
        spinner.setEnabled(true)
    }

    /**
     * Replaces the spinner's items with a single entry and disables it; it is used both for fixed
     * values and for the "Loading..." placeholder.
     */
    private fun setSpinnerToDisabledItem(spinner: Spinner, item: String) {
        val adapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, listOf(item))
        spinner.setAdapter(adapter)
        spinner.setEnabled(false)
    }

    private fun loadLanguages() {
        setSpinnerToDisabledItem(defaultLanguage, "Loading...")
        // The counter is raised before the coroutine starts, so a menu tap made straight after
        // this call is already blocked.
        numLoading++

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Fetches the name and alias of each language, ordered by alias; applyLanguages
                // receives the raw command output on the main thread.
                val output = windowsAPI!!.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg("select name, alias from sys.syslanguages order by alias"))

                withContext(Dispatchers.Main) {
                    applyLanguages(output)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showMessage("Failed to load languages: " + e.message)
                }
            }
        }
    }

    private fun loadRoles() {
        // A new login has no principal ID to query, so it shows only public.
        if (user == null) {
            serverRoles.setText("public")
        } else {
            // Joins sys.server_role_members to sys.server_principals twice, once for the role name
            // and once for the member name, and keeps only rows whose member is this login's
            // principal ID, read from user["ID"].
            val query = StringBuilder().append("SELECT ").append("sys.server_role_members.role_principal_id, ").append("role.name AS RoleName, ").append("sys.server_role_members.member_principal_id, ").append("member.name AS MemberName ").append("FROM sys.server_role_members ").append("JOIN sys.server_principals AS role ").append("ON sys.server_role_members.role_principal_id = role.principal_id ").append("JOIN sys.server_principals AS member ").append("ON sys.server_role_members.member_principal_id = member.principal_id ").append("WHERE ").append("sys.server_role_members.member_principal_id = ").append(user!!["ID"].asInt).toString()
            serverRoles.setText("Loading...")
            numLoading++

            CoroutineScope(Dispatchers.IO).launch {
                try {
                    val output = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " -OutputAs DataRows -query " + WindowsAPI.escapePSArg(query))

                    withContext(Dispatchers.Main) {
                        applyRoles(output)
                    }
                } catch (e: Exception) {
                    withContext(Dispatchers.Main) {
                        showMessage("Failed to load roles: " + e.message)
                    }
                }
            }
        }
    }

    private fun loadDatabases() {
        setSpinnerToDisabledItem(defaultDB, "Loading...")
        numLoading++

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Lists the databases with the get-sqldatabase cmdlet and keeps only their Name
                // column; the output goes to applyDatabases on the main thread.
                val output = windowsAPI!!.sendPowershellCommand("get-sqldatabase -serverinstance " + WindowsAPI.escapePSArg((intentData["name"] as String?)!!) + " | select Name")

                withContext(Dispatchers.Main) {
                    applyDatabases(output)
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    showMessage("Failed to load databases: " + e.message)
                }
            }
        }
    }
}
