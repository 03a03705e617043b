/*
 * Lists the ports of one network interface. onCreate reads the session from the intent. refresh
 * loads the members of the collection named by the "portsPath" extra and sorts them by port
 * number. onBindView shows each port's number, its first network address and a link-status icon.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.getArray
import net.garnelia.utils.getInt
import net.garnelia.utils.getString

class DellDracNetworkPortsActivity : ItemListActivity<JsonObject>(net.garnelia.R.layout.row_one_line) {
    private lateinit var redfishSession: RedfishSession
    // onBindView
    override fun onBindView(view: View, item: JsonObject) {
        val textView = view.findViewById<TextView>(net.garnelia.R.id.textView)
        textView.text = "Port: ${item.getString("PhysicalPortNumber")}"
        // Only the first address is shown. With an empty array, textView2 is left untouched.
        if (!item.getArray("AssociatedNetworkAddresses").isEmpty()) {
            val addresses = item.getArray("AssociatedNetworkAddresses")
            val textView2 = view.findViewById<TextView>(net.garnelia.R.id.textView2)
            textView2.text = addresses.getString(0)
        }
        // Any LinkStatus other than "Up", including "Down", shows the error icon.
        val isUp = item.getString("LinkStatus") == "Up"
        val imageView = view.findViewById<ImageView>(net.garnelia.R.id.imageView)
        imageView.setImageResource(if (isUp) net.garnelia.R.drawable.drac_check else net.garnelia.R.drawable.drac_error)
    }
    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        super.onCreate(savedInstanceState)
    }
    // refresh
    override suspend fun refresh() {
        try {
            // Without the extra, refresh returns before doneRefreshing is called, so no items are
            // published.
            val portsPath = intent.getStringExtra("portsPath") ?: return
            val result = redfishSession.sendGetRequest(portsPath)
            // Sorting uses getInt, so ports are ordered numerically: for example, 2 comes before
            // 10.
            val ports = redfishSession.loadMembers(result).sortedBy { it.getInt("PhysicalPortNumber") }
            this.items = ports
            doneRefreshing()
        } catch (e: Exception) {
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessage(getString(net.garnelia.R.string.error, e.message))
        }
    }
}
