/*
 * Shows a fixed list of strings in a dialog and reports the one the user taps. The adapter reads
 * items directly. Each row's click handler passes that row's string to onSelect and then closes
 * the dialog. Cancel closes the dialog without a call. A restored instance has empty constructor
 * values, so it dismisses itself.
 */
package net.garnelia.utils

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import net.garnelia.R

class SelectStringListDialog(val title: String, val items: List<String>, val onSelect: (String)->Unit) : DialogFragment() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var dialog: AlertDialog

    inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int = items.size

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // Only the text view of the shared row layout is filled here; the image view is left
            // as inflated.
            holder.itemView.findViewById<TextView>(R.id.textView).text = items[position]
            holder.itemView.setOnClickListener {
                onSelect(items[position])
                // Runs after onSelect, so the callback is called before the dialog is dismissed.
                dismiss()
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecyclerViewHolder(this@SelectStringListDialog.layoutInflater.inflate(R.layout.row_one_line, parent, false))
    }

    private val adapter: Adapter = Adapter()

    // The fragment manager restores the dialog through this constructor after the screen is
    // rebuilt. The restored dialog has lost its callbacks, so it closes.
    constructor() : this("", emptyList(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Setting showsDialog to false stops onCreateDialog from building a dialog for the empty
        // restored instance.
        if (savedInstanceState != null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val ctx = activity ?: throw Exception("What happened here?")
        recyclerView = RecyclerView(ctx)
        recyclerView.layoutManager = LinearLayoutManager(ctx)
        recyclerView.addItemDecoration(DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL))
        recyclerView.adapter = adapter
        dialog = with (AlertDialog.Builder(ctx)) {
            setTitle(title)
            setView(recyclerView)
            // A null listener means Cancel only closes the dialog. There is no positive button,
            // because tapping a row is the choice.
            setNeutralButton("Cancel", null)
            create()
        }
        return dialog
    }
}
