/*
 * Shows one storage controller, passed in as JSON in the intent, with its name, health,
 * description and Id, followed by a list of its drives. onCreate builds the drive list from the
 * controller's Devices array, or hides the list and its label when that array is empty. The
 * adapter holds a fixed list and fills one row per drive, giving "Unknown" as the size when a
 * drive has no capacity field.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getArray
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracStorageActivity : BaseActivity() {
    private lateinit var redfishSession: RedfishSession
    /**
     * The controller JSON from the "storageController" extra; its Devices array supplies the drive
     * rows.
     */
    lateinit var storageDevice : JsonObject
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac_storage)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        storageDevice = JsonParser.parseString(intent.getStringExtra("storageController")).asJsonObject

        // With zero devices, recyclerView is left unassigned, and INVISIBLE hides the label and
        // list while keeping their space in the layout.
        if (storageDevice.getArray("Devices").size() > 0) {
            recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
                // The Devices array is turned into a list once here, and the adapter never changes
                // it afterwards.
                adapter = Adapter(ITmanUtils.toObjectArray(storageDevice.getArray("Devices")).toList())
                setHasFixedSize(true)
                addItemDecoration(DividerItemDecoration(this@DellDracStorageActivity, DividerItemDecoration.VERTICAL))
                layoutManager = LinearLayoutManager(this@DellDracStorageActivity)
            }
        } else {
            findViewById<TextView>(R.id.labelDrives).visibility = View.INVISIBLE
            findViewById<RecyclerView>(R.id.recyclerView).visibility = View.INVISIBLE
        }
        setText(R.id.textName, storageDevice.getString("Name"))
        setText(R.id.textStatus, storageDevice.getObject("Status").getString("Health"))
        setText(R.id.textDescription, storageDevice.getString("Description"))
        // The controller's Id is what fills the slot field.
        setText(R.id.textSlot, storageDevice.getString("Id"))
    }

    /**
     * Binds each drive object to a row_drac_drive row, one row per list entry.
     */
    inner class Adapter(val drives: List<JsonObject> = ArrayList()
    ) : RecyclerView.Adapter<RecyclerViewHolder>() {

        override fun getItemCount(): Int { return drives.size }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.textName).text = drives[position].getString("Name")
            viewHolder.itemView.findViewById<TextView>(R.id.textManufacturer).text = drives[position].getString("Manufacturer")
            viewHolder.itemView.findViewById<TextView>(R.id.textModel).text = drives[position].getString("Model")
            // Each drive is expected to carry a Status object with a Health value.
            viewHolder.itemView.findViewById<TextView>(R.id.textStatus).text = drives[position].getObject("Status").getString("Health")
            // CapacityBytes is optional: when it is absent the size reads "Unknown", and otherwise
            // the byte count is formatted by formatMem.
            val hasCapacity = drives[position].has("CapacityBytes")
            viewHolder.itemView.findViewById<TextView>(R.id.textSize).text = if (hasCapacity) ITmanUtils.formatMem(drives[position].getLong("CapacityBytes")) else "Unknown"
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerViewHolder {
            return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_drac_drive, parent, false))
        }
    }

}
