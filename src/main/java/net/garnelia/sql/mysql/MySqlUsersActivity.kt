/*
 * Shows the MySQL accounts from mysql.user and opens MySqlUserActivity to add or edit one. refresh
 * loads the accounts together with every row of mysql.db, which it keeps in dbPrivs. Each row's
 * click handler passes its account map and the whole of dbPrivs to the editor, and both the add
 * action and a row click start it through launchActivityForRefresh.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity

class MySqlUsersActivity : ItemListActivity<HashMap<String, String>>(
    R.layout.row_one_line
) {
    /**
     * Holds the mysql.db rows for all users, not just one. refresh sets it before items, so the
     * rows on screen only appear once their dbPrivs are in place.
     */
    var dbPrivs: List<HashMap<String, String>> = listOf()

    override fun searchFilter(t: HashMap<String, String>, searchText: String): Boolean {
        // Matching ignores case, so searching "ro" finds "Root". Rows without a User key always
        // match.
        return t.get("User")?.lowercase()?.contains(searchText.lowercase()) ?: true
    }

    override fun onOptionsMenuCreated(menu: Menu) {
        menu.add(0, 0, 0, "ADD").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The item is matched by its title, so this text must stay the same as the one given in
        // onOptionsMenuCreated.
        if (item.title == "ADD") {
            addNewUser()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun addNewUser() {
        launchActivityForRefresh((Intent(this, MySqlUserActivity::class.java)))
    }

    private fun openUser(item: HashMap<String, String>) {
        val intent = Intent(this, MySqlUserActivity::class.java)
        intent.putExtra("user", item)
        intent.putExtra("dbPrivs", dbPrivs.toTypedArray())
        launchActivityForRefresh(intent)
    }

    override fun onBindView(view: View, item: HashMap<String, String>) {
        view.findViewById<TextView>(R.id.textView).text = item.get("User")
        view.findViewById<TextView>(R.id.textView2).text = item.get("Host")
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_user)

        // Add a click handler
        view.setOnClickListener {
            openUser(item)
        }
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            // Get the list
            try {
                showStatus("Loading...")

                val rs = MySqlSession.instance.executeQuery(
                    "SELECT * FROM mysql.user ORDER BY user"
                )

                // Kotlin's sortedBy compares strings by char value, so uppercase names come before
                // lowercase ones, for example "Zed" before "alice", whatever order the server's
                // ORDER BY returned.
                val users = SqlSession.resultSetToHashMaps(rs)
                    .sortedBy { it["User"] }

                dbPrivs = SqlSession.resultSetToHashMaps(
                    MySqlSession.instance.executeQuery("SELECT * FROM mysql.db")
                )

                hideStatus()

                items = users
                doneRefreshing()
            } catch (e: Exception) {
                // On failure the message is shown and the screen closes instead of showing an
                // empty list.
                showMessageAndFinish("Error loading users: $e")
            }
        }
    }
}
