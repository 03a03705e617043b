/*
 * Builds the callback that grants or blocks one user's access to this share by sending a
 * PowerShell command from a background coroutine. The flow is: show a saving status, reject
 * "delete", send the command, clear the adapter's permissions, refresh on the main thread, then
 * reload access with getShareAccess.
 */
package net.garnelia.windows.shares

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.garnelia.R
import net.garnelia.windows.WindowsAPI

fun SharedFoldersShareActivity.permissionCallback(users: Array<String>, pos: Int): ((Boolean, String) -> Unit) {
    val permissionCallback = kotlin.run {
        { grant: Boolean, accessRight: String ->
            CoroutineScope(Dispatchers.IO).launch {
                showStatus(getString(R.string.saving))

                // "delete" returns before any command or refresh runs, so the saving status stays
                // on screen.
                if (accessRight == "delete") {
                    showMessage("Cannot create a permission without any permissions selected.")
                    return@launch
                }

                // When grant is false, accessRight is ignored and the user is blocked instead;
                // each argument goes through escapePSArg.
                val cmd = if (grant) {
                    "Grant-SmbShareAccess -Name ${WindowsAPI.escapePSArg(share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(users[pos])} -AccessRight ${WindowsAPI.escapePSArg(accessRight)} -Force"
                } else {
                    "Block-SmbShareAccess -Name ${WindowsAPI.escapePSArg(share["Name"].asString)} -AccountName ${WindowsAPI.escapePSArg(users[pos])} -Force"
                }
                try {
                    windowsAPI.sendPowershellCommand(cmd)
                    adapter.setPermissions(null)
                } catch (e: Exception) {
                    e.printStackTrace()
                    showMessage("Error adding user: ${e}")
                }
                // Only refreshAfterPermissionChange is moved to the main thread; getShareAccess is
                // called back on the IO coroutine.
                withContext(Dispatchers.Main) {
                    refreshAfterPermissionChange()
                }
                getShareAccess()
            }
        }
    }
    return permissionCallback
}
