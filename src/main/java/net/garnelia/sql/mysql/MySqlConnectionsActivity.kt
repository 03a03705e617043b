/*
 * Lists the MySQL server's connections, read with SHOW FULL PROCESSLIST through the shared
 * MySqlSession. refresh reads the result rows into MySqlConnection values on the IO dispatcher. It
 * replaces the list items and then signals that refreshing is done. onBindView shows each
 * connection on a two-line row. Tapping a row opens MySqlConnectionActivity with the serialized
 * connection, launched so that a kill there refreshes this list.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import java.io.Serializable

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ItemListActivity

class MySqlConnectionsActivity : ItemListActivity<MySqlConnectionsActivity.MySqlConnection>(R.layout.row_two_lines) {
    public override fun onBindView(view: View, item: MySqlConnection) {
        // For example, id 42 and user root display as "42 - root".
        view.findViewById<TextView>(R.id.textView).text = "${item.id} - ${item.user}"
        view.findViewById<TextView>(R.id.textView2).text = "${item.host} - ${item.command}"
        view.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.mysql_connection)
        view.setOnClickListener {
            val intent = Intent(this@MySqlConnectionsActivity, MySqlConnectionActivity::class.java)
                .putExtra("conn", item)
            launchActivityForRefresh(intent)
        }
    }

    /**
     * Serializable so it can travel as the "conn" intent extra; command appears only in the list
     * row.
     */
    data class MySqlConnection(
        val id: Int,
        val user: String,
        val host: String,
        val db: String,
        val time: Int,
        val state: String,
        val info: String,
        val command: String
    ) : Serializable
    public override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                // Columns are read by position in the order Id, User, Host, db, Command, Time,
                // State, Info, so the indexes below depend on that order.
                val resultSet = MySqlSession.instance.executeQuery("SHOW FULL PROCESSLIST")
                val result: MutableList<MySqlConnection> = ArrayList<MySqlConnection>()
                while (resultSet.next()) {
                    val id = resultSet.getInt(1)
                    val user: String = resultSet.getString(2)
                    val host: String = resultSet.getString(3)
                    // db and Info can be SQL NULL, so they become the strings "None" and "NULL"
                    // for display.
                    val db = resultSet.getObject(4)?.toString() ?: "None"
                    val time = resultSet.getInt(6)
                    val state: String = resultSet.getString(7) ?: "NULL"
                    val info = resultSet.getObject(8)?.toString() ?: "NULL"
                    val command = resultSet.getString(5) ?: "NULL"

                    val conn = MySqlConnection(id, user, host, db, time, state, info, command)
                    result.add(conn)
                }
                // Replaces the whole list instead of merging, then calls doneRefreshing.
                items = result
                doneRefreshing()
            } catch (e: Exception) {
                // Any failure while querying or reading rows closes the screen after showing the
                // error.
                showMessageAndFinish("Error getting connections: $e")
            }
        }
    }
}
