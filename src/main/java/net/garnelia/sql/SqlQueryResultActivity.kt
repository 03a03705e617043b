/*
 * Runs a SQL query on an IO coroutine against a SQL Server or a MySQL session, chosen by the
 * "sqlType" extra, or reuses that session's last result set, and shows the rows in a TableView
 * with no row headers. parseResult turns every value into a string, stores the rows in data and
 * the ResultSetMetaData in metaData, then hands them to TableAdapter on the main thread. Column
 * widths, header text, the insert dialog and the insert itself all read metaData, so they depend
 * on a first parse having finished. Table browsing stops at 100 rows until "Show All" reloads
 * without a limit, and an insert reloads the current query.
 */
package net.garnelia.sql

import android.content.DialogInterface
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.GridLayout
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog

import com.evrencoskun.tableview.TableView
import com.evrencoskun.tableview.adapter.AbstractTableAdapter
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import java.sql.ResultSet
import java.sql.ResultSetMetaData
import java.sql.SQLException
import java.util.Locale

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.sql.mysql.MySqlSession
import net.garnelia.utils.ITmanUtils

class SqlQueryResultActivity : BaseActivity() {
    /**
     * Rows of the current result, one string per column. The adapter gets this same list, and the
     * cell click dialog reads from it by row and column position.
     */
    val data: MutableList<List<String>> = ArrayList()
    var tableName: String? = null
    var databaseName: String? = null
    private lateinit var query: String
    private lateinit var tableView: TableView
    private lateinit var tableAdapter: TableAdapter
    /**
     * Set by each parseResult call and read by width, header binding, addEntry and
     * onInsertEntryClicked, so none of these may run before the first result has been parsed.
     */
    lateinit var metaData: ResultSetMetaData
    private var sqlType: String? = null
    /**
     * Becomes false only when a table load returns exactly 100 rows. While it is false, the menu
     * offers "Show All".
     */
    private var showingAll = true

    private val padding by lazy { ITmanUtils.convertDpToPixel(4F, this).toInt() }

    // Column width: at least 120dp, wider when all columns fit on the screen.
    private val width by lazy {
        val minWidth = ITmanUtils.convertDpToPixel(120F, this).toInt()
        // Example: on a 1080 px wide screen with 4 columns, each column gets 270 px. If 120dp is
        // 360 px at that density, 270 is not larger, so 360 is used and the table scrolls
        // sideways. Because the value is lazy, it is worked out once, from the column count of the
        // first result.
        val columnWidth = resources.displayMetrics.widthPixels / metaData.columnCount
        if (minWidth < columnWidth) columnWidth else minWidth
    }

    /**
     * Drops the 100-row limit by replacing query with an unlimited SELECT on the "table" extra and
     * running it again.
     */
    private fun loadRestOfQuery() {
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.loading))
            query = "SELECT * FROM " + intent.getStringExtra("table")
            // parseResult replaces the rows in data on the main thread, so the full load does not
            // follow the first 100.
            loadQuery()
            showingAll = true
            invalidateOptionsMenu()
        }
    }

    private suspend fun parseResult(rs: ResultSet) {
        metaData = rs.metaData
        val rows: MutableList<List<String>> = ArrayList()
        // JDBC columns are 1-based, hence i+1. A SQL null becomes the text "NULL".
        while (rs.next()) rows.add(List(metaData.columnCount) {i: Int -> rs.getObject(i+1)?.toString() ?: "NULL"})
        // A table load with no "table" extra, or one that returns fewer than 100 rows, is treated
        // as complete. For example, a 250-row table under TOP 100 returns exactly 100 rows, so it
        // is flagged as partial, while a 40-row table is not.
        if (intent.hasExtra("table") && rows.size == 100) {
            showMessage("Only displaying top 100 lines. If you want to show all click button at top.")
            showingAll = false
            invalidateOptionsMenu()
        }

        // A new adapter is built for every load, so a reload replaces the previous table contents.
        tableAdapter = TableAdapter()

        withContext(Dispatchers.Main) {
            tableView = findViewById(R.id.tableView)
            tableView.adapter = tableAdapter
            tableView.rowHeaderRecyclerView.visibility = View.GONE
            tableView.setRowHeaderWidth(0)

            val columnHeaders: MutableList<String> = ArrayList()
            for (i in 0 until metaData.columnCount) columnHeaders.add(metaData.getColumnName(i + 1))
            // The rows are read on the IO thread, but data is changed only here on the main
            // thread, where the adapter and click listeners also read it.
            data.clear()
            data.addAll(rows)
            tableAdapter.setAllItems(columnHeaders, null, data)
        }
        hideStatus()
    }

    /**
     * Runs the current query on the session that matches sqlType. If sqlType matches neither
     * server type, nothing is executed and the loading status stays up. Only SQLException is
     * caught, and it closes the activity with a message.
     */
    fun loadQuery() {
        CoroutineScope(Dispatchers.IO).launch {
            try {
                when (sqlType) {
                    getString(R.string.server_type_sqlserver) -> parseResult(SqlServerSession.getInstance().executeQuery(query, databaseName))
                    getString(R.string.server_type_mysql) -> parseResult(MySqlSession.instance.executeQuery(query, databaseName))
                }
            } catch (e: SQLException) {
                Log.i("Sql", "Error: " + e.errorCode + " - " + e.sqlState)
                showMessageAndFinish("Error loading query: $e")
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_query_results)
        showStatus(getString(R.string.loading))

        sqlType = intent.getStringExtra("sqlType")
        // The "loaded" path reuses the result set of the session's last statement instead of
        // running a query. If sqlType is SQL Server but that result set is null, the MySQL check
        // also fails, so the activity finishes with an error.
        if (intent.getBooleanExtra("loaded", false)) {
            CoroutineScope(Dispatchers.IO).launch {
                if (sqlType == getString(R.string.server_type_sqlserver) && SqlServerSession.getInstance().getLastStatement()?.resultSet != null) {
                    parseResult(SqlServerSession.getInstance().getLastStatement()?.resultSet!!)
                    return@launch
                }
                if (sqlType == getString(R.string.server_type_mysql) && MySqlSession.instance.getLastStatement()?.resultSet != null) parseResult(MySqlSession.instance.getLastStatement()?.resultSet!!)
                else showMessageAndFinish("Error loading query, try again.")
            }
        } else {
            tableName = intent.getStringExtra("table")
            // With no "query" extra, a table is browsed with TOP 100, which parseResult then uses
            // to decide whether the result is partial.
            query = if (intent.hasExtra("query")) intent.getStringExtra("query")!! else "SELECT TOP 100 * FROM $tableName"
            databaseName = intent.getStringExtra("databaseName")

            // The table name is guessed from the first word after " from ". The query is
            // lowercased first, so "SELECT * FROM Orders o" gives "orders", and the title is
            // lowercase too.
            if (tableName == null && ITmanUtils.containsStringIgnoreCase(query, " from ")) tableName = query.lowercase(Locale.ROOT).substringAfter(" from ").split("\\s+".toRegex())[0]

            if (tableName?.isNotBlank() == true) title = tableName
            Log.i("Sql", "TableName: " + tableName)
            loadQuery()
        }
    }

    /**
     * Builds a two-column grid with a label and an EditText for each result column, in column
     * order. This lets onInsertEntryClicked map editTexts[index] to column index+1.
     */
    private fun addEntry() {
        val grid = GridLayout(this)
        grid.alignmentMode = GridLayout.ALIGN_BOUNDS
        grid.columnCount = 2
        grid.rowCount = metaData.columnCount

        val scrollView = ScrollView(this)
        scrollView.addView(grid)

        val padding = ITmanUtils.convertDpToPixel(4F, this).toInt()

        val editTexts: MutableList<EditText> = ArrayList()
        for (i in 1..metaData.columnCount) {
            val textView = TextView(this)
            textView.setPadding(padding, padding, padding, padding)
            // Labels are cut to at most 20 characters, so long column names do not crowd out the
            // input fields.
            textView.text = metaData.getColumnName(i).substring(0, metaData.getColumnName(i).length.coerceAtMost(20))
            val editText = EditText(this)
            editTexts.add(editText)
            editText.layoutParams = GridLayout.LayoutParams().apply {
                height = ViewGroup.LayoutParams.WRAP_CONTENT
                width = ViewGroup.LayoutParams.MATCH_PARENT
            }
            grid.addView(textView)
            grid.addView(editText)
        }

        AlertDialog.Builder(this)
            .setView(scrollView)
            .setTitle("Insert new item:")
            .setNeutralButton("Cancel", null)
            .setPositiveButton("Insert") { di, i -> onInsertEntryClicked(this, editTexts, di, i) }
            .create().show()
    }

    /**
     * Resolves the theme's selectableItemBackground attribute to a resource id and uses it as the
     * background, which gives cells touch feedback.
     */
    fun View.addRipple() {
        val outValue = TypedValue()
        context.theme.resolveAttribute(R.attr.selectableItemBackground, outValue, true)
        setBackgroundResource(outValue.resourceId)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // "Add entry" is offered only for table browsing, since the insert needs a table name.
        if (intent.hasExtra("table")) menu.add(0, R.id.action_add, 0, "Add entry").setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        if (!showingAll) menu.add(0, R.id.action_enable, 1, "Show All")

        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_add -> addEntry()
            R.id.action_enable -> loadRestOfQuery()
        }

        return super.onOptionsItemSelected(item)
    }

    inner class TableAdapter : AbstractTableAdapter<String, String, String>() {
        inner class ViewHolder(view: View) : AbstractViewHolder(view)

        /**
         * Each cell is a single-line, ellipsized TextView inside a LinearLayout.
         * onBindCellViewHolder relies on this shape when it takes child 0.
         */
        override fun onCreateCellViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
            val layout = LinearLayout(this@SqlQueryResultActivity)
            val textView = TextView(this@SqlQueryResultActivity)
            textView.setPadding(padding, padding, padding, padding)
            textView.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.setLines(1)
            textView.addRipple()
            layout.addView(textView)
            return ViewHolder(layout)
        }

        override fun onCreateColumnHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
            val textView = TextView(this@SqlQueryResultActivity)
            textView.setPadding(padding, padding, padding, padding)
            textView.layoutParams = ViewGroup.LayoutParams(width, ViewGroup.LayoutParams.WRAP_CONTENT)
            textView.ellipsize = TextUtils.TruncateAt.END
            textView.setLines(1)
            return ViewHolder(textView)
        }

        override fun onCreateRowHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
            val view = View(this@SqlQueryResultActivity)
            view.visibility = View.GONE
            return ViewHolder(view)
        }

        override fun onCreateCornerView(parent: ViewGroup): View {
            val view = View(this@SqlQueryResultActivity)
            view.visibility = View.GONE
            return view
        }

        override fun onBindCellViewHolder(holder: AbstractViewHolder, cellItemModel: String?, columnPosition: Int, rowPosition: Int) {
            (((holder.itemView as LinearLayout).getChildAt(0)) as TextView).text = cellItemModel
            // Cells show one truncated line, so a tap opens the full value from data.
            holder.itemView.setOnClickListener {
                val alertDialog = AlertDialog.Builder(this@SqlQueryResultActivity)
                    .setMessage(data[rowPosition][columnPosition])
                    .setNeutralButton("Cancel", null)
                    .create()
                // The dialog's buttons exist only after show(), so the button colouring has to
                // come after it.
                alertDialog.show()
                alertDialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTextColor(resources.getColor(R.color.monitor_green, null))
                alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.GREEN)
            }
        }

        /**
         * The header ignores columnHeaderItemModel and reads the name from metaData again,
         * shifting columnPosition by one for JDBC. It is shown in bold across its whole length.
         */
        override fun onBindColumnHeaderViewHolder(holder: AbstractViewHolder, columnHeaderItemModel: String?, columnPosition: Int) {
            val textView = holder.itemView as TextView
            val builder = SpannableStringBuilder()
            val start = builder.length
            val bold = StyleSpan(Typeface.BOLD)
            builder.append(metaData.getColumnName(columnPosition + 1))
            builder.setSpan(bold, start, builder.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
            textView.text = builder
            holder.itemView.setOnClickListener { view -> onColumnHeaderClicked(this@SqlQueryResultActivity, columnPosition, view) }
        }

        override fun onBindRowHeaderViewHolder(holder: AbstractViewHolder, rowHeaderItemModel: String?, rowPosition: Int) {
        }

        /**
         * A single view type is used for every cell, header and row header, so each part has one
         * ViewHolder layout.
         */
        override fun getCellItemViewType(position: Int): Int { return 0 }
        override fun getColumnHeaderItemViewType(position: Int): Int { return 0 }
        override fun getRowHeaderItemViewType(position: Int): Int { return 0 }

        /**
         * Shows the full column name, since the header itself is limited to one ellipsized line.
         */
        fun onColumnHeaderClicked(activity: SqlQueryResultActivity, i: Int, view: View) {
            val alertDialog = AlertDialog.Builder(activity)
                .setMessage(activity.metaData.getColumnName(i + 1))
                .setNeutralButton("Cancel", null)
                .create()
            alertDialog.show()
        }
    }

    companion object {
        @JvmStatic
        fun onInsertEntryClicked(activity: SqlQueryResultActivity, editTexts: MutableList<EditText>, di: DialogInterface, i: Int) {
            CoroutineScope(Dispatchers.IO).launch {
                activity.showStatus(activity.getString(R.string.loading))

                try {
                    val columnNames: MutableList<String> = ArrayList()
                    val values: MutableList<String> = ArrayList()
                    editTexts.forEachIndexed { index, et ->
                        if (!et.text.isBlank()) {
                            columnNames.add(activity.metaData.getColumnName(index + 1))
                            values.add(et.text.toString())
                        }
                    }
                    SqlServerSession.getInstance().insertIntoTable(activity.databaseName!!, activity.tableName!!, columnNames, values)

                    // Reload so the inserted row shows up; parseResult replaces the old rows.
                    activity.loadQuery()

                    activity.showMessage("New item inserted into table.")
                } catch (ex: Exception) {
                    activity.showMessage("Error inserting: $ex")
                }
            }
        }
    }
}
