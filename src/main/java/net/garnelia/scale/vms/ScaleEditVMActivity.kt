/*
 * Lets the user edit a VM's name, description, tags, memory, OS and vCPU count, then writes the
 * changes back to the Scale session. onCreate fills the form from the VirDomain passed in the
 * intent. The SAVE menu item calls save(), which checks the name and memory fields on the UI
 * thread. It then copies the form into the same vm object and sends it with updateVirDomain on an
 * IO coroutine, reporting success or failure through the base activity's status and message
 * helpers.
 */
package net.garnelia.scale.vms

import android.os.Bundle
import android.util.Log
import android.view.Menu
import android.view.MenuItem
import android.widget.EditText
import android.widget.Spinner
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain

class ScaleEditVMActivity : BaseActivity() {
    /**
     * Reused for the update: save() changes this same object, so fields the form doesn't cover
     * keep their loaded values.
     */
    private lateinit var vm: VirDomain

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scale_edit_vm)
        vm = intent.getSerializableExtra("vm") as VirDomain
        setText(R.id.editName, vm.name)
        setText(R.id.editDescription, vm.description)
        setText(R.id.editTags, vm.tags)
        // mem holds bytes and the field shows whole GiB; 4294967296 becomes "4", and integer
        // division cuts 1.5 GiB down to "1", so saving without a change rounds memory down.
        setText(R.id.editMemory, ((vm.mem ?: 0L) / 1024 / 1024 / 1024).toString())
        val osItems = arrayOf("Windows", "Other")
        // Only this one OS string picks "Windows"; any other value, null included, shows "Other",
        // and saving then writes "os_other".
        val selectedOsItem = if (vm.operatingSystem == "os_windows_server_2012") 0 else 1
        addSpinnerItems(R.id.spinnerOS, osItems, selectedOsItem)
        val cpuCountItems = arrayOf("1", "2", "4", "6", "8")
        // Indexes match cpuCountItems; a count not in the list, such as 3 or null, selects "1", so
        // saving would write 1 vCPU.
        val selectedCpuCountItem = when (vm.numVCPU) {
            2 -> 1
            4 -> 2
            6 -> 3
            8 -> 4
            else -> 0
        }
        addSpinnerItems(R.id.spinnerCPUs, cpuCountItems, selectedCpuCountItem)
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menu?.add(0, R.id.action_save, 0, "SAVE")
            ?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_save) {
            save()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun save() {
        val editName = findViewById<EditText>(R.id.editName)
        if (editName.text.isNullOrBlank()) {
            editName.error = "You must enter a name!"
            editName.requestFocus()
            return
        }
        val editMemory = findViewById<EditText>(R.id.editMemory)
        if (editMemory.text.isNullOrBlank()) {
            editMemory.error = "You must enter memory!"
            editMemory.requestFocus()
            return
        }
        // Non-numeric text such as "4.5" parses to 0, so the range check below rejects it.
        val memory = (editMemory.text.toString()).toIntOrNull() ?: 0
        if (memory < 1 || memory > 58) {
            editMemory.error = "Memory must be between 1 and 58 GB!"
            editMemory.requestFocus()
            return
        }
        // The form fields are read inside this IO coroutine, not on the main thread, and the scope
        // is never cancelled, so the save carries on even after the activity closes.
        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.saving))
            try {
                vm.name = editName.text.toString()
                vm.description = findViewById<EditText>(R.id.editDescription).text.toString()
                // GiB back to bytes; the Long multiply keeps 58 GiB (62277025792) from overflowing
                // Int.
                vm.mem = memory.toLong() * 1024 * 1024 * 1024
                // The spinner labels are plain numbers, so toInt() gives the count directly.
                vm.numVCPU = findViewById<Spinner>(R.id.spinnerCPUs).selectedItem.toString().toInt()
                vm.tags = findViewById<EditText>(R.id.editTags).text.toString()
                vm.operatingSystem = if (findViewById<Spinner>(R.id.spinnerOS).selectedItem.toString() == "Other") {
                    "os_other"
                } else {
                    "os_windows_server_2012"
                }
                ScaleSession.getInstance().updateVirDomain(vm)
                hideStatus()
                // The launch code 99 that ScaleReplicatedVMDialog passes to launchActivity is a
                // request code; this is a result code.
                setResult(99)
                showMessageAndFinish("VM saved.")
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }
}
