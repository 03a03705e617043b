/*
 * Wraps a JDBC connection and runs user SQL against it, keeping a short history of past queries in
 * local settings. getInstance picks the active session, and parseQuery runs a query through
 * execute on an IO coroutine, then either opens the result screen or reports the row count from
 * the statement execute left open. Each of the three execute methods reconnects through the
 * subclass's connectToDatabase when needed and issues USE before the query. The companion also
 * holds privilege tables and helpers that turn result rows into string maps.
 */
package net.garnelia.sql

import android.content.Intent
import android.util.Log
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.mysql.MySqlSession
import net.garnelia.utils.LocalSettings
import java.sql.Connection
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Statement
import java.util.ArrayList
import java.util.HashMap
import java.util.LinkedList

abstract class SqlSession  {

    companion object {
        const val SQL_LOG_TAG = "Sql"

        /**
         * These four lists pair by index, each privilege name lining up with its column, so
         * GLOBAL_PRIV_NAMES[13] "GRANT OPTION" matches "Grant_priv"; both global lists have 29
         * entries and both database lists 19, so editing one list needs the same edit to its
         * partner.
         */
        val GLOBAL_PRIV_NAMES = listOf("ALTER","ALTER ROUTINE","CREATE","CREATE ROUTINE","CREATE TABLESPACE","CREATE TEMPORARY TABLES","CREATE USER","CREATE VIEW","DELETE","DROP","EVENT","EXECUTE","FILE","GRANT OPTION","INDEX","INSERT","LOCK TABLES","PROCESS","REFERENCES","RELOAD","REPLICATION CLIENT","REPLICATION SLAVE","SELECT","SHOW DATABASES","SHOW VIEW","SHUTDOWN","SUPER","TRIGGER","UPDATE")
        val GLOBAL_PRIV_COLUMN = listOf("Alter_priv","Alter_routine_priv","Create_priv","Create_routine_priv","Create_tablespace_priv","Create_tmp_table_priv","Create_user_priv","Create_view_priv","Delete_priv","Drop_priv","Event_priv","Execute_priv","File_priv","Grant_priv","Index_priv","Insert_priv","Lock_tables_priv","Process_priv","References_priv","Reload_priv","Repl_client_priv","Repl_slave_priv","Select_priv","Show_db_priv","Show_view_priv","Shutdown_priv","Super_priv","Trigger_priv","Update_priv")
        val DB_PRIV_NAMES = listOf("alter","alter routine","create","create routine","create temporary tables","create view","delete","drop","event","execute","grant option","index","insert","lock tables","references","select","show view","trigger","update")
        val DB_PRIV_COLUMN = listOf("Alter_priv","Alter_routine_priv","Create_priv","Create_routine_priv","Create_tmp_table_priv","Create_view_priv","Delete_priv","Drop_priv","Event_priv","Execute_priv","Grant_priv","Index_priv","Insert_priv","Lock_tables_priv","References_priv","Select_priv","Show_view_priv","Trigger_priv","Update_priv")

        /**
         * A SqlServerSession takes precedence once one has been created; otherwise the MySQL
         * singleton is returned.
         */
        fun getInstance(): SqlSession {
            return if (SqlServerSession.isCreated()) {
                SqlServerSession.getInstance()
            } else {
                MySqlSession.instance
            }
        }

        fun parseQuery(activity: BaseActivity, query: String, databaseName: String?, sqlSession: SqlSession) {
            activity.showStatus("Loading...")

            // The blocking JDBC calls run on the IO dispatcher, and the activity calls below are
            // made from that background thread.
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // True means the first result is a result set, so the query and database go to
                    // the result screen; otherwise the update count of the statement execute kept
                    // open is shown.
                    if (sqlSession.execute(query, databaseName)) {
                        activity.startActivity(Intent(activity, SqlQueryResultActivity::class.java).apply {
                            putExtra("query", query)
                            putExtra("databaseName", databaseName)
                            putExtra("loaded", true)
                            putExtra("sqlType", activity.getString(if (sqlSession is SqlServerSession) { R.string.server_type_sqlserver } else { R.string.server_type_mysql }))
                        })
                    } else {
                        activity.showMessage("Executed query. ${sqlSession.getLastStatement()?.updateCount} rows affected.")
                    }
                }
                catch (e : Exception) {
                    Log.e(SQL_LOG_TAG, Log.getStackTraceString(e))
                    activity.showMessage("Error executing query: $e")
                }
            }
        }

        /**
         * Reads from the cursor's current position to the end, so rows already consumed are
         * skipped; an empty result gives an empty list.
         */
        fun resultSetToHashMaps(resultSet: ResultSet): List<HashMap<String, String>> {
            val rows = ArrayList<HashMap<String, String>>()

            while(resultSet.next()) {
                rows.add(singleResultToHashMap(resultSet))
            }
            return rows
        }

        /**
         * Keys are column labels, so AS aliases are used and a repeated label overwrites the
         * earlier column. SQL NULL is stored as an empty string, so NULL and '' can't be told
         * apart afterwards.
         */
        fun singleResultToHashMap(resultSet: ResultSet): HashMap<String, String> {
            val rsmd = resultSet.metaData
            val singleResult = HashMap<String, String>()
            for (i in 1..rsmd.columnCount) {
                val name = rsmd.getColumnLabel(i)
                var value = resultSet.getString(i)
                if (value == null) {
                    value = ""
                }
                singleResult[name] = value
            }
            return singleResult
        }

        /**
         * Doubles each single quote and wraps the result in quotes, so it's becomes 'it''s'.
         */
        fun escapeArgument(arg: String) : String {
            val newString = arg.replace("'","''")
            return "'$newString'"
        }
    }

    lateinit var connection: Connection
    /**
     * Left open after execute so callers can read its results and updateCount; the next execute
     * closes it.
     */
    private var lastStatement: Statement? = null

    private val scripts = ArrayList<JsonObject>()
    private val pastQueries = LinkedList<String>()
    /**
     * The saved history loads asynchronously, so pastQueries may still be empty right after
     * construction; a malformed saved value is only logged.
     */
    init {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                JsonParser.parseString(LocalSettings.getString("pastQueries", "[]")).asJsonArray.forEach {
                    pastQueries.add(it.asString)
                }
            }
            catch (e: Exception) {
                Log.w("Sql", Log.getStackTraceString(e))
            }
        }
    }

    /**
     * New queries go to the front and duplicates are ignored without being moved.
     */
    private fun addQuery(query: String) {
        if (!pastQueries.contains(query)) {
            pastQueries.addFirst(query)
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    // Only the 12 most recent queries are stored
                    val array = JsonArray()
                    var size = pastQueries.size
                    if (size > 12) {
                        size = 12
                    }
                    // With 15 queries in memory, only indices 0 to 11, the newest 12, are written.
                    for (i in 0 until size) {
                        array.add(pastQueries[i])
                    }
                    LocalSettings.setString("pastQueries", array.toString())
                }
                catch (e: Exception) {
                    Log.w("Sql", Log.getStackTraceString(e))
                }
            }
        }
    }

    abstract fun connectToDatabase()
    @Throws(SQLException::class)
    abstract suspend fun getDatabases(reload: Boolean)
    abstract var port: Int
    fun getLastStatement(): Statement? { return lastStatement }
    fun isConnectionInitialized() : Boolean {return this::connection.isInitialized}
    fun getPastQueries() : Array<String> { return pastQueries.toTypedArray() }
    fun getScripts() : List<JsonObject> {return scripts}
    abstract val defaultDatabase : String?
    fun setLastStatement(stmt: Statement?) { lastStatement = stmt }

    fun destroy() {
        if (this::connection.isInitialized) {
            connection.close()
        }
    }

    fun execute(query: String, db: String? = null) : Boolean {
        if(!isConnectionInitialized() || connection.isClosed) {
            connectToDatabase()
        }

        // The db argument overrides defaultDatabase, and backticks inside the name are doubled, so
        // a`b becomes `a``b`.
        connection.createStatement().use { it.execute("USE `${(db ?: defaultDatabase)?.replace("`", "``")}`") }
        lastStatement?.close()
        lastStatement = connection.createStatement()
        return lastStatement?.execute(query) ?: false
    }

    @Throws(SQLException::class)
    fun executeUpdate(query: String, db: String? = null) : Int {
        if(!isConnectionInitialized() || connection.isClosed) {
            connectToDatabase()
        }

        connection.createStatement().use { it.execute("USE `${(db ?: defaultDatabase)?.replace("`", "``")}`") }
        // use closes the statement once executeUpdate returns its affected row count.
        return connection.createStatement().use { it.executeUpdate(query) }
    }

    fun executeQuery(query: String, db: String? = null) : ResultSet {
        if(!isConnectionInitialized() || connection.isClosed) {
            connectToDatabase()
        }

        connection.createStatement().use { it.execute("USE `${(db ?: defaultDatabase)?.replace("`", "``")}`") }
        // The statement stays open because closing it would also close the returned ResultSet
        // under JDBC rules.
        return connection.createStatement().executeQuery(query)
    }
}
