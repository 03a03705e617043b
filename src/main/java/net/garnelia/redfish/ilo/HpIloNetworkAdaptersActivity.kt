/*
 * Lists the network adapters found at a Redfish path passed in the intent, one row per adapter
 * with its Name and a status icon. onCreate reads the session and path, builds the RecyclerView
 * with an empty Adapter, and then launches refresh on the IO dispatcher. refresh fetches the
 * collection, loads its members and swaps them into the Adapter on the main thread. Tapping a row
 * opens HpIloNetworkPortsActivity with that adapter's JSON as a string extra, so the ports screen
 * makes no request of its own.
 */
package net.garnelia.redfish.ilo

import android.content.Intent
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.redfish.RedfishSession
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getString

class HpIloNetworkAdaptersActivity : BaseActivity() {
    lateinit var adaptersPath: String
    lateinit var recyclerView: RecyclerView
    lateinit var redfishSession: RedfishSession

    /**
     * Items start empty and refresh replaces them as a whole. Whoever assigns them must call
     * notifyDataSetChanged afterwards.
     */
    inner class Adapter(var items: List<JsonObject> = ArrayList()) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount() = items.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = layoutInflater.inflate(R.layout.row_one_line, parent, false)
            return RecyclerViewHolder(view)
        }

        override fun onBindViewHolder(viewholder: RecyclerViewHolder, position: Int) {
            val item = items[position]
            viewholder.itemView.findViewById<TextView>(R.id.textView).text = item.getString("Name")
            viewholder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(getIloStatusImage(item))
            viewholder.itemView.setOnClickListener {
                val intent = Intent(this@HpIloNetworkAdaptersActivity.baseContext, HpIloNetworkPortsActivity::class.java)
                // The whole adapter object travels as its JSON text. The ports screen parses it
                // back and reads PhysicalPorts from it.
                intent.putExtra("adapter", item.toString())
                this@HpIloNetworkAdaptersActivity.startActivity(intent)
            }
        }
    }

    private suspend fun refresh() {
        try {
            val json = redfishSession.sendGetRequest(adaptersPath)
            val adapter = recyclerView.adapter as Adapter
            // The members load on the IO dispatcher. The items are swapped and the view is told
            // about them together on Main.
            val members = redfishSession.loadMembers(json)
            withContext(Dispatchers.Main) {
                adapter.items = members
                adapter.notifyDataSetChanged()
            }
        } catch (e: Exception) {
            e.printStackTrace()
            showMessageAndFinish("Error: " + e.message)
        }

        // This is reached after success and after the error path alike, so the loading status is
        // cleared either way.
        hideStatus()

        withContext(Dispatchers.Main) {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        // Throws a NullPointerException right away if the launching intent left out the path.
        adaptersPath = intent.getStringExtra("adaptersPath")!!

        showStatus(getString(R.string.loading))

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.setHasFixedSize(true)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = Adapter()
        recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
        // Stored only after configuration is done. refresh, launched next, casts this view's
        // adapter back to Adapter.
        this.recyclerView = recyclerView

        // Runs refresh off the main thread. Its view updates switch to Dispatchers.Main
        // themselves.
        CoroutineScope(Dispatchers.IO).launch {
            refresh()
        }
    }
}
