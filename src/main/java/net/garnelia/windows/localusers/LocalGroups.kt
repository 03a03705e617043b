/*
 * Shows the local Windows groups of a remote machine as a one-line list, and opens the group
 * editor to create or change one. Refresh sends a PowerShell WMI query through the WindowsAPI
 * object received at creation and turns the JSON reply into the row items. Each row binds the
 * group's Name, a fixed icon and a click handler. Both the menu action and a row tap start
 * NewLocalGroup with the same API object, and a row tap also passes the group's JSON.
 */
package net.garnelia.windows.localusers

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.asObjectList
import net.garnelia.windows.WindowsAPI

class LocalGroups : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    override fun onBindView(view: View, item: JsonObject) {
        // The guard only covers the text, so a group without a Name still gets its icon and click
        // handler.
        if (notJsonNull(item, "Name"))
            view.findViewById<TextView>(R.id.textView).text = item["Name"].asString
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.win_local_groups)
        view.setOnClickListener { onRowClick(this, item, it) }
    }

    override suspend fun refresh() {
        // WMI returns only groups whose LocalAccount property is True.
        val filter = "LocalAccount=True"
        val cmdlet =
            "Get-WmiObject -Class Win32_Group -NameSpace ${WindowsAPI.escapePSArg("root\\cimv2")} -Filter ${
                WindowsAPI.escapePSArg(filter)
            }"

        try {
            val output = windowsAPI.sendPowershellCommand(cmdlet)
            // A null reply makes the !! throw, which the catch below turns into an error message.
            items = output!!.asObjectList()
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }

    private lateinit var windowsAPI: WindowsAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is assigned before super.onCreate, so the field is already set while the base
        // class's onCreate runs.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_new_group, 0, "NEW GROUP")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_new_group) {
            val intent = Intent(this, NewLocalGroup::class.java)
            intent.putExtra("windowsApi", windowsAPI)
            launchActivityForRefresh(intent)
        }
        // The base handler is still called after the new-group action has been handled.
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun onRowClick(groups: LocalGroups, group: JsonObject, view: View?) {
            val intent = Intent(groups, NewLocalGroup::class.java)
            intent.putExtra("windowsApi", groups.windowsAPI)
            // The group goes to the editor as JSON text, and this extra is the only difference
            // from the new-group launch.
            intent.putExtra("group", group.toString())
            groups.launchActivityForRefresh(intent)
        }
    }
}
