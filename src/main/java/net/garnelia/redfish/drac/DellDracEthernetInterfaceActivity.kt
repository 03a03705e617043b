/*
 * Shows the details of one network interface. The interface arrives as a JSON string in the intent
 * extra "ethernet". It is parsed once in onCreate, and its fields are copied into text views
 * through setText.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.getArray
import net.garnelia.utils.getBoolean
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracEthernetInterfaceActivity : BaseActivity() {
    private lateinit var redfishSession: RedfishSession

    private lateinit var ethernetInterface: JsonObject

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac_ethernet_interface)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

        // The extra must hold a JSON object; parsing or asJsonObject throws otherwise.
        ethernetInterface = JsonParser.parseString(intent.getStringExtra("ethernet")).asJsonObject

        setText(R.id.textName, ethernetInterface.getString("Description"))
        setText(R.id.textMac, ethernetInterface.getString("PermanentMACAddress"))
        setText(R.id.textVirtualMac, ethernetInterface.getString("MACAddress"))
        setText(R.id.textLinkStatus, ethernetInterface.getObject("Status").getString("Health"))
        // SpeedMbps is read as a string and suffixed, so "1000" shows as "1000 Mbps".
        setText(R.id.textLinkSpeed, ethernetInterface.getString("SpeedMbps") + " Mbps")
        setText(R.id.textAutoNeg, if (ethernetInterface.getBoolean("AutoNeg")) "Enabled" else "Disabled")

        // Addresses are joined with commas, so two addresses show as "a,b". An empty array joins
        // to "", which is shown as "None".
        val ipv4Addresses = ITmanUtils.toStringArray(ethernetInterface.getArray("IPv4Addresses")).joinToString(",")
        setText(R.id.textIPv4, if (ipv4Addresses == "") "None" else ipv4Addresses)
        val ipv6Addresses = ITmanUtils.toStringArray(ethernetInterface.getArray("IPv6Addresses")).joinToString(",")
        setText(R.id.textIPv6, if (ipv6Addresses == "") "None" else ipv6Addresses)
    }
}
