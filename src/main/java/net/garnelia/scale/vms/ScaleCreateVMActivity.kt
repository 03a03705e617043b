/*
 * Builds a new virtual machine from a form. onCreate fills the OS, driver and CPU spinners and
 * starts loading the ISO list into the media spinner on an IO coroutine. The CREATE menu item
 * calls save, which checks the name, memory, disk and media fields, then builds a VirDomain with a
 * CD-ROM for the chosen ISO and a virtio disk and sends it with createVirDomain. setBootDevice
 * then reads the new domain back, sets its boot order and finishes. The media field is shared by
 * loading and saving, and save will not go on until it has been set.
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
import kotlinx.coroutines.withContext
import net.garnelia.BaseActivity
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.GuestAgentState
import net.garnelia.scale.thrift.ISO
import net.garnelia.scale.thrift.TaskState
import net.garnelia.scale.thrift.TaskTagStatus
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainAffinityStrategy
import net.garnelia.scale.thrift.VirDomainBlockDevice
import net.garnelia.scale.thrift.VirDomainBlockDeviceCacheMode
import net.garnelia.scale.thrift.VirDomainBlockDeviceType
import net.garnelia.scale.thrift.VirDomainConsole
import net.garnelia.scale.thrift.VirDomainConsoleType
import net.garnelia.scale.thrift.VirDomainDisposition
import net.garnelia.scale.thrift.VirDomainState
import net.garnelia.scale.thrift.VirDomainUIState

class ScaleCreateVMActivity : BaseActivity() {
    /**
     * Set only by loadMedia; it stays unset while loading is still running or after loading fails.
     */
    private lateinit var media: List<ISO>

    private suspend fun loadMedia() {
        try {
            media = ScaleSession.getInstance().readISO()

            // The ISO list is read on the IO dispatcher, but the spinner is a view, so it is
            // filled on the main thread.
            withContext(Dispatchers.Main) {
                addSpinnerItems(R.id.spinnerMedia, Array(media.size) { media[it].name }, 0)
            }
        } catch (e: Exception) {
            Log.e("Scale", Log.getStackTraceString(e))
            // On any error the message is shown and the activity closes, leaving media unset.
            showMessageAndFinish("Error loading media devices: ${ScaleSession.getErrorMessage(e)}")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scale_create_vm)

        addSpinnerItems(R.id.spinnerOS, arrayOf("Windows", "Other"), 0)
        addSpinnerItems(R.id.spinnerDrivers, arrayOf("Performance", "Compatible"), 0)
        addSpinnerItems(R.id.spinnerCPUs, arrayOf("1", "2", "4", "6", "8"), 0)

        // onCreate does not wait for the load, so the media spinner stays empty until the ISO list
        // arrives.
        CoroutineScope(Dispatchers.IO).launch { loadMedia() }
    }

    private fun save() {
        val editName = findViewById<EditText>(R.id.editName)
        if (editName.text.isBlank()) {
            editName.error = "You must enter a name!"
            editName.requestFocus()
            return
        }

        val editMemory = findViewById<EditText>(R.id.editMemory)
        if (editMemory.text.isBlank()) {
            editMemory.error = "You must enter memory!"
            editMemory.requestFocus()
            return
        }
        // Text that is not a number becomes 0 and fails the range check, so "abc" and "64" both
        // show the error.
        val memory = editMemory.text.toString().toIntOrNull() ?: 0
        if (memory < 1 || memory > 58) {
            editMemory.error = "Memory must be between 1 and 58 GB!"
            editMemory.requestFocus()
            return
        }

        val editDisk = findViewById<EditText>(R.id.editDrive)
        if (editDisk.text.isBlank()) {
            editDisk.error = "You must enter the disk space!"
            editDisk.requestFocus()
            return
        }
        // Disk is a Long so that the byte count computed later does not overflow: 8000 GB gives
        // 8,000,000,000,000 bytes.
        val disk = editDisk.text.toString().toLongOrNull() ?: 0
        if (disk < 1 || disk > 8000) {
            editDisk.error = "Memory must be between 1 and 8000 GB!"
            editDisk.requestFocus()
            return
        }

        // An empty media list or no selection gives a position outside media.indices, so saving
        // stops here.
        if (!::media.isInitialized || findViewById<Spinner>(R.id.spinnerMedia).selectedItemPosition !in media.indices) {
            showMessage("You must select a media device!")
            return
        }

        CoroutineScope(Dispatchers.IO).launch {
            showStatus(getString(R.string.creating))

            val spinnerMedia = findViewById<Spinner>(R.id.spinnerMedia)
            // The CD-ROM takes its size, path and name from the ISO at the selected spinner
            // position.
            var cdromDrive = VirDomainBlockDevice("", "", VirDomainBlockDeviceType.IDE_CDROM, VirDomainBlockDeviceCacheMode.WRITETHROUGH, media[spinnerMedia.selectedItemPosition].size, 0, 0, "", media[spinnerMedia.selectedItemPosition].path, 0, media[spinnerMedia.selectedItemPosition].name, true, 0, listOf(), 0, true)
            // Disk size uses decimal gigabytes (100 GB is 100,000,000,000 bytes), while memory
            // below uses binary ones (4 GB is 4 * 1024^3 = 4,294,967,296 bytes).
            val diskDrive = VirDomainBlockDevice("", "", VirDomainBlockDeviceType.VIRTIO_DISK, VirDomainBlockDeviceCacheMode.WRITETHROUGH, disk * 1000 * 1000 * 1000, 0, 0, "", "", 0, "", true, 0, listOf(), 0, false)

            // The guest OS is "os_other" only when the spinner shows "Other", otherwise a Windows
            // value. The CPU count is parsed from the spinner label, and every label there is
            // numeric.
            val domain = VirDomain(
                "",
                "",
                editName.text.toString(), // name
                findViewById<EditText>(R.id.editDescription).text.toString(), // description
                if (findViewById<Spinner>(R.id.spinnerOS).selectedItem.toString() == "Other") "os_other" else "os_windows_server_2012", // guest OS
                VirDomainState.SHUTOFF, // state
                VirDomainDisposition.SHUTOFF, // disposition
                VirDomainConsole(VirDomainConsoleType.VNC, "", 5900, ""), // console
                memory * 1024L * 1024L * 1024L, // memory in bytes
                findViewById<Spinner>(R.id.spinnerCPUs).selectedItem.toString().toInt(), // CPUs
                listOf(cdromDrive, diskDrive), // block devices
                listOf(),
                null,
                0,
                0,
                TaskTagStatus("", 0, TaskState.RUNNING, "", listOf(), "", listOf(), "", 0, 0, 0, "", listOf()),
                findViewById<EditText>(R.id.editTags).text.toString(), // tags
                listOf(),
                VirDomainUIState.SHUTDOWN, // UI state
                listOf(),
                0,
                listOf(),
                "",
                0,
                "",
                "",
                "",
                0,
                GuestAgentState.AVAILABLE,
                "",
                true,
                VirDomainAffinityStrategy(false, "", ""), // affinity strategy
                listOf(),
            )

            try {
                // Errors from creating the VM or from setBootDevice are caught below and shown,
                // and the activity stays open.
                val id = ScaleSession.getInstance().createVirDomain(domain)

                Log.i("Scale", "Created VM: $domain")
                setBootDevice(id)
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }

    private suspend fun setBootDevice(id: String?) {
        // The devices were sent with empty uuids, so the boot order is set from the copy read
        // back. Index 1 is the disk and index 0 is the CD-ROM, the order they were listed in.
        val domain = ScaleSession.getInstance().readVirDomain(id)[0]

        // Boot from the virtual disk first, then from the media drive
        domain.bootDevices = listOf(domain.blockDevs!![1].uuid!!, domain.blockDevs!![0].uuid!!)
        ScaleSession.getInstance().updateVirDomain(domain)

        hideStatus()
        // Code 99 tells the calling activity that a VM was created.
        setResult(99)
        showMessageAndFinish("VM Created.")
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        // The item id R.id.action_add is what onOptionsItemSelected matches to call save.
        menu?.add(0, R.id.action_add, 0, "CREATE")?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // save returns as soon as its coroutine is launched, and creation goes on in the
            // background.
            R.id.action_add -> save()
        }
        return super.onOptionsItemSelected(item)
    }
}
