/*
 * Shows a VM's snapshot count, the name of its snapshot schedule and its last snapshot time, and
 * lets the user assign a different schedule. The VM comes from the session's currentVmForDialog
 * and is kept in step by observing that value. Schedules load on an IO coroutine, and an observer
 * updates the label when they arrive. Tapping the schedule label opens a spinner dialog.
 * Confirming writes the chosen schedule UUID onto the VM, saves it through the session and
 * refreshes.
 */
package net.garnelia.scale.vms

import android.app.AlertDialog
import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.BaseActivity
import net.garnelia.GarneLiaApp
import net.garnelia.R
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomainSnapshot
import net.garnelia.scale.thrift.VirDomainSnapshotSchedule
import net.garnelia.utils.ITmanUtils

class ScaleVMSnapshotFragment: Fragment() {
    private lateinit var layout : View
    /**
     * Read once at construction with !!, so the fragment must only be created while
     * currentVmForDialog holds a VM; the observer in onCreateView replaces it afterwards.
     */
    var vm = ScaleSession.getInstance().currentVmForDialog.value!!
    /**
     * Each access looks the view up again, so neither getter may be used before onCreateView
     * assigns layout.
     */
    private val textLastSnapshot : TextView get() = layout.findViewById(R.id.textlastSnapshot)
    private val textSchedule : TextView get() = layout.findViewById(R.id.textSnapshotSchedule)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        layout = layoutInflater.inflate(R.layout.fragment_scale_vm_snapshots, container, false)

        layout.findViewById<TextView>(R.id.textSnapshotNum).text = vm.snapUUIDs?.size.toString()
        layout.findViewById<TextView>(R.id.textSnapshots).setOnClickListener {
            ScaleSession.getInstance().scaleActivity?.openSnapshots(vm)
        }
        textSchedule.text = getString(R.string.loading)
        textSchedule.setOnClickListener {
            // Does nothing until schedules have been loaded at least once.
            ScaleSession.getInstance().schedules.value?.let { displaySchedules(it) }
        }

        // The coroutine only triggers loading; results reach the UI through the schedules observer
        // below, on the main thread.
        CoroutineScope(Dispatchers.IO).launch{
            ScaleSession.getInstance().loadSchedules()
        }
        ScaleSession.getInstance().schedules.observe(viewLifecycleOwner, Observer { updateSchedule(it) })
        ScaleSession.getInstance().currentVmForDialog.observe(viewLifecycleOwner, Observer { newVm ->
            vm = newVm

            // The observer can fire before layout is assigned, and the view lookups below would
            // then fail.
            if(!this::layout.isInitialized) return@Observer
            layout.findViewById<TextView>(R.id.textSnapshotNum).text = vm.snapUUIDs?.size.toString()

            // Re-resolves the schedule name for the new VM from already loaded schedules, without
            // loading again.
            ScaleSession.getInstance().schedules.value?.let { updateSchedule(it) }
        })

        return layout
    }
    private fun displaySchedules(schedules : List<VirDomainSnapshotSchedule>){
        ScaleSession.getInstance().scaleActivity?.hideStatus()

        // The spinner's first entry stands for "no schedule", so schedule i appears at spinner
        // position i + 1.
        val names = mutableListOf("None")
        var selectedIndex = 0
        for((i, schedule) in schedules.withIndex()){
            val scheduleName = schedule.name!!
            // Preselects the entry whose name matches the label. For example, a label equal to the
            // second schedule's name gives index 2. A label such as "Select a Schedule" matches
            // nothing and leaves None selected.
            if(scheduleName == textSchedule.text) selectedIndex = i + 1
            names.add(scheduleName)
        }

        val spinner = Spinner(GarneLiaApp.currentActivity)
        val nameAdapter = ArrayAdapter(spinner.context, android.R.layout.simple_spinner_dropdown_item, names)
        spinner.adapter = nameAdapter
        spinner.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        val padding = ITmanUtils.convertDpToPixel(8f, GarneLiaApp.currentActivity).toInt()
        spinner.setPadding(padding, padding, padding, padding)
        spinner.setSelection(selectedIndex)

        AlertDialog.Builder(GarneLiaApp.currentActivity)
            .setView(spinner)
            .setPositiveButton("Update") { _, _ ->
                CoroutineScope(Dispatchers.IO).launch {
                    ScaleSession.getInstance().scaleActivity?.showStatus(getString(R.string.saving))
                    (activity as BaseActivity).showStatus("Updating schedule...")
                    try {
                        // position 0 is "None", the rest are offset by one
                        vm.snapshotScheduleUUID = if (spinner.selectedItemPosition == 0) ""
                            else schedules[spinner.selectedItemPosition - 1].uuid
                        // An empty UUID is what the VM is saved with when None is chosen.
                        ScaleSession.getInstance().updateVirDomain(vm)
                        // Refreshes so the session's data reflects the saved schedule.
                        ScaleSession.getInstance().refresh()
                        (activity as BaseActivity).showMessage("Schedule saved.")
                    } catch (e: Exception) {
                        // Any failure from the update or the refresh is logged and shown as an
                        // error message instead of being thrown.
                        Log.e("Scale", Log.getStackTraceString(e))
                        (activity as BaseActivity).showMessage(getString(R.string.error, ScaleSession.getErrorMessage(e)))
                    }
                }
            }
            .setNegativeButton("Cancel", null)
            .create().show()
    }

    private fun updateSchedule(schedules : List<VirDomainSnapshotSchedule>){
        val scheduleUUID = vm.snapshotScheduleUUID
        // If the VM has a UUID but no loaded schedule matches it, the loop finishes without a
        // match and the label keeps its previous text.
        if(!scheduleUUID.isNullOrEmpty()) {
            for (schedule in schedules) {
                if (schedule.uuid != scheduleUUID) continue
                textSchedule.text = schedule.name
                return
            }
        }
        else textSchedule.text = "Select a Schedule"
    }

    /**
     * The snapshot timestamp is in seconds and is converted to milliseconds for formatting, so 90
     * becomes 90000. A null timestamp is treated as 0, and a null snapshot clears the label.
     */
    fun updateUI(snapshot: VirDomainSnapshot?){
        textLastSnapshot.text = if(snapshot == null) "" else
            DateUtils.formatDateTime(context, TimeUnit.SECONDS.toMillis(snapshot.timestamp ?: 0), DateUtils.FORMAT_SHOW_DATE or DateUtils.FORMAT_SHOW_TIME)
    }
}
