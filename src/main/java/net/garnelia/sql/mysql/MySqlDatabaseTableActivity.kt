/*
 * Shows a summary of one MySQL table (column count, row count and combined data and index size)
 * and offers actions on it. onCreate reads the database and table names from the intent and starts
 * refresh on an IO coroutine. refresh runs two queries and then writes the results to the views on
 * the main thread. The Truncate and Delete menu items ask for confirmation, run the statement on
 * IO, set REFRESH_CODE as the result and finish. The open methods pass both names to other
 * screens, and only the column editor triggers a refresh when it returns.
 */
package net.garnelia.sql.mysql

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.TextView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.SqlSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class MySqlDatabaseTableActivity : BaseActivity() {
    /**
     * Filled by refresh; only its size is shown on this screen.
     */
    private val columns = ArrayList<SqlCol>()
    lateinit var databaseName : String
    lateinit var tableName : String
    /**
     * Holds the single SHOW TABLE STATUS row keyed by column name. It stays null until the first
     * refresh reaches that query.
     */
    private var status : HashMap<String, String>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_mysql_database_table)

        // Both extras must be present: the cast here and the !! below throw if either is missing.
        databaseName = intent.getStringExtra("databaseName") as String
        val tableName = intent.getStringExtra("tableName")!!

        setTitle(tableName)

        this.tableName = tableName

        CoroutineScope(Dispatchers.IO).launch {
            refresh()
        }
    }

    suspend fun refresh()
    {
        try {
            // Cleared first because refresh runs again after the column editor returns; without
            // this, columns would be counted twice.
            columns.clear()

            val resultSet =
                MySqlSession.instance.executeQuery("SHOW TABLE STATUS LIKE " + WindowsAPI.escapeSQLString(tableName), databaseName)
            // Moves the cursor onto the first row, the one describing the matching table, before
            // it is converted into a map.
            resultSet.next()
            status = SqlSession.singleResultToHashMap(resultSet)


            for(row in SqlSession.resultSetToHashMaps(
                MySqlSession.instance.executeQuery("SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE " +
                        "TABLE_SCHEMA = " + WindowsAPI.escapeSQLString(databaseName) + " AND " +
                        "TABLE_NAME = " + WindowsAPI.escapeSQLString(tableName))
            ))
            {
                // MySQL reports IS_NULLABLE as "YES" or "NO"
                columns.add(SqlCol(row["COLUMN_NAME"] ?: "", row["DATA_TYPE"] ?: "", row["IS_NULLABLE"]?.equals("YES", ignoreCase = true) ?: false))
            }

            // View updates must run on the main thread, so the query results are handed over here.
            withContext(Dispatchers.Main) {
                findViewById<TextView>(R.id.textColumnCount).text = columns.size.toString()
                findViewById<TextView>(R.id.textTableRows).text = status?.get("Rows") ?: ""

                findViewById<TextView>(R.id.textTableSize).text = status?.let {
                    // Size is data plus index bytes; for example, 16384 + 32768 = 49152 is passed
                    // to formatMem. A non-numeric value makes toLong throw, which ends in the
                    // catch below.
                    val dataLength = it["Data_length"]?.toLong() ?: 0L
                    val indexLength = it["Index_length"]?.toLong() ?: 0L
                    ITmanUtils.formatMem(dataLength+indexLength) } ?: null
            }
        }
        catch(e: Exception)
        {
            // Any failure in either query closes the screen with the error message.
            showMessageAndFinish("Error loading table: $e")
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, 0, 0, "Truncate").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        menu.add(0, 1, 1, "Delete").setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Items are matched by title, so these strings must stay the same as the ones added in
        // onCreateOptionsMenu.
        when(item.title)
        {
            "Delete" -> confirm("Are you sure you want to delete this table?",
                {
                    showStatus("Deleting...")

                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            // The table name is quoted as a MySQL identifier with backticks
                            // doubled, so a`b becomes `a``b`.
                            MySqlSession.instance.execute("DROP TABLE `" + tableName.replace("`", "``") + "`", databaseName)
                            hideStatus()
                            // REFRESH_CODE lets the screen that opened this one reload its table
                            // list.
                            setResult(ItemListActivity.REFRESH_CODE)
                            showMessageAndFinish("Deleted table")
                        }
                        catch(e: Exception)
                        {
                            hideStatus()
                            showMessage("Error deleting: $e")
                        }

                    }
                })

            "Truncate" -> confirm("Are you sure you want to truncate this table?",
                {
                    showStatus("Truncating...")

                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            MySqlSession.instance.execute("TRUNCATE `" + tableName.replace("`", "``") + "`",
                                databaseName)
                            hideStatus()
                            setResult(ItemListActivity.REFRESH_CODE)
                            showMessageAndFinish("Truncated table")
                        }
                        catch(e: Exception)
                        {
                            hideStatus()
                            showMessage("Error truncating: $e")
                        }

                    }
                })
        }

        return super.onOptionsItemSelected(item)
    }

    fun openColumns(view: View)
    {
        val intent = Intent(this, MySqlEditColumnsActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        intent.putExtra("tableName", tableName)
        // The column editor can change the column count, so refresh runs again when it returns.
        launchActivity(intent, ItemListActivity.REFRESH_CODE, {
            CoroutineScope(Dispatchers.IO).launch {
                refresh()
            }
        })
    }

    fun openForeignKeys(view: View)
    {
        val intent = Intent(this, MySqlTableForeignKeysActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        intent.putExtra("tableName", tableName)
        startActivity(intent)
    }

    fun openIndexes(view: View)
    {
        val intent = Intent(this, MySqlTableIndexesActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        intent.putExtra("tableName", tableName)
        startActivity(intent)
    }

    fun openSelectRows(view: View)
    {
        var intent = Intent(this, MySqlQueryActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        // The query uses a qualified name and LIMIT 0, 1000, which means offset 0 and at most 1000
        // rows.
        intent.putExtra("initialQuery", "SELECT * FROM `" + databaseName.replace("`", "``") + "`.`" + tableName.replace("`", "``") + "` LIMIT 0, 1000")
        startActivity(intent)
    }

    fun openTriggers(view: View)
    {
        val intent = Intent(this, MySqlTableTriggersActivity::class.java)
        intent.putExtra("databaseName", databaseName)
        intent.putExtra("tableName", tableName)
        startActivity(intent)
    }
}
