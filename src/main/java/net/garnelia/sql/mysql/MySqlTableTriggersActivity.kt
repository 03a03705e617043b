/*
 * Lists the triggers defined on one MySQL table, in the same way as the other table detail lists.
 * onCreate reads the names from the intent extras, refresh runs an INFORMATION_SCHEMA query on the
 * IO dispatcher, and onBindView binds one result row to each list row.
 */
package net.garnelia.sql.mysql

import android.os.Bundle
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlTableTriggersActivity : ItemListActivity<HashMap<String, String>>(
    R.layout.row_one_line
) {
    private lateinit var databaseName: String
    private lateinit var tableName: String

    override fun onBindView(view: View, item: HashMap<String, String>) {
        view.findViewById<TextView>(R.id.textView).text = item["TRIGGER_NAME"]
        // EVENT_MANIPULATION holds the kind of statement that fires the trigger, such as INSERT,
        // UPDATE or DELETE.
        view.findViewById<TextView>(R.id.textView2).text = item["EVENT_MANIPULATION"]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        databaseName = intent.getStringExtra("databaseName")!!
        tableName = intent.getStringExtra("tableName")!!
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            // Get the list
            try {
                // TRIGGERS names the table a trigger fires on through EVENT_OBJECT_SCHEMA and
                // EVENT_OBJECT_TABLE, not through TABLE_SCHEMA and TABLE_NAME.
                val rs = MySqlSession.instance.executeQuery(
                    "SELECT * FROM INFORMATION_SCHEMA.TRIGGERS " +
                            "WHERE EVENT_OBJECT_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} " +
                            "AND EVENT_OBJECT_TABLE = ${WindowsAPI.escapeSQLString(tableName)};"
                )

                val tables = SqlSession.resultSetToHashMaps(rs)

                items = tables
                doneRefreshing()
            } catch (e: Exception) {
                showMessage("Error getting databases: $e")
            }
        }
    }
}
