/*
 * Lists the session's ISO images, one per row, with the name in the first text and a formatted
 * size in the third; refresh fetches the list and hands it to the base list activity.
 */
package net.garnelia.scale.controlcenter

import android.util.Log
import android.view.View
import android.widget.TextView

import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.ISO
import net.garnelia.utils.ItemListActivity

class ScaleMediaActivity : ItemListActivity<ISO>(R.layout.two_rows) {
    override fun onBindView(view: View, item: ISO) {
        val textName: TextView = view.findViewById(R.id.text1)
        textName.text = item.name
        val textSize: TextView = view.findViewById(R.id.text3)
        // A missing size is shown as a formatted zero rather than left blank.
        textSize.text = ScaleSession.formatDisk(item.size ?: 0)
    }

    override suspend fun refresh() {
        try {
            // Sorted by name, so the row order does not depend on the server; if the read throws,
            // the assignment and doneRefreshing are both skipped.
            items = ScaleSession.getInstance().readISO().sortedBy { it.name }
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }
}
