/*
 * Lists the red and yellow triggered alarms read from the root folder and lets the user open the
 * affected host or virtual machine, or act on the alarm. refresh builds a new alarm list and two
 * lookup maps in local variables. It then swaps them into the fields on the UI thread and notifies
 * the adapter, so rows are only ever bound against a complete set. The adapter binds each row
 * through populateAlarmRow, which joins those maps by alarm id and entity id. A tap goes either to
 * a host or VM screen or to openAlarmDialog, whose reset and acknowledge actions call the API on
 * an IO coroutine and then rerun refresh.
 */
package net.garnelia.vmware

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import org.jdom2.Element
import java.text.DateFormat
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.TimeZone

class AlarmsActivity : BaseVMwareActivity() {
    private var adapter: AlarmsListAdapter? = null
    /**
     * Red and yellow AlarmState elements in the order the server returned them; refresh replaces
     * the whole list instead of mutating it.
     */
    private var alarms: ArrayList<Element>? = ArrayList()
    /**
     * Alarm id to the returnval of retrieveAlarm, which populateAlarmRow and openAlarmDialog read
     * for the alarm's info name and description.
     */
    private var alarmDetails = HashMap<String, Element>()
    /**
     * Keyed by "alarmId|entityId", for example "A|E", and holding the returnval of retrieveEntity
     * for that entity.
     */
    private var alarmEntities = HashMap<String, Element>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_recyclerview)
        // The loading status stays up until refresh hides it on the UI thread after a successful
        // load.
        showStatus(getString(R.string.loading))
        // The safe cast yields null if the extra is missing or is not a VMwareAPI.
        vmware = intent.getSerializableExtra("vmware") as? VMwareAPI
        adapter = AlarmsListAdapter()

        val recyclerView = findViewById<RecyclerView>(R.id.recyclerView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        recyclerView.adapter = adapter
        val dividerItemDecoration = DividerItemDecoration(this, DividerItemDecoration.VERTICAL)
        recyclerView.addItemDecoration(dividerItemDecoration)
    }

    public override fun refresh() {
        try {
            // These locals shadow the fields, so partially built data never reaches the adapter
            // while the loop is still running.
            val alarms = ArrayList<Element>()
            val alarmDetails = HashMap<String, Element>()
            val alarmEntities = HashMap<String, Element>()
            val result = vmware.retrieveRootFolder()
            val returnValue = VMwareAPI.elementForName(result, "returnval")
            val folderPropSets = VMwareAPI.elementsForName(returnValue, "propSet")
            for (x in folderPropSets.indices) {
                // Only the triggeredAlarmState property is read; every other property of the root
                // folder is ignored.
                if (VMwareAPI.valueForName(folderPropSets[x], "name") == "triggeredAlarmState") {
                    val alarmSet = VMwareAPI.elementForName(folderPropSets[x], "val")
                    val alarmStates = VMwareAPI.elementsForName(alarmSet, "AlarmState")
                    for (alarm in alarmStates) {
                        val overallStatus = VMwareAPI.valueForName(alarm, "overallStatus")
                        // Only red and yellow alarms are listed
                        if (overallStatus != null && (overallStatus.equals("red", ignoreCase = true) || overallStatus.equals("yellow", ignoreCase = true))) {
                            alarms.add(alarm)
                            val alarmId = VMwareAPI.valueForName(alarm, "alarm")
                            // Each qualifying alarm costs two more server calls, one here and one
                            // for its entity, so load time grows with the number of triggered
                            // alarms.
                            val alarmResult = vmware.retrieveAlarm(alarmId)
                            val alarmDetail = VMwareAPI.elementForName(alarmResult, "returnval")
                            alarmDetails[alarmId] = alarmDetail
                            val entityId = VMwareAPI.valueForName(alarm, "entity")
                            // The entity's managed-object type comes from the element's type
                            // attribute, and retrieveEntity needs it together with the id.
                            val entityType = VMwareAPI.elementForName(alarm, "entity").getAttributeValue("type")
                            val entityResult = vmware.retrieveEntity(entityType, entityId)
                            val entity = VMwareAPI.elementForName(entityResult, "returnval")
                            // Details are keyed by alarm id, entities by alarm id and entity id,
                            // so triggered states of the same alarm on different entities each
                            // keep their own entity.
                            alarmEntities["$alarmId|$entityId"] = entity
                        }
                    }
                }
            }
            // RecyclerView must be notified on the main thread, and the adapter reads these fields
            // there, so all three are assigned together before notifyDataSetChanged.
            runOnUiThread {
                hideStatus()
                this.alarms = alarms
                this.alarmDetails = alarmDetails
                this.alarmEntities = alarmEntities
                adapter!!.notifyDataSetChanged()
            }
        } catch (e: VMwareException) {
            // A VMwareException from any call discards everything collected so far and ends the
            // activity.
            showMessageAndFinish(e.message)
        }

    }

    /**
     * Fills one row from the cached maps; a null alarmId skips the detail lookup and falls back to
     * showing the raw alarm id as the title.
     */
    fun populateAlarmRow(convertView: View, alarm: Element, alarmId: String?) {
        val isAcknowledged = VMwareAPI.valueForName(alarm, "acknowledged").equals("true", ignoreCase = true)
        val overallStatus = VMwareAPI.valueForName(alarm, "overallStatus")
        val alarmDetail = alarmDetails[alarmId]
        val entityDetail = alarmEntities["$alarmId|" + VMwareAPI.valueForName(alarm, "entity")]
        var alarmName: String?
        if (alarmDetail != null) {
            // The title is the alarm's info name, with " - " and the entity name appended when a
            // non-empty entity name was fetched; for example, name N on entity H gives "N - H".
            alarmName = VMwareAPI.valueForName(VMwareAPI.propSetValue("info", alarmDetail), "name")
            if (entityDetail != null && VMwareAPI.propSetValue("name", entityDetail) != null) {
                val entityName = VMwareAPI.propSetValue("name", entityDetail).value
                if (entityName != null && entityName.isNotEmpty()) {
                    alarmName = "$alarmName - $entityName"
                }
            }
        } else {
            alarmName = VMwareAPI.valueForName(alarm, "alarm")
        }

        val textTitle = convertView.findViewById<TextView>(R.id.textRowTitle)
        if (textTitle != null) {
            textTitle.text = alarmName
        }

        // Unacknowledged rows show the trigger time and "Triggered"; acknowledged rows show the
        // acknowledgement time and the user who acknowledged.
        var textTime = VMwareAPI.valueForName(alarm, "time")
        val detailsText: String
        if (isAcknowledged) {
            detailsText = VMwareAPI.valueForName(alarm, "acknowledgedByUser")
            textTime = VMwareAPI.valueForName(alarm, "acknowledgedTime")
        } else {
            detailsText = "Triggered"
        }

        val textDetails = convertView.findViewById<TextView>(R.id.textRowDetails)
        if (textDetails != null) {
            try {
                // Expects UTC timestamps with milliseconds and a literal Z, and reformats them in
                // the device's default time zone. Text that fails to parse is logged and shown
                // unchanged.
                val format: DateFormat = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'")
                format.timeZone = TimeZone.getTimeZone("GMT")
                val date = format.parse(textTime)!!
                val formatter = SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                textTime = formatter.format(date)
            } catch (e: ParseException) {
                Log.e("Vmware", Log.getStackTraceString(e))
            }
            val details = "$textTime - $detailsText"
            textDetails.text = details
        }
        val image = convertView.findViewById<ImageView>(R.id.imageView)
        if (image != null) {
            // Any status other than red gets the warning icon, and acknowledgement swaps in the
            // matching _ack variant of whichever icon was chosen.
            var resource = R.drawable.vmware_warning
            if (overallStatus.equals("red", ignoreCase = true))
                resource = R.drawable.vmware_alert
            if (isAcknowledged)
                resource = if (resource == R.drawable.vmware_alert)
                    R.drawable.vmware_alert_ack
                else
                    R.drawable.vmware_warning_ack
            image.setImageResource(resource)
        }
    }

    inner class AlarmsListAdapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        /**
         * Reports zero rows while the list is null.
         */
        public override fun getItemCount(): Int {
            return alarms?.size ?: 0
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewHolder {
            val view = layoutInflater.inflate(R.layout.row_alarm, parent, false)
            return RecyclerViewHolder(view)
        }

        public override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            // This bounds check skips binding if the position lies beyond the current list.
            if (alarms != null && alarms!!.size > position) {
                val alarm = alarms!![position]
                val alarmId = VMwareAPI.valueForName(alarm, "alarm")
                // When no detail was cached for this alarm id, null is passed so the row uses the
                // raw alarm id.
                if (alarmDetails[alarmId] == null) {
                    populateAlarmRow(holder.itemView, alarm, null)
                } else {
                    populateAlarmRow(holder.itemView, alarm, alarmId)
                }
                // A host alarm opens HostActivity with hostId and a VM alarm opens
                // VirtualMachineActivity with vmId. Any other entity type opens the alarm dialog,
                // the only path to reset or acknowledge here.
                holder.itemView.setOnClickListener {
                    val activity = this@AlarmsActivity
                    val entityType = VMwareAPI.elementForName(alarm, "entity").getAttributeValue("type")
                    val entityId = VMwareAPI.valueForName(alarm, "entity")
                    if (entityType == "HostSystem") {
                        val intent = Intent(activity, HostActivity::class.java)
                        intent.putExtra("vmware", activity.vmware)
                        intent.putExtra("hostId", entityId)
                        activity.startActivity(intent)
                    } else if (entityType == "VirtualMachine") {
                        val intent = Intent(activity, VirtualMachineActivity::class.java)
                        intent.putExtra("vmware", activity.vmware)
                        intent.putExtra("vmId", entityId)
                        activity.startActivity(intent)
                    } else {
                        activity.openAlarmDialog(alarm)
                    }
                }
            }
        }
    }

    /**
     * Builds the dialog from the cached detail and entity. The message is "entity - description",
     * just the entity name when the description is empty, or just the description when no entity
     * name was found.
     */
    fun openAlarmDialog(alarm: Element) {
        val alarmId = VMwareAPI.valueForName(alarm, "alarm")
        val isAcknowledged = VMwareAPI.valueForName(alarm, "acknowledged").equals("true", ignoreCase = true)

        val alarmDetail = alarmDetails[alarmId]
        val entityDetail = alarmEntities["$alarmId|" + VMwareAPI.valueForName(alarm, "entity")]

        val alarmInfo = VMwareAPI.propSetValue("info", alarmDetail)
        val title = VMwareAPI.valueForName(alarmInfo, "name")
        val alarmDesc: String = VMwareAPI.valueForName(alarmInfo, "description")
        var entityName = ""
        if (VMwareAPI.propSetValue("name", entityDetail) != null) {
            entityName = VMwareAPI.propSetValue("name", entityDetail).value ?: ""
        }
        val message: String
        if (alarmDesc.isNotEmpty()) {
            message = entityName + (if (entityName.isNotEmpty()) " - " else "") + alarmDesc
        } else
            message = entityName

        val dialog = AlertDialog.Builder(this)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton("RESET TO GREEN") { dialogInterface, _ ->
                if (!vmware.isPost5dot0API()) {
                    dialogInterface.cancel()
                    showMessage("Resetting an alarm status to Green is only supported in VMware 5.0 and later.")
                } else if (ITmanUtils.ensureSubscribed()) {
                    // Work runs in the background, the dialog is closed on the main thread
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            showStatus("Resetting alarm...")
                            vmware.setAlarmStatus(alarm, "green")
                            refresh()
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                dialogInterface.cancel()
                            }
                        } catch (e: Exception) {
                            // Any exception from the reset or the reload is shown as a message,
                            // and the dialog is closed the same way as on success.
                            showMessage("Alarm Error: " + e.message)
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                dialogInterface.cancel()
                            }
                        }
                    }
                }
            }

        // Acknowledge is offered only while the alarm is still unacknowledged.
        if (!isAcknowledged)
            dialog.setNeutralButton("ACKNOWLEDGE") { dialogInterface, _ ->
                if (ITmanUtils.ensureSubscribed()) {
                    // The same background pattern as reset: acknowledge on IO, reload through
                    // refresh, then close the dialog on Main.
                    CoroutineScope(Dispatchers.IO).launch {
                        try {
                            showStatus("Acknowledging alarm...")
                            vmware.ackAlarm(alarm)
                            refresh()
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                dialogInterface.cancel()
                            }
                        } catch (e: Exception) {
                            showMessage("Alarm Error: " + e.message)
                            withContext(Dispatchers.Main) {
                                hideStatus()
                                dialogInterface.cancel()
                            }
                        }
                    }
                }
            }

        // The positive button is recoloured only after show(), because AlertDialog.getButton
        // returns null before the dialog is shown.
        dialog.setNegativeButton("CANCEL", null)
            .show()
            .getButton(DialogInterface.BUTTON_POSITIVE)
            .setTextColor(ContextCompat.getColor(this, R.color.garnelia_green))
    }
}
