/*
 * Screen that builds and runs a CREATE TABLE statement from a list of columns the user assembles.
 * The RecyclerView list keeps an "Add Column" placeholder as its last row. Tapping the placeholder
 * opens a dialog whose column is inserted just before it, and tapping any other row asks whether
 * to delete that column. The Create menu item turns the table name and columns into SQL and sends
 * it through WindowsAPI as an Invoke-Sqlcmd PowerShell command on a background coroutine. On
 * success it returns REFRESH_CODE and finishes. The WindowsAPI, server instance and database name
 * come from the IntentDataModel passed in the intent.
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
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ItemListActivity
import net.garnelia.windows.WindowsAPI

class SqlCreateTableActivity : BaseActivity() {

    /**
     * cols holds the user's columns followed by the placeholder, and the placeholder is recognised
     * by its position alone, not by its content.
     */
    inner class SqlTableListAdapter(var cols: MutableList<SqlCol>) : RecyclerView.Adapter<SqlTableListAdapter.ViewHolder>() {


        inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val mainText: TextView = itemView.findViewById(R.id.textView)
            val secondaryText: TextView = itemView.findViewById(R.id.textView2)
            val image: ImageView = itemView.findViewById(R.id.imageView)
        }

        override fun onCreateViewHolder(parent: ViewGroup, i: Int): ViewHolder {
            val itemView = LayoutInflater.from(parent.context).inflate(R.layout.row_one_line, parent, false)
            return ViewHolder(itemView)
        }

        override fun onBindViewHolder(holder: ViewHolder, i: Int) {
            val col = cols[i]
            val (mainText, secondaryText, imageView) = Triple(holder.mainText, holder.secondaryText, holder.image)
            // Rows are recycled, so each branch resets text, alignment, image and click listener
            // that the other branch may have set.
            if (i == cols.size -1) {
                mainText.text = col.name
                mainText.textAlignment = View.TEXT_ALIGNMENT_CENTER
                secondaryText.text = ""
                imageView.setImageDrawable(null)
                holder.itemView.setOnClickListener {
                    showColumnDialog(this@SqlCreateTableActivity, this, holder, it)
                }
            } else {
                mainText.text = col.name
                mainText.textAlignment = View.TEXT_ALIGNMENT_INHERIT
                secondaryText.text = col.type
                imageView.setImageResource(R.drawable.fileexplorer_deleteaction)
                imageView.scaleType = ImageView.ScaleType.FIT_CENTER
                holder.itemView.setOnClickListener { view ->
                    confirmDeleteColumn(this@SqlCreateTableActivity, col, this, holder, view)
                }
            }
        }

        override fun getItemCount(): Int {
            return cols.size
        }

        private fun showColumnDialog(activity: SqlCreateTableActivity, adapter: SqlTableListAdapter, holder: ViewHolder, view: View) {
            // The dialog's callback inserts the new column at the placeholder's current position,
            // which pushes the placeholder down by one so it stays last, e.g. [A, Add Column]
            // becomes [A, new, Add Column].
            val dialog = SqlTableCreateColumnDialogFragment(activity,  { col ->
                Log.d("SQLDebug", "Col: ${col.name}, Type: ${col.type}, AllowNull: ${col.allowNull}")
                // The position is read when the callback runs, not when the row was bound, so
                // earlier inserts or deletes are already reflected.
                adapter.cols.add(holder.absoluteAdapterPosition, col)
                adapter.notifyItemInserted(holder.absoluteAdapterPosition)
            })
            dialog.show(activity.supportFragmentManager, "colDialog")
        }

        private fun confirmDeleteColumn(activity: SqlCreateTableActivity, col: SqlCol, adapter: SqlTableListAdapter, holder: ViewHolder, view: View) {
            // Removal runs only from the confirm callback, so cancelling leaves the list
            // unchanged.
            activity.confirm("Delete column ${col.name}?") {
                removeColumnAt(adapter, holder)
            }
        }

        private fun removeColumnAt(adapter: SqlTableListAdapter, holder: ViewHolder) {
            // absoluteAdapterPosition is read at confirmation time, after any shifts caused by
            // other edits.
            adapter.cols.removeAt(holder.absoluteAdapterPosition)
            adapter.notifyItemRemoved(holder.absoluteAdapterPosition)
        }
    }
    private lateinit var intentData: IntentDataModel
    private lateinit var windowsAPI: WindowsAPI
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sql_table_create)
        // The cast throws if the extra is missing or has another type.
        this.intentData = intent.getSerializableExtra("intentData") as IntentDataModel
        this.windowsAPI = intentData.get("windowsAPI") as WindowsAPI
        recyclerView = findViewById(R.id.rowsRecycler)
        recyclerView.layoutManager = androidx.recyclerview.widget.LinearLayoutManager(this)
        // The list starts with only the placeholder row.
        recyclerView.adapter = SqlTableListAdapter(mutableListOf(SqlCol("Add Column", "")))
        recyclerView.addItemDecoration(androidx.recyclerview.widget.DividerItemDecoration(this, androidx.recyclerview.widget.DividerItemDecoration.VERTICAL))
    }

    private lateinit var recyclerView: RecyclerView

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val saveItem = menu.add(0, 1, 1, "Create")
        saveItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        // The item is matched by its title rather than its id 1, so the title set in
        // onCreateOptionsMenu must stay the same.
        if (item.title == "Create") save()

        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        // Only a null or empty name is rejected, so a name made only of spaces still gets through.
        if (findViewById<TextView>(R.id.textTable).text == null || findViewById<TextView>(R.id.textTable).text.toString() == "") {
            showMessage("You must enter a table name")
            return
        }

        val tableName = findViewById<TextView>(R.id.textTable).text.toString()

        val adapter = recyclerView.adapter as SqlTableListAdapter
        val row = ArrayList<SqlCol>(adapter.cols)

        // A size of 1 means only the placeholder is present.
        if (row.size <= 1) {
            showMessage("You must add at least 1 column")
            return
        }

        // This relies on the placeholder always being the last element.
        row.removeLast() // Remove the "Add Column" placeholder
        Log.d("SQLDebug", row.toString())
        // generate query
        var cols = ""
        // Builds a comma-separated column list: [id INT, allowNull false] and [note NVARCHAR(50),
        // allowNull true] give "<escaped id> INT NOT NULL,<escaped note> NVARCHAR(50)". The type
        // is appended as typed, without escaping.
        for (col in row) {
            if (cols != "") {
                cols += ","
            }
            cols = "${cols}${WindowsAPI.escapeSQLName(col.name)} ${col.type}"
            if (!col.allowNull) {
                cols = "$cols NOT NULL"
            }
        }
        val sql = "CREATE TABLE ${WindowsAPI.escapeSQLName(tableName)} ($cols)"
        Log.d("SQLDebug", sql)
        // send to powershell
        showStatus("Creating table...")
        // The PowerShell call runs off the main thread, and every UI update switches back to
        // Dispatchers.Main.
        CoroutineScope(Dispatchers.Default).launch {
            try {
                // Each argument is passed through escapePSArg, including the whole SQL text. A
                // missing or non-String "name" or "databaseName" throws inside the try and ends up
                // in the catch below.
                windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(intentData.get("name") as String)} -data ${WindowsAPI.escapePSArg(intentData.get("databaseName") as String)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(sql)}")
                withContext(Dispatchers.Main) {
                    hideStatus()
                    // REFRESH_CODE tells the calling list screen to reload.
                    setResult(ItemListActivity.REFRESH_CODE)
                    finish()
                }
            } catch (e: Exception) {
                // On failure the activity stays open with its entries intact, so the user can
                // correct them and try again.
                withContext(Dispatchers.Main) {
                    hideStatus()
                    showMessage("Error: $e")
                }
            }
        }
    }
}
