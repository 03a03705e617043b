/*
 * Builds a popup menu of power actions for one virtual machine and sends the chosen action to the
 * session in the background. The items offered depend on the machine's UI state. A click launches
 * a coroutine on the IO dispatcher that shows a status, sends the action with the machine's UUID
 * and node UUID, refreshes the session and then hides the status. Any exception in that sequence
 * is logged and shown as a message instead.
 */
package net.garnelia.scale.vms

import android.util.Log
import android.view.Menu
import android.view.View
import android.widget.PopupMenu
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.garnelia.R
import net.garnelia.scale.ScaleActivity
import net.garnelia.scale.ScaleSession
import net.garnelia.scale.thrift.VirDomain
import net.garnelia.scale.thrift.VirDomainActionType
import net.garnelia.scale.thrift.VirDomainUIState

/**
 * The activity may be null; then no status or message is shown, but the action is still sent and
 * the session refreshed.
 */
class ScaleVMPowerMenu(val vm: VirDomain, val scaleActivity: ScaleActivity?, anchor: View): PopupMenu(scaleActivity, anchor) {
    init {
        // Only a running machine gets reboot, shut down and power off, ordered 0 to 2; every other
        // state offers just Start.
        if (vm.uiState == VirDomainUIState.RUNNING) {
            menu.add(Menu.NONE, R.id.action_reboot, 0, "Reboot")
            menu.add(Menu.NONE, R.id.action_shutdown, 1, "Shut Down")
            menu.add(Menu.NONE, R.id.action_power_off, 2, "Power Off")
        } else {
            menu.add(Menu.NONE, R.id.action_start, 0, "Start")
        }

        // The listener returns true at once, so the click counts as handled before the action has
        // been sent or has failed.
        setOnMenuItemClickListener { item ->
            CoroutineScope(Dispatchers.IO).launch {
                try {
                    when (item.itemId) {
                        R.id.action_power_off -> {
                            scaleActivity?.showStatus("Performing stop...")
                            ScaleSession.getInstance().virDomainAction(vm.uuid, VirDomainActionType.STOP, vm.nodeUUID)
                        }
                        R.id.action_reboot -> {
                            scaleActivity?.showStatus("Performing reboot...")
                            ScaleSession.getInstance().virDomainAction(vm.uuid, VirDomainActionType.REBOOT, vm.nodeUUID)
                        }
                        R.id.action_shutdown -> {
                            scaleActivity?.showStatus("Performing shutdown...")
                            ScaleSession.getInstance().virDomainAction(vm.uuid, VirDomainActionType.SHUTDOWN, vm.nodeUUID)
                        }
                        R.id.action_start -> {
                            scaleActivity?.showStatus("Performing start...")
                            ScaleSession.getInstance().virDomainAction(vm.uuid, VirDomainActionType.START, vm.nodeUUID)
                        }
                    }
                    // Runs after whichever branch matched, and also when none did, so the session
                    // is refreshed even if no action was sent.
                    ScaleSession.getInstance().refresh()
                    scaleActivity?.hideStatus()
                } catch (e: Exception) {
                    // An exception from the action or the refresh lands here, so hideStatus is
                    // skipped and the status shown before it is not cleared here.
                    Log.e("Scale", Log.getStackTraceString(e))
                    scaleActivity?.showMessage("Error sending powerbutton click: "+ ScaleSession.getErrorMessage(e))
                }
            }
            true
        }
    }
}
