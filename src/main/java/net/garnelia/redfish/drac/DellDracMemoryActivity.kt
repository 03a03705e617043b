/*
 * Shows the memory of one Redfish computer system as a list. onCreate reads a serialized session
 * and the system's JSON from the intent extras. It then installs an Adapter that starts with a
 * single loading row, and launches loadMemory on an IO coroutine. loadMemory either fetches the
 * members of the Memory collection or falls back to the MemorySummary object. It then hands the
 * list to the adapter on the main thread. The adapter lays out summary rows and module rows
 * differently, choosing by which keys each JSON object carries.
 */
package net.garnelia.redfish.drac

import android.os.Bundle
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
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
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class DellDracMemoryActivity : BaseActivity() {
    /**
     * Assigned in onCreate before loadMemory is launched, because loadMemory reads the adapter
     * through this field.
     */
    lateinit var recyclerView: RecyclerView
    private lateinit var redfishSession: RedfishSession
    private lateinit var systemObject: JsonObject
    // loadMemory
    private suspend fun loadMemory() {
        // Assigned exactly once in either branch below, or the method returns early on a failed
        // request.
        val memory: List<JsonObject>?
        if (systemObject.has("Memory")) {
            val memoryObject = systemObject.getObject("Memory")
            val memoryPath = memoryObject.getString("@odata.id")
            memory = try {
                val result = redfishSession.sendGetRequest(memoryPath)
                redfishSession.loadMembers(result)
            } catch (e: Exception) {
                // Toasts must be shown from the main thread. Returning leaves the adapter's list
                // null, so the loading row stays on screen.
                withContext(Dispatchers.Main) {
                    Toast.makeText(this@DellDracMemoryActivity, e.message ?: e.toString(), Toast.LENGTH_LONG).show()
                }
                return
            }
        } else {
            // Systems without a Memory collection only report a summary
            val memoryObject = systemObject.getObject("MemorySummary")
            // Wrapping the summary in a one-element list lets the adapter render it as a single
            // row.
            memory = arrayListOf(memoryObject)
        }
        // The adapter's list is replaced and the adapter notified on the main thread, where
        // RecyclerView expects changes.
        withContext(Dispatchers.Main) {
            (recyclerView.adapter as Adapter).memory = memory
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }
    // onCreate
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        // The cast throws if the "redfish" extra is absent or of another type.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        val systemJson = intent.getStringExtra("system")
        systemObject = JsonParser.parseString(systemJson).asJsonObject
        val recyclerViewLocal = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerViewLocal.layoutManager = LinearLayoutManager(this)
        recyclerViewLocal.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        recyclerViewLocal.adapter = Adapter()
        recyclerView = recyclerViewLocal
        CoroutineScope(Dispatchers.IO).launch {
            loadMemory()
        }
    }
    // Adapter
    inner class Adapter(var memory: List<JsonObject>? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
        // getItemCount
        override fun getItemCount(): Int {
            // A null list means loading is still in progress and yields one placeholder row. An
            // empty list yields no rows at all.
            return if (memory == null) 1 else memory!!.size
        }
        // getItemViewType
        override fun getItemViewType(position: Int): Int {
            // View type 1 selects row_loading in onCreateViewHolder. Type 0 selects row_one_line.
            return if (memory == null) 1 else 0
        }
        // onBindViewHolder
        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // While the list is null, only the loading row exists and nothing is bound to it.
            memory?.let {
                val memoryItem = it[position]
                // Summary objects carry TotalSystemMemoryGiB. For example, 16 GiB becomes
                // 16×1024×1024×1024 = 17179869184 bytes before formatMem.
                if (memoryItem.has("TotalSystemMemoryGiB")) {
                    val textView = holder.itemView.findViewById<TextView>(R.id.textView)
                    textView.text = "Total System Memory: ${ITmanUtils.formatMem(memoryItem.getLong("TotalSystemMemoryGiB") * 1024 * 1024 * 1024)}"
                    val textView2 = holder.itemView.findViewById<TextView>(R.id.textView2)
                    textView2.text = memoryItem.getObject("Status").getString("Health")
                    val imageViewRight = holder.itemView.findViewById<ImageView>(R.id.imageViewRight)
                    // "OK" shows the check icon, "Warning" shows the warning icon, and any other
                    // health value shows the error icon. Summary rows put this icon on the right.
                    imageViewRight.setImageResource(if (memoryItem.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else if (memoryItem.getObject("Status").getString("Health") == "Warning") R.drawable.drac_warning else R.drawable.drac_error)
                }
                // Module objects carry CapacityMiB. For example, 8192 MiB becomes 8192×1024×1024 =
                // 8589934592 bytes for formatMem. Module rows put the health icon on the left.
                if (memoryItem.has("CapacityMiB")) {
                    val textView = holder.itemView.findViewById<TextView>(R.id.textView)
                    textView.text = memoryItem.getString("Name")
                    val textView2 = holder.itemView.findViewById<TextView>(R.id.textView2)
                    textView2.text = "${memoryItem.getString("MemoryDeviceType")} ${ITmanUtils.formatMem(memoryItem.getLong("CapacityMiB") * 1024 * 1024)}"
                    val imageView = holder.itemView.findViewById<ImageView>(R.id.imageView)
                    imageView.setImageResource(if (memoryItem.getObject("Status").getString("Health") == "OK") R.drawable.drac_check else if (memoryItem.getObject("Status").getString("Health") == "Warning") R.drawable.drac_warning else R.drawable.drac_error)
                }
            }
        }
        // onCreateViewHolder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // The viewType values match those returned by getItemViewType.
            return if (viewType == 1) {
                val row = layoutInflater.inflate(R.layout.row_loading, parent, false)
                RecyclerViewHolder(row)
            } else {
                val row = layoutInflater.inflate(R.layout.row_one_line, parent, false)
                RecyclerViewHolder(row)
            }
        }
    }
}
