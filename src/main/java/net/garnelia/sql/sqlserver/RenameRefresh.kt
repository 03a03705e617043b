/*
 * Runs refresh in the caller's context, then hides the rename status on Main.
 */
package net.garnelia.sql.sqlserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun SqlDatabaseActivity.refreshAfterRename() {
    refresh()
    withContext(Dispatchers.Main) {
        hideRenameStatus()
    }
}
