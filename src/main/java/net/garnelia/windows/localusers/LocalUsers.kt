/*
 * Lists the local user accounts of a remote Windows machine and opens the user editor to create or
 * edit one. Refresh asks PowerShell for the ADSI WinNT children of the current computer whose
 * schema class is user. The JSON reply becomes the row items. In each row, the first element of
 * the Name array is the label, and the UserFlags value picks a normal or a disabled icon. The menu
 * action starts NewLocalUser with the API object, and a row tap also sends the user's JSON.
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

class LocalUsers : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    override fun onBindView(view: View, item: JsonObject) {
        if (notJsonNull(item, "Name"))
            // ADSI returns properties as arrays, so the label is the first element of Name.
            view.findViewById<TextView>(R.id.textView).text = item["Name"].asJsonArray[0].asString
        view.findViewById<ImageView>(R.id.imageView)
            .setImageResource((if ((item["UserFlags"].asJsonArray.asInt and 2) > 0) R.drawable.win_local_users_disabled else R.drawable.win_local_users))
        view.setOnClickListener { onRowClick(this, item, it) }
    }

    override suspend fun refresh() {
        try {
            val cmd: String =
                "([adsi]\"WinNT://\$env:COMPUTERNAME\").Children | Where {\$_.SchemaClassName -eq 'user'}"
            val obj = windowsAPI.sendPowershellCommand(cmd)
            // A null reply throws here, and the catch reports it as an error.
            val users = obj!!.asObjectList()
            Log.d("Windows", "Users: $users")
            items = users
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Windows", Log.getStackTraceString(e))
            showMessageAndFinish(getString(R.string.error, e.message))
        }
    }

    private lateinit var windowsAPI: WindowsAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        // This is set before super.onCreate, so the field holds a value while the base class's
        // onCreate runs.
        windowsAPI = intent.getSerializableExtra("windowsAPI") as WindowsAPI
        super.onCreate(savedInstanceState)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_new_user, 0, "NEW USER")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_new_user) {
            val intent = Intent(this, NewLocalUser::class.java)
            intent.putExtra("windowsApi", windowsAPI)
            launchActivityForRefresh(intent)
        }
        return super.onOptionsItemSelected(item)
    }

    companion object {
        @JvmStatic
        fun onRowClick(users: LocalUsers, user: JsonObject, view: View?) {
            val intent = Intent(users, NewLocalUser::class.java)
            intent.putExtra("windowsApi", users.windowsAPI)
            // The user goes to the editor as JSON text. Without this extra, the launch is the same
            // as the new-user action.
            intent.putExtra("user", user.toString())
            users.launchActivityForRefresh(intent)
        }
    }
}
