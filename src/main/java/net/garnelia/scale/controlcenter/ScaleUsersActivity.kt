/*
 * Lists the scale users from ScaleSession sorted by username and opens ScaleUserActivity through
 * launchActivityForRefresh in two ways: a tapped row passes its User in the "user" extra, and the
 * "New User" menu action passes no extra. refresh fills items and calls doneRefreshing on success.
 * On any exception it logs the stack trace and shows the error string instead.
 */
package net.garnelia.scale.controlcenter

import android.content.Intent
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.User
import net.garnelia.utils.ItemListActivity

class ScaleUsersActivity : ItemListActivity<User>(R.layout.two_rows) {
    override fun onBindView(view: View, item: User) {
        view.findViewById<TextView>(R.id.text1).text = item.username
        view.findViewById<TextView>(R.id.text3).text = item.fullName

        view.setOnClickListener {
            val intent = Intent(this, ScaleUserActivity::class.java)
            intent.putExtra("user", item)

            launchActivityForRefresh(intent)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val menuItem = menu.add(Menu.NONE, R.id.action_new_user, Menu.NONE, "New User")
        menuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Opens the same screen as a row tap but without a "user" extra.
            R.id.action_new_user -> launchActivityForRefresh(Intent(this, ScaleUserActivity::class.java))
        }
        // Returns the superclass result even after handling the new-user action.
        return super.onOptionsItemSelected(item)
    }

    override suspend fun refresh() {
        try {
            val users = ScaleSession.getInstance().readUsers()
            // sortedBy is stable, so users with equal usernames keep the order readUsers returned
            // them in.
            items = users.sortedBy { it.username }
            // Reached only when both the read and the items assignment succeed; any exception skips it and
            // shows the error message instead.
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, e.message))
        }
    }
}
