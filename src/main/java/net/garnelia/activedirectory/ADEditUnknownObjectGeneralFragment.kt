/*
 * Fills a general-information form from the host activity's LDAP entry and turns edits back into
 * LDAP modifications. onCreateView reads name, description and objectClass from activity.entry,
 * and hides the label and field of either of the last two when the entry lacks that attribute. The
 * modifications property later compares the description field with the entry and returns the
 * changes. The activity property is lateinit, so it must be assigned before the view is created or
 * the modifications are read.
 */
package net.garnelia.activedirectory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText

import androidx.fragment.app.Fragment

import com.unboundid.ldap.sdk.Modification
import com.unboundid.ldap.sdk.ModificationType

import net.garnelia.R

class ADEditUnknownObjectGeneralFragment : Fragment() {
    // Fragment.getActivity() is final, so the accessors take other JVM names.
    @get:JvmName("getEditActivity") @set:JvmName("setActivity")
    lateinit var activity: ADEditUnknownObjectActivity

    /**
     * The name attribute is read without a hasAttribute check, unlike description and objectClass,
     * which get one each.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        val view = inflater.inflate(R.layout.fragment_ad_edit_unknown_general, container, false)

        view.findViewById<EditText>(R.id.editName).setText(activity.entry.getAttribute("name").getValue())
        if (activity.entry.hasAttribute("description"))
            view.findViewById<EditText>(R.id.editDescription).setText(activity.entry.getAttribute("description").getValue())
        else {
            view.findViewById<View>(R.id.textViewDescription).visibility = View.GONE
            view.findViewById<View>(R.id.editDescription).visibility = View.GONE
        }
        if (activity.entry.hasAttribute("objectClass"))
            // contentToString renders every objectClass value as one bracketed list, e.g. values
            // top and person show as "[top, person]".
            view.findViewById<EditText>(R.id.editObjectClass).setText(activity.entry.getAttribute("objectClass").getValues().contentToString())
        else {
            view.findViewById<View>(R.id.textViewObjectClass).visibility = View.GONE
            view.findViewById<View>(R.id.editObjectClass).visibility = View.GONE
        }

        return view
    }

    /**
     * Only description is compared; edits to name or objectClass never yield a modification.
     * Example: entry description "old" and field text "new" give one REPLACE of description with
     * "new"; equal text gives an empty list.
     */
    val modifications: List<Modification>
        get() {
            val ret = ArrayList<Modification>()
            // Takes the Fragment's view once; it is null before onCreateView or after the view is
            // destroyed.
            val view = view
            val editDescription = view?.findViewById<EditText>(R.id.editDescription)
            // With no view there is no edited text to compare, so no modification is produced.
            if (editDescription != null && activity.entry.hasAttribute("description") && activity.entry.getAttributeValue("description") != editDescription.text.toString()) { ret.add(Modification(ModificationType.REPLACE, "description", editDescription.text.toString())) }
            return ret
        }
}
