/*
 * Shows one virtual machine taken from ScaleSession's currentVmForDialog. It has a header of
 * action icons and a frame that swaps between summary, device and snapshot child fragments.
 * createView inflates the layout, observes currentVmForDialog so each new VirDomain passes through
 * onVmChanged and updateUi, and opens the summary tab. updateUi lets delete work only while the VM
 * is not running, and console and move only while it runs, and colors the frame to match. Session
 * calls for delete, migrate, snapshots and refresh run in Dispatchers.IO coroutines, and the open
 * tab number is saved and restored under "currentFragment".
 */
package net.garnelia.scale.vms

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.graphics.PorterDuff
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView

import androidx.fragment.app.DialogFragment

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainActionType
import net.garnelia.scale.thrift.VirDomainSnapshot
import net.garnelia.scale.thrift.VirDomainState
import net.garnelia.scale.thrift.VirDomainStats
import net.garnelia.utils.ITmanUtils

class ScaleVmDialog : DialogFragment() {

    /**
     * Held for the dialog's lifetime so updateVmStats can store stats on it before its view
     * exists; updateUI is called only once inflated is true.
     */
    private var summaryFragment = ScaleVMSummaryFragment()
    private val deviceFragment = ScaleVMDeviceFragment()
    var snapshotFragment = ScaleVMSnapshotFragment()
    lateinit var layout: View
    private lateinit var frameLayout: FrameLayout
    /**
     * Tab code used by setFragment and onVmChanged: 1 is summary, 2 is devices, and any other
     * value is snapshots.
     */
    private var currentFragment: Int = 0
    var lastSnapshot: VirDomainSnapshot? = null

    fun updateVmStats(virDomainStats: VirDomainStats) {
        summaryFragment.vmStat = virDomainStats
        if (summaryFragment.inflated) {
            summaryFragment.updateUI()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View {
        // Both calls drop the title bar and must run before the view is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0)
        dialog?.window?.requestFeature(Window.FEATURE_NO_TITLE)

        val view = createView(container)
        // createView has already opened tab 1; this replaces it with the saved tab. A bundle
        // without the key gives 0, which setFragment treats as snapshots.
        savedInstanceState?.let {
            setFragment(it.getInt("currentFragment"))
        }
        return view
    }

    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("currentFragment", currentFragment)
        super.onSaveInstanceState(outState)
    }

    /**
     * These lazy lookups read layout, so none may be touched before createView assigns it.
     */
    private val textName by lazy { layout.findViewById<TextView>(R.id.textName) }
    private val imagePower by lazy { layout.findViewById<ImageView>(R.id.imagePower) }
    private val imageConsole by lazy { layout.findViewById<ImageView>(R.id.imageConsole) }
    private val imageSummary by lazy { layout.findViewById<ImageView>(R.id.imageSummary) }
    private val imageDevices by lazy { layout.findViewById<ImageView>(R.id.imageDevices) }
    private val imageSnapshots by lazy { layout.findViewById<ImageView>(R.id.imageSnapshots) }
    private val imageEdit by lazy { layout.findViewById<ImageView>(R.id.imageEdit) }
    private val imageClone by lazy { layout.findViewById<ImageView>(R.id.imageClone) }
    private val imageCreateSnapshot by lazy { layout.findViewById<ImageView>(R.id.imageSnapshot) }
    private val imageMove by lazy { layout.findViewById<ImageView>(R.id.imageMove) }
    /**
     * Read with !! when the dialog is constructed, so currentVmForDialog must already hold a value
     * or construction throws.
     */
    var vm: VirDomain = ScaleSession.getInstance().currentVmForDialog.value!!
    /**
     * Set by updateUi, then reused by setFragment and onVmChanged so the active tab icon matches
     * the frame.
     */
    private var backgroundColor: Int = Color.WHITE
    private val running: Boolean
        get() = vm.state == VirDomainState.RUNNING

    private val blueColor: Int by lazy { resources.getColor(R.color.scale_vm_light_blue, null) }
    private val monitorGray: Int  by lazy { resources.getColor(R.color.monitor_gray, null) }
    /**
     * Called from onVmChanged each time the observed VM changes.
     */
    private fun updateUi() {
        // update name
        textName.text = vm.name

        if (running) {
            // disable delete
            backgroundColor = Color.WHITE
            // A gray SRC_ATOP overlay marks the icon as disabled, and isClickable false stops
            // clicks. setOnClickListener in the other branch makes the view clickable again.
            layout.findViewById<ImageView>(R.id.imageDelete).apply {
                isClickable = false
                setColorFilter(Color.argb(190, 200, 200, 200), PorterDuff.Mode.SRC_ATOP)
            }
            //allow console
            imageConsole.setOnClickListener { connectConsole(it) }
            imageConsole.clearColorFilter()
            //allow migrate
            imageMove.setOnClickListener { showMoveDialog(it) }
            imageMove.clearColorFilter()
        } else {
            // allow delete
            backgroundColor = monitorGray
            layout.findViewById<ImageView>(R.id.imageDelete).clearColorFilter()
            layout.findViewById<ImageView>(R.id.imageDelete).setOnClickListener {
                confirmDelete(it)
            }

            // disable console and move.
            imageConsole.apply {
                isClickable =false
                setColorFilter(Color.argb(190, 200, 200, 200), PorterDuff.Mode.SRC_ATOP)
            }
            imageMove.apply {
                isClickable = false
                setColorFilter(Color.argb(190, 200, 200, 200), PorterDuff.Mode.SRC_ATOP)
            }
        }

        // White while running and monitor gray otherwise, so the name and content area share the
        // state color.
        frameLayout.setBackgroundColor(backgroundColor)
        textName.setBackgroundColor(backgroundColor)

        //fill power button
        imagePower.apply {
            // Running shows a dark blue button with a white icon; stopped reverses it to a light
            // blue button with a dark blue icon.
            if (running) { // fill blue /white
                setBackgroundColor(imagePower.resources.getColor(R.color.scale_vm_dark_blue, null))
                imageTintList = resources.getColorStateList(android.R.color.white, null)
            }else {
                setBackgroundColor(imagePower.resources.getColor(R.color.scale_vm_light_blue, null))
                imageTintList = resources.getColorStateList(R.color.scale_vm_dark_blue, null)

            }
        }
    }

    /**
     * Casts activity to BaseActivity, so the dialog must be hosted by one.
     */
    fun connectConsole(view: View) {
        (activity as BaseActivity).showStatus("Connecting...")
        ScaleSession.getInstance().connectConsole(vm)
    }

    /*
        confirm deletion
     */
    fun confirmDelete(view: View) {
        (activity as BaseActivity).confirm(
            "Are you sure you want to delete ${vm.name}?") {
                // The confirm callback starts the delete on an IO coroutine, so deletion happens
                // only after the user accepts.
                CoroutineScope(Dispatchers.IO).launch {
                    ScaleSession.getInstance().scaleActivity?.delete(this@ScaleVmDialog,vm.uuid ?: "")
                }
            }
    }

    /*
        Move VM to new Node.
     */
    private fun confirmMove(spinner: Spinner, di: DialogInterface, i: Int) {
        // The target node is read by the spinner's position from nodes.value, which matches only
        // because showMoveDialog built the items in that same order.
        CoroutineScope(Dispatchers.IO).launch {
            ScaleSession.getInstance().scaleActivity?.showStatus("Moving...")
            try {
                ScaleSession.getInstance().virDomainAction(vm.uuid , VirDomainActionType.LIVEMIGRATE,
                    ScaleSession.getInstance().nodes.value?.get(spinner.selectedItemPosition)?.uuid)
                // Refresh runs after the migrate call returns, so the list reflects the node the
                // VM moved to.
                ScaleSession.getInstance().refresh()
                ScaleSession.getInstance().scaleActivity?.hideStatus()
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                (activity as BaseActivity).showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }
    //launch clone vm activity
    fun openCloneActivity(view: View) {
        val intent = Intent(context, ScaleCloneVMActivity::class.java)
        intent.putExtra("vm", vm)
//      Launch then activity for success. will have to refresh after
        (GarneLiaApp.currentActivity as BaseActivity).launchActivity(intent, 99) {
            refreshAfterClone()
        }
    }
    /*
        Refresh after clone complete so new vm is shown.
     */
    private fun refreshAfterClone() {
            // Runs refresh off the main thread.
            CoroutineScope(Dispatchers.IO).launch {
                ScaleSession.getInstance().refresh()
            }
    }

    fun openEditActivity(view: View) {
        val intent = Intent(context, ScaleEditVMActivity::class.java)
        intent.putExtra("vm", vm)
//      Launch activity for success. will have to refresh after
        (GarneLiaApp.currentActivity as BaseActivity).launchActivity(intent, 99) {
            refreshAfterEdit()
        }
    }
    /*
        Refresh after edit complete so the edited vm is shown.
     */
    private fun refreshAfterEdit() {
        // Same IO refresh as after a clone.
        CoroutineScope(Dispatchers.IO).launch {
            ScaleSession.getInstance().refresh()
        }
    }

    /**
     * All three tab icons are reset to blue first, then only the chosen one takes backgroundColor.
     * For example, setFragment(2) on a running VM leaves summary and snapshots blue and paints
     * devices white.
     */
    private fun setFragment(tab: Int) {
        imageSummary.setBackgroundColor(blueColor)
        imageDevices.setBackgroundColor(blueColor)
        imageSnapshots.setBackgroundColor(blueColor)
        val fragmentManager = childFragmentManager
        val fragmentTransaction = fragmentManager.beginTransaction()
        // Stored before the switch so onSaveInstanceState and onVmChanged see the new tab.
        currentFragment = tab
        when (currentFragment) {
            1 -> {
                imageSummary.setBackgroundColor(backgroundColor)
                fragmentTransaction.replace(R.id.frameLayout, summaryFragment)
            }
            2 -> {
                imageDevices.setBackgroundColor(backgroundColor)
                fragmentTransaction.replace(R.id.frameLayout, deviceFragment)
            }
            else -> {//snapshots
                imageSnapshots.setBackgroundColor(backgroundColor)
                fragmentTransaction.replace(R.id.frameLayout, snapshotFragment)
                // Every tab switch pushes a back-stack entry, as the other branch does.
                fragmentTransaction.addToBackStack(null)
                fragmentTransaction.commit()
                // The snapshots tab returns early because it must also fetch the latest snapshot
                // after committing.
                loadLastSnapshot()
                return
            }

        }
        // Shared commit for tabs 1 and 2.
        fragmentTransaction.addToBackStack(null)
        fragmentTransaction.commit()
    }
    private fun loadLastSnapshot() {
        // Sends the first id in snapUUIDs when the list has one, together with the VM uuid. An
        // empty result leaves the earlier lastSnapshot in place, so the fragment still receives
        // the previous value.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val snaps = ScaleSession.getInstance().readVirDomainSnapshot(
                    if (!vm.snapUUIDs.isNullOrEmpty()) vm.snapUUIDs?.get(0) else "", vm.uuid)
                if (snaps.isNotEmpty()) {
                    lastSnapshot = snaps[0]
                }
                // updateUI touches views, so it is moved to the main thread.
                withContext(Dispatchers.Main) {
                        snapshotFragment.updateUI(lastSnapshot)
                }
            } catch (e: Exception) {
                Log.e("Scale", Log.getStackTraceString(e))
                (activity as BaseActivity).showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
            }
        }
    }
    /*
        Everything from vm can change (name, backgroundColor, running)
     */
    private fun onVmChanged(vm: VirDomain) {
        // updateUi recomputes backgroundColor, then the active tab is repainted because
        // setFragment colored it with the old value. For example, a VM that stops turns the frame
        // gray, and the open tab's icon must turn gray too.
        this.vm = vm
        updateUi()
        when (currentFragment) {
            1 -> imageSummary.setBackgroundColor(backgroundColor)
            2 -> imageDevices.setBackgroundColor(backgroundColor)
            else -> imageSnapshots.setBackgroundColor(backgroundColor)
        }
    }

    private fun createView(container: ViewGroup?): View {
        layout = requireActivity().layoutInflater.inflate(R.layout.dialog_scale_vm, container)
        frameLayout = layout.findViewById(R.id.frameLayout)
        ScaleSession.getInstance().apply {
            // Bound to viewLifecycleOwner so updates stop when the view is destroyed. LiveData
            // delivers its current value once the owner is active, which is the first time
            // updateUi runs.
            currentVmForDialog.observe(this@ScaleVmDialog.viewLifecycleOwner) {
                onVmChanged(it)
            }
        }
        /*
            openPowerMenu
         */
        imagePower.setOnClickListener { showPowerMenu(it) }
        /*
            open summary fragment
         */
        imageSummary.setBackgroundColor(backgroundColor)
        // At this point backgroundColor is still its initial white, since updateUi has not run
        // yet.
        imageSummary.setOnClickListener { showSummaryFragment(it) }
        /*
            open device and snapshot fragments
         */

        imageDevices.setOnClickListener { showDevicesFragment(it) }
        imageSnapshots.setOnClickListener { showSnapshotsFragment(it) }

        /*
            edit, clone and snapshot actions
         */
        imageEdit.setOnClickListener { openEditActivity(it) }
        imageClone.setOnClickListener { openCloneActivity(it) }
        imageCreateSnapshot.setOnClickListener { showCreateSnapshotDialog(it) }
        // Opens summary as the default tab; a restored tab replaces it afterwards in onCreateView.
        setFragment(1)
        return layout
    }

    /*
        Open PowerMenu
     */

    fun showPowerMenu(view: View) {
        // Builds a fresh power menu with the current vm each time, so it reflects the latest
        // observed state.
        ScaleVMPowerMenu(vm, ScaleSession.getInstance().scaleActivity, view).show()
    }

    /*
        Snapshot Functions
     */
    fun showCreateSnapshotDialog(view: View) {
        //make editText
        val editText = EditText(activity)
        // The EditText is read inside the Create handler, so the label is whatever was typed when
        // the button was pressed.
        editText.setHint("label")
        editText.setPadding(32,24,32,24)
        val builder = AlertDialog.Builder(ScaleSession.getInstance().scaleActivity)
        val dialog = builder.setView(editText)
            .setTitle("Create Snapshot")
            .setPositiveButton("Create", ) { dialogInterface, i ->
                if (editText.text.toString().isBlank()) {
                    // isBlank also rejects whitespace-only labels such as "   ".
                    ScaleSession.getInstance().scaleActivity?.showMessage("Cannot enter a blank snapshot.")

                    return@setPositiveButton
                }
                // Create the snapshot
                CoroutineScope(Dispatchers.IO).launch {
                    // Shows status, creates the snapshot, refreshes the session, then reports
                    // success; any failure is logged and shown with the session's error text.
                    ScaleSession.getInstance().scaleActivity?.showStatus("Creating snapshot...")
                    try {
                        ScaleSession.getInstance().createVirDomainSnapshot(vm, editText.text.toString())
                        Log.i("Scale", "Snapshot created: ${editText.text}")
                        ScaleSession.getInstance().refresh()
                        ScaleSession.getInstance().scaleActivity?.showMessage("Snapshot created.")
                    } catch (e: Exception) {
                        Log.e("Scale", Log.getStackTraceString(e))
                        ScaleSession.getInstance().scaleActivity?.showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
                    }

                }
            }.setNegativeButton("Cancel", null).create()
        dialog.show()
    }

    fun showSummaryFragment(view: View) {
        setFragment(1)
    }

    fun showDevicesFragment(view: View) {
        setFragment(2)
    }

    fun showSnapshotsFragment(view: View) {
        setFragment(3)
    }

    fun showMoveDialog(view: View) {
        // items starts empty, and the adapter reads it once the nodes are added below.
        val items = ArrayList<String>()
        val adapter = ArrayAdapter<String>(ScaleSession.getInstance().scaleActivity, android.R.layout.simple_spinner_dropdown_item, items)
        val spinner = Spinner(ScaleSession.getInstance().scaleActivity)
        var selected = 0
        val uuid = vm.nodeUUID
        // Each node adds its lanIP, or "Unknown" when that is null, at the same index as in nodes.
        // For example, with nodes A, B and C and the VM on B, selected becomes 1.
        ScaleSession.getInstance().nodes.value?.forEachIndexed { i, node ->
            items.add(node.lanIP ?: "Unknown")
            if (uuid == node.uuid) {
                selected = i
            }
        }
        // Set once the items are in: the spinner counts the adapter's items when it is set.
        spinner.adapter = adapter
        spinner.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)

        val padding = ITmanUtils.convertDpToPixel(8f, GarneLiaApp.currentActivity).toInt()
        spinner.setPadding(padding, padding, padding, padding)
        // Opens the spinner on the VM's current node; if no node uuid matches, selected stays 0,
        // the first node.
        spinner.setSelection(selected)
        val builder = AlertDialog.Builder(ScaleSession.getInstance().scaleActivity)
        val dialog = builder.setView(spinner)
            .setPositiveButton("Move") { di, i ->
                confirmMove(spinner, di, i)
            }.setNegativeButton("Cancel", null).create()
        dialog.show()
    }
}
