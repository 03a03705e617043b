/*
 * Lists the snapshots of one VM, newest first, in two-row items. ItemListActivity drives the list;
 * this class supplies the binding and the suspend refresh(), which reads snapshots through
 * ScaleSession for the VM passed in the intent.
 */
package net.garnelia.scale.vms

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.View
import android.widget.TextView
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainSnapshot
import net.garnelia.utils.ItemListActivity
import java.util.concurrent.TimeUnit

class ScaleSnapshotsActivity : ItemListActivity<VirDomainSnapshot>(R.layout.two_rows) {
    override fun onBindView(view: View, item: VirDomainSnapshot) {
        // Timestamps are in seconds; 1700000000 becomes 1700000000000 ms for formatting, and a
        // null timestamp shows the epoch.
        view.findViewById<TextView>(R.id.text1).text = DateUtils.formatDateTime(this,
            TimeUnit.SECONDS.toMillis(item.timestamp ?: 0L), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
        view.findViewById<TextView>(R.id.text3).text = item.label
    }

    private lateinit var vm: VirDomain

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so vm is ready if base-class setup calls refresh().
        vm = intent.getSerializableExtra("vm") as VirDomain
        super.onCreate(savedInstanceState)
    }

    override suspend fun refresh() {
        try {
            // A null uuid throws here and is caught below, so the list is not updated and the
            // error is shown.
            items = ScaleSession.getInstance().readVirDomainSnapshot("", vm.uuid!!).sortedByDescending { it.timestamp }
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, e.message))
        }
    }
}
