/*
 * Lists the processors of a Redfish system. The session arrives as an intent extra, and a
 * background coroutine fetches the Processors collection and its members. The adapter shows each
 * member as a row, and a tap opens the processor detail screen with that member's JSON. The
 * session must be set in onCreate before refresh runs, and the adapter's items are only swapped on
 * the main thread.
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

class HpIloProcessorsActivity: BaseActivity() {
    lateinit var recyclerView: RecyclerView
    lateinit var redfishSession: RedfishSession

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)

        // The session is passed in serialized form and is forwarded unchanged to every detail
        // screen opened from the list.
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession

        showStatus(getString(R.string.loading))

        val adapter = Adapter()
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            setHasFixedSize(true)
            layoutManager = LinearLayoutManager(this@HpIloProcessorsActivity)
            this.adapter = adapter
            addItemDecoration(DividerItemDecoration(this@HpIloProcessorsActivity,DividerItemDecoration.VERTICAL))
        }

        // Launch a coroutine to run the suspend function
        CoroutineScope(Dispatchers.IO).launch {
            refresh()
        }
    }

    private suspend fun refresh() {
        try {
            // A null systemPath throws here and lands in the catch below, like any request or
            // parse failure, which reports the error and closes the screen.
            val url = redfishSession.systemPath!! + "Processors/"
            val obj = redfishSession.sendGetRequest(url)
            val members = redfishSession.loadMembers(obj)
            // Items are replaced and the view is notified on the main thread, since RecyclerView
            // may only be touched there.
            withContext(Dispatchers.Main) {
                (recyclerView.adapter as Adapter).items = members
                recyclerView.adapter?.notifyDataSetChanged()
            }
        } catch(ex: Exception) {
            ex.printStackTrace()
            showMessageAndFinish("Error loading.")
        }

        // Runs after both success and failure, so the loading status is cleared either way.
        hideStatus()
        withContext(Dispatchers.Main) {
            recyclerView.adapter?.notifyDataSetChanged()
        }
    }

    inner class Adapter(var items: List<JsonObject> = ArrayList()): RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return items.size
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = layoutInflater.inflate(R.layout.row_two_lines,parent,false)
            return RecyclerViewHolder(view)
        }

        override fun onBindViewHolder(viewholder: RecyclerViewHolder, position: Int) {
            val obj = items[position]

            // Each row shows the member's Id as the title and its Model as the subtitle, and
            // getIloStatusImage picks the icon from the whole member object.
            viewholder.itemView.findViewById<TextView>(R.id.textView).text = "Processor ${obj.getString("Id")}"
            viewholder.itemView.findViewById<TextView>(R.id.textView2).text = obj.getString("Model")
            viewholder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(getIloStatusImage(obj))

            viewholder.itemView.setOnClickListener {
                val intent = Intent(baseContext, HpIloProcessorActivity::class.java)
                // The member is passed as its JSON text, together with the session, so the detail
                // screen receives this row's data.
                intent.putExtra("processor", obj.toString())
                intent.putExtra("redfish", redfishSession)
                startActivity(intent)
            }
        }
    }
}
