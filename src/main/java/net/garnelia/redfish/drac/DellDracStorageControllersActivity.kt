/*
 * Lists the storage controllers of one Redfish system and opens a detail screen for the one
 * tapped. onCreate reads the session and the system JSON from the intent, shows a loading status,
 * installs an empty Adapter and starts loadStorageDevices on an IO coroutine. That method follows
 * the system's SimpleStorage link, loads its members and drops those whose Id starts with
 * "AHCI.Embedded". It then hands the rest to the adapter on the main thread and hides the status.
 * Each row shows the controller's name, a fixed storage icon and a health icon, and a tap passes
 * that controller's JSON and the session on.
 */
package net.garnelia.redfish.drac

import android.content.Intent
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

class DellDracStorageControllersActivity : BaseActivity() {

    /**
     * Holds the controller objects behind the rows. It starts empty, so getItemCount is 0 until
     * loadStorageDevices replaces the whole list.
     */
    inner class Adapter(var storageControllers: List<JsonObject> = ArrayList()) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount(): Int {
            return storageControllers.size
        }

        override fun onBindViewHolder(viewHolder: RecyclerViewHolder, position: Int) {
            viewHolder.itemView.findViewById<TextView>(R.id.textView).setText(storageControllers[position].getString("Name"))

            viewHolder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(R.drawable.dell_drac_storage)

            // Only the exact strings "OK", "Warning" and "Critical" get their own drawable. Any
            // other value, such as "Unknown" or a differently cased "ok", shows the unknown icon.
            val statusId = when (storageControllers[position].getObject("Status").getString("Health")) {
                "OK" -> R.drawable.drac_check
                "Warning" -> R.drawable.drac_warning
                "Critical" -> R.drawable.drac_error
                else -> R.drawable.drac_unknown
            }
            viewHolder.itemView.findViewById<ImageView>(R.id.imageViewRight).setImageResource(statusId)

            viewHolder.itemView.setOnClickListener {
                val intent = Intent(this@DellDracStorageControllersActivity, DellDracStorageActivity::class.java)
                // The controller travels as JSON text and the session as a serializable extra,
                // under the same "redfish" key this activity reads itself.
                intent.putExtra("storageController", storageControllers[position].toString())
                intent.putExtra("redfish", redfishSession)
                startActivity(intent)
            }
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            // attachToRoot is false because the RecyclerView attaches the row itself.
            val view = layoutInflater.inflate(R.layout.row_one_line, parent, false)
            return RecyclerViewHolder(view)
        }
    }

    private lateinit var redfishSession: RedfishSession
    private lateinit var systemObject: JsonObject
    lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_recyclerview)
        // The cast and the parse are unguarded, so onCreate relies on the caller supplying both
        // "redfish" and "system".
        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        systemObject = JsonParser.parseString(intent.getStringExtra("system")).asJsonObject

        showStatus(getString(R.string.loading))

        recyclerView = findViewById(R.id.recyclerView)
        recyclerView.setHasFixedSize(false)
        recyclerView.layoutManager = LinearLayoutManager(this)
        // An empty Adapter is installed before loading starts, so the later cast to Adapter in
        // loadStorageDevices finds this type.
        recyclerView.adapter = Adapter()
        recyclerView.addItemDecoration(
            DividerItemDecoration(
                this,
                DividerItemDecoration.VERTICAL
            )
        )

        // The Redfish requests run off the main thread; loadStorageDevices switches back to Main
        // only to update the views.
        CoroutineScope(Dispatchers.IO).launch {
            loadStorageDevices()
        }
    }

    private suspend fun loadStorageDevices() {
        try {
            // The system object carries only a link, so the SimpleStorage collection is fetched by
            // its "@odata.id" path, and loadMembers then turns that collection's members into
            // objects.
            val simpleStorage = redfishSession.sendGetRequest(systemObject.getObject("SimpleStorage").getString("@odata.id"))
            val storageControllers = ArrayList<JsonObject>()
            // The prefix test passes false for ignoreCase, so it is case-sensitive: an Id starting
            // "ahci.embedded" would be kept.
            for (element in redfishSession.loadMembers(simpleStorage)) {
                // Skip the embedded AHCI controllers
                if (!element.getString("Id").startsWith("AHCI.Embedded", false)) storageControllers.add(element)
            }

            // Setting the list, refreshing the adapter and hiding the status must happen on the
            // main thread.
            withContext(Dispatchers.Main) {
                (recyclerView.adapter as Adapter).storageControllers = storageControllers
                recyclerView.adapter?.notifyDataSetChanged()
                hideStatus()
            }
        }
        catch (e: Exception) {
            // Any failure in the requests, the parsing or the field lookups ends up here. The
            // stack trace is logged under the tag "Redfish" and the screen closes with a message.
            Log.e("Redfish", Log.getStackTraceString(e))
            showMessageAndFinish("Error loading storage information.")
        }
    }
}
