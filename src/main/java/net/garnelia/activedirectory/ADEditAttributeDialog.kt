/*
 * Shows the values of one directory attribute in an AlertDialog and sends the edited result back
 * to the owning editor fragment. The caller must assign fragment, position and attribute before
 * the dialog is created, because onCreateDialog reads all three. The inner Adapter works on a
 * mutable copy of the attribute's values. Text typed into rows reaches that copy only when a row
 * is recycled or when updateList runs, and the update button runs updateList before handing the
 * list to fragment.modifyAttribute. Read-only or unknown-format attributes get only an exit
 * button, booleans get a switch, and every other attribute gets the editable list.
 */
package net.garnelia.activedirectory

import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.RecyclerViewHolder

class ADEditAttributeDialog : DialogFragment() {
    lateinit var fragment: ADAttributeEditorFragment
    /**
     * Passed unchanged to modifyAttribute and clearAttribute; the dialog never reads it for
     * anything else.
     */
    var position: Int = -1
    lateinit var attribute: ADAttributeEditorFragment.Attribute

    private var recyclerView: RecyclerView? = null
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Created in onCreateDialog; the update and add-item buttons work directly on its list.
     */
    private lateinit var viewAdapter: Adapter

    /**
     * userMod chooses between the editable row layout, with an EditText and a remove button, and
     * the read-only layout with a plain TextView.
     */
    inner class Adapter(
        var list: MutableList<String>,
        private val userMod: Boolean,
    ): RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * Holders that are currently bound, added in onBindViewHolder and dropped in
         * onViewRecycled, so updateList visits only rows still holding text; being a set, a
         * rebound holder is stored once.
         */
        private val boundViewHolders = mutableSetOf<RecyclerViewHolder>()
        override fun getItemCount(): Int {
            return list.size
        }
        override fun onCreateViewHolder(view: ViewGroup, viewType: Int): RecyclerViewHolder {
            // Each inflated root is cast to the root type of its layout, so changing a layout's
            // root view type means changing the matching cast.
            return if (userMod) {
                RecyclerViewHolder(
                    LayoutInflater.from(view.context).inflate(
                        R.layout.attribute_editor_value_item,
                        view,
                        false
                    ) as ConstraintLayout
                )
            } else {
                RecyclerViewHolder(
                    LayoutInflater.from(view.context).inflate(
                        R.layout.attribute_editor_value_item_nomod,
                        view,
                        false
                    ) as LinearLayout
                )
            }
        }
        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            if (userMod) {
                val textEdit = viewHolder.itemView.findViewById<EditText>(R.id.textAttributeValue)
                textEdit.setText(list[position])
                // The keyboard follows the attribute's data type; every type other than NUMBER and
                // DATE gets plain text input.
                when (attribute.type) {
                    ADAttributeEditorFragment.DataType.NUMBER -> {
                        // Number keyboard
                        textEdit.inputType = InputType.TYPE_CLASS_NUMBER
                    }
                    ADAttributeEditorFragment.DataType.DATE -> {
                        // Date/time keyboard
                        textEdit.inputType = InputType.TYPE_CLASS_DATETIME
                    }
                    else -> {
                        // Plain text
                        textEdit.inputType = InputType.TYPE_CLASS_TEXT
                    }
                }

                // A single-valued attribute keeps exactly one row, so its remove button is hidden.
                if (attribute.singleValue) {
                    viewHolder.itemView.findViewById<Button>(R.id.buttonRemoveItem).visibility = View.GONE
                } else {
                    viewHolder.itemView.findViewById<Button>(R.id.buttonRemoveItem)
                        .setOnClickListener {
                            // Reads the adapter position when clicked rather than using the bound
                            // position, because earlier removals shift the rows below them.
                            val removePos = viewHolder.adapterPosition
                            if (removePos != RecyclerView.NO_POSITION) {
                                list.removeAt(removePos)
                                notifyItemRemoved(removePos)
                            }
                        }
                }
            } else {
                // In read-only rows a DATE value is shown as the toString of fragment.getDate, and
                // other values are shown as stored.
                when (attribute.type) {
                    ADAttributeEditorFragment.DataType.DATE -> viewHolder.itemView.findViewById<TextView>(R.id.textAttributeValue).text = fragment.getDate(list[position]).toString()
                    else -> viewHolder.itemView.findViewById<TextView>(R.id.textAttributeValue).text = list[position]
                }
            }
            // Remembered so updateList can read this row's text back later.
            boundViewHolders.add(viewHolder)
        }

        override fun onViewRecycled(holder: RecyclerViewHolder) {
            boundViewHolders.remove(holder)

            // Before a row is reused, its current text is written into the list at its adapter
            // position so edits survive scrolling. This is skipped for read-only attributes, whose
            // rows can show a formatted date instead of the stored value and would otherwise
            // overwrite it.
            if (holder.adapterPosition != RecyclerView.NO_POSITION && !attribute.noUserModification) {
                val view = holder.itemView.findViewById<TextView>(R.id.textAttributeValue)
                list[holder.adapterPosition] = view.text.toString()
            }

            super.onViewRecycled(holder)
        }

        /**
         * Copies the text of every still-bound row into the list at that row's current position.
         * Rows already recycled saved their text in onViewRecycled, so after this call the list
         * holds all edits; rows with no position, such as ones being removed, are skipped.
         */
        fun updateList() {
            for (h in boundViewHolders.iterator()) {
                val pos = h.adapterPosition
                if (pos == RecyclerView.NO_POSITION) continue
                val view = h.itemView.findViewById<EditText>(R.id.textAttributeValue)
                list[pos] = view.text.toString()
            }
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // The adapter gets a copy of the values, so cancelling leaves attribute.values untouched.
        viewAdapter = Adapter(attribute.values.toMutableList(), !attribute.noUserModification)
        viewManager = LinearLayoutManager(context)
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val view = requireActivity().layoutInflater.inflate(R.layout.fragment_ad_attribute_dialog, null)
            recyclerView = view.findViewById<RecyclerView>(R.id.recyclerViewAttributeValues).apply {
                setHasFixedSize(false)
                layoutManager = viewManager
                adapter = viewAdapter
            }

            view.findViewById<TextView>(R.id.textViewAttributeName).text = "Attribute: ${attribute.name}"

            // The read-only check comes first, so an attribute that is both noUserModification and
            // UNKNOWN shows "CANNOT MODIFY".
            if (attribute.noUserModification || attribute.type == ADAttributeEditorFragment.DataType.UNKNOWN) {
                // Not modifiable: display informational text and exit button
                view.findViewById<TextView>(R.id.textViewWarning).visibility = View.VISIBLE

                view.findViewById<TextView>(R.id.textViewWarning).text = if (attribute.noUserModification) "CANNOT MODIFY" else "UNKNOWN FORMAT"
                view.findViewById<Button>(R.id.buttonNewItem).visibility = View.GONE
                builder.setView(view)
                    .setPositiveButton("exit") { dialog, _ -> dialog.cancel() }
            } else if (attribute.type == ADAttributeEditorFragment.DataType.BOOLEAN) {
                // If boolean, toggle button instead of editor
                view.findViewById<TextView>(R.id.textViewWarning).visibility = View.GONE
                // The add button and the value list are taken out of the layout so the switch
                // added below takes their place.
                view.findViewById<LinearLayout>(R.id.linearLayout).removeView(view.findViewById<Button>(R.id.buttonNewItem))
                view.findViewById<LinearLayout>(R.id.linearLayout).removeView(view.findViewById<RecyclerView>(R.id.recyclerViewAttributeValues))

                val boolSwitch = Switch(context)
                val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
                val margin = 8
                params.setMargins(margin, margin, margin, margin)
                boolSwitch.layoutParams = params
                boolSwitch.text
                // The label mirrors the state: checking shows "TRUE" and unchecking shows "FALSE".
                boolSwitch.setOnCheckedChangeListener { button, value ->
                    button.text = value.toString().uppercase()
                }

                // An empty value list leaves the switch off with no label. Kotlin's toBoolean
                // matches "true" in any case, so a stored "TRUE" starts checked and any other text
                // starts unchecked.
                if (attribute.values.isNotEmpty()) {
                    boolSwitch.isChecked = attribute.values[0].toBoolean()
                    boolSwitch.text = attribute.values[0]
                }

                view.findViewById<LinearLayout>(R.id.linearLayout).addView(boolSwitch)

                builder.setView(view)
                    .setPositiveButton("update") { dialog, _ ->
                        println("Saving values: ${viewAdapter.list.joinToString(", ")}")
                        viewAdapter.updateList()
                        // Only the switch state is sent, as one upper-case value; for example,
                        // unchecked gives arrayOf("FALSE").
                        fragment.modifyAttribute(position, attribute.name, arrayOf(boolSwitch.isChecked.toString().uppercase()))
                        dialog?.dismiss()
                    }
                    .setNeutralButton("clear") { dialog, _ ->
                        println("Clearing value(s)")
                        // Clearing passes only the position and name; no value from the dialog is
                        // used.
                        fragment.clearAttribute(position, attribute.name)
                        dialog.dismiss()
                    }
                    .setNegativeButton("cancel") { dialog, _ -> dialog.cancel() }
            } else {
                view.findViewById<TextView>(R.id.textViewWarning).visibility = View.GONE
                // A single-valued attribute gets no add button, and an empty one gets one blank
                // row so there is a field to type into.
                if (attribute.singleValue) {
                    view.findViewById<Button>(R.id.buttonNewItem).visibility = View.GONE
                    if (viewAdapter.list.size == 0) {
                        viewAdapter.list.add("")
                        viewAdapter.notifyDataSetChanged()
                    }
                } else {
                    view.findViewById<Button>(R.id.buttonNewItem).visibility = View.VISIBLE
                    // Each press appends a blank value and announces only that index; for example,
                    // a list of 2 grows to 3 and row 2 is inserted.
                    view.findViewById<Button>(R.id.buttonNewItem).setOnClickListener {
                        viewAdapter.list.add("")
                        viewAdapter.notifyItemInserted(viewAdapter.list.lastIndex)
                    }
                }
                builder.setView(view)
                    .setPositiveButton("update") { dialog, _ ->
                        println("Saving values: ${viewAdapter.list.joinToString(", ")}")
                        // updateList must run before the list becomes an array, or text still
                        // sitting in on-screen rows would be lost; blank rows are sent as empty
                        // strings.
                        viewAdapter.updateList()
                        fragment.modifyAttribute(position, attribute.name, viewAdapter.list.toTypedArray())
                        dialog.dismiss()
                    }
                    .setNeutralButton("clear") { dialog, _ ->
                        println("Clearing value(s)")
                        fragment.clearAttribute(position, attribute.name)
                        dialog.dismiss()
                    }
                    .setNegativeButton("cancel") { dialog, _ -> dialog.cancel() }
            }

            // Let the value editors bring up the soft keyboard once the dialog is shown
            (activity as BaseActivity).runOnUiThreadAfterDelay(35) {
                // Clearing both flags lets the dialog window take focus and show the input method
                // for the EditText rows; the safe calls skip this if the dialog or its window is
                // already gone.
                dialog?.window?.clearFlags(
                    WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM or
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE)
                dialog?.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED)
            }
            // The built dialog is returned; with no attached activity an IllegalStateException is
            // thrown instead.
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
