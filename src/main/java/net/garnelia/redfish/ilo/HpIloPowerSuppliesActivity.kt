/*
 * Shows an iLO server's power supplies as a scrolling list of rows. onCreate takes the
 * RedfishSession from the intent, sets up the RecyclerView with an empty Adapter and launches
 * loadPowerSupplies on the IO dispatcher. That method GETs the path in the "powerPath" extra and
 * turns the response's "PowerSupplies" array into JSON objects. Back on the main thread, it swaps
 * them into the adapter and hides the loading status. The Adapter then binds one row per supply
 * from the standard fields and the HP OEM block, and onDestroy cancels the load job.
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

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getArray
import net.garnelia.utils.getBoolean
import net.garnelia.utils.getInt
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloPowerSuppliesActivity: BaseActivity() {

	lateinit var redfishSession: RedfishSession
	lateinit var recyclerView: RecyclerView
	/**
	 * Kept so onDestroy can cancel the load started in onCreate; it stays null until onCreate
	 * launches it.
	 */
	private var loadJob: Job? = null

	/**
	 * Items start empty, so the list shows no rows until loadPowerSupplies replaces them; each
	 * item is one element of the response's PowerSupplies array.
	 */
	inner class Adapter (var items: List<JsonObject> = ArrayList() ) : RecyclerView.Adapter<RecyclerViewHolder>() {
		override fun getItemCount(): Int {
			return items.size
		}

		override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
			val view = layoutInflater.inflate(R.layout.row_hp_ilo_power, parent, false)
			return RecyclerViewHolder(view)
		}

		override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
			val item = items[position]
			// Bay number and the iPDU and hotplug flags come from the HP OEM block; the other
			// fields are read from the item itself.
			val oem = getOemHp(item)

			viewHolder.itemView.findViewById<TextView>(R.id.textBay).text = oem.getInt("BayNumber").toString()

			// An "Enabled" state is shown as "OK"; any other state string, for example "Absent",
			// is shown unchanged.
			if (item.getObject("Status").getString("State") == "Enabled") {
				viewHolder.itemView.findViewById<TextView>(R.id.textPresent).text = "OK"
			} else {
				viewHolder.itemView.findViewById<TextView>(R.id.textPresent).text = item.getObject("Status").getString("State")
			}

			viewHolder.itemView.findViewById<TextView>(R.id.textStatus).text = getIloStatus(item)
			viewHolder.itemView.findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(item))
			viewHolder.itemView.findViewById<TextView>(R.id.textPDS).text = if (oem.getBoolean("iPDUCapable")) { "Yes" } else { "No" }
			viewHolder.itemView.findViewById<TextView>(R.id.textHotplug).text = if (oem.getBoolean("HotplugCapable")) { "Yes" } else { "No" }
			viewHolder.itemView.findViewById<TextView>(R.id.textModel).text = item.getString("Model")
			viewHolder.itemView.findViewById<TextView>(R.id.textSpare).text = item.getString("SparePartNumber", "N/A")
			viewHolder.itemView.findViewById<TextView>(R.id.textSerialNumber).text = item.getString("SerialNumber")

			// Checks for the field first, so a supply without a capacity shows "N/A"; otherwise
			// 800 is shown as "800 Watts".
			if (!item.has("PowerCapacityWatts")) {
				viewHolder.itemView.findViewById<TextView>(R.id.textCapacity).text = "N/A"
			} else {
				viewHolder.itemView.findViewById<TextView>(R.id.textCapacity).text = item.getInt("PowerCapacityWatts").toString() + " Watts"
			}

			// A firmware version of exactly "0.00" is shown as "N/A"; any other string, such as
			// "1.02", is shown unchanged.
			val hideFirmware = item.getString("FirmwareVersion") == "0.00"
			
			if (hideFirmware) {
				viewHolder.itemView.findViewById<TextView>(R.id.textFirmware).text = "N/A"
			} else {
				viewHolder.itemView.findViewById<TextView>(R.id.textFirmware).text = item.getString("FirmwareVersion")
			}
		}

	}

	private suspend fun loadPowerSupplies() {
		val session = redfishSession
		// If the extra is missing, the method returns before hideStatus, so the loading status
		// stays on screen.
		val powerPath = intent.getStringExtra("powerPath") ?: return
		
		// This runs on the IO dispatcher launched from onCreate, so the request stays off the main
		// thread.
		val data = session.sendGetRequest(powerPath)
		val adapter = recyclerView.adapter as Adapter
		// The list is replaced on the main thread just before the notify, so the redraw binds the new
		// rows.
		val items = ITmanUtils.toObjectArray(data.getArray("PowerSupplies")).asList()
		withContext(Dispatchers.Main) {
			adapter.items = items
			recyclerView.adapter?.notifyDataSetChanged()
			hideStatus()
		}
	}

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_recyclerview)
		redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
		showStatus(getString(R.string.loading))

		// This local shadows the field until it is stored at the end of setup, which happens
		// before the load job that reads the field is launched.
		val recyclerView: RecyclerView = findViewById(R.id.recyclerView)
		recyclerView.setHasFixedSize(true)
		recyclerView.layoutManager = LinearLayoutManager(this)
		recyclerView.adapter = Adapter()
		recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
		this.recyclerView = recyclerView

		// The scope is not tied to the activity's lifecycle, so the job is cancelled explicitly in
		// onDestroy.
		val coScope = CoroutineScope(Dispatchers.IO)
		loadJob = coScope.launch {
			loadPowerSupplies()
		}
	}

	override fun onDestroy() {
		loadJob?.cancel()
		super.onDestroy()
	}

}
