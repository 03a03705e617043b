/*
 * Shows the processors of one Redfish system in a list that starts with a single loading row and
 * is filled in once the data arrives. onCreate reads a session and a system JSON object from the
 * intent, installs an adapter with no data and starts loadProcessors on an IO coroutine.
 * loadProcessors follows the system's Processors link, loads the collection's members and hands
 * them to the adapter on the main thread. The adapter treats a null list as "still loading" and
 * any list as final, so a failed load leaves the loading row in place.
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
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracProcessorsActivity :  BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var redfishSession: RedfishSession
    /**
     * Parsed from the "system" extra; only its Processors link is read here.
     */
    private lateinit var systemObject: JsonObject

    private suspend fun loadProcessors() {
        try {
            // Processors is a link object, and its @odata.id is the path of the collection fetched
            // next.
            val processorsPath = systemObject.getObject("Processors").getString("@odata.id")
            val processors = redfishSession.sendGetRequest(processorsPath)
            val members = redfishSession.loadMembers(processors)
            // The members are loaded on the IO thread, but the adapter list is replaced and
            // RecyclerView told about it on the main thread.
            withContext(Dispatchers.Main) {
                (recyclerView.adapter as Adapter).processors = members
                recyclerView.adapter?.notifyDataSetChanged()
            }
        } catch (ex: Exception) {
            Log.e("Redfish", Log.getStackTraceString(ex))
            showMessage(getString(R.string.error, ex.message))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        // Both extras are required: the cast throws if "redfish" is missing, and asJsonObject
        // throws unless "system" holds a JSON object.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject

        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@DellDracProcessorsActivity)
            // Starts with a null list, so the first layout pass shows one loading row.
            adapter = Adapter()
            addItemDecoration(DividerItemDecoration(this@DellDracProcessorsActivity, DividerItemDecoration.VERTICAL))
        }
        // onCreate returns at once and the request runs off the main thread.
        CoroutineScope(Dispatchers.IO).launch { loadProcessors() }
    }

    inner class Adapter(var processors: List<JsonObject>? = null)
        : RecyclerView.Adapter<RecyclerViewHolder>() {

        override fun getItemCount(): Int {
            // With a null list there is one loading row; a list of 3 gives 3 rows, and an empty
            // list gives no rows at all.
            return if (processors != null) processors!!.size else 1
        }

        override fun getItemViewType(position: Int): Int {
            // Type 1 marks the loading row and 0 a data row; onCreateViewHolder picks the layout
            // from this value.
            return if (processors == null) 1 else 0
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // A local copy allows a smart cast and keeps the list fixed for this bind even if the
            // property is reassigned.
            val processors = processors
            // The loading row has no data to bind.
            if (processors == null || position >= processors.size) return
            val cpu = processors[position]
            holder.itemView.findViewById<TextView>(R.id.textView2).text = cpu.getString("Model")
            holder.itemView.findViewById<TextView>(R.id.textView).text = cpu.getString("Name")
            // Only the exact string "OK" gets the check icon, and any other health value gets the
            // warning icon.
            val status = cpu.getObject("Status").getString("Health")
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(if (status == "OK") R.drawable.drac_check else R.drawable.drac_warning)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) : RecyclerViewHolder {
            return if (viewType == 1)
                RecyclerViewHolder(layoutInflater.inflate(R.layout.row_loading, parent, false))
            else
                RecyclerViewHolder(layoutInflater.inflate(R.layout.row_two_lines, parent, false))
        }
    }

}
