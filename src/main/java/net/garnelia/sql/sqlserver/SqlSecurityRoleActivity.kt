/*
 * Shows one SQL Server server role, passed in as JSON through the launching intent, and lets the
 * user rename or drop it and add or remove its members. Every change is a T-SQL statement wrapped
 * in an Invoke-Sqlcmd PowerShell command, which is sent through WindowsAPI on an IO coroutine;
 * results and errors are switched back to the main thread. The member list lives in
 * MembersListAdapter, and its last element is an add-entry row. The companion's click and dialog
 * callbacks change that shared list only after the server call succeeds. Rename and delete set a
 * refresh result and then finish the activity.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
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

class SqlSecurityRoleActivity : BaseActivity() {
    /**
     * Backs the member list. The list is shared with the companion callbacks, which insert into it
     * and remove from it in place. Its last element is always the add-entry label, so real members
     * occupy indices 0 to size-2.
     */
    inner class MembersListAdapter : RecyclerView.Adapter<MembersListAdapter.ViewHolder> {
        var members:MutableList<String>

        constructor(members:MutableList<String>) : super() {
            this.members = members
        }
        override fun getItemCount(): Int {
            return this.members.size
        }
        /**
         * Holds the text and icon views of one row_one_line row so that binding does not search
         * the layout again.
         */
        inner class ViewHolder(row: View) : RecyclerView.ViewHolder(row) {
            val mainText: TextView
            val image: ImageView
            init {
                this.mainText = row.findViewById(R.id.textView)
                this.image = row.findViewById(R.id.imageView)
            }

        }

        /**
         * Rows are recycled. Because of this, each branch sets the alignment, the image and the
         * click listener again, so a row that once showed a member can turn into the add row
         * without keeping its delete icon.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val name = this.members.get(position)

            // The last row is the entry for adding a new member
            if(position == this.members.size - 1) {
                holder.mainText.setText(name)
                holder.mainText.setTextAlignment(View.TEXT_ALIGNMENT_CENTER)
                holder.image.setImageDrawable(null)
                holder.itemView.setOnClickListener { view -> onAddMemberClick(this@SqlSecurityRoleActivity, this, holder, view) }
            }
            else {
                holder.mainText.setText(name)
                holder.mainText.setTextAlignment(View.TEXT_ALIGNMENT_INHERIT)
                holder.image.setImageResource(R.drawable.fileexplorer_deleteaction)
                holder.image.setScaleType(ImageView.ScaleType.FIT_CENTER)
                // The click handler captures the member name when the row is bound. The delete
                // prompt and the removal after it use that name and not a position.
                holder.itemView.setOnClickListener { view -> onDeleteMemberClick(this@SqlSecurityRoleActivity, name, this, holder, view) }
            }

        }
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            // The attachToRoot argument is false because RecyclerView attaches the row to the
            // parent itself.
            val row = inflater.inflate(R.layout.row_one_line, parent, false)

            return ViewHolder(row)
        }
    }
    private lateinit var windowsAPI: WindowsAPI
    /**
     * Parsed role record. Its name, owner_name and principal_id fields are read in onCreate,
     * loadMembers and the ALTER/DROP queries.
     */
    private lateinit var role:JsonObject
    /**
     * Besides the WindowsAPI and the role JSON, this holds "name", which every command passes as
     * the Invoke-Sqlcmd server instance.
     */
    private lateinit var intentData: IntentDataModel

    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_sql_edit_role)

        intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        val roleObject = intentData.get("roleObject") as String
        // The role arrives as a JSON string and is parsed here once. Later code reads fields from
        // this object without parsing again.
        role = JsonParser.parseString(roleObject).getAsJsonObject()
        val name = role.get("name").getAsString()
        findViewById<TextView>(R.id.textName).setText(name)
        findViewById<TextView>(R.id.textOwner).setText(role.get("owner_name").getAsString())
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setLayoutManager(LinearLayoutManager(this))

        // Members are not fetched for the role named "public". In that case no adapter is set, so
        // neither member rows nor the add row appear.
        if(name != "public") {
            CoroutineScope(Dispatchers.IO).launch {
                loadMembers()
            }
        }
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 1, 1, "Rename").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 1, 1, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }
    /**
     * Both menu items share item id 1, so the choice is made by the item's title.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when(item.title) {
            "Rename" -> {
                // The current role name is passed to the dialog along with the prompt. The answer
                // goes to onRenameConfirmed, which drops empty input.
                inputDialog("Rename:", role.get("name").getAsString()) { input -> onRenameConfirmed(this, input) }
            }
            "Delete" -> {
                delete()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun onRenameConfirmed(activity: SqlSecurityRoleActivity, input:String?) {
            if(input != null && input != "") {
                activity.rename(input!!)
            }
        }
        @JvmStatic
        fun onAddMemberInput(activity: SqlSecurityRoleActivity, username:String?, adapter:MembersListAdapter, holder:MembersListAdapter.ViewHolder) {
            if(username != null && username != "") {
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        activity.addMember(username!!)
                        withContext(Dispatchers.Main) {
                            // Inserting at the add row's index puts the new name just before it,
                            // which keeps the add entry last.
                            val index = adapter.members.size - 1
                            adapter.members.add(index, username!!)
                            adapter.notifyItemInserted(index)
                        }
                    }
                    catch(e:Exception) {
                        withContext(Dispatchers.Main) {
                            // On failure addMember never reaches its own hideStatus, so the status
                            // is cleared here before the error is shown.
                            activity.hideStatus()
                            activity.showMessage("Error adding member: ${e.toString()}")
                        }
                    }
                }
            }
        }
        @JvmStatic
        fun onRemoveMemberConfirmed(activity: SqlSecurityRoleActivity, username:String, adapter:MembersListAdapter, holder:MembersListAdapter.ViewHolder) {
            // The list is left untouched if removeMember throws. In that case the row stays
            // visible and an error message is shown.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    activity.removeMember(username)
                    withContext(Dispatchers.Main) {
                        // The row is looked up by the member's name when the call returns, so
                        // its index accounts for rows changed while this one was pending.
                        val index = adapter.members.indexOf(username)
                        if (index >= 0) {
                            adapter.members.removeAt(index)
                            adapter.notifyItemRemoved(index)
                        }
                    }
                }
                catch(e:Exception) {
                    withContext(Dispatchers.Main) {
                        activity.hideStatus()
                        activity.showMessage("Error adding member: ${e.toString()}")
                    }
                }
            }
        }
        @JvmStatic
        fun onDeleteMemberClick(activity: SqlSecurityRoleActivity, member:String, adapter:MembersListAdapter, holder:MembersListAdapter.ViewHolder, view:View) {
            // Nothing is sent to the server until the user accepts the confirmation.
            activity.confirm("Delete member $member?") { onRemoveMemberConfirmed(activity, member, adapter, holder) }

        }
        @JvmStatic
        fun onAddMemberClick(activity: SqlSecurityRoleActivity, adapter: SqlSecurityRoleActivity.MembersListAdapter, holder: SqlSecurityRoleActivity.MembersListAdapter.ViewHolder, view: View) {
            activity.inputDialog("Member", "Required") { username -> onAddMemberInput(activity, username, adapter, holder) }
        }
    }
    /**
     * The status is shown on the calling (main) thread before the coroutine starts. Both the
     * success path and the error path clear it.
     */
    private fun rename(newName:String) {
        showStatus("Renaming...")
        val name = role.get("name").getAsString()

        // Both the old and the new name go through escapeSQLName because they are placed into the
        // statement as identifiers.
        val query = "ALTER SERVER ROLE ${WindowsAPI.escapeSQLName(name)} WITH NAME = ${WindowsAPI.escapeSQLName(newName)}"

        CoroutineScope(Dispatchers.IO).launch {
            try {
                // The SQL text is escaped once more as a PowerShell argument, because it is
                // carried inside the Invoke-Sqlcmd command line.
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                withContext(Dispatchers.Main) {
                    hideStatus()
                    // REFRESH_CODE lets the activity that opened this screen reload its list,
                    // since the role's name or its existence has changed.
                    setResult(ItemListActivity.REFRESH_CODE)
                    showMessageAndFinish("Renamed!")
                }
            }
            catch(e:Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error renaming: ${e.toString()}")
                }
            }
        }
    }
    private fun delete() {
        showStatus("Deleting...")

        // Dropping the role has the same flow as rename: one statement, a refresh result, and then
        // the activity finishes.
        val query = "DROP SERVER ROLE  ${WindowsAPI.escapeSQLName(role.get("name").getAsString())}"

        CoroutineScope(Dispatchers.IO).launch {
            try {
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
                withContext(Dispatchers.Main) {
                    hideStatus()
                    setResult(ItemListActivity.REFRESH_CODE)
                    showMessageAndFinish("Deleted!")
                }
            }
            catch(e:Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error deleting: ${e.toString()}")
                }
            }
        }
    }
    /**
     * Called from an IO coroutine. The list is built off the main thread, and only the adapter
     * setup moves to Main. If the load fails, the activity closes after the error message.
     */
    private suspend fun loadMembers() {
        try {
            showStatus("Loading members...")

            // The join resolves both sides of each role membership to server principals, keeping
            // the rows whose role is this one. principal_id is inserted as a number taken from the
            // role JSON, not as an escaped name.
            val query = "SELECT sys.server_role_members.role_principal_id, role.name AS RoleName, sys.server_role_members.member_principal_id, member.name AS MemberName FROM sys.server_role_members JOIN sys.server_principals AS role ON sys.server_role_members.role_principal_id = role.principal_id JOIN sys.server_principals AS member ON sys.server_role_members.member_principal_id = member.principal_id WHERE sys.server_role_members.role_principal_id = ${role.get("principal_id").getAsString()}"

            Log.d("SQLDebug", query)

            val result = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")

            Log.d("SQLDebug", result.toString())

            // Each returned row is a JSON object, and only its MemberName field is kept.
            val members = result.map { it.asJsonObject["MemberName"].asString }.toMutableList()

            hideStatus()

            withContext(Dispatchers.Main) {
                // This appended label becomes the add-entry row. onBindViewHolder recognises it
                // only by its last position, not by its text.
                members.add("Add column...")

                val adapter = MembersListAdapter(members)
                recyclerView.setAdapter(adapter)
                recyclerView.addItemDecoration(DividerItemDecoration(this@SqlSecurityRoleActivity, DividerItemDecoration.VERTICAL))
            }
        }
        catch(e:Exception) {
            hideStatus()
            showMessageAndFinish("Error loading: ${e.toString()}")

        }
    }

    /**
     * No exception is caught here. A failure skips hideStatus and reaches the catch in
     * onAddMemberInput, which clears the status and reports the error.
     */
    private suspend fun addMember(memberName:String) {
        showStatus("Adding member...")
        val query = "ALTER SERVER ROLE ${WindowsAPI.escapeSQLName(role.get("name").getAsString())} ADD MEMBER ${WindowsAPI.escapeSQLName(memberName)}"

        Log.d("SQLDebug", query)

        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
        hideStatus()
    }

    /**
     * Works like addMember, but with DROP MEMBER. Failures propagate to onRemoveMemberConfirmed.
     */
    private suspend fun removeMember(memberName:String) {
        showStatus("Removing member...")
        val query = "ALTER SERVER ROLE ${WindowsAPI.escapeSQLName(role.get("name").getAsString())} DROP MEMBER ${WindowsAPI.escapeSQLName(memberName)}"

        Log.d("SQLDebug", query)

        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
        hideStatus()
    }
}
