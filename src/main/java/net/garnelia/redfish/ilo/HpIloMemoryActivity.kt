/*
 * Shows one row per memory slot reported by a Redfish server, and accepts two JSON shapes: entries
 * with MemoryLocation, CapacityMiB and Status, or entries with SocketLocator, SizeMB and
 * DIMMStatus. refresh fetches the Memory collection under the session's system path, then fetches
 * each member in turn, and hands the full list to the base list activity. onBindView then fills
 * each row field by field, falling back to the other shape or to "Unknown".
 */
package net.garnelia.redfish.ilo

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.google.gson.JsonObject
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.ItemListActivity
import net.garnelia.utils.getInt
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloMemoryActivity : ItemListActivity<JsonObject>(R.layout.row_hp_ilo_memory) {
    lateinit var redfishSession: RedfishSession

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate, so the lateinit session is already assigned when anything the
        // base class's onCreate starts reaches refresh.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        super.onCreate(savedInstanceState)
    }

    override fun onBindView(view: View, item: JsonObject) {
        // The structured location wins when it has a Socket: Socket 1, Slot 3 shows as "Processor
        // 1" and "3".
        if (item.has("MemoryLocation") && item.get("MemoryLocation").asJsonObject.has("Socket")) {
            (view.findViewById(R.id.textLocation) as TextView).text = "Processor " + item.getObject("MemoryLocation").getInt("Socket")
            (view.findViewById(R.id.textSocket) as TextView).text = item.getObject("MemoryLocation").getInt("Slot").toString()
        } else if (item.has("SocketLocator") == false) {
            (view.findViewById(R.id.textLocation) as TextView).text = "Unknown"
            (view.findViewById(R.id.textSocket) as TextView).text = "Unknown"
        } else {
            // Locator is space separated: the 2nd word is the processor, the 4th the slot
            val splitThing = item.getString("SocketLocator").replace("  ", " ").split(" ")
            (view.findViewById(R.id.textLocation) as TextView).text = "Processor " + splitThing[1]
            (view.findViewById(R.id.textSocket) as TextView).text = splitThing[3]
        }

        // SizeMB is preferred over CapacityMiB. Either one is turned into bytes with Long
        // arithmetic, so 16384 becomes 17179869184 before formatMem formats it.
        var sizeStr = "Unknown"
        if (item.has("SizeMB")) {
            sizeStr = ITmanUtils.formatMem(item.getLong("SizeMB") * 1024 * 1024)
        } else if (item.has("CapacityMiB")) {
            sizeStr = ITmanUtils.formatMem(item.getLong("CapacityMiB") * 1024 * 1024)
        }
        (view.findViewById(R.id.textSize) as TextView).text = sizeStr

        // Only "GoodInUse" gets the normal icon. Any other DIMMStatus value is shown as it stands,
        // with the warning icon.
        if (item.has("DIMMStatus")) {
            if (item.getString("DIMMStatus") == "GoodInUse") {
                (view.findViewById(R.id.textStatus) as TextView).text = "Good, In Use"
                (view.findViewById(R.id.imageStatus) as ImageView).setImageResource(R.drawable.ilo_icon_status_08_normal)
            } else {
                (view.findViewById(R.id.textStatus) as TextView).text = item.getString("DIMMStatus")
                (view.findViewById(R.id.imageStatus) as ImageView).setImageResource(R.drawable.ilo_icon_status_04_warning)
            }
        } else {
            // Without DIMMStatus, the Status object decides: "Absent" slots get the unknown icon,
            // and every other state goes to the shared iLO status helpers.
            if (item.getObject("Status").getString("State") == "Absent") {
                (view.findViewById(R.id.textStatus) as TextView).text = "Not Present"
                (view.findViewById(R.id.imageStatus) as ImageView).setImageResource(R.drawable.ilo_icon_status_07_unknown)
            } else {
                (view.findViewById(R.id.textStatus) as TextView).text = getIloStatus(item)
                (view.findViewById(R.id.imageStatus) as ImageView).setImageResource(getIloStatusImage(item))
            }
        }
    }

    override suspend fun refresh() {
        try {
            // One request fetches the collection, then one request per member's @odata.id runs in
            // sequence, so N slots cost N+1 round trips.
            val memoryLocations = redfishSession.sendGetRequest(redfishSession.systemPath!! + "Memory/")
            val items = ArrayList<JsonObject>()
            for (member in memoryLocations.get("Members").asJsonArray) {
                val item = member.asJsonObject
                items.add(redfishSession.sendGetRequest(item.getString("@odata.id")))
            }
            // The list is published only after every member has loaded. Any failure skips this
            // step, logs the trace and closes the screen, so a partial list is never shown.
            this.items = items
            doneRefreshing()
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish("Error loading memory.")
        }
    }
}
