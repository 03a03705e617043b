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

class MySqlTableIndexesActivity : ItemListActivity<HashMap<String, String>>(
    R.layout.row_one_line
) {
    private lateinit var databaseName: String
    private lateinit var tableName: String

    override fun onBindView(view: View, item: HashMap<String, String>) {
        // A multi-column index appears as several rows sharing one INDEX_NAME.
        view.findViewById<TextView>(R.id.textView).text = item["INDEX_NAME"]
        view.findViewById<TextView>(R.id.textView2).text = item["COLUMN_NAME"]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both extras are required and must be set before super.onCreate runs.
        databaseName = intent.getStringExtra("databaseName")!!
        tableName = intent.getStringExtra("tableName")!!
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            // Get the list
            try {
                // STATISTICS holds one row per indexed column. Sorting by INDEX_NAME and SEQ_IN_INDEX
                // keeps the columns of each index together and in order.
                val rs = MySqlSession.instance.executeQuery(
                    "SELECT * FROM INFORMATION_SCHEMA.STATISTICS " +
                            "WHERE TABLE_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} " +
                            "AND TABLE_NAME = ${WindowsAPI.escapeSQLString(tableName)} " +
                            "ORDER BY INDEX_NAME, SEQ_IN_INDEX;"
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
