/*
 * Shows the columns of one SQL Server table and lets the user add or drop columns, sending each
 * query through Invoke-Sqlcmd as a PowerShell command on the WindowsAPI object. onCreate reads the
 * serialized intent data (server instance under "name", "databaseName", "tableName" and the
 * WindowsAPI object), attaches the adapter, then calls refresh to load the list. Server calls run
 * on Dispatchers.IO, and the adapter list and status UI change only inside
 * withContext(Dispatchers.Main). The adapter's cols list is shared state: refresh replaces it,
 * addCol appends to it after the ALTER returns, and a row tap removes from it after removeCol
 * returns.
 */
package net.garnelia.sql.sqlserver

import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

class SqlEditColumnsActivity : BaseActivity() {
    /**
     * cols is a var so refresh can swap in a whole new list. Each row shows the column name and
     * type with a delete icon, and tapping it asks for confirmation before dropping that column on
     * the server.
     */
    inner class SqlColListAdapter(var cols: MutableList<SqlCol>) : RecyclerView.Adapter<SqlColListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mainText: TextView = itemView.findViewById(R.id.textView)
            val secondaryText: TextView = itemView.findViewById(R.id.textView2)
            val image: ImageView = itemView.findViewById(R.id.imageView)
        }

        override fun getItemCount(): Int {
            return cols.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val context = this@SqlEditColumnsActivity
            val cur = cols[position]
            holder.mainText.text = cur.name
            holder.secondaryText.text = cur.type
            holder.image.setImageResource(R.drawable.fileexplorer_deleteaction)
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            // cur is captured when the row is bound, so the click acts on that column object even
            // if rows above it are removed later.
            holder.itemView.setOnClickListener() {
                context.confirm("Delete column ${cur.name}?") {
                    context.showStatus("Removing column...")
                    // Any exception from removeCol, including its one-column guard, lands in the
                    // catch below and leaves the list unchanged.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            context.removeCol(cur)
                            withContext(Dispatchers.Main) {
                                context.hideStatus()
                                // The row is looked up only after the server call returns, so its
                                // index accounts for rows removed while this one was pending.
                                val index = cols.indexOf(cur)
                                if (index >= 0) {
                                    cols.removeAt(index)
                                    notifyItemRemoved(index)
                                }
                            }
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                context.hideStatus()
                                context.showMessage("Error removing column: ${e.toString()}")
                            }
                        }
                    }
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_one_line, parent, false)
            return ViewHolder(view)
        }
    }
    private lateinit var recyclerView: RecyclerView
    lateinit var rAdapter: SqlColListAdapter
    private lateinit var windowsAPI: WindowsAPI
    private lateinit var intentData: IntentDataModel

    private fun refresh() {
        showStatus("Loading columns...")
        // TABLE_NAME alone would match same-named tables in every schema, so OBJECT_ID also
        // compares each row's schema-qualified name with the quoted table name. The name is quoted
        // as an identifier and then as a string literal, because OBJECT_ID takes it as text.
        val colSQL = "select * from INFORMATION_SCHEMA.COLUMNS where TABLE_NAME=" + WindowsAPI.escapeSQLString(intentData.get("tableName") as String) +
            " and OBJECT_ID(QUOTENAME(TABLE_SCHEMA) + '.' + QUOTENAME(TABLE_NAME)) = OBJECT_ID(" +
            WindowsAPI.escapeSQLString(WindowsAPI.escapeSQLName(intentData.get("tableName") as String)) +
            ") order by ORDINAL_POSITION"
        CoroutineScope(Dispatchers.IO).launch {
            try {
                // Every value goes through escapePSArg, and each element of the response is read
                // as one row object below.
                val colResponse = windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -data ${WindowsAPI.escapePSArg(intentData.get("databaseName") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(colSQL)}")
                withContext(Dispatchers.Main) {
                    hideStatus()
                    // Types with a maximum length are shown as e.g. "varchar(50)"
                    rAdapter.cols = colResponse.map {
                        val col = it.asJsonObject
                        // A NULL length arrives as DBNull, whose ToString is empty.
                        val maxElement = col["CHARACTER_MAXIMUM_LENGTH"]
                        // A length is either a plain value, such as "50" for a varchar column, or
                        // an object whose ToString field is read. An int column gives "", so it
                        // shows as just "int".
                        val charMaxLength: String = if (maxElement.isJsonObject) maxElement.asJsonObject["ToString"].asString else maxElement.asString
                        if (charMaxLength != "")
                            SqlCol(col["COLUMN_NAME"].asString, "${col["DATA_TYPE"].asString}($charMaxLength)")
                        else
                            SqlCol(col["COLUMN_NAME"].asString, "${col["DATA_TYPE"].asString}")
                    }.toMutableList()
                    // The whole list is replaced, so item-level notifications could not describe
                    // the change.
                    rAdapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: ${e.toString()}")
                }
            }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The match is on the title text, so it must equal the title given in onCreateOptionsMenu.
        when (item.title) {
            "Add" -> {
                // On success, addCol updates the list and hides the status itself, so only the
                // error path is handled here.
                SqlTableCreateColumnDialogFragment(this) { col ->
                    showStatus("Adding column...")
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            addCol(col)
                        } catch (e: Exception) {
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                showMessage("Error adding column: ${e.toString()}")
                            }
                        }
                    }
                }.show(supportFragmentManager, "colDialog")
            }
        }
        // The superclass still gets the item even after "Add" is handled.
        return super.onOptionsItemSelected(item)
    }
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Group 0, item id 1, order 1. Only one menu item is added.
        menu.add(0, 1, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        // The cast throws if the extra is missing or has another type. Every later step depends on
        // these values.
        intentData = this.intent.getSerializableExtra("intentData") as IntentDataModel

        windowsAPI = intentData.get("windowsAPI") as WindowsAPI

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        rAdapter = SqlColListAdapter(mutableListOf())
        recyclerView.adapter = rAdapter

        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))

        // Runs last because refresh writes to rAdapter, which must already be set.
        refresh()
    }
    /**
     * The table and column names are quoted as identifiers, and the type text is added as given,
     * so it must already be T-SQL such as varchar(50). For name Age, type int and allowNull false,
     * the result is ALTER TABLE <table> ADD <Age> int NOT NULL.
     */
    suspend fun addCol(col: SqlCol) {
        var sql = "ALTER TABLE ${WindowsAPI.escapeSQLName(intentData.get("tableName") as String)} ADD ${WindowsAPI.escapeSQLName(col.name)} ${col.type}"
        if (!col.allowNull) {
            sql += " NOT NULL"
        }
        Log.d("SQLDebug", sql)
        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -data ${WindowsAPI.escapePSArg(intentData.get("databaseName") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(sql)}")
        // The column is added to the list only if the command returned without throwing. It goes
        // at the end, matching where ADD puts the new column in ordinal order.
        withContext(Dispatchers.Main) {
            rAdapter.cols.add(col)
            rAdapter.notifyItemInserted(rAdapter.cols.size - 1)
            hideStatus()
        }
    }
    /**
     * The guard checks the adapter's current row count before any server call and reports the
     * problem by throwing. The caller removes the row from the list.
     */
    suspend fun removeCol(col: SqlCol) {
        if (rAdapter.cols.size == 1) {
            throw Exception("Table must have at least 1 column")
        }

        val sql = "ALTER TABLE ${WindowsAPI.escapeSQLName(intentData.get("tableName") as String)} DROP COLUMN ${WindowsAPI.escapeSQLName(col.name)}"
        Log.d("SQLDebug", sql)
        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -data ${WindowsAPI.escapePSArg(intentData.get("databaseName") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(sql)}")
    }
}
