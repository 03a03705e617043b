/*
 * Shows the physical ports of one network adapter, using only the adapter JSON handed over by
 * HpIloNetworkAdaptersActivity and making no network request. onCreate parses that JSON, attaches
 * an Adapter and fills it from the PhysicalPorts array. Each row shows a 1-based port number, the
 * MAC, the IPv4 and IPv6 addresses and the shared iLO status.
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getArray
import net.garnelia.utils.getString

class HpIloNetworkPortsActivity : BaseActivity() {
    /**
     * Holds the parsed adapter JSON. Despite the name, it is not the inner RecyclerView Adapter
     * class.
     */
    lateinit var adapter: JsonObject
    lateinit var recyclerView: RecyclerView

    inner class Adapter(var items: List<JsonObject> = ArrayList()) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val view = layoutInflater.inflate(R.layout.row_hp_ilo_network, parent, false)
            return RecyclerViewHolder(view)
        }

        override fun onBindViewHolder(viewHolder: RecyclerView.ViewHolder, position: Int) {
            val item = items[position]

            // Port numbers come from the list position, not from the JSON, so the first entry
            // shows as 1.
            viewHolder.itemView.findViewById<TextView>(R.id.textPort).text = (position + 1).toString()
            viewHolder.itemView.findViewById<TextView>(R.id.textMac).text = item.getString("MacAddress")

            var ips = ""
            if (item.has("IPv4Addresses")) {
                for (addrVal in item.getArray("IPv4Addresses")) {
                    val addr = addrVal.asJsonObject
                    if (addr.has("Address")) ips += addr.getString("Address") + " "
                }
            }
            // An empty result covers both a missing array and an array with no Address fields.
            if (ips == "") {
                viewHolder.itemView.findViewById<TextView>(R.id.textIPv4).text = "Unknown"
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.textIPv4).text = ips
            }

            // The same buffer is reset and reused for IPv6, with the same skipping and the same
            // "Unknown" fallback.
            ips = ""
            if (item.has("IPv6Addresses")) {
                for (addrVal in item.getArray("IPv6Addresses")) {
                    val addr = addrVal.asJsonObject
                    if (addr.has("Address")) ips += addr.getString("Address") + " "
                }
            }
            if (ips == "") {
                viewHolder.itemView.findViewById<TextView>(R.id.textIPv6).text = "Unknown"
            } else {
                viewHolder.itemView.findViewById<TextView>(R.id.textIPv6).text = ips
            }

            viewHolder.itemView.findViewById<TextView>(R.id.textStatus).text = getIloStatus(item)
            viewHolder.itemView.findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(item))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        // Expects the extra set by the adapters screen. That string is the adapter JSON, and it
        // must contain PhysicalPorts for the read below.
        adapter = JsonParser.parseString(intent.getStringExtra("adapter")).asJsonObject

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // The items are assigned right after this, still inside onCreate, and no notify call
        // follows.
        this.recyclerView = recyclerView

        (recyclerView.adapter as Adapter).items = ITmanUtils.toObjectArray(adapter.getArray("PhysicalPorts")).toList()
    }
}
