/*
 * Lets the user edit a vSphere virtual machine's name, CPU count, memory and virtual disk sizes,
 * then sends a ReconfigVM_Task with the result. onCreate takes the VMwareAPI and the VM element
 * from the intent extras, fills the fields and builds one Drive per VirtualDisk device, which the
 * inner Adapter shows as editable rows. While a row is bound, its EditText is kept in
 * capacityEditTexts. When the row is recycled, its text is copied back into drives. save() copies
 * every capacity into savedCapacities on the UI thread, then runs saveChanges in the background,
 * which reads that copy together with the name, spinner and memory fields to build the spec.
 */
package net.garnelia.vmware

import android.app.Activity
import android.os.Bundle
import android.text.InputType
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.DecimalFormat
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.utils.ITmanUtils
import net.garnelia.utils.RecyclerViewHolder
import org.jdom2.Element

class VirtualMachineEditActivity : BaseActivity() {
    companion object {
        @JvmStatic
        fun saveChanges(activity: VirtualMachineEditActivity) {
            try {
                // Builds one deviceChange entry per drive. Index i refers to the same disk in
                // drives, driveElements and savedCapacities, because all three come in order from
                // the filtered driveElements list.
                val deviceList = Array(activity.drives.size) { i ->
                    val driveChange = activity.driveElements[i].clone()

                    // A missing capacityInKB child fails this assertion, and the catch below
                    // reports the failure.
                    val capacityElement = VMwareAPI.elementForName(driveChange, "capacityInKB")!!
                    // Read on the UI thread in save(): the bound row's field, or the value that
                    // onViewRecycled saved into drives when the row is not bound.
                    val capacityText = activity.savedCapacities[i]

                    // Capacity is entered in GB and sent to vSphere in KB
                    val capacity: Double = capacityText.toDouble() * 1024 * 1024
                    // For example, "2.5" GB becomes 2.5 × 1048576 = 2621440 KB. toLong drops any
                    // fraction of a KB.
                    val capacityLong = capacity.toLong()

                    // The capacity element is replaced only when the entered size is larger than
                    // the current one by more than 65536 KB. Other values keep the existing
                    // capacity, so a disk is never shrunk.
                    if (capacityElement.value!!.toLong() < capacityLong - 65536) {
                        // The new element goes in at the same index, so the child order of the
                        // device element stays the same.
                        val index = driveChange.indexOf(capacityElement)
                        driveChange.removeContent(index)
                        driveChange.addContent(
                            index,
                            Element("capacityInKB", driveChange.namespace)
                                .addContent(capacityLong.toString())
                        )
                    }

                    // Each entry is an edit operation on a cloned device, including disks whose
                    // capacity was left unchanged.
                    mapOf("operation" to "edit", "device" to driveChange)
                }

                // Name and memory are sent as the raw text in the fields, and the CPU count is
                // sent as the spinner's string item.
                val name = activity.editName.text.toString()
                val cpuCount = activity.cpuSpinner.selectedItem as String
                val memory = activity.editMemory.text.toString()

                val spec = mapOf(
                    "name" to name,
                    "numCPUs" to cpuCount,
                    "memoryMB" to memory,
                    "deviceChange" to deviceList
                )
                val options = mapOf("spec" to spec)

                // The managed object id comes from the VM's "obj" value and is passed with the
                // type name "VirtualMachine".
                val id = VMwareAPI.valueForName(activity.virtualMachine, "obj")
                activity.vmware.method("ReconfigVM_Task", id, "VirtualMachine", options)

                activity.setResult(Activity.RESULT_OK)
                activity.showMessageAndFinish("Reconfigured VM.")
            } catch (e: Exception) {
                // Any exception reaches this catch, for example an empty or non-numeric capacity
                // (NumberFormatException) or a failed call. The message is shown and the activity
                // stays open.
                activity.showMessage(e.message)
            }
        }
    }

    private val editName by lazy { findViewById<EditText>(R.id.editName) }
    private val cpuSpinner by lazy { findViewById<Spinner>(R.id.spinnerCPUs) }
    private val editMemory by lazy { findViewById<EditText>(R.id.editMemory) }
    private val recyclerView by lazy { findViewById<RecyclerView>(R.id.recyclerView) }
    private val adapter by lazy { Adapter() }

    private lateinit var vmware: VMwareAPI

    private lateinit var virtualMachine: Element
    private lateinit var driveElements: List<Element>
    /**
     * Maps a drive key to the EditText of its currently bound row. Rows that are not bound have no
     * entry.
     */
    private val capacityEditTexts = mutableMapOf<String, EditText>()
    /**
     * Empty until save() fills it with one GB string per drive, in the same order as drives.
     */
    private var savedCapacities = listOf<String>()

    /**
     * capacity holds formatted GB text. It is a var so that recycled rows can store the user's
     * edit back into it.
     */
    data class Drive(val key: String, val name: String, var capacity: String)
    private lateinit var drives: List<Drive>

    /**
     * Shows up to four decimals with no trailing zeros, so 10 GB becomes "10" and 2.5 GB becomes
     * "2.5".
     */
    private val decimalFormat = DecimalFormat("#.####")

    /**
     * True for any power state other than "poweredOn". It controls whether the memory and capacity
     * fields can be edited. Being lazy, it must not be read before onCreate assigns
     * virtualMachine.
     */
    private val poweredOff by lazy { VMwareAPI.valueForName(VMwareAPI.propSetValue("runtime", virtualMachine), "powerState") != "poweredOn" }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_virtual_machine_edit)

        vmware = intent.getSerializableExtra("vmware") as VMwareAPI
        virtualMachine = intent.getSerializableExtra("vm") as Element

        editName.setText(VMwareAPI.propSetValue("name", virtualMachine).value)

        val hardware = VMwareAPI.elementForName(VMwareAPI.propSetValue("config", virtualMachine), "hardware")

        val cpuCount = VMwareAPI.valueForName(hardware, "numCPU")
        // The selected index is numCPU − 1, so "4" selects index 3, which is the item "4".
        addSpinnerItems(
            cpuSpinner,
            arrayOf(
                "1",
                "2",
                "3",
                "4",
                "5",
                "6",
                "7",
                "8",
                "9",
                "10",
                "11",
                "12",
                "13",
                "14",
                "15",
                "16"
            ), ITmanUtils.parseInt(cpuCount) - 1
        )

        editMemory.setText(VMwareAPI.valueForName(hardware, "memoryMB"))
        // Memory is editable only while the VM is not powered on. The name and CPU fields stay
        // enabled.
        editMemory.isEnabled = poweredOff

        val deviceElements = VMwareAPI.elementsForName(hardware, "device")
        // With no devices, the list and its label are hidden, and drives and driveElements are
        // left unassigned.
        if (deviceElements == null) {
            recyclerView.visibility = View.GONE
            findViewById<TextView>(R.id.labelDrives).visibility = View.GONE
        } else {
            // Keeps only the devices whose first attribute has the value "VirtualDisk".
            driveElements = deviceElements.filter { it.attributes?.first()?.value == "VirtualDisk" }

            drives = driveElements.indices.map { i ->
                Drive(
                    VMwareAPI.valueForName(driveElements[i], "key")!!,
                    VMwareAPI.valueForName(VMwareAPI.elementForName(driveElements[i], "deviceInfo"), "label")!!,
                    decimalFormat.format(
                        try {
                            // The size in bytes is used first. If that value is missing or cannot
                            // be parsed, the size in KB is used instead. For example, 10737418240
                            // bytes / 1073741824 gives "10".
                            VMwareAPI.elementForName(driveElements[i], "capacityInBytes").value!!
                                .toDouble() / (1024 * 1024 * 1024)
                        } catch (e: Exception) {
                            VMwareAPI.elementForName(driveElements[i], "capacityInKB").value!!
                                .toDouble() / (1024 * 1024)
                        }
                    )
                )
            }

            recyclerView.layoutManager = LinearLayoutManager(this)
            recyclerView.addItemDecoration(DividerItemDecoration(this, DividerItemDecoration.VERTICAL))
            recyclerView.adapter = adapter
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menu.add(0, R.id.action_save, 0, "Save").setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem) =
        when (item.itemId) {
            R.id.action_save -> {
                save()
                true
            }

            else -> super.onOptionsItemSelected(item)
        }

    fun save() {
        // Nothing is saved when ensureSubscribed returns false.
        if (!ITmanUtils.ensureSubscribed()) return

        showStatus(getString(R.string.saving))
        // The check stops this line from reading drives when onCreate never assigned it.
        if (::drives.isInitialized) {
            // Uses the bound row's current text. If the row is not bound, it uses the capacity
            // that onViewRecycled stored.
            savedCapacities = drives.map { capacityEditTexts[it.key]?.text?.toString() ?: it.capacity }
        }
        // The network call runs in the background. saveChanges finishes the activity when the call
        // succeeds.
        ITmanUtils.runInBackground { saveChanges(this) }
    }

    inner class Adapter : RecyclerView.Adapter<RecyclerViewHolder>() {
        override fun getItemCount() = drives.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
            RecyclerViewHolder(layoutInflater.inflate(R.layout.row_edit, parent, false))

        override fun onBindViewHolder(holder: RecyclerViewHolder, position: Int) {
            holder.itemView.findViewById<TextView>(R.id.textName).text = drives[position].name
            // Registers this row's field under the drive key, replacing any field registered
            // earlier for that drive.
            capacityEditTexts[drives[position].key] =
                holder.itemView.findViewById<EditText>(R.id.editText).apply {
                    setText(drives[position].capacity)
                    // Restricts the keyboard to numbers with an optional decimal point.
                    inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_FLAG_DECIMAL
                    isEnabled = poweredOff
                }
            holder.itemView.findViewById<TextView>(R.id.textExtra).text = "GB"
        }

        override fun onViewRecycled(holder: RecyclerViewHolder) {
            super.onViewRecycled(holder)

            // Stores the typed text before the view is reused for another drive, then removes the
            // entry so that save() falls back to drives.
            drives[holder.absoluteAdapterPosition].capacity =
                holder.itemView.findViewById<EditText>(R.id.editText).text.toString()
            capacityEditTexts.remove(drives[holder.absoluteAdapterPosition].key)
        }
    }
}
