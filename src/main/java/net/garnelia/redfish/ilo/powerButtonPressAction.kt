/*
 * Posts a power action chosen by index to powerButtonPath and shows progress. It then records the
 * action in the audit log and refreshes the view after a pause.
 */
package net.garnelia.redfish.ilo

import com.google.gson.JsonObject

import kotlinx.coroutines.delay

import net.garnelia.auditlog.AuditLog
import net.garnelia.utils.getString

suspend fun HpIloActivity.powerButtonPressAction(which:Int) {
        var request = JsonObject()
        try {
            var lastAction: String? = null
            // 0 is a momentary press, 1 is forced off, 2 is forced restart, and 3 is forced off
            // followed by on. Any other value sends nothing and logs nothing, but still waits and
            // refreshes.
            when (which) {
                0 -> {
                    lastAction = "Momentary Press"
                    showStatus("Performing mementary press...")
                    request.addProperty("ResetType", "PushPowerButton")
                    redfishSession.sendPostRequest(powerButtonPath, request)
                }

                1 -> {
                    lastAction = "Press and Hold"
                    showStatus("Powering off...")
                    request.addProperty("ResetType", "ForceOff")
                    redfishSession.sendPostRequest(powerButtonPath, request)
                }

                2 -> {
                    lastAction = "Reset"
                    showStatus("Restarting...")
                    request.addProperty("ResetType", "ForceRestart")
                    redfishSession.sendPostRequest(powerButtonPath, request)
                }

                3 -> {
                    lastAction = "Cold Boot"
                    showStatus("Powering off...")
                    request.addProperty(
                        "ResetType",
                        "ForceOff"
                    ) // TODO: Might be better to do ForceRestart?
                    redfishSession.sendPostRequest(powerButtonPath, request)

                    // Poll until power down is complete.
                    while (getString(systemObject!!, "PowerState") == "On") {
                        delay(300)
                        getSystemStatus()
                    }

                    delay(3550)
                    showStatus("Starting up...")
                    // This reuses the same request object, and addProperty replaces the earlier
                    // ForceOff value.
                    request.addProperty("ResetType", "On")
                    redfishSession.sendPostRequest(
                        powerButtonPath,
                        request
                    )
                    delay(500)
                }

                else -> {}
            }
            if (lastAction != null) {
                AuditLog.logAction(lastAction, null, "iLO", redfishSession.getServerInfo())
            }
            // The refresh runs 10 seconds after the last request.
            delay(10000)
            forceRefresh()
        } catch (e: Exception) {
            showMessage("Error: " + e.message)
        }
}
