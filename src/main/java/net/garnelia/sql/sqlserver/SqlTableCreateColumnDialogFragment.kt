package net.garnelia.sql.sqlserver

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.os.Bundle
import android.text.InputType
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import net.garnelia.utils.ITmanUtils

/**
 * Asks for one column: its name, its SQL type (as typed, e.g. "int" or "varchar(50)") and whether
 * it allows NULL. onColumn gets the column when "Add" is pressed with a name and a type.
 */
class SqlTableCreateColumnDialogFragment(private val owner: Activity, private val onColumn: (SqlCol) -> Unit) :
    DialogFragment() {

    // The fragment manager restores the dialog through this constructor after the screen is
    // rebuilt. The restored dialog has lost its owner and callback, so it closes.
    constructor() : this(Activity(), {})

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) { showsDialog = false; dismiss() }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val padding = ITmanUtils.convertDpToPixel(16F, owner).toInt()
        val textName = EditText(owner).apply {
            hint = "Column name"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val textType = EditText(owner).apply {
            hint = "Type, e.g. int or varchar(50)"
            inputType = InputType.TYPE_CLASS_TEXT
        }
        val checkAllowNull = CheckBox(owner).apply { text = "Allow NULL" }
        val layout = LinearLayout(owner).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(padding, padding, padding, 0)
            addView(textName)
            addView(textType)
            addView(checkAllowNull)
        }
        return AlertDialog.Builder(owner)
            .setTitle("Add Column")
            .setView(layout)
            .setNegativeButton("Cancel", null)
            .setPositiveButton("Add") { _, _ ->
                val name = textName.text.toString().trim()
                val type = textType.text.toString().trim()
                // A column needs both a name and a type; otherwise nothing is added.
                if (name != "" && type != "") {
                    onColumn(SqlCol(name, type, checkAllowNull.isChecked))
                }
            }
            .create()
    }
}
