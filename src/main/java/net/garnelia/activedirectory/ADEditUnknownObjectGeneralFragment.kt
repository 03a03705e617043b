package net.garnelia.activedirectory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import c3.i0_2
import c3.j0_2

import net.garnelia.R

/**
 * activity must be assigned before the fragment's view is created; onCreateView reads
 * activity.entry and a lateinit left unset throws there.
 */
class ADEditUnknownObjectGeneralFragment : Fragment() {
    lateinit var activity: ADEditUnknownObjectActivity

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_ad_edit_unknown_general, container, false)

        view.findViewById<EditText>(R.id.editName).setText(activity.entry.b("name").a())
        // Label and field are hidden together, so the screen never shows one without the other.
        if (activity.entry.l("description"))
            view.findViewById<EditText>(R.id.editDescription).setText(activity.entry.b("description").a())
        else {
            view.findViewById<View>(R.id.textViewDescription).visibility = View.GONE
            view.findViewById<View>(R.id.editDescription).visibility = View.GONE
        }
        if (activity.entry.l("objectClass"))
            view.findViewById<EditText>(R.id.editObjectClass).setText(activity.entry.b("objectClass").b().contentToString())
        else {
            view.findViewById<View>(R.id.textViewObjectClass).visibility = View.GONE
            view.findViewById<View>(R.id.editObjectClass).visibility = View.GONE
        }

        return view
    }

    /**
     * Only description is ever compared, so name and objectClass edits never produce a
     * modification; the list is empty when nothing differs.
     */
    val modifications: List<i0_2>
        get() {
            val ret = ArrayList<i0_2>()
            val view = view
            val editDescription = view?.findViewById<EditText>(R.id.editDescription)
            // With no view, editDescription?.text.toString() is the string "null", and that is
            // what gets compared and stored.
            if (activity.entry.l("description") && activity.entry.c("description") != editDescription?.text.toString()) { ret.add(i0_2(j0_2.i, "description", editDescription?.text.toString())) }
            return ret
        }
}
