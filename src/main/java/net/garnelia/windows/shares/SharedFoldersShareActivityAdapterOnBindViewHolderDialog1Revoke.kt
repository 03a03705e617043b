/*
 * Removes one account's access from a share with a PowerShell command, then redraws the adapter
 * and reloads the share's access. A failed command only shows an error message, and every later
 * step still runs.
 */
package net.garnelia.windows.shares

import com.google.gson.JsonObject

import net.garnelia.windows.WindowsAPI

internal suspend fun revokePermissionAndRefresh(activity: SharedFoldersShareActivity, permission: JsonObject, adapter: SharedFoldersShareActivity.Adapter) {
    val cmd = "Revoke-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)} -Force"
    try {
        val response = activity.windowsAPI.sendPowershellCommand(cmd)
        println("Response: $response")
        // The cached list is cleared only when the command succeeds; on failure the old
        // permissions stay in the adapter.
        adapter.permissions = null
    } catch (ex: Exception) {
        ex.printStackTrace()
        activity.showMessage("Error deleting permission: $ex")
    }
    activity.hideStatus()
    // The redraw runs before getShareAccess, and after the cached list has been cleared.
    adapter.refreshAfterDelete()
    activity.getShareAccess()
}
