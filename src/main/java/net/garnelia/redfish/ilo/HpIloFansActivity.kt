/*
 * Lists the fans of a Redfish thermal resource in a RecyclerView, one row per fan. onCreate sets
 * up the list with an empty Adapter and starts loadFans on an IO coroutine. loadFans fetches the
 * resource at the "tempPath" extra and hands its Fans array to the adapter on the main dispatcher.
 * onDestroy cancels that job. Each row is bound from its fan object, and two different field
 * layouts are accepted for the name and the speed.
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
import net.garnelia.utils.getInt
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloFansActivity : BaseActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var redfishSession: RedfishSession
    /**
     * This holds the load coroutine so that onDestroy can cancel it.
     */
    private var loadJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        showStatus(getString(R.string.loading))

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(false)
            layoutManager = LinearLayoutManager(this@HpIloFansActivity)
            adapter = Adapter()
            addItemDecoration(DividerItemDecoration(this@HpIloFansActivity, DividerItemDecoration.VERTICAL))
        }

        loadJob = CoroutineScope(Dispatchers.IO).launch { loadFans() }
    }

    override fun onDestroy() {
        // A cancelled job does not enter the withContext block in loadFans, so the adapter and
        // status views are not touched after the activity is destroyed.
        loadJob?.cancel()
        super.onDestroy()
    }

    private suspend fun loadFans() {
        // Without a tempPath extra, the function returns early, which leaves the loading status
        // shown and the list empty.
        val thermalObject = redfishSession.sendGetRequest(intent.getStringExtra("tempPath") ?: return)
        val fans = ITmanUtils.toObjectArray(thermalObject.getArray("Fans")).asList()
        // Update UI on the main dispatcher
        withContext (Dispatchers.Main) {
            (recyclerView.adapter as Adapter).fans = fans
            // The whole list is replaced, so every row is rebound rather than only the changed
            // ones.
            recyclerView.adapter?.notifyDataSetChanged()
            hideStatus()
        }
    }

    inner class Adapter(var fans: List<JsonObject> = ArrayList()) : RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * The count is zero until loadFans swaps in the fetched list.
         */
        override fun getItemCount(): Int { return fans.count() }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            val fan = fans[position]

            // Label / Name
            if (fan.has("FanName")) {
                // FanName is preferred, and Name is used only when FanName is missing.
                holder.itemView.findViewById<TextView>(R.id.textFan).text = fan.getString("FanName")
            }  else {
                holder.itemView.findViewById<TextView>(R.id.textFan).text = fan.getString("Name")
            }

            // Speed
            if (fan.has("Reading")) {
                // Objects with Reading are read with ReadingUnits, and all others with
                // CurrentReading and Units. In both cases Percent becomes a suffix such as "45%",
                // while any other unit is appended after a space, as in "3200 RPM".
                if (fan.getString("ReadingUnits") != "Percent") {
                    holder.itemView.findViewById<TextView>(R.id.textSpeed).text = "${fan.getInt("Reading")} ${fan.getString("ReadingUnits")}"
                } else {
                    holder.itemView.findViewById<TextView>(R.id.textSpeed).text = "${fan.getInt("Reading")}%"
                }
            } else {
                if (fan.getString("Units") == "Percent") {
                    holder.itemView.findViewById<TextView>(R.id.textSpeed).text = "${fan.getInt("CurrentReading")}%"
                } else {
                    holder.itemView.findViewById<TextView>(R.id.textSpeed).text = "${fan.getInt("CurrentReading")} ${fan.getString("Units")}"
                }

            }

            // Inside apply, getString reads Location from the object that getOemHp returns for
            // this fan.
            getOemHp(fan).apply {
                holder.itemView.findViewById<TextView>(R.id.textLocation).text = getString("Location")
            }

            fan.getObject("Status").apply {
                // Absent fans show "Not Installed" instead of health, and only present fans get a
                // status image; absent fans have it cleared.
                if (getString("State") == "Absent") {
                    holder.itemView.findViewById<TextView>(R.id.textStatus).text = "Not Installed"
                    holder.itemView.findViewById<ImageView>(R.id.imageStatus).setImageDrawable(null)
                } else {
                    holder.itemView.findViewById<TextView>(R.id.textStatus).text = getString("Health")
                    holder.itemView.findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(getString("Health")))
                }
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // Rows are inflated without being attached to parent, because RecyclerView attaches
            // them itself.
            return RecyclerViewHolder(layoutInflater.inflate(R.layout.row_hp_ilo_fan, parent, false))
        }

    }
}
