/*
 * Lets the user walk a folder tree one level at a time and pick a destination folder. The caller
 * sets the three callbacks before showing the dialog. getFolders fills each level, getName labels
 * the rows and the title, and move gets the folder in view when the positive button is pressed. A
 * row click changes parent, pushes to or pops parentStack, and then reloads the list and the
 * title.
 */
package net.garnelia.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.util.Stack
import net.garnelia.R

class MoveDialog<T : Any>(val title: String) : DialogFragment() {
    /**
     * Must be set before the dialog is shown, because onCreateDialog calls it at once; a null
     * argument asks for the top level.
     */
    lateinit var getFolders: (T?)->List<T>
    lateinit var getName: (T)->String
    lateinit var move: (T?)->Unit
    private lateinit var recyclerView: RecyclerView
    private lateinit var dialog: AlertDialog
    /**
     * The folder now shown. The title, the listed rows and the value passed to move all follow it.
     */
    private var parent: T? = null
    // null stands for the top level
    private val parentStack = Stack<T?>().apply { push(null) }

    inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        var list: List<T> = ArrayList()

        // Below the top level the first row is ".." to go back up
        override fun getItemCount(): Int = if (parent == null) list.size else list.size + 1

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // Skips the ".." row: below the top level, position 0 gives -1 and position 3 gives
            // list[2].
            val index = if (parent == null) position else position - 1
            holder.itemView.findViewById<TextView>(R.id.textView).text = if (index == -1) ".." else getName(list[index])
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.services_folder)
            holder.itemView.setOnClickListener {
                // The push inside apply runs before the assignment, so it saves the old parent.
                // Going from the top into A pushes null, and ".." inside A pops it back.
                parent = if (index == -1) parentStack.pop() else list[index].apply { parentStack.push(parent) }
                dialog.setTitle("${this@MoveDialog.title} (${parent?.let { getName(it) } ?: "Top Level"})")
                list = getFolders(parent)
                notifyDataSetChanged()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecyclerViewHolder(this@MoveDialog.layoutInflater.inflate(R.layout.row_one_line, parent, false))
    }

    private val adapter: Adapter = Adapter()

    // The fragment manager restores the dialog through this constructor after the screen is
    // rebuilt. The restored dialog has lost its callbacks, so it closes.
    constructor() : this("")

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With showsDialog false, onCreateDialog does not run, so it never reads the unset
        // callbacks.
        if (savedInstanceState != null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = activity ?: throw Exception("What happened here?")
        recyclerView = RecyclerView(ctx)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))
        adapter.list = getFolders(parent)
        recyclerView.adapter = adapter
        dialog = with (AlertDialog.Builder(ctx)) {
            setTitle("${this@MoveDialog.title} (${parent?.let { getName(it) } ?: "Top Level"})")
            setView(recyclerView)
            setNeutralButton("Cancel", null)
            setPositiveButton(R.string.move_here) { _, _ -> move(parent) }
            create()
        }
        return dialog
    }
}
