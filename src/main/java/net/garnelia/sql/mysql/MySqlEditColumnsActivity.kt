/*
 * Shows the columns of one MySQL table in a list and lets the user drop or add columns with ALTER
 * TABLE statements. onCreate reads the database and table names, installs an empty adapter, then
 * refresh loads column metadata from INFORMATION_SCHEMA and replaces the adapter's list. Tapping a
 * row asks for confirmation and calls removeCol, and the Add menu item opens a column dialog whose
 * result goes to addCol. SQL runs on the IO dispatcher, and changes to the adapter's list are made
 * on Main.
 */
package net.garnelia.sql.mysql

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
import net.garnelia.sql.SqlSession
import net.garnelia.sql.sqlserver.SqlCol
import net.garnelia.sql.sqlserver.SqlTableCreateColumnDialogFragment
import net.garnelia.windows.WindowsAPI

class MySqlEditColumnsActivity : BaseActivity() {
    /**
     * Both names come from the launching intent in onCreate and are used to build every statement
     * below.
     */
    private lateinit var databaseName: String
    private lateinit var tableName: String
    private lateinit var recyclerView: RecyclerView
    /**
     * The adapter's cols list is the shared state: refresh replaces it, removeCol reads its size,
     * and addCol and the delete handler change it.
     */
    lateinit var rAdapter: SqlColListAdapter

    /**
     * cols is a var so refresh can swap in a whole new list rather than editing the old one.
     */
    inner class SqlColListAdapter(
        var cols: MutableList<SqlCol>
    ) : RecyclerView.Adapter<SqlColListAdapter.ViewHolder>() {
        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mainText: TextView
            val secondaryText: TextView
            val image: ImageView

            init {
                mainText = itemView.findViewById(R.id.textView)
                secondaryText = itemView.findViewById(R.id.textView2)
                image = itemView.findViewById(R.id.imageView)
            }
        }
        /**
         * Each row uses row_one_line, showing the column name, its type and a delete icon.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.row_one_line, parent, false)
            return ViewHolder(view)
        }
        override fun getItemCount() = cols.size
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            val activity = this@MySqlEditColumnsActivity
            val adapter = this
            val col = cols[position]
            holder.mainText.text = col.name
            holder.secondaryText.text = col.type
            holder.image.setImageResource(R.drawable.fileexplorer_deleteaction)
            holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
            // The whole row acts as the delete button, and nothing is sent to the server until the
            // user confirms.
            holder.itemView.setOnClickListener {
                activity.confirm("Delete column ${col.name}?") {
                    activity.showStatus("Removing column...")
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            activity.removeCol(col)
                            withContext(Dispatchers.Main) {
                                activity.hideStatus()
                                // The position is read from the holder at removal time, not
                                // captured at bind time, because earlier removals or inserts may
                                // have shifted the row.
                                adapter.cols.removeAt(holder.absoluteAdapterPosition)
                                adapter.notifyItemRemoved(holder.absoluteAdapterPosition)
                            }
                        } catch (ex: Exception) {
                            activity.hideStatus()
                            activity.showMessage("Error removing column: $ex")
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds ALTER TABLE ... DROP COLUMN with both the table and column names escaped for MySQL
     * and runs it against databaseName. With one column left it throws before any SQL is sent, and
     * the caller shows that as the error message.
     */
    suspend fun removeCol(col: SqlCol) {
        // make sure the column isn't the last one--this prevents leaving the table with no columns
        if (rAdapter.cols.size == 1) {
            throw Exception("Table must have at least 1 column")
        }
        val sql = "ALTER TABLE ${WindowsAPI.escapeMySQLName(tableName)} DROP COLUMN ${WindowsAPI.escapeMySQLName(col.name)}"
        Log.d("SQLDebug", sql)
        MySqlSession.instance.execute(sql, databaseName)
    }

    /**
     * Adds a single item with title Add that is always shown in the app bar.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(Menu.NONE, Menu.FIRST, 1, "Add").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when {
            // The item is matched by its title string, so the label in onCreateOptionsMenu and
            // this check must change together.
            item.title == "Add" -> {
                // The dialog hands back a SqlCol. The status shown here is hidden by addCol on
                // success or by the catch block on failure.
                SqlTableCreateColumnDialogFragment(this) { col ->
                    showStatus("Adding column...")
                    CoroutineScope(Dispatchers.IO).launch {
                        try { addCol(col)
                        } catch (ex: Exception) {
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                showMessage("Error adding column: $ex")
                            }
                        }
                    }
                }.show(supportFragmentManager, "colDialog")
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * The type is appended as given, unescaped, and allowNull false adds NOT NULL. For example,
     * name age, type int and allowNull false give ALTER TABLE with the escaped table name, then
     * ADD, the escaped age and int NOT NULL. MySQL places a column added without FIRST or AFTER
     * last, so appending to the list keeps the display in table order.
     */
    suspend fun addCol(col: SqlCol) {
        var sql = "ALTER TABLE ${WindowsAPI.escapeMySQLName(tableName)} ADD ${WindowsAPI.escapeMySQLName(col.name)} ${col.type}"
        if (!col.allowNull) sql += " NOT NULL"
        Log.d("SQLDebug", sql)
        MySqlSession.instance.execute(sql, databaseName)
        withContext(Dispatchers.Main) {
            rAdapter.cols.add(col)
            rAdapter.notifyItemInserted(rAdapter.cols.size - 1)
            hideStatus()
        }
    }

    private fun refresh() {
        showStatus("Loading columns...")
        // The names are escaped as string literals here, not as identifiers, because they are
        // compared with values in INFORMATION_SCHEMA. ORDER BY ORDINAL_POSITION keeps the list in
        // table order.
        val sql = "SELECT * FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_SCHEMA = ${WindowsAPI.escapeSQLString(databaseName)} AND TABLE_NAME = ${WindowsAPI.escapeSQLString(tableName)} ORDER BY ORDINAL_POSITION;"
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val cols = mutableListOf<SqlCol>()
                val rs = MySqlSession.instance.executeQuery(sql)
                for (row in SqlSession.resultSetToHashMaps(rs)) {
                    // A missing name or type becomes an empty string, so the row is still listed.
                    val colName = row["COLUMN_NAME"] ?: ""
                    val colType = row["DATA_TYPE"] ?: ""
                    // IS_NULLABLE is "YES" or "NO"; a row without it is treated as not nullable.
                    val isNullable = row["IS_NULLABLE"]?.equals("YES", ignoreCase = true) ?: false
                    cols.add(SqlCol(colName, colType, isNullable))
                }
                withContext(Dispatchers.Main) {
                    hideStatus()
                    // The whole list is replaced, so notifyDataSetChanged is used instead of
                    // per-item notifications.
                    rAdapter.cols = cols
                    rAdapter.notifyDataSetChanged()
                }
            } catch (ex: Exception) {
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: $ex")
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        // Both extras are cast to String, so launching without them throws here.
        databaseName = intent.getStringExtra("databaseName") as String
        tableName = intent.getStringExtra("tableName") as String
        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // The adapter must exist before refresh, because refresh's callback assigns to
        // rAdapter.cols.
        rAdapter = SqlColListAdapter(mutableListOf())
        recyclerView.adapter = rAdapter
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        refresh()
    }
}
