/*
 * Lists the foreign-key columns of one MySQL table, named by the databaseName and tableName intent
 * extras. onCreate stores both names before the base list setup runs. refresh then queries
 * INFORMATION_SCHEMA on the IO dispatcher and hands the rows to items, and onBindView shows each
 * row's constraint name and column name.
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

class MySqlTableForeignKeysActivity : ItemListActivity<HashMap<String, String>>(
    R.layout.row_one_line
) {
    private lateinit var databaseName: String
    private lateinit var tableName: String

    override fun onBindView(view: View, item: HashMap<String, String>) {
        view.findViewById<TextView>(R.id.textView).text = item["CONSTRAINT_NAME"]
        view.findViewById<TextView>(R.id.textView2).text = item["COLUMN_NAME"]
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The !! makes a missing extra throw here, so a caller must pass both names.
        databaseName = intent.getStringExtra("databaseName")!!
        tableName = intent.getStringExtra("tableName")!!
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        // Blocking calls run on the IO dispatcher, since the list refreshes from the main thread.
        withContext(Dispatchers.IO) {
            // Get the list
            try {
                // KEY_COLUMN_USAGE also holds primary and unique key columns, and the
                // REFERENCED_TABLE_NAME test keeps only the foreign ones. There is one row per
                // column, so a two-column key shows as two rows with the same CONSTRAINT_NAME.
                val rs = MySqlSession.instance.executeQuery(
                    "SELECT * FROM INFORMATION_SCHEMA.KEY_COLUMN_USAGE " +
                            "WHERE TABLE_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} " +
                            "AND TABLE_NAME = ${WindowsAPI.escapeSQLString(tableName)} " +
                            "AND REFERENCED_TABLE_NAME IS NOT NULL;"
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
