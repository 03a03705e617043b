/*
 * Shows the general properties of the computer being edited and lists the BitLocker recovery
 * objects stored beneath it. onCreateView fills four EditTexts from the activity's entry, attaches
 * the inner adapter to the list and starts a background LDAP search. When the search finishes,
 * bitLockerKeys is set, the section is revealed if anything was found and the adapter redraws. The
 * activity's save() later reads three of the EditTexts back, so their text is what gets written to
 * the server.
 */
package net.garnelia.activedirectory

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.unboundid.ldap.sdk.LDAPException
import com.unboundid.ldap.sdk.LDAPSearchException
import com.unboundid.ldap.sdk.SearchRequest
import com.unboundid.ldap.sdk.SearchResultEntry
import com.unboundid.ldap.sdk.SearchScope

import com.unboundid.util.Debug

import java.text.SimpleDateFormat
import java.util.Date

import net.garnelia.R
import net.garnelia.utils.ITmanUtils

class ADEditComputerGeneralFragment : Fragment() {
    /**
     * Created in onCreateView before the search starts, so the UI callback in loadBitLockerKeys
     * can notify it.
     */
    lateinit var adapter: BitLockerKeysAdapter
    /**
     * Null until the search completes; the adapter treats null as an empty list.
     */
    var bitLockerKeys: List<SearchResultEntry>? = null
    /**
     * Must be assigned before onCreateView runs, or the lateinit read throws.
     */
    // Fragment.getActivity() is final, so the accessors take other JVM names.
    @get:JvmName("getEditActivity") @set:JvmName("setActivity")
    lateinit var activity: ADEditComputerActivity
    /**
     * The DNS name, description and OS fields are read by the activity's save(); all four are
     * assigned in onCreateView.
     */
    lateinit var editDNSName: EditText
    lateinit var editDescription: EditText
    lateinit var editName: EditText
    lateinit var editOS: EditText

    /**
     * Searches the whole subtree under the computer's DN for recovery-information objects.
     */
    private fun loadBitLockerKeys() {
        ITmanUtils.runInBackground {
            try {
                val connection = ADUtils.getConnection(activity.serverInfo)
                val baseDN = activity.entry.getDN()
                // An empty attribute list asks the server for all user attributes, which includes
                // the msFVE-RecoveryGuid and whenCreated values the adapter reads.
                val attributes = arrayOf<String>()
                val searchResult = try {
                    connection.search(SearchRequest(baseDN, SearchScope.SUB, "(objectClass=msFVE-RecoveryInformation)", *attributes))
                } catch (e: LDAPSearchException) {
                    Debug.debugException(e)
                    throw e
                } catch (e: LDAPException) {
                    Debug.debugException(e)
                    throw LDAPSearchException(e)
                }
                bitLockerKeys = searchResult.getSearchEntries()
                // The list is assigned off the main thread, but the views and the adapter are
                // touched only inside runOnUiThread.
                activity.runOnUiThread {
                    // Only show the BitLocker section when keys were found
                    if (bitLockerKeys?.size!! > 0) {
                        view?.findViewById<View>(R.id.textBitLocker)?.visibility = View.VISIBLE
                        view?.findViewById<View>(R.id.listView4)?.visibility = View.VISIBLE
                    }
                    adapter.notifyDataSetChanged()
                }
            } catch (e: Exception) {
                activity.showMessageAndFinish(e)
            }
        }
    }

    /**
     * The search is started only after adapter is assigned, so its completion callback always
     * finds one.
     */
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_ad_edit_computer_general, container, false)

        editName = view.findViewById(R.id.editName)
        editName.setText(activity.entry.getAttributeValue("name"))

        editDNSName = view.findViewById(R.id.editDNSName)
        editDNSName.setText(activity.entry.getAttributeValue("dNSHostName"))

        editDescription = view.findViewById(R.id.editDescription)
        editDescription.setText(activity.entry.getAttributeValue("description"))

        editOS = view.findViewById(R.id.editOS)
        editOS.setText(activity.entry.getAttributeValue("operatingSystem"))

        adapter = BitLockerKeysAdapter(activity)
        val bitLockerListView: ListView = view.findViewById(R.id.listView4)
        bitLockerListView.adapter = adapter
        loadBitLockerKeys()

        return view
    }

    /**
     * Reads the fragment's bitLockerKeys directly, so notifyDataSetChanged alone is enough to show
     * new results.
     */
    inner class BitLockerKeysAdapter(private val context: Context) : BaseAdapter() {
        override fun getCount(): Int {
            return bitLockerKeys?.size ?: 0
        }

        override fun getItem(position: Int): SearchResultEntry? {
            return bitLockerKeys?.get(position)
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // A recycled row is reused as given; row_two_lines is inflated only when none is
            // passed in.
            val view = convertView ?: run {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
                inflater.inflate(R.layout.row_two_lines, parent, false)
            }

            val bitLockerKey = bitLockerKeys?.get(position)

            val textView = view.findViewById<TextView>(R.id.textView)
            // The raw msFVE-RecoveryGuid bytes are handed to ADUtils.decodeGUID for display.
            textView.text = ADUtils.decodeGUID(bitLockerKey?.getAttributeValueBytes("msFVE-RecoveryGuid"))

            try {
                val whenCreatedString: String? = bitLockerKey?.getAttributeValue("whenCreated")
                // parse(String) reads from the start of the text and stops after the pattern, so
                // any suffix after the 14 digits is ignored and the time is read in the device's
                // default zone. A missing whenCreated or malformed text throws into the catch,
                // which prints the trace and leaves textView2 unchanged.
                val inputFormat = SimpleDateFormat("yyyyMMddHHmmss")
                val dateCreated: Date = inputFormat.parse(whenCreatedString!!)

                val outputFormat = SimpleDateFormat("yyyy-MM-dd HH:mm")
                val formattedDate = outputFormat.format(dateCreated)

                val textView2 = view.findViewById<TextView>(R.id.textView2)
                textView2.text = "Created: $formattedDate"
            } catch (e: Exception) {
                e.printStackTrace()
            }

            // A tap passes this row's entry and the edit activity to ADUtils.showBitLockerKey.
            view.setOnClickListener { ADUtils.showBitLockerKey(bitLockerKey, activity) }

            return view
        }
    }
}
