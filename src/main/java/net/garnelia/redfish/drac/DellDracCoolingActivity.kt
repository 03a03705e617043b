/*
 * Shows a server's fan and temperature readings fetched over Redfish. onCreate takes the
 * RedfishSession from the intent and sets up two lists. Each list's adapter shows a single loading
 * row while its data is null. A coroutine on the IO dispatcher then follows the links from the
 * chassis collection to the first chassis, then to that chassis's Thermal resource, and hands its
 * Fans and Temperatures arrays to the adapters on the main thread. Any exception during loading is
 * logged and ends the screen with a message. Both RecyclerView fields must be assigned before the
 * load starts, because the load reads them.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.util.Log
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getArray
import net.garnelia.utils.getObject
import net.garnelia.utils.getString
import net.garnelia.utils.getInt
import net.garnelia.utils.getDouble

class DellDracCoolingActivity : BaseActivity() {
    /**
     * Both lists are assigned in onCreate before the load is launched; reading either one earlier
     * throws.
     */
    lateinit var recyclerViewTemps: RecyclerView
    lateinit var recyclerViewFans: RecyclerView

    /**
     * Holds the Thermal resource from the last load, and is set only after its GET returns.
     */
    lateinit var thermalObject: JsonObject
    private lateinit var redfishSession: RedfishSession
    private suspend fun loadThermalObject(){
        try {
            val chassisArray = redfishSession.sendGetRequest("/redfish/v1/Chassis/").getArray("Members")
            // Only the first chassis member is followed, and any others are ignored.
            val chassis = chassisArray.getObject(0)
            val link = redfishSession.sendGetRequest(chassis.getString("@odata.id")).getObject("Thermal")
            val thermalLink = link.getString("@odata.id")
            thermalObject = redfishSession.sendGetRequest(thermalLink)
            val fanList = thermalObject.getArray("Fans").toList()
            val tempList = thermalObject.getArray("Temperatures").toList()
            // The adapter updates, refresh and hideStatus touch views, so they run on the main thread.
            withContext(Dispatchers.Main) {
                (recyclerViewFans.adapter as FanAdapter).fans = fanList
                (recyclerViewTemps.adapter as TempAdapter).temps = tempList
                // The lists were replaced wholesale, so a full refresh is needed. Going from null
                // to a list also changes the item count and switches the view type from the
                // loading row (1) to data rows (0).
                recyclerViewTemps.adapter?.notifyDataSetChanged()
                recyclerViewFans.adapter?.notifyDataSetChanged()
                hideStatus()
            }
        } catch (e: Exception) {
            // A failure in any request or lookup lands here, so a partial result is never shown.
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish("Error loading cooling info.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_drac_sytem_cooling)

        // The session arrives serialized under the extra "redfish"; the cast throws if the extra
        // is absent.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

        findViewById<RecyclerView>(R.id.recyclerViewFans).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@DellDracCoolingActivity)
            adapter = FanAdapter()
            addItemDecoration(DividerItemDecoration(this@DellDracCoolingActivity, DividerItemDecoration.VERTICAL))

            // The view is stored in the field only after its adapter is set, so
            // loadThermalObject's cast to FanAdapter holds.
            recyclerViewFans = this
        }

        findViewById<RecyclerView>(R.id.recyclerViewTemps).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@DellDracCoolingActivity)
            adapter = TempAdapter()
            addItemDecoration(DividerItemDecoration(this@DellDracCoolingActivity, DividerItemDecoration.VERTICAL))

            recyclerViewTemps = this
        }

        // This is started last, after both list fields are set.
        CoroutineScope(Dispatchers.IO).launch {
            loadThermalObject()
        }
    }

    /**
     * A null temps list means "not loaded yet" and shows one loading row.
     */
    inner class TempAdapter(var temps: List<JsonElement>? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            // A null list gives 1 row (the loading row); a list of 5 sensors gives 5 rows.
            return if (temps == null) {
                1
            } else {
                temps!!.size
            }
        }

        // View type 1 is the loading row shown until the temperatures arrive
        override fun getItemViewType(position: Int): Int {
            if (temps == null) {
                return 1
            }
            return 0
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            // Loading rows need no binding, so nothing is done while temps is null.
            if (temps != null) {
                val temp = temps!![position].asJsonObject
                val holderView = viewHolder.itemView

                holderView.findViewById<TextView>(R.id.textView).text = temp.getString("Name")
                val degsC = temp.getDouble("ReadingCelsius")
                // Celsius is converted with 9C/5+32, so 25.0 shows as "25.0℃ (77.0℉)".
                holderView.findViewById<TextView>(R.id.textView2).text = String.format("%.1f\u2103 (%.1f\u2109)", degsC, (((9*degsC)/5) + 32))
                // Any Health value other than exactly "OK" gets the warning icon.
                holderView.findViewById<ImageView>(R.id.imageView).setImageResource(if (temp.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else R.drawable.drac_warning)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // View type 1 gets the loading layout; every other type gets a one-line data row.
            if (viewType == 1) {
                return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_loading, parent, false))
            }
            return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_one_line, parent, false))
        }
    }

    /**
     * Works like TempAdapter, with fans in place of temperature readings.
     */
    inner class FanAdapter(var fans: List<JsonElement>? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return if (fans == null) {
                1
            } else {
                fans!!.size
            }
        }

        // View type 1 is the loading row shown until the fans arrive
        override fun getItemViewType(position: Int): Int {
            if (fans == null) {
                return 1
            }
            return 0
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            if (fans != null) {
                val fan = fans!![position].asJsonObject
                val holderView = viewHolder.itemView

                holderView.findViewById<TextView>(R.id.textView).text = fan.getString("Name")
                // The reading is shown as an integer followed by its units, so 5880 with "RPM"
                // shows as "5880 RPM".
                holderView.findViewById<TextView>(R.id.textView2).text = fan.getInt("Reading").toString() + " " + fan.getString("ReadingUnits")
                // Any Health value other than exactly "OK" gets the warning icon.
                holderView.findViewById<ImageView>(R.id.imageView).setImageResource(if (fan.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else R.drawable.drac_warning)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // View type 1 gets the loading layout; every other type gets a one-line data row.
            if (viewType == 1) {
                return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_loading, parent, false))
            }
            return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_one_line, parent, false))
        }
    }
}
