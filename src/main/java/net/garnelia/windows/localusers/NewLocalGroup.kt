/*
 * Lets a user create, edit or delete a local Windows group on a remote machine by building
 * PowerShell/ADSI scripts and sending them through WindowsAPI. Edit mode is chosen when the intent
 * carries a "group" JSON extra. In that mode the current members are read through WMI into
 * MemberAdapter. Member additions and removals made in the list are only queued in addMembers and
 * removeMembers, and all of them are replayed in one script when the user saves. Remote calls run
 * in IO coroutines, and the code switches to the Main dispatcher before it touches the adapter.
 */
package net.garnelia.windows.localusers

import android.app.Activity
import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.TextView

import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.windows.WindowsAPI

class NewLocalGroup : BaseActivity() {
    lateinit var windowsAPI : WindowsAPI
    /**
     * Set only when the "group" extra exists. loadMembers, saveEditGroup and delete read it, and
     * they are reached only in that mode.
     */
    lateinit var group: JsonObject
    private lateinit var memberAdapter : MemberAdapter
    private var computerName: String? = null

    /**
     * Local accounts show their bare Name. Other accounts get a Domain prefix, so Domain "DOM" and
     * Name "u1" become "DOM/u1". The flag and both fields must be present in the JSON.
     */
    private fun getMemberDisplayName(member: JsonObject): String {
        if (member["LocalAccount"].asBoolean) {
            // It's a local account
            return member["Name"].asString
        } else {
            // It's a domain account
            return  member["Domain"].asString + "/" + member["Name"].asString
        }
    }

    /**
     * Finds the group by Name through WMI and asks it for its related Win32_UserAccount objects.
     * Each element of the returned array is appended to the adapter's list.
     */
    private suspend fun loadMembers() {
        try {
            val command =
                "\$c = Get-WmiObject -Class " + WindowsAPI.escapePSArg("Win32_Group") + " -NameSpace " + WindowsAPI.escapePSArg("root\\cimv2") + " -Filter " + WindowsAPI.escapePSArg(
                    "Name='" + group["Name"].asString + "'"
                ) + ";\$c.GetRelated(" + WindowsAPI.escapePSArg("Win32_UserAccount") + ")"
            val response = windowsAPI.sendPowershellTask(command)
            println("Response $response")
            // Adapter state and views are touched here, so this block must run on the main thread.
            withContext(Dispatchers.Main) {
                var members = memberAdapter.members
                // Clearing the flag switches the adapter from its single placeholder row to one
                // row per member.
                memberAdapter.loading = false
                for (memberElem in response) {
                    val member = memberElem.asJsonObject
                    members.add(member)
                }
                memberAdapter.notifyDataSetChanged()
                hideStatus()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // The flag is cleared on failure too, so the placeholder goes away and an empty list
            // remains.
            withContext(Dispatchers.Main) {
                memberAdapter.loading = false
                memberAdapter.notifyDataSetChanged()
            }
            showMessage("Failed to load members.")
        }
    }

    // lists of to-add and to-remove members
    private val addMembers = ArrayList<JsonObject>()
    private val removeMembers = ArrayList<JsonObject>()
    /**
     * Builds one script that first binds $c to the group. Then, for each field that changed, and
     * for each queued addition and removal, it appends a statement. If nothing was appended, the
     * script still equals groupCommand and nothing is sent.
     */
    private fun saveEditGroup() {
        if (!ITmanUtils.ensureSubscribed()) return
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Saving group...")
            val serverName = group["Caption"].asString
            val groupCommand = "\$c = [adsi]" + WindowsAPI.escapePSArg("WinNT://" + serverName.replace("\\", "/") + ",group")
            var command = groupCommand
            // Description
            val newDescription = findViewById<EditText>(R.id.editDescription).text.toString()
            val oldDescription = group["Description"].asString
            if (newDescription != oldDescription) {
                // The Put only stages the description; SetInfo writes it to the group. This
                // happens before any Rename is appended.
                command += ";\$c.Put(\"description\", " + WindowsAPI.escapePSArg(newDescription) + ");\$c.SetInfo()"
            }
            val newName = getViewText(R.id.editName)
            val oldName = group["Name"].asString
            if (newName != oldName) {
                command += ";\$c.Rename(" + WindowsAPI.escapePSArg(newName) + ")"
            }
            // Add members
            for (member in addMembers) {
                // Each queued account's Caption is turned into a WinNT user path. The ADSI
                // object's .path is what is handed to Add or Remove.
                val name = member["Caption"].asString.replace("\\", "/")
                command += ";\$c.Add(([adsi]" + WindowsAPI.escapePSArg("WinNT://$name,user") + ").path)"
            }
            // Remove members
            for (member in removeMembers) {
                val name = member["Caption"].asString.replace("\\", "/")
                command += ";\$c.Remove(([adsi]" + WindowsAPI.escapePSArg("WinNT://$name,user") + ").path)"
            }

            // Comparing the strings is how the method detects that the user changed nothing.
            if (command == groupCommand) {
                showMessage("You have not made any changes!")
                return@launch
            }

            try {
                windowsAPI.sendPowershellTask(command)
                // The result code is set and the screen closed only after the task returns. On an
                // exception the activity stays open with the user's edits still in place.
                setResult(99)
                AuditLog.logAction("Save Group", newName, "Windows Local Users & Groups", windowsAPI.serverInfo)
                finish()
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("Error saving group: " + e)
            }
        }
    }

    /**
     * Uses two view types. While loading is true it reports exactly one placeholder row, whatever
     * members holds.
     */
    inner class MemberAdapter(
        val members: MutableList<JsonObject> = ArrayList<JsonObject>(),
        var loading: Boolean = false) : RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * The placeholder type is 0 and member rows use LOADING + 1, so onCreateViewHolder can
         * pick the layout.
         */
        val LOADING = 0

        override fun getItemCount(): Int {
            return if (loading) 1 else members.size
        }

        override fun getItemViewType(pos: Int): Int {
            return if (loading) LOADING else LOADING + 1
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            if (loading) return
            val member = members[position]
            viewHolder.itemView.findViewById<TextView>(R.id.textName).text = getMemberDisplayName(member)
            // The click handler uses the position captured at bind time. notifyDataSetChanged
            // rebinds every row, so the captured positions are refreshed after each removal.
            viewHolder.itemView.findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener {
                // Remove the item
                val removed = members[position]
                // If the account was only queued for adding, the add is cancelled and nothing is
                // queued for removal. Otherwise it is an existing member and is queued for
                // removal. For example, an account searched, added and then deleted before saving
                // ends up in neither list.
                if (!addMembers.remove(removed)) removeMembers.add(removed)
                this.members.removeAt(position)
                this.notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            if (viewType == LOADING) {
                return RecyclerViewHolder(
                    layoutInflater.inflate(
                        R.layout.row_loading_member,
                        parent,
                        false
                    )
                )
            } else {
                return RecyclerViewHolder(
                    layoutInflater.inflate(
                        R.layout.row_member,
                        parent,
                        false
                    )
                )
            }
        }
    }

    private lateinit var recyclerView: RecyclerView
    /**
     * The WindowsAPI object is deserialized from the "windowsApi" extra. The "group" extra then
     * decides between edit mode (fields filled, members loading) and new-group mode (empty form).
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_windows_new_local_group)

        windowsAPI = intent.getSerializableExtra("windowsApi") as WindowsAPI
        memberAdapter = MemberAdapter()

        if (intent.hasExtra("group")) {
            group = JsonParser.parseString(intent.getStringExtra("group")).asJsonObject
            setTextIfNotJsonNull(group, "Name", R.id.editName)
            setTextIfNotJsonNull(group, "Description", R.id.editDescription)
            // Load the group's members
            CoroutineScope(Dispatchers.IO).launch {
                loadMembers()
            }
            // The Main block in loadMembers cannot run before onCreate returns on the main thread.
            // So this flag is always set before that block clears it.
            memberAdapter.loading = true

            setTitle("Group")
        }

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.setHasFixedSize(false)
        recyclerView.adapter = memberAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, LinearLayoutManager.VERTICAL))
    }



    //////// MENU
    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // Add our save menu item
        menu?.add(0, R.id.action_save, 0, "SAVE")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        // Delete is offered only in edit mode, which also guarantees that group is initialized
        // when delete runs.
        if (intent.hasExtra("group")) {
            menu?.add(0, R.id.action_delete, 2, "DELETE")
                ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        }
        // Adding members is offered in both modes. In new-group mode the queued members are added
        // right after the group is created.
        menu?.add(1, R.id.action_add_member, 3, "ADD MEMBER")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Save uses the same "group" extra test as onCreate to choose between editing and
        // creating.
        when (item.itemId) {
            R.id.action_save -> {
                // Check if this is an edit or new
                if (intent.hasExtra("group")) {
                    saveEditGroup()
                } else {
                    saveNewGroup()
                }
            }
            R.id.action_delete -> {
                delete()
            }
            R.id.action_add_member -> {
                showAddMember()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    // NEW

    // Create group using adsi
    private fun saveNewGroup() {
        // Ensure we have a name at least
        val editGroupName = findViewById<EditText>(R.id.editName)
        // The name is checked on the main thread before the subscription check and before any
        // remote work starts.
        if (editGroupName.text.toString().isBlank()) {
            editGroupName!!.error = "Group name required."
            editGroupName!!.requestFocus()
            return
        }
        if (!ITmanUtils.ensureSubscribed()) return
        CoroutineScope(Dispatchers.IO).launch {
            showStatus("Creating group...")

            // Create the group using adsi
            var powershell = "\$c = ([adsi]\"WinNT://\$env:COMPUTERNAME\").Create(" + WindowsAPI.escapePSArg("Group") + ", " + WindowsAPI.escapePSArg(
                editGroupName.text.toString()
            ) + ")"
            // Set description if not empty
            val description = findViewById<EditText>(R.id.editDescription).text.toString()
            if (!description.isBlank()) {
                powershell += ";\$c.Put(\"description\", " + WindowsAPI.escapePSArg(description) + ")"
            }
            // SetInfo has to come before the Add calls, because it is what creates the group that
            // $c points to.
            powershell += ";\$c.SetInfo()"
            // Add members
            for (member in addMembers) {
                // Only addMembers is used here. In this mode every listed row came from
                // addMember(itemJson), so deleting a row only takes it out of addMembers.
                val name = member["Caption"].asString.replace("\\", "/")
                powershell += ";\$c.Add(([adsi]" + WindowsAPI.escapePSArg("WinNT://$name,user") + ").path)"
            }
            try {
                val response = windowsAPI.sendPowershellTask(powershell)
                println("Response $response")
                AuditLog.logAction("New Group", editGroupName.text.toString(), "Windows Local Users & Groups", windowsAPI.serverInfo)
                setResult(99)
                showMessageAndFinish("Group created.")
            } catch (e: Exception) {
                e.printStackTrace()
                showMessage("Error creating group: " + e)
            }
        }
    }

    private fun delete() {
        // Nothing is sent unless the user confirms. The Delete output is discarded with > $null,
        // so only an exception marks a failure.
        confirm("Are you sure you want to delete this group?") {
            CoroutineScope(Dispatchers.IO).launch {
                showStatus("Deleting group...")
                try {
                    windowsAPI.sendPowershellCommand("([adsi]\"WinNT://\$env:COMPUTERNAME\").Delete(" + WindowsAPI.escapePSArg("group") + ", " + WindowsAPI.escapePSArg(group["Name"].asString) + ") > \$null")
                    AuditLog.logAction("Delete Group", group["Name"].asString, "Windows Local Users & Groups", windowsAPI.serverInfo)
                    setResult(99)
                    showMessageAndFinish("Group deleted.")
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage("Error deleting gruop: " + e)
                }
            }
        }
    }

    private fun addMember(name: String) {
        if (computerName == null) getComputerName()
        // Add member
        val powershell = "\$c = [adsi]" + WindowsAPI.escapePSArg("WinNT://" + computerName + "/" + (findViewById<EditText>(R.id.editName).text)) + ";\$c.psbase.Invoke(" + WindowsAPI.escapePSArg("Add") + ", ([adsi]" + WindowsAPI.escapePSArg("WinNT://" + name.replace("\\", "/")) + ").path)"
        windowsAPI.sendPowershellCommand(powershell)
    }

    private fun getComputerName() {
        computerName = windowsAPI.sendPowershellCommand("\$env:ComputerName").get(0).asString
        println("Computer " + computerName)
    }

    /////////// SEARCH ADDING MEMBER
    fun showAddMember() {
        val editName = EditText(this)
        editName.hint = "Enter username"
        AlertDialog.Builder(this)
            .setView(editName)
            .setTitle("Add Member")
            .setNegativeButton("Cancel", { _, _ -> })
            .setPositiveButton("Search", { _, _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    showStatus("Searching")
                    doSearchAddMember(editName.text.toString())
                }
            })
            .create()
            .show()
    }

    suspend fun doSearchAddMember(name: String) {
        // Backslashes and single quotes are escaped for the WQL string literal, so O'Neil becomes
        // O\'Neil. The % wildcards make it a substring match: "adm" becomes name like '%adm%'.
        val wqlName = name.replace("\\", "\\\\").replace("'", "\\'")
        val query = "get-wmiobject win32_useraccount -filter " + WindowsAPI.escapePSArg("name like '%$wqlName%'")
        try {
            val results = windowsAPI.sendPowershellTask(query)
            // With no match, a message is shown. A single match is added without asking. Several
            // matches open a pick list.
            if (results.size() == 0) {
                // Show no matches found!
                hideStatus()
                showMessage("No users found!")
            } else if (results.size() == 1) {
                // There was exactly one result
                withContext(Dispatchers.Main) {
                    hideStatus()
                    val itemJson = results.get(0).asJsonObject
                    addMember(itemJson)
                }
            } else {
                // Offer a list to choose from
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMemberSelection(results)
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showMessage("Failed to search member.")
        }
    }

    /**
     * names is built in the same order as results, so index i chosen in the dialog maps back to
     * results[i].
     */
    private suspend fun showMemberSelection(results: JsonArray) {
        // Load array with names
        val names = ArrayList<String>()
        for (elem in results) {
            val item = elem.asJsonObject
            names.add(getMemberDisplayName(item))
        }
        val builder = AlertDialog.Builder(this)
            .setTitle("Select New Member")
            .setItems(names.toTypedArray(), { _, i ->
                val itemJson = results.get(i).asJsonObject
                addMember(itemJson)
            })
        val dialog = builder.create()
        dialog.show()
    }

    /**
     * Only queues the account and shows it in the list. Nothing reaches the server until save
     * runs.
     */
    fun addMember(itemJson: JsonObject) {
        addMembers.add(itemJson)
        memberAdapter.members.add(itemJson)
        memberAdapter.notifyDataSetChanged()
    }
}
