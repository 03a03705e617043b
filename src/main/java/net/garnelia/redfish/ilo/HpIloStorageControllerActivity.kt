/*
 * Shows one storage controller and the physical drives attached to it. The controller's JSON
 * arrives as a string extra and fills the header fields at once in onCreate. Meanwhile a
 * background coroutine fetches the DiskDrives collection and hands its members to the adapter on
 * the main thread. Until that happens the adapter's list is null and it shows a single loading
 * row. Tapping a drive row opens the drive detail screen with that drive's JSON and the session.
 */
package net.garnelia.redfish.ilo

import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import android.view.animation.AnimationUtils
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
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import net.garnelia.utils.getLong
import net.garnelia.utils.getObject
import net.garnelia.utils.getString

class HpIloStorageControllerActivity: BaseActivity() {
    private lateinit var recyclerView: RecyclerView
    lateinit var redfishSession: RedfishSession
    private lateinit var storageController: JsonObject
    /**
     * Held in a field so loadDrives can swap its list after the coroutine finishes.
     */
    private lateinit var driveAdapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_hp_ilo_storage_controller)

        redfishSession = intent.getSerializableExtra("redfish") as RedfishSession
        storageController = JsonParser.parseString(intent.getStringExtra("storageController")).getAsJsonObject()

        setText(R.id.textStatus,getIloStatus(storageController))
        findViewById<ImageView>(R.id.imageStatus).setImageResource(getIloStatusImage(storageController))

        setText(R.id.textSerialNumber,storageController.getString("SerialNumber"))
        setText(R.id.textModel,storageController.getString("Model"))
        // The firmware version is nested three levels deep: FirmwareVersion, then Current, then
        // VersionString.
        setText(R.id.textFirmware,storageController.getObject("FirmwareVersion").getObject("Current").getString("VersionString"))
        setText(R.id.textType,storageController.getString("AdapterType"))

        // Cache size is reported in MiB and converted to bytes for formatMem. For example, 2048
        // MiB becomes 2147483648 bytes, held in a Long, and a missing field shows as 0.
        var memory = if (!storageController.has("CacheMemorySizeMiB")) 0L
                     else storageController.getLong("CacheMemorySizeMiB") * 1024 * 1024
        setText(R.id.textCache,ITmanUtils.formatMem(memory))

        driveAdapter = Adapter()
        recyclerView = findViewById<RecyclerView>(R.id.recyclerView).apply {
            this.adapter = driveAdapter
            layoutManager = LinearLayoutManager(this@HpIloStorageControllerActivity)
            addItemDecoration(DividerItemDecoration(this@HpIloStorageControllerActivity,DividerItemDecoration.VERTICAL))
        }

        CoroutineScope(Dispatchers.IO).launch {
            loadDrives()
        }
    }

    private suspend fun loadDrives() {
        val drives = try {
            // The drives URL is the controller's @odata.id with DiskDrives/ appended directly,
            // with no separator added.
            val drivesObj = redfishSession.sendGetRequest("${storageController.getString("@odata.id")}DiskDrives/")
            redfishSession.loadMembers(drivesObj)
        } catch (e: Exception) {
            showMessage("Error: ${e.message}")
            emptyList<JsonObject>()
        }

        withContext(Dispatchers.Main) {
            driveAdapter.drives = drives
            driveAdapter.notifyDataSetChanged()
        }
    }

    /**
     * A null list means still loading: getItemCount reports one row and getItemViewType marks it
     * as type 1, which creates the loading layout. Once a list is set, every row is type 0 and
     * gets the two-line drive layout.
     */
    inner class Adapter(var drives: List<JsonObject>? = null) : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemViewType(position: Int): Int {
            return if (drives == null) 1 else 0
        }

        override fun getItemCount(): Int {
            return drives?.size ?: 1
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            return if (viewType == 0) {
                val view = layoutInflater.inflate(R.layout.row_two_lines, parent, false)
                RecyclerViewHolder(view).apply {
                    // Each drive row gets a slide-in-from-left animation when its view is first
                    // created.
                    this.itemView.animation = AnimationUtils.loadAnimation(this@HpIloStorageControllerActivity, android.R.anim.slide_in_left)
                }
            } else {
                val view = layoutInflater.inflate(R.layout.row_loading, parent, false)
                RecyclerViewHolder(view)
            }
        }

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // The loading row carries no data, so binding stops here while the list is null.
            val obj = drives?.get(position) ?: return

            // Location is split on colons and parts 0 and 2 are used, so a value such as 1I:1:3
            // reads Port 1I Bay 3. The value needs at least three parts.
            val loc = obj.getString("Location").split(":")

            holder.itemView.findViewById<TextView>(R.id.textView).text = "Physical Drive in Port ${loc[0]} Bay ${loc[2]}"
            holder.itemView.findViewById<TextView>(R.id.textView2).text = obj.getString("Model")
            holder.itemView.findViewById<ImageView>(R.id.imageView).setImageResource(getIloStatusImage(obj))

            holder.itemView.setOnClickListener {
                val intent = Intent(this@HpIloStorageControllerActivity, HpIloDriveActivity::class.java)
                intent.putExtra("drive", obj.toString())
                intent.putExtra("redfish", redfishSession)
                startActivity(intent)
            }
        }
    }
}
