/*
 * Runs a SQL query on the instance: it disconnects users, then sends an Invoke-Sqlcmd PowerShell
 * command, and reports progress or any exception through callbacks on the main thread.
 */
package net.garnelia.sql.sqlserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.garnelia.windows.WindowsAPI

suspend fun SqlDatabaseActivity.runQuery(query: String) {
    try {
        disconnectUsers()

        withContext(Dispatchers.Main) {
            onDisconnectedUsers()
        }

        val command = StringBuilder()
        // The instance name and the query both pass through escapePSArg before they are joined
        // into the command text.
        command.append("Invoke-Sqlcmd -serverinstance ").append(WindowsAPI.escapePSArg(instanceName))
        command.append(" -OutputAs DataRows -query ").append(WindowsAPI.escapePSArg(query))

        windowsAPI.sendPowershellCommand(command.toString())

        delay(300)
        withContext(Dispatchers.Main) {
            onQueryStarted()
        }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) {
            onQueryFailed(e)
        }
    }
}
