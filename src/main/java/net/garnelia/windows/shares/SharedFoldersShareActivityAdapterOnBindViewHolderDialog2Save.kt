/*
 * Builds one PowerShell command that changes an account's share permission, runs it, then clears
 * and reloads the adapter's list. When grant is true, the right is allowed. When grant is false
 * and accessRight is "delete", the entry is removed. Any other false case denies access. The
 * status message shows from the start until the main-thread refresh.
 */
package net.garnelia.windows.shares

import com.google.gson.JsonObject

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import net.garnelia.windows.WindowsAPI

internal suspend fun saveAccessChange(activity: SharedFoldersShareActivity, grant: Boolean, permission: JsonObject, accessRight: String, adapter: SharedFoldersShareActivity.Adapter) {
    activity.showStatus("Updating...")
    // An existing entry of the opposite type is removed first, chained with ';'
    var cmd = if (grant) {
        // For an account with a Deny entry, the command becomes "Unblock-SmbShareAccess …
        // -Force;Grant-SmbShareAccess … -AccessRight …".
        var command = if (permission["AccessControlType"].asString == "Deny") {
            "Unblock-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)} -Force;"
        } else {
            ""
        }
        command += "Grant-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)} -AccessRight ${WindowsAPI.escapePSArg(accessRight)}"
        command
    } else if (accessRight == "delete") {
        // Removal uses the cmdlet that matches the entry's type: Revoke for Allow, and Unblock for
        // any other value.
        if (permission["AccessControlType"].asString == "Allow") {
            "Revoke-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)}"
        } else {
            "Unblock-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)}"
        }
    } else {
        // Denying an account that has an Allow entry revokes that entry first. For any other type,
        // only Block runs.
        var command = if (permission["AccessControlType"].asString == "Allow") {
            "Revoke-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)} -Force;"
        } else {
            ""
        }
        command += "Block-SmbShareAccess -Name ${WindowsAPI.escapePSArg(activity.share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(permission["AccountName"].asString)}"
        command
    }
    // This is appended once to whichever command was built, so only the last cmdlet in a chained
    // pair gets this -Force.
    cmd += " -Force"
    try {
        val response = activity.windowsAPI.sendPowershellCommand(cmd)
        println("Response: $response")
    } catch (ex: Exception) {
        ex.printStackTrace()
        activity.showMessage("Error saving permissions: $ex")
    }
    // The status is hidden and the list is cleared and redrawn whether or not the command failed.
    withContext(Dispatchers.Main) {
        activity.hideStatus()
        adapter.permissions = null
        adapter.notifyDataSetChanged()
    }
    activity.getShareAccess()
}
