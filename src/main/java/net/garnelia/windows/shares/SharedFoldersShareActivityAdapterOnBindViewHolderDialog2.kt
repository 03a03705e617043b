/*
 * A callback that receives a grant-or-deny choice and an access right, and passes them to
 * saveAccessChange on an IO coroutine so the PowerShell call does not block the calling thread.
 */
package net.garnelia.windows.shares

import com.google.gson.JsonObject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class SharedFoldersShareActivityAdapterOnBindViewHolderDialog2(private val activity: SharedFoldersShareActivity, private val permission: JsonObject, private val adapter: SharedFoldersShareActivity.Adapter) : (Boolean, String) -> Unit {
    override fun invoke(grant: Boolean, accessRight: String) {
        // A new scope is made on each call and is tied to no lifecycle, so nothing cancels the
        // launched work.
        CoroutineScope(Dispatchers.IO).launch {
            saveAccessChange(activity, grant, permission, accessRight, adapter)
        }
    }
}
