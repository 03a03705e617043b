/*
 * Lists snapshot schedules by name. Tapping a row opens ScaleScheduleActivity with that schedule
 * attached, and refresh reloads the list from the session.
 */
package net.garnelia.scale.controlcenter

import android.content.Intent
import android.util.Log
import android.view.View
import android.widget.TextView

import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomainSnapshotSchedule
import net.garnelia.utils.ItemListActivity

class ScaleSchedulesActivity : ItemListActivity<VirDomainSnapshotSchedule>(R.layout.row_one_line) {
    override fun onBindView(view: View, item: VirDomainSnapshotSchedule) {
        view.findViewById<TextView>(R.id.textView).text = item.name
        view.setOnClickListener {
            val intent = Intent(this, ScaleScheduleActivity::class.java)
            // Passed as a Serializable extra under the key that ScaleScheduleActivity reads back
            // in onCreate, so both sides must use the same string.
            intent.putExtra("schedule", item)
            launchActivityForRefresh(intent)
        }
    }

    override suspend fun refresh() {
        try {
            items = ScaleSession.getInstance().readVirDomainSnapshotSchedule()
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
        }
    }
}
