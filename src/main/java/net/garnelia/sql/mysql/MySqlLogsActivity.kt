/*
 * Shows the newest entries of the MySQL general or slow query log as a list, and lets the user
 * switch that log on or off. onCreate picks the log from a char "type" extra. refresh reads up to
 * 100 rows into string maps that onBindView shows and the detail dialogs expand. getLogStatus
 * reads the server variable into logEnabled and rebuilds the menu so it offers the opposite
 * action. The menu actions run SET GLOBAL on the IO dispatcher and then read the status again.
 */
package net.garnelia.sql.mysql

import android.app.AlertDialog
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView

import java.util.HashMap

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.utils.ItemListActivity

class MySqlLogsActivity : ItemListActivity<HashMap<String, String>>(net.garnelia.R.layout.row_three_texts) {
    /**
     * 'g' means the general log, 's' the slow log and 'e' the error log. It defaults to 'g' until
     * onCreate copies the intent extra.
     */
    private var type: Char = 'g'

    /**
     * Stays null until getLogStatus first succeeds. While it is null, the menu has no enable or
     * disable item.
     */
    private var logEnabled: Boolean? = null

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        logEnabled?.let {
            // For example, type 's' with the log on gives "Disable Slow Log". For type 'e', the
            // early return leaves the menu as the base class builds it, so no item is added.
            val title = if (it) {
                "Disable " + (if (type=='s') "Slow" else if (type=='g') "General" else return super.onCreateOptionsMenu(menu)) + " Log"
            } else {
                "Enable " + (if (type=='s') "Slow" else if (type=='g') "General" else return super.onCreateOptionsMenu(menu)) + " Log"
            }
            // The item id, not the title, is what onOptionsItemSelected matches, so the id must
            // follow the same boolean as the title.
            menu.add(Menu.NONE, if (it) net.garnelia.R.id.action_disable else net.garnelia.R.id.action_enable, Menu.NONE, title)
        }
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Re-reading the status after the SET succeeds updates logEnabled and invalidates the
            // menu, so the label flips to the opposite action. For any type other than 'g' or 's',
            // the coroutine returns before running any statement.
            net.garnelia.R.id.action_enable -> CoroutineScope(Dispatchers.IO).launch {
                showStatus(getString(net.garnelia.R.string.loading))
                try {
                    MySqlSession.instance.execute("SET GLOBAL " + (if (type=='g') "general_log" else if (type=='s') "slow_query_log" else return@launch) + " = 'ON'")
                    getLogStatus()
                    hideStatus()
                } catch (e: Exception) {
                    showMessage("Failed to enable log: " + e)
                }
            }
            // Mirrors the enable branch, writing 'OFF' instead of 'ON'.
            net.garnelia.R.id.action_disable -> CoroutineScope(Dispatchers.IO).launch {
                showStatus(getString(net.garnelia.R.string.loading))
                try {
                    MySqlSession.instance.execute("SET GLOBAL " + (if (type=='g') "general_log" else if (type=='s') "slow_query_log" else return@launch) + " = 'OFF'")
                    getLogStatus()
                    hideStatus()
                } catch (e: Exception) {
                    showMessage("Failed to enable log: " + e)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Column 2 of the SHOW VARIABLES row holds the value; both "ON" and "1" count as enabled. Any
     * exception is swallowed, so logEnabled and the menu keep their previous state. Type 'e'
     * returns before querying.
     */
    private fun getLogStatus() {
        try {
            val resultSet = MySqlSession.instance.executeQuery("SHOW VARIABLES LIKE '" + (if (type=='g') "general_log" else if (type=='s') "slow_query_log" else return) + "'")
            resultSet.next()
            logEnabled = resultSet.getString(2) == "ON" || resultSet.getString(2) == "1"
            invalidateOptionsMenu()
        } catch (e: Exception) {}
    }

    /**
     * The same list instance is cleared and refilled on each refresh, then handed to items.
     */
    var logs: MutableList<HashMap<String, String>> = mutableListOf()

    /**
     * The map keys read here must match those written in refresh. Type 'e' binds nothing, so those
     * rows keep their layout defaults.
     */
    override fun onBindView(v: View, item: HashMap<String, String>) {
        when (type) {
            'g' -> {
                v.findViewById<TextView>(net.garnelia.R.id.textMain).text = item["time"]
                v.findViewById<TextView>(net.garnelia.R.id.textSecondary).text = item["type"] + " - " + item["from"]
                v.setOnClickListener { showGeneralLogDetail(this, item, it) }
            }
            'e' -> {

            }
            's' -> {
                v.findViewById<TextView>(net.garnelia.R.id.textMain).text = item["start"]
                v.findViewById<TextView>(net.garnelia.R.id.textSecondary).text = item["from"] + " - " + item["db"]
                v.setOnClickListener { showSlowLogDetail(this, item, it) }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The type and title are set before super.onCreate runs, so the field is already in place
        // when the base class is created.
        val type = intent.getCharExtra("type", 'g')
        title = when (type) {
            'e' -> "Error Log"
            's' -> "Slow Query Log"
            else -> "General Log"
        }
        this.type = type
        super.onCreate(savedInstanceState)
    }

    /**
     * Each row becomes one map with all values kept as strings. Both queries sort newest first and
     * stop at 100 rows.
     */
    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            try {
                logs.clear()
                if (type == 'g') {
                    val resultSet = MySqlSession.instance.executeQuery("SELECT event_time, user_host, command_type, argument FROM general_log ORDER BY event_time DESC LIMIT 100", "mysql")
                    while (resultSet.next()) {
                        val item = hashMapOf<String, String>()
                        item["time"] = resultSet.getString(1)
                        item["from"] = resultSet.getString(2)
                        item["type"] = resultSet.getString(3)
                        item["detail"] = resultSet.getString(4)
                        logs.add(item)
                    }
                } else if (type == 's') {
                    val resultSet = MySqlSession.instance.executeQuery("SELECT start_time, user_host, query_time, rows_examined, db FROM slow_log ORDER BY start_time DESC LIMIT 100", "mysql")
                    while (resultSet.next()) {
                        val item = hashMapOf<String, String>()
                        item["start"] = resultSet.getString(1)
                        item["from"] = resultSet.getString(2)
                        // In slow-log maps, "time" holds query_time, which is a duration. The row
                        // start time goes under "start", and that is what the list shows as its
                        // main text.
                        item["time"] = resultSet.getString(3)
                        item["rows"] = resultSet.getString(4)
                        item["db"] = resultSet.getString(5)
                        logs.add(item)

                    }
                }
                // The status is read only after the list is published. Each successful load
                // therefore also refreshes the enable or disable menu item.
                items = logs
                doneRefreshing()
                getLogStatus()
            } catch (e: Exception) {
                // If a query fails, the status is not re-read, and the error text is shown through
                // showMessage.
                showMessage("Error loading logs: " + e)
            }
        }
    }

    companion object {
        /**
         * Pairs four labels with the time, user, command type and argument of a general-log entry.
         * The dialog's OK button has no listener and only closes it.
         */
        private fun showGeneralLogDetail(activity: MySqlLogsActivity, item: HashMap<String, String>, v: View) {
            val layout = activity.layoutInflater.inflate(net.garnelia.R.layout.row_four_texts, null, false)
            layout.findViewById<TextView>(net.garnelia.R.id.text1).text = "Time:"
            layout.findViewById<TextView>(net.garnelia.R.id.textLine1).text = item["time"]
            layout.findViewById<TextView>(net.garnelia.R.id.text2).text = activity.getString(net.garnelia.R.string.field_user)
            layout.findViewById<TextView>(net.garnelia.R.id.textLine2).text = item["from"]
            layout.findViewById<TextView>(net.garnelia.R.id.text3).text = activity.getString(net.garnelia.R.string.field_type)
            layout.findViewById<TextView>(net.garnelia.R.id.textLine3).text = item["type"]
            layout.findViewById<TextView>(net.garnelia.R.id.text4).text = activity.getString(net.garnelia.R.string.field_description)
            layout.findViewById<TextView>(net.garnelia.R.id.textLine4).text = item["detail"]
            AlertDialog.Builder(activity)
                .setView(layout)
                .setNeutralButton("OK", null)
                .create().show()
        }

        /**
         * Same pattern with five rows. The "Query Time" row shows the map's "time" value, and
         * "Rows Examined" shows "rows".
         */
        private fun showSlowLogDetail(activity: MySqlLogsActivity, item: HashMap<String, String>, v: View) {
            val layout = activity.layoutInflater.inflate(net.garnelia.R.layout.row_five_texts, null, false)
            layout.findViewById<TextView>(net.garnelia.R.id.text1).text = "Start Time:"
            layout.findViewById<TextView>(net.garnelia.R.id.textLine1).text = item["start"]
            layout.findViewById<TextView>(net.garnelia.R.id.text2).text = activity.getString(net.garnelia.R.string.field_user)
            layout.findViewById<TextView>(net.garnelia.R.id.textLine2).text = item["from"]
            layout.findViewById<TextView>(net.garnelia.R.id.text3).text = "Query Time:"
            layout.findViewById<TextView>(net.garnelia.R.id.textLine3).text = item["time"]
            layout.findViewById<TextView>(net.garnelia.R.id.text4).text = "Database:"
            layout.findViewById<TextView>(net.garnelia.R.id.textLine4).text = item["db"]
            layout.findViewById<TextView>(net.garnelia.R.id.text5).text = "Rows Examined:"
            layout.findViewById<TextView>(net.garnelia.R.id.textLine5).text = item["rows"]
            AlertDialog.Builder(activity)
                .setView(layout)
                .setNeutralButton("OK", null)
                .create().show()
        }

    }
}
