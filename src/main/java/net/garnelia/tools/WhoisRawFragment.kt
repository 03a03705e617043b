package net.garnelia.tools

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.fragment.app.Fragment

import net.garnelia.R

class WhoisRawFragment : Fragment() {

    /**
     * Assigned by the activity, or taken from the host activity when the view of a restored fragment
     * is created; it must be set before setData is called, because it is lateinit.
     */
    lateinit var whoisResultsActivity : WhoisResultsActivity
    var textView : TextView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.fragment_whois_raw, container, false)

        textView = v.findViewById<View>(R.id.rawText) as TextView
        // A fragment restored after the screen was rebuilt takes the host activity, which then
        // updates this fragment.
        if (!::whoisResultsActivity.isInitialized) {
            whoisResultsActivity = activity as WhoisResultsActivity
            whoisResultsActivity.rawFragment = this
        }
        textView!!.text = whoisResultsActivity.data.toString()

        return v
    }

    /**
     * If no view exists yet, the update is dropped; onCreateView later reads the data through
     * getData() instead.
     */
    fun setData(data: String?) {
        whoisResultsActivity.runOnUiThread {
            if (textView != null) {
                textView!!.text = data
            }
        }
    }
}
