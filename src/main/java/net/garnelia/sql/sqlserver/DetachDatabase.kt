/*
 * Sends a detach query to the instance through PowerShell Invoke-Sqlcmd, then, on the main thread,
 * closes the screen or reports the exception.
 */
package net.garnelia.sql.sqlserver

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import net.garnelia.windows.WindowsAPI

suspend fun SqlDatabaseActivity.detachDatabase(query: String) {
    try {
        windowsAPI.sendPowershellCommand("Invoke-Sqlcmd -serverinstance ${WindowsAPI.escapePSArg(instanceName)} -OutputAs DataRows -query ${WindowsAPI.escapePSArg(query)}")
        // Pauses 300 ms before closing the screen.
        delay(300)
        withContext(Dispatchers.Main) { finishDetach() }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { showDetachFailed(e) }
    }
}
