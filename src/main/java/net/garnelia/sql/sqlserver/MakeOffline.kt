/*
 * Takes the database offline by disconnecting users, running the query on the instance through
 * PowerShell and refreshing, reporting progress, success or failure on the main thread.
 */
package net.garnelia.sql.sqlserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import net.garnelia.windows.WindowsAPI

suspend fun SqlDatabaseActivity.makeOffline(query: String) {
    try {
        disconnectUsers()
        withContext(Dispatchers.Main) { showTakingOffline() }

        // The instance name and the query are each escaped before being joined into the command.
        windowsAPI.sendPowershellCommand("""Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(instanceName)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}""")
        refresh()

        withContext(Dispatchers.Main) { onMakeOfflineDone() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { onMakeOfflineFailed(e) }
    }
}
