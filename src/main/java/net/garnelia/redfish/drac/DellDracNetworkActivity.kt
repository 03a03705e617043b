/*
 * Lists a system's network hardware. It reads the NetworkInterfaces collection when the system
 * JSON links one, and the EthernetInterfaces collection otherwise. onCreate reads the session and
 * system JSON, and refresh fetches that collection's members and hands them to the
 * ItemListActivity base through items and doneRefreshing. onBindView draws each row in the layout
 * that matches the same branch. Tapping a network-interface row opens its ports, and the button on
 * an Ethernet row opens that interface's detail screen.
 */
package net.garnelia.redfish.drac

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracNetworkActivity : ItemListActivity<JsonObject>(R.layout.row_one_line) {
    private lateinit var redfishSession: RedfishSession
    private lateinit var systemObject: JsonObject
    // onBindView
    override fun onBindView(view: View, item: JsonObject) {
        // Uses the same test as refresh, so each row is drawn in the form that matches where its
        // items came from.
        if (systemObject.has("NetworkInterfaces")) {
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = item.getString("Id")
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(R.drawable.drac_networkdevices)
            // The whole row is clickable here, whereas Ethernet rows react only to their button.
            view.setOnClickListener { openNetworkPorts(this, item, it) }
        } else {
            val textView = view.findViewById<TextView>(R.id.textView)
            textView.text = item.getString("Description")
            val textView2 = view.findViewById<TextView>(R.id.textView2)
            textView2.text = item.getObject("Status").getString("Health")
            val imageView = view.findViewById<ImageView>(R.id.imageView)
            imageView.setImageResource(R.drawable.drac_networkdevices)
            val imageViewRight = view.findViewById<ImageView>(R.id.imageViewRight)
            // "OK" maps to the check icon, "Warning" to the warning icon, and any other health
            // value to the error icon.
            imageViewRight.setImageResource(if (item.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else if (item.getObject("Status").getString("Health") == "Warning") R.drawable.drac_warning else R.drawable.drac_error)
            val button = view.findViewById<Button>(R.id.button)
            button.setOnClickListener { openEthernetInterface(this, item, it) }
        }
    }
    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        // Both fields are set before super.onCreate so they are ready when the base class's setup
        // runs.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        val systemJson = intent.getStringExtra("system")
        systemObject = JsonParser.parseString(systemJson).asJsonObject
        super.onCreate(savedInstanceState)
    }
    // refresh
    override suspend fun refresh() {
        try {
            val items = if (systemObject.has("NetworkInterfaces")) {
                val networkInterfaces = systemObject.getObject("NetworkInterfaces")
                val networkInterfacesPath = networkInterfaces.getString("@odata.id")
                val result = redfishSession.sendGetRequest(networkInterfacesPath)
                redfishSession.loadMembers(result)
            } else {
                val ethernetInterfaces = systemObject.getObject("EthernetInterfaces")
                val ethernetInterfacesPath = ethernetInterfaces.getString("@odata.id")
                val result = redfishSession.sendGetRequest(ethernetInterfacesPath)
                // Ethernet interfaces are sorted by Description. Network interfaces keep the order
                // in which the collection returns them.
                redfishSession.loadMembers(result).sortedBy { it.getString("Description") }
            }
            // Setting items and then calling doneRefreshing publishes the new list through the
            // base class.
            this.items = items
            doneRefreshing()
        } catch (e: Exception) {
            // On any failure the error is logged and shown, and the previous items are left as
            // they were.
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessage(getString(R.string.error, e.message))
        }
    }
    companion object {
        @JvmStatic
        fun openNetworkPorts(activity: DellDracNetworkActivity, networkInterface: JsonObject, view: View) {
            val intent = Intent(activity, DellDracNetworkPortsActivity::class.java)
            intent.putExtra("redfish", activity.redfishSession)
            val networkPorts = networkInterface.getObject("NetworkPorts")
            intent.putExtra("portsPath", networkPorts.getString("@odata.id"))
            activity.startActivity(intent)
        }
        @JvmStatic
        fun openEthernetInterface(activity: DellDracNetworkActivity, item: JsonObject, view: View) {
            val intent = Intent(activity, DellDracEthernetInterfaceActivity::class.java)
            intent.putExtra("redfish", activity.redfishSession)
            // The interface is passed as JSON text rather than as an object.
            intent.putExtra("ethernet", item.toString())
            activity.startActivity(intent)
        }
    }
}
