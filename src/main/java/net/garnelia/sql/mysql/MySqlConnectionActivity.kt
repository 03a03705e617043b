/*
 * Shows the details of one MySQL server connection and lets the user end its running statement or
 * the whole connection. onCreate reads the connection passed by the list screen and fills the text
 * views. The overflow menu offers two kill actions, and each asks for confirmation first. The
 * chosen KILL statement then runs through the shared MySqlSession on a background coroutine. On
 * success the screen sets a refresh result for the list and closes; on failure it shows the error
 * and stays open.
 */
package net.garnelia.sql.mysql

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.widget.TextView

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ItemListActivity

class MySqlConnectionActivity : BaseActivity() {
    /**
     * Assigned in onCreate from the "conn" extra; being lateinit, reading it before then throws.
     */
    lateinit var connection: MySqlConnectionsActivity.MySqlConnection

    public override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // onOptionsItemSelected matches on these titles, not the item ids, so the strings must
        // stay identical to those in its when.
        menu.add(0, 0, 0, "Kill Query")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        menu.add(0, 1, 1, "Kill Connection")
            .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        return super.onCreateOptionsMenu(menu)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mysql_connection)
        // Throws if the extra is missing or is not a MySqlConnection.
        connection = intent.getSerializableExtra("conn") as MySqlConnectionsActivity.MySqlConnection
        title = connection.user
        findViewById<TextView>(R.id.textIdentifier).text = connection.id.toString()
        findViewById<TextView>(R.id.textUser).text = connection.user
        findViewById<TextView>(R.id.textHost).text = connection.host
        findViewById<TextView>(R.id.textDatabase).text = connection.db
        findViewById<TextView>(R.id.textTime).text = connection.time.toString()
        findViewById<TextView>(R.id.textState).text = connection.state
        findViewById<TextView>(R.id.textInfo).text = connection.info
    }

    public override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.title) {
            "Kill Query" -> confirm("Are you sure you want to kill this query?") {
                // Runs on the IO dispatcher so the blocking execute call stays off the main
                // thread.
                CoroutineScope(Dispatchers.IO).launch {
                    showStatus(getString(R.string.loading))
                    try {
                        // The numeric id is interpolated directly, e.g. id 42 gives "KILL QUERY
                        // 42", which stops the statement but leaves the connection open.
                        MySqlSession.instance.execute("KILL QUERY ${connection.id}")
                        // The REFRESH_CODE result tells the list screen, which started this one
                        // through launchActivityForRefresh, to reload.
                        setResult(ItemListActivity.REFRESH_CODE)
                        showMessageAndFinish("Query killed")
                    } catch (e: Exception) {
                        // On failure no result is set and the activity stays open, so the user can
                        // try again.
                        showMessage("Failed to kill Query: $e")
                    }
                }
            }
            "Kill Connection" -> confirm("Are you sure you want to kill this connection?") {
                CoroutineScope(Dispatchers.IO).launch {
                    showStatus(getString(R.string.loading))
                    try {
                        MySqlSession.instance.execute("KILL CONNECTION ${connection.id}")
                        setResult(ItemListActivity.REFRESH_CODE)
                        showMessageAndFinish("Connection killed")
                    } catch (e: Exception) {
                        showMessage("Failed to kill connection: $e")
                    }
                }
            }
        }
        // The superclass result is returned for every item, including the two handled above.
        return super.onOptionsItemSelected(item)
    }
}
