/*
 * Shows an editable list of the LDAP attributes the current entry is allowed to hold, and records
 * each user edit as a pending LDAP modification. loadAttributes reads the schema and the entry on
 * an IO coroutine, fills the shared attributes list, then refreshes the adapter on the main
 * thread. Until isAttributesLoaded is true, the adapter shows a single loading row. Tapping a row
 * opens ADEditAttributeDialog, which gets a reference to this fragment. The dialog can then call
 * modifyAttribute or clearAttribute, which check the new values, append to updatedAttributes and
 * refresh that one row.
 */
package net.garnelia.activedirectory

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.unboundid.ldap.sdk.Modification
import com.unboundid.ldap.sdk.ModificationType
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.regex.Pattern
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder

class ADAttributeEditorFragment : Fragment() {

    /**
     * Modifications are appended in the order the user makes them, and nothing here removes them.
     * Editing the same attribute twice adds two entries rather than replacing the first one.
     */
    var updatedAttributes: MutableList<Modification> = ArrayList()
    // Fragment.getActivity() is final, so the accessors take other JVM names.
    @get:JvmName("getEditActivity") @set:JvmName("setActivity")
    lateinit var activity : ADEditObjectActivity
    private lateinit var recyclerView: RecyclerView
    lateinit var viewAdapter: Adapter
    private val attributes: MutableList<Attribute> = ArrayList()
    /**
     * Switches the adapter between the single loading row and one row per attribute.
     */
    var isAttributesLoaded = false
    var loading = false

    /**
     * Builds each Attribute in three passes. The first creates entries from the allowedAttributes
     * values, with flags from the schema. The second assigns an editor type from the syntax. The
     * third copies in the values the entry currently holds. If any step throws, the rows added so
     * far are still shown after the error message.
     */
    fun loadAttributes() {
        CoroutineScope(Dispatchers.IO).launch {
            // Set before the work starts, so that onCreateView does not start a second load while
            // this one runs.
            loading = true
            ITmanUtils.log("Loading schema")
            try {
                val con = ADUtils.getConnection(activity.serverInfo)
                val schema = con.getSchema()
                ITmanUtils.log("Loading allowed attributes of: ${activity.entry.getDN()}")
                val allowedAttributes = con.getEntry(activity.entry.getDN(), "allowedAttributes").getAttribute("allowedAttributes").getValues()
                for (a in allowedAttributes) {
                    attributes.add(Attribute(a, schema.getAttributeType(a).isSingleValued, schema.getAttributeType(a).isNoUserModification))
                }
                // The list is sorted by name so the rows appear in name order.
                if (attributes.size > 1) {
                    attributes.sortBy { it.name }
                }
                for (attribute in attributes) {
                    // Map the attribute syntax OID to an editor data type
                    val a = schema.getAttributeType(attribute.name).syntaxOID
                    // A missing syntax, or one not listed below, leaves the type as UNKNOWN. The
                    // continue skips the assignment, and validModification accepts any value for
                    // that type.
                    if (a != null) {
                        val type: DataType = when (a) {
                            "1.3.6.1.4.1.1466.115.121.1.24" -> DataType.DATE
                            "1.3.6.1.4.1.1466.115.121.1.27" -> DataType.NUMBER
                            "1.3.6.1.4.1.1466.115.121.1.7" -> DataType.BOOLEAN
                            "1.3.6.1.4.1.1466.115.121.1.15" -> DataType.STRING
                            "1.2.840.113556.1.4.906" -> DataType.NUMBER
                            else -> { continue }
                        }
                        attribute.type = type
                    }
                }
                // Requests only the allowed attribute names. Attributes the entry does not hold
                // keep their empty values array, so their rows show the not-set text.
                val set = con.getEntry(activity.entry.getDN(), *attributes.map { it.name }.toTypedArray()).attributes
                for (i in set) {
                    if (i.value != null) {
                        // Names are matched without regard to case, using the base name so that
                        // any attribute options are left out.
                        val index = attributes.indexOfFirst { it.name.equals(i.baseName, ignoreCase = true) }
                        if (index >= 0)
                            attributes[index].values = i.values
                    }
                }
                // Adapter updates must happen on the main thread, so the flag flips there together
                // with the refresh.
                CoroutineScope(Dispatchers.Main).launch {
                    viewAdapter.notifyDataSetChanged()
                    isAttributesLoaded = true
                }
            } catch (e: Exception) {
                e.printStackTrace()
                activity.showMessage("Error loading attribute editor: $e")
                isAttributesLoaded = true
                withContext(Dispatchers.Main) {
                    viewAdapter.notifyDataSetChanged()
                }
            }
        }
    }

    /**
     * Queues a DELETE that names no values, which removes every value of the attribute. The local
     * row is emptied at once, so it shows the not-set text.
     */
    fun clearAttribute(index: Int, name: String) {
        updatedAttributes.add(Modification(ModificationType.DELETE, name))
        attributes[index].values = emptyArray()
        viewAdapter.notifyItemChanged(index)
    }

    /**
     * Does nothing when the new array equals the current one element by element and in order. For
     * example, ["a","b"] against ["a","b"] is skipped, but ["b","a"] counts as a change. A valid
     * change queues a REPLACE carrying all the values. An invalid change queues nothing and only
     * shows a toast.
     */
    fun modifyAttribute(index: Int, name: String, values: Array<String>)
    {
        if (!attributes[index].values.contentEquals(values)) {
            val valid: Boolean = validModification(attributes[index].type, *values)
            if (valid) {
                updatedAttributes.add(Modification(ModificationType.REPLACE, name, *values))
                attributes[index].values = values
                viewAdapter.notifyItemChanged(index)
            } else {
                Toast.makeText(context, "Not a valid attribute", Toast.LENGTH_LONG).show()
            }
        }
    }

    /**
     * Every value must pass the check for its type. An empty values array passes for every type,
     * and STRING, ARRAY and UNKNOWN accept anything.
     */
    private fun validModification(type: DataType, vararg values: String): Boolean {
        when (type) {
            DataType.NUMBER -> {
                values.forEach {
                    // Accepts an optional minus sign, then digits, then an optional fraction.
                    // "-12.5" passes, while "1e3", "+4" and "" fail.
                    val pattern: Pattern = Pattern.compile("-?\\d+(\\.\\d+)?")
                    if (!pattern.matcher(it).matches())
                        return false
                }
            }
            DataType.BOOLEAN -> {
                values.forEach {
                    // Matches case-insensitively, so "true" and "False" both pass and "yes" fails.
                    if (it.uppercase(Locale.ROOT) != "TRUE" && it.uppercase(Locale.ROOT) != "FALSE")
                        return false
                }
            }
            DataType.DATE -> {
                values.forEach {
                    val pattern: Pattern = Pattern.compile("-?\\d+(\\.\\d+)?")
                    // Only the text before the first dot is checked. For "123.0Z" the check sees
                    // "123" and passes, while "abc.0" fails.
                    if (!pattern.matcher(it.substringBefore(".")).matches())
                        return false
                }
            }
            else -> {

            }
        }
        return true
    }

    /**
     * values is an array, so the generated equals and hashCode compare it by identity, not by
     * contents.
     */
    data class Attribute(
        val name: String,
        var singleValue: Boolean,
        var noUserModification: Boolean,
        var type: DataType = DataType.UNKNOWN,
        var values: Array<String> = arrayOf()
    )

    enum class DataType {
        STRING,
        BOOLEAN,
        NUMBER,
        DATE,
        ARRAY,
        UNKNOWN
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.activity_recyclerview, container, false)

        viewAdapter = Adapter()
        recyclerView = view.findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(false)
        val viewManager = LinearLayoutManager(context)
        recyclerView.layoutManager = viewManager
        recyclerView.adapter = viewAdapter
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                context,
                androidx.recyclerview.widget.LinearLayoutManager.VERTICAL
            )
        )
        // The load runs at most once per fragment instance, so recreating the view reuses the
        // attributes already loaded.
        if (!isAttributesLoaded && !loading)
            loadAttributes()
        return view
    }

    fun getDate(date: String): Date {
        // parse reads the 14 leading digits and ignores any text after them. The result is
        // interpreted in UTC.
        return SimpleDateFormat("yyyyMMddHHmmss", Locale.US).apply { timeZone = TimeZone.getTimeZone("UTC") }.parse(date)!!
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        // 0 = attribute row, 1 = loading row
        override fun getItemViewType(position: Int) =
            if (isAttributesLoaded) 0 else 1

        /**
         * While loading, a single row is reported, and it is bound to nothing.
         */
        override fun getItemCount(): Int {
            return if (isAttributesLoaded) attributes.size else 1
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            if (isAttributesLoaded) {
                holder.itemView.findViewById<TextView>(R.id.textViewAttributeName).text = attributes[position].name
                if (attributes[position].values.isNotEmpty())
                    when (attributes[position].type) {
                        DataType.DATE -> {
                            // A DATE row shows only its first value, parsed by getDate and printed
                            // with Date.toString.
                            holder.itemView.findViewById<TextView>(R.id.textViewAttributeValue).text = getDate(attributes[position].values[0]).toString()
                        }
                        else -> {
                            holder.itemView.findViewById<TextView>(R.id.textViewAttributeValue).text = getAttributeValue(position)
                        }
                    }
                else
                    holder.itemView.findViewById<TextView>(R.id.textViewAttributeValue).text = getString(R.string.ad_not_set)
                holder.itemView.setOnClickListener {
                    val dialog = ADEditAttributeDialog()
                    // Reads the holder position when the row is clicked, not when it was bound, so
                    // the dialog gets the row's current position.
                    dialog.attribute = attributes[holder.layoutPosition]
                    dialog.position = holder.layoutPosition
                    dialog.fragment = this@ADAttributeEditorFragment
                    dialog.show(childFragmentManager, "attribute-editor")
                }
            }
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): RecyclerViewHolder {
            val viewHolder: RecyclerViewHolder
            if (viewType == 0) {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.recyclerview_attribute_editor_item, parent, false)
                viewHolder = RecyclerViewHolder(v)
            } else {
                val v = LayoutInflater.from(parent.context).inflate(R.layout.row_loading, parent, false)
                viewHolder = RecyclerViewHolder(v)
            }
            // Each new holder gets a fade-in animation for both the attribute and the loading
            // layouts.
            val animation = AnimationUtils.loadAnimation(context, android.R.anim.fade_in)
            viewHolder.itemView.animation = animation

            return viewHolder
        }

        fun getAttributeValue(i: Int): String {
            return if (attributes[i].values.isEmpty()) ""
            else {
                // contentToString gives "[a, b]", and cutting off the first and last characters
                // leaves "a, b".
                val str = attributes[i].values.contentToString()
                str.substring(1, str.length - 1)
            }
        }
    }
}
