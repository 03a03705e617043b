/*
 * Lets the user build a MySQL table from a name and a list of columns, then runs the resulting
 * CREATE TABLE statement on the chosen database. The adapter's column list always ends with one
 * "Add Column" entry: tapping it opens a column dialog that inserts the new column just above it,
 * and tapping any other row asks for confirmation and deletes that column. When "Create" is
 * chosen, save() drops that last entry, joins the columns into SQL and runs it through
 * MySqlSession on the IO dispatcher. On success the screen returns ItemListActivity.REFRESH_CODE
 * and closes; on failure it shows the error and stays open.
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
import net.garnelia.sql.sqlserver.SqlCol
import net.garnelia.sql.sqlserver.SqlTableCreateColumnDialogFragment
import net.garnelia.utils.ItemListActivity

class MySqlCreateTableActivity : BaseActivity() {

	private lateinit var recyclerView: RecyclerView
	/**
	 * Read from the "databaseName" intent extra in onCreate; the !! there throws if the extra is
	 * missing.
	 */
	lateinit var databaseName: String

	override fun onCreateOptionsMenu(menu: Menu): Boolean {
		menu.add(0, 1, 1, "Create").setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
		return super.onCreateOptionsMenu(menu)
	}

	override fun onOptionsItemSelected(item: MenuItem): Boolean {
		when {
			// The item is matched by its title rather than its id (1), so the title here must stay
			// the same as the one added in onCreateOptionsMenu.
			item.title == "Create" -> {
				save()
			}
		}
		return super.onOptionsItemSelected(item)
	}

	private fun save() {
		if (findViewById<TextView>(R.id.textTable).text.toString() == "") {
			showMessage("You must enter a table name")
			return
		}

		val table = findViewById<TextView>(R.id.textTable).text.toString()
		// A copy is taken so that removing the "Add Column" entry below leaves the adapter's own
		// list, and the rows on screen, unchanged.
		val cols = (recyclerView.adapter as SqlTableListAdapter).cols.toMutableList()
		// A size of 1 means only the "Add Column" entry is present.
		if (cols.size <= 1) {
			showMessage("You must add at least 1 column")
			return
		}

		//remove the "Add Column" line
		cols.removeLast()
		Log.d("SQLDebug", "${cols.toString()}")

		var colsText = ""
		// Example: id INT not nullable and name VARCHAR(20) nullable give "id INT NOT NULL,name
		// VARCHAR(20)".
		for (col in cols) {
			if (colsText != "") colsText += ","
			colsText += "${col.name} ${col.type}"
			if (!col.allowNull) colsText += " NOT NULL"
		}

		val sql = "CREATE TABLE $table ($colsText)"
		Log.d("SQLDebug", sql)
		showStatus("Creating table...")

		// The statement runs off the main thread; each outcome switches back to Main before it
		// touches views or finishes the activity.
		CoroutineScope(Dispatchers.IO).launch {
			try {
				MySqlSession.instance.execute(sql, databaseName)
				withContext(Dispatchers.Main) {
					hideStatus()
					setResult(ItemListActivity.REFRESH_CODE)
					finish()
				}
			} catch (e: Exception) {
				withContext(Dispatchers.Main) {
					hideStatus()
					showMessage("Error: $e")
				}
			}
		}
	}

	public override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)

		setContentView(R.layout.activity_sql_table_create)

		databaseName = intent.getStringExtra("databaseName")!!

		recyclerView = findViewById(R.id.rowsRecycler)
		recyclerView.layoutManager = LinearLayoutManager(this)
		// Seeds the list with the "Add Column" entry, which has an empty type.
		recyclerView.adapter = SqlTableListAdapter(mutableListOf(SqlCol("Add Column", "")))
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
	}

	inner class SqlTableListAdapter(var cols: MutableList<SqlCol>) : RecyclerView.Adapter<SqlTableListAdapter.ViewHolder>() {

		override fun getItemCount(): Int {
			return cols.size
		}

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

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
			val inflater = LayoutInflater.from(parent.context)
			val view = inflater.inflate(R.layout.row_one_line, parent, false)
			return ViewHolder(view)
		}

		override fun onBindViewHolder(holder: ViewHolder, position: Int) {
			val item = cols[position]
			if (position == cols.size - 1) {
				//last row ("Add Column")
				holder.mainText.text = item.name
				// Holders are recycled between both kinds of row, so the alignment, text and image
				// are set in each branch.
				holder.mainText.textAlignment = View.TEXT_ALIGNMENT_CENTER
				holder.secondaryText.text = ""
				holder.image.setImageDrawable(null)

				holder.itemView.setOnClickListener {
					val dialog = SqlTableCreateColumnDialogFragment(this@MySqlCreateTableActivity) { col ->
						//user selected a new column
						Log.d("SQLDebug", "Col: ${col.name}, Type: ${col.type}, AllowNull: ${col.allowNull}")
						// Inserting at this entry's current position puts the new column just
						// above it and pushes "Add Column" down one place.
						cols.add(holder.absoluteAdapterPosition, col)
						notifyItemInserted(holder.absoluteAdapterPosition)
					}
					dialog.show(supportFragmentManager, "colDialog")
				}
			} else {
				//other rows - delete column
				holder.mainText.text = item.name
				holder.mainText.textAlignment = View.TEXT_ALIGNMENT_INHERIT
				holder.secondaryText.text = item.type
				holder.image.setImageResource(R.drawable.fileexplorer_deleteaction)
				holder.image.scaleType = ImageView.ScaleType.FIT_CENTER
				holder.itemView.setOnClickListener {
					confirm("Delete column ${item.name}?") {
						// The holder's current position is used because inserts and deletes shift
						// rows without rebinding them, so the position passed at bind time can be
						// out of date.
						cols.removeAt(holder.absoluteAdapterPosition)
						notifyItemRemoved(holder.absoluteAdapterPosition)
					}
				}
			}
		}
	}
}
