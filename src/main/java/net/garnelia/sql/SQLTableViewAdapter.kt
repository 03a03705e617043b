/*
 * Adapter that fills a TableView with query results, taken either from a JSON array or from a JDBC
 * ResultSet, and, when editable, tracks in-place edits to one row at a time. Each updateTable call
 * rebuilds all headers and cells. Clicking a row header selects that whole row, and its cells are
 * highlighted when they are next bound. Focusing or typing in a cell records its holder in
 * cellsBeingEdited and moves rowEditing to that cell's row, reverting any edits left in the
 * previous row. getEditedRow and getEntireEditedRow read a row back, using the live text of edited
 * holders where there is any.
 */
package net.garnelia.sql

import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.evrencoskun.tableview.TableView
import com.evrencoskun.tableview.adapter.AbstractTableAdapter
import com.evrencoskun.tableview.adapter.recyclerview.holder.AbstractViewHolder
import com.google.gson.JsonArray
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import java.sql.ResultSet

/**
 * When editable is true, cells use the edit layout and get click, focus and text listeners;
 * onRowEditChange receives integer codes at row selection and row switches.
 */
class SQLTableViewAdapter(private val editable:Boolean = false, private val onRowEditChange:((Int)->Unit)? = null) : AbstractTableAdapter<SQLColumnHeader, SQLRowHeader, SQLCell>() {
    inner class ColumnHeaderViewHolder(itemView: View): AbstractViewHolder(itemView) {
        val column_header_container: LinearLayout = itemView.findViewById(R.id.column_header_container)
        val column_header_textview: TextView = itemView.findViewById(R.id.column_header_textView)
    }

    inner class RowHeaderViewHolder(itemView: View): AbstractViewHolder(itemView) {
        val row_header_container: LinearLayout = itemView.findViewById(R.id.row_header_container)
        val row_header_textview: TextView = itemView.findViewById(R.id.row_header_textView)
    }

    inner class CellViewHolder(itemView: View): AbstractViewHolder(itemView) {
        val cell_container: LinearLayout = itemView.findViewById(R.id.cell_container)
        val cell_textview: TextView = itemView.findViewById(R.id.cell_data)
        /**
         * Text from the last bind; it is used to detect real changes and to restore the cell when
         * edits are reverted.
         */
        var oldText = ""
        var textWatcher: TextWatcher? = null
        /**
         * Position of the item this recycled holder was last bound to; the edit and highlight
         * logic uses these instead of the adapter position.
         */
        var row = -1;
        var col = -1
    }

    /**
     * Set by updateTable. addRow in createNewRow does not increase it, so numRows stays the index
     * of the appended blank row.
     */
    var numRows = 0 //Shortcut
    var numCols = 0 //Shortcut

    /**
     * True while the blank row from createNewRow is present; removeNewRow resets it.
     */
    var newRowEditMode = false
        private set
    /**
     * Row whose cells are being edited, or -1 when none.
     */
    private var rowEditing = -1
    /**
     * Holders edited in rowEditing, with at most one per column.
     */
    private var cellsBeingEdited = mutableListOf<CellViewHolder>()
    /**
     * Cells currently shown highlighted because their row header was clicked.
     */
    val currentHighlightCells = mutableListOf<CellViewHolder>()

    var entireRowSelected:RowHeaderViewHolder? = null
    var entireRowSelectedPos = -1

    /**
     * Does nothing if no row is selected; otherwise it clears the header colour, the position and
     * every cell highlight.
     */
    fun stopEditingEntireRow() {
        if (entireRowSelected == null) return
        entireRowSelected!!.row_header_container.setBackgroundColor(Color.WHITE)
        entireRowSelected = null
        entireRowSelectedPos = -1
        removeHighlights()
    }

    /**
     * Uses getRow, which substitutes live edited text only when the selected position equals
     * rowEditing.
     */
    fun getEntireEditedRow():List<String> {
        return getRow(entireRowSelectedPos)
    }

    //Cancel any changes made to the row/cells and add a new row on the end
    fun createNewRow() {
        // Reverts pending edits and drops any earlier blank row first, so at most one blank row
        // exists.
        stopEditing()
        newRowEditMode = true
        val newRowHeader = SQLRowHeader("NEW")
        val newCells = mutableListOf<SQLCell>()
        // One empty cell per column; when numCols is 0 the row has no cells.
        for (i in 1..numCols) {
            newCells.add(SQLCell(""))
        }
        addRow(numRows, newRowHeader, newCells) //TODO -- This and clearing changes don't update the row num
        // With 5 loaded rows (indices 0 to 4), the new row is at index 5 and numRows is still 5.
        rowEditing = numRows

        (getTableView() as TableView).scrollToRowPosition(rowEditing)
    }

    /**
     * Columns come from the keys of the first element only, so an empty array gives an empty
     * table with no columns.
     */
    fun updateTable(queryResult:JsonArray) {
        val newRowHeaders = mutableListOf<SQLRowHeader>()
        val newColumnHeaders = mutableListOf<SQLColumnHeader>()
        val newCells = mutableListOf<List<SQLCell>>()

        // Clears the displayed table right away; these same lists are filled below and passed
        // again at the end.
        setAllItems(newColumnHeaders, newRowHeaders, newCells)

        //Get all column headers
        var headers = if (queryResult.size() > 0) queryResult[0].asJsonObject.keySet() else emptySet<String>()
        for (head in headers) {
            // ToString is not a column; each row uses it as a type marker, checked below.
            if (head == "ToString") continue
            newColumnHeaders.add(SQLColumnHeader(head))
        }
        numCols = newColumnHeaders.size

        for (count in 0 until queryResult.size()) {
            val row = queryResult[count].asJsonObject

            // A skipped element still uses up its index, so the headers keep the array positions;
            // if element 1 is skipped, the headers read 0, 2.
            if (row["ToString"].asString != "System.Data.DataRow") continue //Skip items that aren't data rows
            newRowHeaders.add(SQLRowHeader(count.toString()))
            val cells = mutableListOf<SQLCell>()
            for (col in newColumnHeaders) {
                // The value is null when this row lacks the key, and that gives an empty cell.
                val value = row[col.data.toString()]
                if (value != null) {
                    // A NULL value arrives as DBNull, an object whose ToString is empty.
                    cells.add(SQLCell(if (value.isJsonObject) value.asJsonObject["ToString"].asString else value.asString))
                } else {
                    cells.add(SQLCell(""))
                }
            }
            newCells.add(cells)
        }
        // Counts only the rows that were kept, not queryResult.size().
        numRows = newRowHeaders.size

        setAllItems(newColumnHeaders, newRowHeaders, newCells)
    }

    fun updateTable(queryResult:ResultSet) {
        val newRowHeaders = mutableListOf<SQLRowHeader>()
        val newColumnHeaders = mutableListOf<SQLColumnHeader>()
        val newCells = mutableListOf<List<SQLCell>>()

        setAllItems(newColumnHeaders, newRowHeaders, newCells)

        //Get all column headers
        val metaData = queryResult.metaData
        // The local copy shadows the field, so the field is assigned explicitly.
        var numCols = metaData.columnCount
        this.numCols = numCols
        for (i in 1..numCols) {
            newColumnHeaders.add(SQLColumnHeader(metaData.getColumnLabel(i)))
        }

        numRows = 0
        // Moves the cursor forward and consumes the ResultSet; row headers here start at 1.
        while (queryResult.next()) {
            numRows += 1

            val cells = mutableListOf<SQLCell>()
            newRowHeaders.add(SQLRowHeader(numRows.toString()))
            for (i in 1..numCols) {
                // A SQL NULL gives null and is shown as an empty string.
                if (queryResult.getString(i) != null) {
                    cells.add(SQLCell(queryResult.getString(i)))
                } else {
                    cells.add(SQLCell(""))
                }
            }
            newCells.add(cells)
        }
        setAllItems(newColumnHeaders, newRowHeaders, newCells)
    }

    /**
     * All three kinds use one view type, so a single layout per kind is used.
     */
    override fun getColumnHeaderItemViewType(position: Int): Int {
        return 0
    }

    override fun getRowHeaderItemViewType(position: Int): Int {
        return 0
    }

    override fun getCellItemViewType(position: Int): Int {
        return 0
    }

    override fun onCreateColumnHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val context = parent.context
        val layout = LayoutInflater.from(context).inflate(R.layout.table_view_column_header_layout, parent, false)
        return ColumnHeaderViewHolder(layout)
    }

    override fun onCreateRowHeaderViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val context = parent.context
        val layout = LayoutInflater.from(context).inflate(R.layout.table_view_row_header_layout, parent, false)
        return RowHeaderViewHolder(layout)
    }

    override fun onCreateCellViewHolder(parent: ViewGroup, viewType: Int): AbstractViewHolder {
        val context = parent.context
        // Both layouts must provide the cell_container and cell_data ids that CellViewHolder looks
        // up.
        if (editable) {
            val layout = LayoutInflater.from(context).inflate(R.layout.table_view_cell_layout_edit, parent, false)
            return CellViewHolder(layout)
        } else {
            val layout = LayoutInflater.from(context).inflate(R.layout.table_view_cell_layout, parent, false)
            return CellViewHolder(layout)
        }
    }

    override fun onCreateCornerView(parent: ViewGroup): View {
        val context = parent.context
        val layout = LayoutInflater.from(context).inflate(R.layout.table_view_corner_layout, parent, false)
        return layout
    }

    override fun onBindColumnHeaderViewHolder(
        holder: AbstractViewHolder,
        columnHeader: SQLColumnHeader?,
        columnPosition: Int
    ) {
        val columnHeaderViewHolder = holder as ColumnHeaderViewHolder

        columnHeaderViewHolder.column_header_textview.text = columnHeader?.data.toString()
        // The width is reset on every bind because recycled views may keep an earlier size.
        columnHeaderViewHolder.column_header_container.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        columnHeaderViewHolder.column_header_textview.requestLayout()
    }

    override fun onBindRowHeaderViewHolder(holder: AbstractViewHolder, rowHeader: SQLRowHeader?, rowPosition: Int) {
        val rowHeaderViewHolder = holder as RowHeaderViewHolder

        rowHeaderViewHolder.row_header_textview.text = rowHeader?.data.toString()

        if (editable) {
            //Select the entire row when its header is clicked
            rowHeaderViewHolder.row_header_container.setOnClickListener {
                // rowPosition is captured at bind time, so a click selects the position that was
                // bound here.
                Log.d("SQLDebug", "Hello? $rowPosition")

                // Clears the previous selection and its highlights before recording the new one.
                stopEditingEntireRow()
                entireRowSelected = rowHeaderViewHolder
                entireRowSelectedPos = rowPosition
                rowHeaderViewHolder.row_header_container.setBackgroundColor(Color.parseColor("#99ccff"))

                onRowEditChange?.invoke(3)

                // Rebinds every cell so that onBindCellViewHolder can highlight the cells of the
                // selected row.
                getCellRecyclerViewAdapter().notifyDataSetChanged() //To add highlighting to all the cells
            }
        }
    }

    override fun onBindCellViewHolder(holder: AbstractViewHolder, cell: SQLCell?, columnPosition: Int, rowPosition: Int) {
        val viewHolder = holder as CellViewHolder

        viewHolder.row = rowPosition
        viewHolder.col = columnPosition
        // oldText is set before the text so that the watcher still attached from an earlier bind
        // sees equal strings and does not mark this bind as an edit.
        viewHolder.oldText = cell?.data.toString()
        viewHolder.cell_textview.text = cell?.data.toString()

        viewHolder.cell_container.layoutParams.width = LinearLayout.LayoutParams.WRAP_CONTENT
        viewHolder.cell_textview.requestLayout()

        if (editable) {
            if (entireRowSelectedPos == rowPosition && !currentHighlightCells.contains(viewHolder)) {
                // Waits 100 ms, then on the main thread checks again that the holder is still
                // bound to this row, that the row is still selected and that the holder is not
                // already highlighted, because the holder may be rebound in the meantime.
                // Exceptions are caught and ignored.
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        delay(100)
                        withContext(Dispatchers.Main) {
                            Log.d("SQLDebug", "$rowPosition $columnPosition")
                            if (viewHolder.row == rowPosition && entireRowSelectedPos == rowPosition && !currentHighlightCells.contains(viewHolder)) {
                                viewHolder.cell_container.setBackgroundColor(Color.parseColor("#99ccff"))
                                currentHighlightCells.add(viewHolder)
                            }
                    }} catch (e:Exception) {}
                }

            } else if (entireRowSelectedPos != rowPosition && currentHighlightCells.remove(viewHolder)) {
                viewHolder.cell_container.setBackgroundColor(Color.WHITE)
            }

            //Add a callback for user edits
            viewHolder.textWatcher?.let { viewHolder.cell_textview.removeTextChangedListener(it) }
            viewHolder.textWatcher = object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
                }

                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) { }

                override fun afterTextChanged(s: Editable?) {
                    // Only text that differs from the bound value counts, so restoring oldText in
                    // clearCurrentlyEditingList does not add the cell again.
                    if (s.toString() != viewHolder.oldText) {
                        addToCurrentlyEditing(viewHolder)
                    }
                }
            }
            viewHolder.cell_textview.addTextChangedListener(viewHolder.textWatcher)
            viewHolder.cell_textview.setOnFocusChangeListener { v, hasFocus ->
                if (hasFocus) {
                    // Gaining focus registers the cell even before any typing, and it ends any
                    // whole-row selection.
                    addToCurrentlyEditing(viewHolder)

                    //Stop any editing already happening (click on row header)
                    if (entireRowSelected != null) {
                        stopEditingEntireRow()
                    }
                    viewHolder.cell_container.setBackgroundColor(Color.parseColor("#99ccff"))
                } else {
                    Log.d("SQLDebug", "$rowPosition $columnPosition lost focus")
                    viewHolder.cell_container.setBackgroundColor(Color.WHITE)
                }
            }
        }
    }

    /**
     * Example: rowEditing is 5 (the blank row) and a cell in row 2 is touched. The callback fires,
     * the edits in row 5 are reverted, the blank row is removed, and rowEditing becomes 2.
     */
    internal fun addToCurrentlyEditing(cellViewHolder:CellViewHolder) {
        Log.d("SQLDebug", "Seeing if will add to list")
        if (cellViewHolder.row != rowEditing) { //	Started editing new row
            onRowEditChange?.invoke(2)

            clearCurrentlyEditingList()
            if (newRowEditMode) { removeNewRow() }
        }
        rowEditing = cellViewHolder.row
        // A second holder for a column that is already listed is ignored, so the first one stays
        // the source of that column's text.
        if (!isCellInEditList(cellViewHolder.col)) { //if we aren't already editing it
            Log.d("SQLDebug", "Adding to edit list...")
            cellsBeingEdited.add(cellViewHolder)
        }
    }

    private fun clearCurrentlyEditingList() {
        Log.d("SQLDebug", "Clearing edit list...")
        for (cell in cellsBeingEdited) {
            // Restores the bound text; the watcher then sees text equal to oldText and does not
            // add the cell back.
            cell.cell_textview.text = cell.oldText
        }
        cellsBeingEdited.clear()
    }
    /**
     * Checks every entry and returns true if any has this column.
     */
    private fun isCellInEditList(col:Int):Boolean {
        var found = false
        for (cell in cellsBeingEdited) {
            if (cell.col == col) found = true
        }
        return found
    }
    /**
     * Returns the first holder with this column, or null.
     */
    private fun getCellInEditList(col:Int):CellViewHolder? {
        for (cell in cellsBeingEdited) {
            if (cell.col == col) return cell
        }
        return null
    }

    /**
     * Reads the stored cells through getCellRowItems. For rowEditing only, each column with an
     * edited holder takes that holder's current text. Example: stored ["a","b"] with column 1
     * showing "x" gives ["a","x"]. A null cell gives "".
     */
    private fun getRow(row:Int):List<String> {
        val output = mutableListOf<String>()
        var col = 0
        for (cell in getCellRowItems(row)) {
            val cellInEdit = if (row == rowEditing) getCellInEditList(col) else null
            if (cellInEdit != null) {
                output.add(cellInEdit.cell_textview.text.toString())
            } else {
                output.add(cell?.data?.toString() ?: "")
            }
            col++
        }
        return output
    }

    fun getEditedRow():List<String> {
        return getRow(getEditedRowNum())
    }
    /**
     * Throws when no row is being edited instead of returning -1.
     */
    fun getEditedRowNum():Int {
        if (rowEditing != -1) {
            return rowEditing
        }
        throw Exception("Not editing a row...")
    }
    fun stopEditing() {
        // Reset before clearing, so a later touch on any row counts as starting a new row.
        rowEditing = -1
        clearCurrentlyEditingList()
        if (newRowEditMode) {
            removeNewRow()
        }
    }

    private fun removeHighlights() {
        Log.d("SQLDebug", "Removing highlights")
        for (cell in currentHighlightCells) {
            cell.cell_container.setBackgroundColor(Color.WHITE)
        }
        currentHighlightCells.clear()
    }

    //This doesn't go in cellsBeingEdited list, but should be removed if edit another
    private fun removeNewRow() {
        // Removes index numRows, which is the appended blank row because addRow did not increase
        // numRows.
        newRowEditMode = false
        removeRow(numRows)
    }
}
