/*
 * Rebuilds the activity's item URL when a spinner item is picked. It keeps everything before the
 * first "?", appends the form data from getFormData(false), stores the new URL and calls refresh.
 * Picks equal to the shared startPosition value are ignored, and a malformed URL is only logged
 * under the CustomAPI tag.
 */
package net.garnelia.custom

import android.util.Log
import android.view.View
import android.widget.AdapterView
import java.net.MalformedURLException
import java.net.URL
import kotlin.jvm.internal.Ref

class CustomServiceItemSelectedListener(private val startPosition: Ref.IntRef, private val activity: CustomServiceActivity) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View, index: Int, id: Long) {
        // Ignore the initial selection; afterwards rebuild the query from the form and reload
        if (index != startPosition.element) {
            try {
                var urlStr = activity.getItemURL().toString()
                if (urlStr.contains("?")) {
                    urlStr = urlStr.substring(0, urlStr.indexOf("?"))
                }
                activity.setItemURL(URL(urlStr + "?" + activity.getFormData(false)))
                activity.refresh()
            } catch (e: MalformedURLException) {
                Log.e("CustomAPI", Log.getStackTraceString(e))
            }
        }
    }

    override fun onNothingSelected(parent: AdapterView<*>?) {
    }

}
